/*
 * Lists counter sales as rows, each showing the sale key on top and its total and hour below.
 * Clicking a row opens a VentaInfoDialog for that sale. The rows come from whatever list is set
 * with setItemList.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.utilities.Fecha;
import org.utilities.Focus;

public class VentaList extends MaterialDesignTable<VentaMostrador> {

    public VentaList(){
        // A tall preferred height lets the table fill the pane's centre area.
        getTable().setPrefHeight(1080);
    }

    public void query(Fecha fecha){


    }

    @Override
    public void onRowAdded(ListChangeListener.Change change, Object o) {

    }

    @Override
    public void onRowRemoved(ListChangeListener.Change change, Object o) {

    }

    /**
     * Each click builds a new dialog for the clicked sale.
     */
    @Override
    public void onItemClicked(VentaMostrador ventaMostrador, MouseEvent e) {
        new VentaInfoDialog(ventaMostrador).unhide();
    }

    @Override
    public Property[] getObservedProperties(VentaMostrador item) {
        return null;
    }

    @Override
    public Node getLayout() {
        MaterialDisplayText horaText = new MaterialDisplayText("");
        // The spacer grows without limit (Priority.ALWAYS), pushing the hour to the right edge
        // while the total stays on the left.
        HBox spacer = new HBox();
        horaText.setId("hora_text");
        HBox.setHgrow(spacer, Priority.ALWAYS);
        horaText.setFontSize(17);
        horaText.setColorCode(MaterialColor.material.BLACK_87);

        MaterialDisplayText idVenta = new MaterialDisplayText("");
        idVenta.setId("id_venta");

        MaterialDisplayText totalVenta = new MaterialDisplayText("");
        totalVenta.setColorCode(MaterialColor.material.GREEN);
        totalVenta.setId("total_venta");

        return new VBox(idVenta,
                new HBox(totalVenta, spacer, horaText));
    }

    /**
     * The lookups depend on the ids set in getLayout; a renamed id would make lookup return null
     * here.
     */
    @Override
    public void fillGraphic(Node graphic, VentaMostrador value) {
        ((MaterialDisplayText) graphic.lookup("#hora_text")).setText(value.getHour().getAndroidLikeFormat().trim());
        ((MaterialDisplayText) graphic.lookup("#id_venta")).setText("Venta " + value.getKey());
        ((MaterialDisplayText) graphic.lookup("#total_venta")).setText(Focus.moneda.format(value.getTotal()));
    }
}
