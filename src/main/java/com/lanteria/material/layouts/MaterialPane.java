package com.lanteria.material.layouts;

import com.lanteria.material.components.MaterialCard;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/**
 * A page whose content sits in a centred card. onShown() runs each time the page becomes visible
 * in a showing window, and key presses inside the page go to onKeyPressed().
 */
public abstract class MaterialPane extends StackPane {

    private final MaterialCard contentCard = new MaterialCard();

    public MaterialPane() {
        contentCard.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        setPadding(new Insets(16));
        getChildren().add(contentCard);
        addEventHandler(KeyEvent.KEY_PRESSED, this::onKeyPressed);
        sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty).orElse(false)
                .addListener((obs, wasShown, shown) -> {
                    if (shown) {
                        onShown();
                    }
                });
    }

    /** The card that holds the page's root component. */
    public MaterialCard getContentCard() {
        return contentCard;
    }

    /** Puts the given node in the content card, replacing any earlier one. */
    public void setRootComponent(Node node) {
        contentCard.getChildren().setAll(node);
    }

    public abstract void onShown();

    public abstract void onKeyPressed(KeyEvent event);
}
