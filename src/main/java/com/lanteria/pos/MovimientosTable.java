/*
 * Builds a blue table of Movimiento rows with four text columns and four computed columns: the
 * balance before, the change, the balance after, and a readable date with the hour. The three
 * money columns share one cell factory that formats through Focus.moneda. Their cell value
 * factories therefore only supply raw numbers. Rows live in the MaterialTable item list.
 * getAllItems hands out a snapshot of that list, and the add and remove hooks do nothing for this
 * table.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import org.utilities.Focus;

/**
 * Table of capital movements: tipo, origen, id, concepto, the balance before, the change, the
 * balance after, and the date with its hour.
 */
public class MovimientosTable extends MaterialTable<Movimiento> {

    public MovimientosTable() {
        setBlue();
        MaterialTableColumn tipoColumn = new MaterialTableColumn<Movimiento, String>("Tipo", 70, "tipo");
        MaterialTableColumn origenColumn = new MaterialTableColumn<Movimiento, String>("Origen", 100, "tipoOrigen");
        MaterialTableColumn idColumn = new MaterialTableColumn<Movimiento, String>("Id", 50, "idOrigen");
        MaterialTableColumn conceptoColumn = new MaterialTableColumn<Movimiento, String>("Concepto", 240, "concepto");
        TableColumn<Movimiento, Number> anteriorColumn = moneyColumn("Saldo anterior");
        anteriorColumn.setCellValueFactory(cell -> cell.getValue().balanceAnteriorProperty());
        // The change is the new balance minus the previous one, negative for an outflow.
        TableColumn<Movimiento, Number> totalColumn = moneyColumn("Total");
        // The change is a binding built from both balance properties, so it recalculates when
        // either one changes. For example, 500 before and 350 after shows -150 through the money
        // format, as "-$150.00".
        totalColumn.setCellValueFactory(cell -> cell.getValue().balanceNuevoProperty().subtract(cell.getValue().balanceAnteriorProperty()));
        TableColumn<Movimiento, Number> nuevoColumn = moneyColumn("Saldo nuevo");
        nuevoColumn.setCellValueFactory(cell -> cell.getValue().balanceNuevoProperty());
        TableColumn<Movimiento, String> fechaColumn = new TableColumn<>("Fecha");
        fechaColumn.setPrefWidth(280);
        // The date cell is a fixed string made when the cell value is requested: the full Spanish
        // date, a space, then the twelve-hour time. Unlike the money columns, it does not follow
        // later changes to the row's date or hour.
        fechaColumn.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(
                cell.getValue().getDate().getFullSpanishDate() + " " + cell.getValue().getHour().getAndroidLikeFormat()));
        // The order given here is the order the columns are shown in.
        getTable().getColumns().addAll(tipoColumn, origenColumn, idColumn, conceptoColumn, anteriorColumn, totalColumn, nuevoColumn, fechaColumn);
    }

    /** A column that shows its number as money. */
    private TableColumn<Movimiento, Number> moneyColumn(String title) {
        TableColumn<Movimiento, Number> column = new TableColumn<>(title);
        column.setPrefWidth(110);
        column.setCellFactory(c -> new TableCell<Movimiento, Number>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty rows and null values must clear the
                // text. Otherwise an amount from a previous row would stay visible.
                setText(item == null || empty ? null : Focus.moneda.format(item));
            }
        });
        return column;
    }

    /** A copy of the rows, so callers may remove rows while walking it. */
    public List<Movimiento> getAllItems() {
        return new ArrayList<>(getItemList());
    }

    /**
     * Both row hooks are left empty, so adding or removing rows triggers nothing extra in this
     * table.
     */
    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

    }
}
