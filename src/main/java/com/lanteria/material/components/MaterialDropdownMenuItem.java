package com.lanteria.material.components;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * One clickable entry of a MaterialDropdownMenu: an optional icon and a text. The menu runs
 * onItemClick() when the entry is clicked.
 */
public abstract class MaterialDropdownMenuItem extends HBox {

    public MaterialDropdownMenuItem(String text) {
        this(text, null, false);
    }

    /**
     * @param iconName icon shown before the text, such as "ic_delete"
     * @param warning  true for an action that destroys something; its text and icon are red
     */
    public MaterialDropdownMenuItem(String text, String iconName, boolean warning) {
        String fill = warning ? "#F44336" : "rgba(0,0,0,0.87)";
        String glyph = MaterialIconButton.glyph(iconName);
        if (!glyph.isEmpty()) {
            Label icon = new Label(glyph);
            icon.setMinWidth(24);
            icon.setStyle("-fx-text-fill: " + fill + "; -fx-font-size: 16px;");
            getChildren().add(icon);
        }
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: " + fill + "; -fx-font-size: 14px;");
        getChildren().add(label);
        setSpacing(12);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(10, 16, 10, 16));
        setCursor(Cursor.HAND);
        hoverProperty().addListener((observable, oldValue, hover) ->
                setStyle(hover ? "-fx-background-color: #EEEEEE;" : ""));
    }

    /** Runs when the entry is clicked; the menu closes afterwards. */
    public abstract void onItemClick();
}
