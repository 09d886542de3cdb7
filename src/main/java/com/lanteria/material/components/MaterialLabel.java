package com.lanteria.material.components;

import javafx.scene.control.Label;

/**
 * A small grey caption, such as the title above a selector.
 */
public class MaterialLabel extends Label {

    public MaterialLabel(String text) {
        super(text);
        setStyle("-fx-text-fill: rgba(0,0,0,0.54); -fx-font-size: 12px;");
    }
}
