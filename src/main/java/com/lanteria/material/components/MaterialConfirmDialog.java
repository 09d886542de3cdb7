/*
 * Wraps one Stage that is built in the constructor and reused: unhide() sizes and shows it, and
 * dismiss() hides it. The stage's shown and hidden events and the scene's key filters are
 * forwarded to the abstract hooks. The layout is a VBox of title, message, a scroll pane around
 * the custom content, and a right-aligned button bar. The title and message labels are hidden and
 * take no space when their text is null or empty. Whether the dialog has an owner is fixed at
 * construction time from MaterialDesign.primary.
 */
package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A modal dialog window with a title, a message, optional custom content and a button bar with a
 * positive and an optional negative button. The positive button only calls onPositiveButton();
 * the negative one closes the dialog.
 */
public abstract class MaterialConfirmDialog {

    private static final double DEFAULT_WIDTH = 400;

    private final Stage stage = new Stage();
    private final VBox root = new VBox(12);
    private final Label titleLabel = new Label();
    private final Label messageLabel = new Label();
    private final VBox contentBox = new VBox();
    private boolean hideOnClick = true;

    public MaterialConfirmDialog(String title, String message, String positiveText) {
        // A null negative text leaves out the negative button.
        this(title, message, positiveText, null);
    }

    public MaterialConfirmDialog(String title, String message, String positiveText, String negativeText) {
        titleLabel.setWrapText(true);
        titleLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: "
                + MaterialColor.material.BLACK_87.getStandardWebCode() + ";");
        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-font-size: 15px; -fx-text-fill: "
                + MaterialColor.material.BLACK_54.getStandardWebCode() + ";");

        ScrollPane scroll = new ScrollPane(contentBox);
        scroll.setFitToWidth(true);
        // Fitting to height as well as width lets content given Vgrow fill the dialog's free
        // height instead of staying at its preferred size.
        scroll.setFitToHeight(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: white;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        HBox buttonBar = new HBox(8);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        // Added before the positive button, so in the right-aligned bar the positive button ends
        // up at the far right.
        if (negativeText != null) {
            Button negative = createButton(negativeText, MaterialColor.material.BLACK_54);
            negative.setOnAction(e -> dismiss());
            buttonBar.getChildren().add(negative);
        }
        Button positive = createButton(positiveText, MaterialDesign.getPrimaryColorCode());
        positive.setOnAction(e -> onPositiveButton());
        buttonBar.getChildren().add(positive);

        root.getChildren().addAll(titleLabel, messageLabel, scroll, buttonBar);
        root.setPadding(new Insets(24, 24, 12, 24));
        root.setPrefWidth(DEFAULT_WIDTH);
        root.setStyle("-fx-background-color: white;");

        Scene scene = new Scene(root);
        // Filters rather than handlers, so the subclass sees every key before any control inside
        // the dialog can consume it.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onDialogKeyPressed);
        scene.addEventFilter(KeyEvent.KEY_RELEASED, this::onDialogKeyReleased);
        stage.setScene(scene);
        // Owner and modality must be set before the stage is first shown, hence here. With an
        // owner only the main window is blocked; without one, every window of the program is
        // blocked.
        if (MaterialDesign.primary != null) {
            stage.initOwner(MaterialDesign.primary);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        // These events fire on every showing and hiding, so the hooks also run after dismiss() and
        // a later unhide().
        stage.setOnShown(e -> onDialogShown());
        stage.setOnHidden(e -> onDialogHidden());

        setTitle(title);
        setMessage(message);
    }

    static Button createButton(String text, MaterialColor color) {
        Button button = new Button(text);
        button.setCursor(Cursor.HAND);
        button.setStyle("-fx-background-color: transparent; -fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: "
                + color.getStandardWebCode() + ";");
        return button;
    }

    static void fitToScreen(Stage stage) {
        // Only shrinks the stage, and the zero height of empty screen bounds skips the check. For
        // example, with a 1040 px tall screen a 1200 px dialog is cut to 1040 and recentred.
        double maxHeight = MaterialDesign.screen_bounds.getHeight();
        if (maxHeight > 0 && stage.getHeight() > maxHeight) {
            stage.setHeight(maxHeight);
            stage.centerOnScreen();
        }
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        stage.setTitle(title == null ? "" : title);
        titleLabel.setVisible(title != null && !title.isEmpty());
        // Unmanaged while hidden, so the empty label leaves no gap in the VBox.
        titleLabel.setManaged(titleLabel.isVisible());
    }

    public void setMessage(String message) {
        messageLabel.setText(message);
        messageLabel.setVisible(message != null && !message.isEmpty());
        messageLabel.setManaged(messageLabel.isVisible());
    }

    /** Replaces the content shown between the message and the buttons. */
    public void setCustomContent(Node content) {
        // setAll drops any earlier content, and Vgrow lets the new node stretch to the scroll
        // pane's height.
        contentBox.getChildren().setAll(content);
        VBox.setVgrow(content, Priority.ALWAYS);
    }

    public void setDialogWidth(double width) {
        root.setPrefWidth(width);
    }

    public void setDialogHeight(double height) {
        root.setPrefHeight(height);
    }

    /** Whether a click outside the dialog may close it; a modal window ignores such clicks. */
    public void setHideOnClick(boolean hide) {
        hideOnClick = hide;
    }

    /** Shows the dialog, or brings it to the front if it is already showing. */
    public void unhide() {
        if (stage.isShowing()) {
            stage.toFront();
            return;
        }
        // Sizing to the scene first applies any width or height set since the last showing;
        // fitToScreen runs after show(), once the stage has its size.
        stage.sizeToScene();
        stage.show();
        fitToScreen(stage);
    }

    /** Hides the dialog; unhide() shows it again. */
    public void dismiss() {
        stage.hide();
    }

    /** Called by the positive button. It does not close the dialog; overrides call dismiss(). */
    public void onPositiveButton() {
    }

    public abstract void onDialogShown();

    public abstract void onDialogHidden();

    public abstract void onDialogKeyPressed(KeyEvent event);

    public abstract void onDialogKeyReleased(KeyEvent event);
}
