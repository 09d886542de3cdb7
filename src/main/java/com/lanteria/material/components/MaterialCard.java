/*
 * Styles a VBox as a white card with 8 px padding, slightly rounded corners and a drop shadow;
 * setCardPadding and setCardWidth only forward to setPadding and setPrefWidth.
 */
package com.lanteria.material.components;

import javafx.geometry.Insets;
import javafx.scene.layout.VBox;

/**
 * A white, slightly raised card that stacks its children vertically.
 */
public class MaterialCard extends VBox {

    public MaterialCard() {
        setPadding(new Insets(8));
        setStyle("-fx-background-color: white; -fx-background-radius: 2; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 8, 0, 0, 2);");
    }

    public void setCardPadding(Insets padding) {
        setPadding(padding);
    }

    public void setCardWidth(double width) {
        setPrefWidth(width);
    }
}
