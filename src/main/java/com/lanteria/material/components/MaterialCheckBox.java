package com.lanteria.material.components;

import javafx.scene.control.CheckBox;

/**
 * A check box with the library's text style.
 */
public class MaterialCheckBox extends CheckBox {

    public MaterialCheckBox(String text) {
        super(text);
        setStyle("-fx-text-fill: rgba(0,0,0,0.87); -fx-font-size: 14px;");
    }
}
