/*
 * A MaterialTable of Producto rows whose constructor adds the given columns to the inner table in
 * list order; the row added and row removed callbacks do nothing.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;

import java.util.ArrayList;

import javafx.collections.ListChangeListener;

public class ArticleTable extends MaterialTable<Producto> {

    public ArticleTable() {

    }

    public ArticleTable(ArrayList<MaterialTableColumn> columns) {
        for (MaterialTableColumn col : columns) {
            addColumn(col);
        }
    }

    /**
     * Appends to the end, so columns appear in the order they are added.
     */
    public void addColumn(MaterialTableColumn column) {
        getTable().getColumns().add(column);
    }

    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

    }
}
