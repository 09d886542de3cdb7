package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * A short message shown at the bottom centre of the main window for a while. Creating it shows
 * nothing; unhide() shows it. A newer toast replaces the one on screen. Without any window the
 * text is printed to the standard output instead.
 */
public class MaterialToast {
    public static final int LENGTH_LONG = 6000;
    private static final int LENGTH_DEFAULT = 3000;

    private static Popup current;

    private final String text;
    private final int duration;

    public MaterialToast(String text) {
        this(text, LENGTH_DEFAULT);
    }

    /** @param duration time on screen in milliseconds */
    public MaterialToast(String text, int duration) {
        this.text = text;
        this.duration = duration;
    }

    public void unhide() {
        if (!Platform.isFxApplicationThread()) {
            try {
                Platform.runLater(this::unhide);
            } catch (IllegalStateException noToolkit) {
                System.out.println(text);
            }
            return;
        }
        Window owner = activeWindow();
        if (owner == null) {
            System.out.println(text);
            return;
        }
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(Math.max(240, owner.getWidth() * 0.6));
        label.setStyle("-fx-background-color: #323232; -fx-background-radius: 2; -fx-text-fill: white; "
                + "-fx-font-size: 14px; -fx-padding: 12 24 12 24;");
        Popup popup = new Popup();
        popup.getContent().add(label);
        if (current != null) {
            current.hide();
        }
        current = popup;
        popup.show(owner);
        popup.setX(owner.getX() + (owner.getWidth() - popup.getWidth()) / 2);
        popup.setY(owner.getY() + owner.getHeight() - popup.getHeight() - 32);
        PauseTransition pause = new PauseTransition(Duration.millis(duration));
        pause.setOnFinished(event -> {
            popup.hide();
            if (current == popup) {
                current = null;
            }
        });
        pause.play();
    }

    /** The main window if it is showing, else the focused window, else any showing window. */
    static Window activeWindow() {
        Window primary = MaterialDesign.primary;
        if (primary != null && primary.isShowing()) {
            return primary;
        }
        return focusedWindow();
    }

    /** The focused window if there is one, else any showing window that is not a popup. */
    static Window focusedWindow() {
        Window any = null;
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && !(window instanceof PopupWindow)) {
                if (window.isFocused()) {
                    return window;
                }
                if (any == null) {
                    any = window;
                }
            }
        }
        return any;
    }
}
