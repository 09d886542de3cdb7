package com.lanteria.material.components;

import javafx.scene.control.RadioButton;

/**
 * A radio button with the library's text style.
 */
public class MaterialRadioButton extends RadioButton {

    public MaterialRadioButton(String text) {
        super(text);
        setStyle("-fx-text-fill: rgba(0,0,0,0.87); -fx-font-size: 14px;");
    }
}
