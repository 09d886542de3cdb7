package com.lanteria.material.components;

/**
 * Text weights offered by MaterialDisplayText.setFontWeight.
 */
public enum FontWeight {
    MEDIUM("500"),
    BOLD("bold");

    private final String css;

    FontWeight(String css) {
        this.css = css;
    }

    /** The value for the CSS property -fx-font-weight. */
    String getCss() {
        return css;
    }
}
