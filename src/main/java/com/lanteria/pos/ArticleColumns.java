/*
 * Static factories that each build a new MaterialTableColumn for Producto rows, giving it a
 * header, a minimum width and a PropertyValueFactory bound by name to one Producto property. The
 * raw Callback cast lets the typed factory be set on the untyped column. A PropertyValueFactory
 * looks first for a <name>Property() method and then for a getter, so renaming a Producto member
 * leaves the matching column's cells empty.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialTableColumn;

import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

public class ArticleColumns {

    /**
     * Columnas extras
     */
    public static MaterialTableColumn getCancelColumn() {
        MaterialTableColumn column = new MaterialTableColumn("Devolución");
        column.setMinWidth(100);
        // Each factory call returns a fresh column, so every table has to ask for its own
        // instances.
        column.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("cancelString"));
        return column;
    }

    public static MaterialTableColumn getTopeColumn() {
        MaterialTableColumn topeCol = new MaterialTableColumn("Tope");
        topeCol.setMinWidth(130);
        topeCol.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("topeString"));
        return topeCol;
    }

    /**
     * Same header, width and bound property as getProductoAvailableColumn.
     */
    public static MaterialTableColumn getAvailableColumn() {
        MaterialTableColumn quedanCol = new MaterialTableColumn("Disponibles");
        quedanCol.setMinWidth(100);
        quedanCol.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("existenciaString"));
        return quedanCol;
    }
    /**
     * Columnas con informacion
     */
    public static MaterialTableColumn getProviderColumn() {
        MaterialTableColumn column = new MaterialTableColumn("Proveedor");
        column.setMinWidth(250);
        column.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("provider"));
        return column;
    }

    public static MaterialTableColumn getProductoIdColumn() {
        MaterialTableColumn column = new MaterialTableColumn("Código");
        column.setMinWidth(150);
        column.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("codigo"));
        return column;
    }

    /**
     * Uses 500 as the default minimum width; the overload lets narrower tables pass their own.
     */
    public static MaterialTableColumn getProductoDescriptionColumn() {
        return getProductoDescriptionColumn(500);
    }

    public static MaterialTableColumn getProductoDescriptionColumn(int width) {
        MaterialTableColumn descripcionCol = new MaterialTableColumn("Descripción");
        descripcionCol.setMinWidth(width);
        descripcionCol.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("description"));
        return descripcionCol;
    }

    public static MaterialTableColumn getProductoQuantityColumn() {
        MaterialTableColumn cantidadCol = new MaterialTableColumn("Cant.");
        cantidadCol.setMinWidth(100);
        cantidadCol.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("cantidadString"));
        return cantidadCol;
    }

    public static MaterialTableColumn getProductoImportColumn() {
        MaterialTableColumn importeCol = new MaterialTableColumn("Importe");
        importeCol.setMinWidth(120);
        importeCol.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("importeMoneda"));
        return importeCol;
    }

    public static MaterialTableColumn getProductoAvailableColumn() {
        MaterialTableColumn quedanCol = new MaterialTableColumn("Disponibles");
        quedanCol.setMinWidth(100);
        quedanCol.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("existenciaString"));
        return quedanCol;
    }

    public static MaterialTableColumn getProductoPriceColumn() {
        MaterialTableColumn precioCol = new MaterialTableColumn("Precio");
        precioCol.setMinWidth(120);
        precioCol.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("precioMoneda"));
        return precioCol;
    }

    public static MaterialTableColumn getProductoCostColumn() {
        MaterialTableColumn costCol = new MaterialTableColumn("Costo");
        costCol.setMinWidth(120);
        costCol.setCellValueFactory((Callback) new PropertyValueFactory<Producto, String>("costoMoneda"));
        return costCol;
    }

}
