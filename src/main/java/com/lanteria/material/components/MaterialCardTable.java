/*
 * Adds a title label at the top of a MaterialDesignTable and styles the whole box as a padded
 * white card with a shadow. The label stays hidden and takes no space until setTitle gets
 * non-empty text.
 */
package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Insets;
import javafx.scene.control.Label;

/**
 * A MaterialDesignTable inside a white card with a title above the list.
 */
public abstract class MaterialCardTable<T> extends MaterialDesignTable<T> {

    private final Label titleLabel = new Label();

    public MaterialCardTable() {
        titleLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: "
                + MaterialColor.material.BLACK_87.getStandardWebCode() + ";");
        titleLabel.setPadding(new Insets(0, 0, 8, 0));
        titleLabel.setVisible(false);
        titleLabel.setManaged(false);
        // Index 0 puts the title above the list that the superclass constructor has already added.
        getChildren().add(0, titleLabel);
        setPadding(new Insets(16));
        setStyle("-fx-background-color: white; -fx-background-radius: 2px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.26), 4, 0, 0, 1);");
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        titleLabel.setVisible(title != null && !title.isEmpty());
        titleLabel.setManaged(titleLabel.isVisible());
    }
}
