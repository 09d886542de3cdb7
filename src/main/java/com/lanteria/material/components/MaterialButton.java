package com.lanteria.material.components;

import javafx.scene.control.Button;

/**
 * A flat text button: coloured text on a transparent background.
 */
public class MaterialButton extends Button {

    public MaterialButton(String text) {
        super(text);
        setStyle("-fx-background-color: transparent; -fx-text-fill: #3F51B5; -fx-font-size: 14px; "
                + "-fx-font-weight: 500; -fx-padding: 8 16 8 16; -fx-cursor: hand;");
    }
}
