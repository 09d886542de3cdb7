package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Insets;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * A thin progress bar drawn with two plain regions, a light track and a coloured fill, so it
 * can be built without a running JavaFX toolkit. It starts indeterminate, shown as a faded full
 * bar; setDeter() switches it to show the setProgress() fraction.
 */
public class MaterialProgressBar extends StackPane {
    private final Region track = new Region();
    private final Region fill = new Region();
    private boolean determinate;
    private double progress;

    public MaterialProgressBar() {
        getChildren().addAll(track, fill);
        setPrefHeight(4);
        setMinHeight(2);
        setColor(MaterialColor.BLUE);
    }

    public void setColor(MaterialColor color) {
        track.setStyle("-fx-background-color: " + color.getSmallestWebCode() + ";");
        fill.setStyle("-fx-background-color: " + color.getStandardWebCode() + ";");
    }

    /** Switches to determinate mode, where the fill shows the progress. */
    public void setDeter() {
        determinate = true;
        requestLayout();
    }

    /** Sets the fraction done, from 0 to 1; NaN counts as 0 and values outside are clamped. */
    public void setProgress(double value) {
        progress = Double.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        Insets in = getInsets();
        double width = getWidth() - in.getLeft() - in.getRight();
        double height = getHeight() - in.getTop() - in.getBottom();
        track.resizeRelocate(in.getLeft(), in.getTop(), width, height);
        fill.setOpacity(determinate ? 1 : 0.5);
        fill.resizeRelocate(in.getLeft(), in.getTop(), determinate ? width * progress : width, height);
    }
}
