package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;

/**
 * A labelled selector: a caption above a combo box whose items are shown with getItemString().
 * The initial items come from getItemList(); every selection change, including a cleared one, is
 * reported to onItemSelectedChange().
 */
public abstract class MaterialFullSelector<T> extends VBox {

    private final ComboBox<T> selector = new ComboBox<>();

    public MaterialFullSelector(String label) {
        super(4);
        Label caption = new Label(label);
        caption.setStyle("-fx-font-size: 12px; -fx-text-fill: "
                + MaterialColor.material.BLACK_54.getStandardWebCode() + ";");
        selector.setPrefWidth(200);
        selector.setCellFactory(view -> new ItemCell());
        selector.setButtonCell(new ItemCell());
        ArrayList<T> initial = getItemList();
        if (initial != null) {
            selector.getItems().addAll(initial);
        }
        selector.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldValue, newValue) -> onItemSelectedChange(newValue));
        setPadding(new Insets(0, 8, 0, 8));
        getChildren().addAll(caption, selector);
    }

    public ComboBox<T> getSelector() {
        return selector;
    }

    /** The text shown for an item. */
    public abstract String getItemString(T val);

    /** Called on every selection change; val is null when the selection is cleared. */
    public abstract void onItemSelectedChange(T val);

    /** The initial items; null for none. */
    public abstract ArrayList<T> getItemList();

    private class ItemCell extends ListCell<T> {

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            setText(empty || item == null ? null : getItemString(item));
        }
    }
}
