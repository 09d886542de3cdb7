package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * A table of items: a TableView over an observable item list. Row clicks go to onItemClicked and
 * every item added to or removed from the list goes to onRowAdded / onRowRemoved.
 */
public abstract class MaterialTable<T> extends VBox {

    private final TableView<T> table = new TableView<>();
    private ObservableList<T> itemList = FXCollections.observableArrayList();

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
    };

    public MaterialTable() {
        table.setItems(itemList);
        itemList.addListener(rowListener);
        table.setPlaceholder(new Label(""));
        table.setRowFactory(view -> {
            TableRow<T> row = new TableRow<>();
            row.setOnMouseClicked(e -> onItemClicked(row.isEmpty() ? null : row.getItem(), e));
            return row;
        });
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().add(table);
    }

    public TableView<T> getTable() {
        return table;
    }

    /** The list the table shows. */
    public ObservableList<T> getItemList() {
        return itemList;
    }

    /** Makes the table show the given list; getItemList() returns it from now on. */
    public void setItemList(ObservableList<T> list) {
        itemList.removeListener(rowListener);
        itemList = list;
        itemList.addListener(rowListener);
        table.setItems(itemList);
    }

    public void addItem(T item) {
        itemList.add(item);
    }

    public void removeItem(T item) {
        itemList.remove(item);
    }

    public void removeAllItems() {
        itemList.clear();
    }

    /** Switches the table to the blue variant: blue selection and focus colours. */
    public void setBlue() {
        String blue = MaterialColor.material.BLUE.getStandardWebCode();
        table.setStyle("-fx-accent: " + blue + "; -fx-focus-color: " + blue + "; -fx-selection-bar: " + blue
                + "; -fx-selection-bar-non-focused: " + MaterialColor.material.BLUE.getSmallestWebCode() + ";");
    }

    /** Called on a click on a row; item is null for an empty row. The event source is the row. */
    public void onItemClicked(T item, MouseEvent event) {
    }

    public abstract void onRowAdded(ListChangeListener.Change c, Object addedObject);

    public abstract void onRowRemoved(ListChangeListener.Change c, Object removedObject);
}
