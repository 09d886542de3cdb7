/*
 * Fills a confirm dialog with a grid of twelve clickable colour swatches taken from a fixed
 * palette. A click reports the colour and then closes the dialog, while the one button only closes
 * it.
 */
package com.lanteria.material.utils;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;

/**
 * A dialog showing the material palette as a grid of swatches. Clicking a swatch reports its
 * colour to onColorClicked() and closes the dialog.
 */
public abstract class MaterialColorDialog extends MaterialConfirmDialog {

    private static final MaterialColor[] PALETTE = {
        MaterialColor.material.RED, MaterialColor.material.PURPLE, MaterialColor.material.DEEP_PURPLE,
        MaterialColor.material.INDIGO, MaterialColor.material.BLUE, MaterialColor.material.CYAN,
        MaterialColor.material.TEAL, MaterialColor.material.GREEN, MaterialColor.material.AMBER,
        MaterialColor.material.ORANGE, MaterialColor.material.DEEP_ORANGE, MaterialColor.material.GREY
    };

    public MaterialColorDialog(String message) {
        super("Color", message, "Cerrar");
        FlowPane grid = new FlowPane(8, 8);
        grid.setPadding(new Insets(8));
        // Each swatch takes 48 plus an 8 gap, so a width of 224 wraps after four and the twelve
        // colours form three rows.
        grid.setPrefWrapLength(4 * 56);
        for (MaterialColor color : PALETTE) {
            StackPane swatch = new StackPane();
            swatch.setPrefSize(48, 48);
            swatch.setCursor(Cursor.HAND);
            swatch.setStyle("-fx-background-radius: 4px; -fx-background-color: " + color.getStandardWebCode() + ";");
            // The lambda captures this loop's colour, and onColorClicked runs before dismiss,
            // while the dialog is still shown.
            swatch.setOnMouseClicked(e -> {
                onColorClicked(color);
                dismiss();
            });
            grid.getChildren().add(swatch);
        }
        setCustomContent(grid);
        // Wider than the 224 grid plus its 8 padding on each side.
        setDialogWidth(300);
    }

    /** Called with the colour of the clicked swatch. */
    public abstract void onColorClicked(MaterialColor color);

    @Override
    public void onPositiveButton() {
        // Closing by the button reports no colour.
        dismiss();
    }

    /**
     * Showing, hiding and key events need no handling here.
     */
    @Override
    public void onDialogShown() {
    }

    @Override
    public void onDialogHidden() {
    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {
    }
}
