package com.lanteria.material.components;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * A table column for MaterialTable. It extends the raw TableColumn so that a cell factory typed
 * for another row class can be set on it.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MaterialTableColumn<S, T> extends TableColumn {

    public MaterialTableColumn(String title) {
        super(title);
    }

    /**
     * A column of the given preferred width whose cells show the row property with the given
     * name.
     */
    public MaterialTableColumn(String title, double width, String propertyName) {
        super(title);
        setPrefWidth(width);
        setCellValueFactory(new PropertyValueFactory<S, T>(propertyName));
    }
}
