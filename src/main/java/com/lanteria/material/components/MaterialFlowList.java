package com.lanteria.material.components;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.FlowPane;
import javafx.scene.text.Text;

/**
 * A flow of items, each shown as its text. The items are kept in a plain list and no control is
 * built for them, so items can be added and removed without a running JavaFX toolkit.
 */
public class MaterialFlowList<T> extends FlowPane {
    private final List<T> items = new ArrayList<>();

    public MaterialFlowList() {
        setHgap(8);
        setVgap(8);
    }

    public void addItem(T item) {
        items.add(item);
        getChildren().add(new Text(String.valueOf(item)));
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public int getItemCount() {
        return items.size();
    }

    /** Removes the item, compared by equals, and its text. */
    public void removeItem(T item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            getChildren().remove(index);
        }
    }
}
