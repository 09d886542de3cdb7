package com.lanteria.material.components;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;

/**
 * A tooltip that installs itself on its owner node when created.
 */
public class MaterialTooltip extends Tooltip {

    public MaterialTooltip(String text, Node owner) {
        super(text);
        setStyle("-fx-background-color: #616161; -fx-text-fill: white; -fx-font-size: 12px;");
        Tooltip.install(owner, this);
    }
}
