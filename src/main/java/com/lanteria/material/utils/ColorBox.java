package com.lanteria.material.utils;

import javafx.scene.layout.VBox;

/**
 * A vertical box filled with a background colour.
 */
public class ColorBox extends VBox {

    public ColorBox() {
    }

    /** Sets the background colour as a CSS colour, e.g. "#43A047". */
    public void setColor(String cssColor) {
        setStyle("-fx-background-color: " + cssColor + ";");
    }
}
