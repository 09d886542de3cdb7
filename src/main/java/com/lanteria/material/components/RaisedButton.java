package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.scene.control.Button;

/**
 * A raised button with white text on a coloured background (indigo until setColorCode).
 */
public class RaisedButton extends Button {

    public RaisedButton(String text) {
        super(text);
        setColorCode(MaterialColor.material.INDIGO);
    }

    /** Sets the background colour, replacing the previous one. */
    public void setColorCode(MaterialColor color) {
        setStyle("-fx-background-color: " + color.getStandardWebCode() + "; -fx-background-radius: 2; "
                + "-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: 500; -fx-padding: 8 16 8 16; "
                + "-fx-cursor: hand; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 1);");
    }
}
