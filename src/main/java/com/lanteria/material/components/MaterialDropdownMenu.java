package com.lanteria.material.components;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.stage.Popup;
import javafx.stage.Window;

/**
 * A menu card that pops up below an anchor node or at a screen point. It holds clickable items
 * and any other nodes, such as input fields; it closes on hideMenu(), on a click outside it, or
 * after one of its items is clicked.
 */
public class MaterialDropdownMenu {
    private final Popup popup = new Popup();
    private final MaterialCard card = new MaterialCard();
    private final Node anchor;
    private final double screenX;
    private final double screenY;

    /** A menu shown below the anchor. */
    public MaterialDropdownMenu(Node anchor) {
        this.anchor = anchor;
        this.screenX = 0;
        this.screenY = 0;
        init();
    }

    /** A menu shown with its top-left corner at the given screen point. */
    public MaterialDropdownMenu(double screenX, double screenY) {
        this.anchor = null;
        this.screenX = screenX;
        this.screenY = screenY;
        init();
    }

    private void init() {
        card.setMinWidth(160);
        popup.setAutoHide(true);
        popup.setAutoFix(true);
        popup.getContent().add(card);
    }

    /** Adds an entry; clicking it runs its onItemClick() and then closes the menu. */
    public void addItem(MaterialDropdownMenuItem item) {
        item.setOnMouseClicked(event -> {
            item.onItemClick();
            hideMenu();
        });
        card.getChildren().add(item);
    }

    public void addNodeAsItem(Node node) {
        card.getChildren().add(node);
    }

    public MaterialCard getMaterialContainer() {
        return card;
    }

    /** Shows the menu and puts the keyboard focus on its first text input, if any. */
    public void unhide() {
        Window owner = null;
        double x = screenX;
        double y = screenY;
        if (anchor != null && anchor.getScene() != null) {
            Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
            if (bounds != null) {
                owner = anchor.getScene().getWindow();
                x = bounds.getMinX();
                y = bounds.getMaxY();
            }
        }
        if (owner == null) {
            owner = MaterialToast.focusedWindow();
            if (owner == null) {
                return;
            }
            if (anchor != null) {
                x = owner.getX() + owner.getWidth() / 3;
                y = owner.getY() + owner.getHeight() / 3;
            }
        }
        popup.show(owner, x, y);
        Node input = card.lookup(".text-input");
        if (input != null) {
            input.requestFocus();
        }
    }

    public void hideMenu() {
        popup.hide();
    }
}
