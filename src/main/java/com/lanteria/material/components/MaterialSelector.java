package com.lanteria.material.components;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

/**
 * A combo box whose items are shown with getDataString(). A MaterialLabel can be tied to it as its
 * caption.
 */
public abstract class MaterialSelector<T> extends ComboBox<T> {

    public MaterialSelector() {
        setCellFactory(view -> new DataCell());
        setButtonCell(new DataCell());
    }

    /** The text shown for an item. */
    public abstract String getDataString(T item);

    public void addItem(T item) {
        getItems().add(item);
    }

    /** Makes the given label the caption of this selector. */
    public void setLabel(MaterialLabel label) {
        label.setLabelFor(this);
    }

    private class DataCell extends ListCell<T> {

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : getDataString(item));
        }
    }
}
