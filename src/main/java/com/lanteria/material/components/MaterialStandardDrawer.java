package com.lanteria.material.components;

import javafx.scene.layout.StackPane;

/**
 * A side panel of fixed width with a white background. Its content is added to getChildren().
 * setRight() marks it as a right-hand drawer, which draws its border on the left edge.
 */
public class MaterialStandardDrawer extends StackPane {

    private boolean right;

    public MaterialStandardDrawer() {
        applyStyle();
    }

    public void setDrawerWidth(double width) {
        setPrefWidth(width);
        setMinWidth(width);
        setMaxWidth(width);
    }

    /** Marks the drawer as placed on the right side. */
    public void setRight() {
        right = true;
        applyStyle();
    }

    private void applyStyle() {
        setStyle("-fx-background-color: white; -fx-border-color: #E0E0E0; -fx-border-width: "
                + (right ? "0 0 0 1" : "0 1 0 0") + ";");
    }
}
