package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.scene.control.Label;

/**
 * A label for displayed text whose colour, size and weight are set through inline style. Each
 * setter replaces its previous value; properties never set are left to the style sheet.
 */
public class MaterialDisplayText extends Label {
    private MaterialColor color;
    private int fontSize;
    private FontWeight weight;

    public MaterialDisplayText(String text) {
        super(text);
    }

    /** Sets the text fill to the colour's standard shade. */
    public void setColorCode(MaterialColor color) {
        this.color = color;
        updateStyle();
    }

    /** Sets the font size in pixels. */
    public void setFontSize(int size) {
        this.fontSize = size;
        updateStyle();
    }

    public void setFontWeight(FontWeight weight) {
        this.weight = weight;
        updateStyle();
    }

    private void updateStyle() {
        StringBuilder style = new StringBuilder();
        if (color != null) {
            style.append("-fx-text-fill: ").append(color.getStandardWebCode()).append("; ");
        }
        if (fontSize > 0) {
            style.append("-fx-font-size: ").append(fontSize).append("px; ");
        }
        if (weight != null) {
            style.append("-fx-font-weight: ").append(weight.getCss()).append("; ");
        }
        setStyle(style.toString());
    }
}
