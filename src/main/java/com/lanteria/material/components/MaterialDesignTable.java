package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A list of rows drawn with a custom graphic: each row builds its graphic once with getLayout()
 * and fills it with fillGraphic(graphic, item) whenever it shows an item, or when one of the
 * item's observed properties changes.
 */
public abstract class MaterialDesignTable<T> extends VBox {

    private final ListView<T> table = new ListView<>();
    private ObservableList<T> itemList = FXCollections.observableArrayList();
    /** A copy of the item list kept on the JavaFX thread, since lists may change on others. */
    private final ObservableList<T> shown = FXCollections.observableArrayList();

    private final ListChangeListener<T> rowListener = c -> {
        while (c.next()) {
            if (c.wasRemoved()) {
                for (T removed : c.getRemoved()) {
                    onRowRemoved(c, removed);
                }
            }
            if (c.wasAdded()) {
                for (T added : c.getAddedSubList()) {
                    onRowAdded(c, added);
                }
            }
        }
        showItems();
    };

    public MaterialDesignTable() {
        table.setItems(shown);
        itemList.addListener(rowListener);
        table.setPlaceholder(new Label(""));
        table.setCellFactory(view -> new DesignCell());
        table.setStyle("-fx-selection-bar: " + MaterialColor.material.BLUE.getSmallestWebCode()
                + "; -fx-selection-bar-non-focused: " + MaterialColor.material.BLUE.getSmallestWebCode() + ";");
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().add(table);
    }

    public ListView<T> getTable() {
        return table;
    }

    /** The list the table shows. */
    public ObservableList<T> getItemList() {
        return itemList;
    }

    /** Makes the table show the given list (it may be read-only, e.g. a SortedList). */
    public void setItemList(ObservableList<T> list) {
        itemList.removeListener(rowListener);
        itemList = list;
        itemList.addListener(rowListener);
        showItems();
    }

    private void showItems() {
        if (Platform.isFxApplicationThread()) {
            shown.setAll(itemList);
        } else {
            Platform.runLater(() -> shown.setAll(itemList));
        }
    }

    /** The selected item, or null. */
    public T getSelectedItem() {
        return table.getSelectionModel().getSelectedItem();
    }

    /** Called on a click on a row that shows an item. */
    public void onItemClicked(T item, MouseEvent event) {
    }

    /** Builds one row graphic; fillGraphic finds its parts by id. */
    public abstract Node getLayout();

    public abstract void fillGraphic(Node graphic, T value);

    /** Properties of the item whose changes redraw its row; null for none. */
    public abstract Property[] getObservedProperties(T item);

    public abstract void onRowAdded(ListChangeListener.Change c, Object addedObject);

    public abstract void onRowRemoved(ListChangeListener.Change c, Object removedObject);

    @SuppressWarnings({"rawtypes", "unchecked"})
    private class DesignCell extends ListCell<T> {

        private final Node graphic = getLayout();
        private Property[] observed;

        private final ChangeListener refill = (obs, oldValue, newValue) -> {
            if (Platform.isFxApplicationThread()) {
                refill();
            } else {
                Platform.runLater(this::refill);
            }
        };

        DesignCell() {
            setPadding(new Insets(8, 16, 8, 16));
            setOnMouseClicked(e -> {
                if (!isEmpty() && getItem() != null) {
                    onItemClicked(getItem(), e);
                }
            });
        }

        private void refill() {
            if (!isEmpty() && getItem() != null) {
                fillGraphic(graphic, getItem());
            }
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            if (observed != null) {
                for (Property p : observed) {
                    if (p != null) {
                        p.removeListener(refill);
                    }
                }
                observed = null;
            }
            setText(null);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            fillGraphic(graphic, item);
            setGraphic(graphic);
            observed = getObservedProperties(item);
            if (observed != null) {
                for (Property p : observed) {
                    if (p != null) {
                        p.addListener(refill);
                    }
                }
            }
        }
    }
}
