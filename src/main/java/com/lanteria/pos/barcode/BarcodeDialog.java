/*
 * Lets the user inspect the barcode label queue and choose one of three print actions, each handed
 * to BarcodeController, which owns the queue. After every print, the dialog calls its own
 * onDialogShown, so the table and count show the queue as the controller left it without reopening
 * the dialog. The two position selectors hold zero-based indexes, 0 to 9 for the row and 0 to 2
 * for the column, and printQueue receives them unchanged.
 */
package com.lanteria.pos.barcode;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.pos.ArticleColumns;
import com.lanteria.pos.ArticleTable;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Shows the barcode label queue and prints it on 3 by 10 sheets: all of it, only the full sheets,
 * or all of it starting at a row and column of the first sheet. Built once and shown again on
 * each use, so the queue is read again every time it is shown.
 */
public class BarcodeDialog extends MaterialConfirmDialog {

    private ArticleTable queueTable;
    private MaterialFullSelector<Integer> rowSelector;
    private MaterialFullSelector<Integer> columnSelector;

    public BarcodeDialog() {
        super("Impresión de códigos", "", "Imprimir todo", "Cerrar");

        // The queue table shows only the article id and description columns.
        queueTable = new ArticleTable();
        queueTable.addColumn(ArticleColumns.getProductoIdColumn());
        queueTable.addColumn(ArticleColumns.getProductoDescriptionColumn(300));
        queueTable.setBlue();

        RaisedButton exactButton = new RaisedButton("Imprimir hojas completas");
        exactButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                BarcodeController.printQueueExactly();
                onDialogShown();
            }
        });

        // Positions are counted from 0 and shown from 1.
        rowSelector = getPositionSelector("Renglón inicial", 10);
        columnSelector = getPositionSelector("Columna inicial", 3);

        RaisedButton fromButton = new RaisedButton("Imprimir desde la posición");
        fromButton.setColorCode(MaterialColor.material.GREEN);
        fromButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The selectors hold zero-based indexes, so picking row 3 and column 2 on screen
                // passes 2 and 1.
                BarcodeController.printQueue(rowSelector.getSelector().getValue(), columnSelector.getSelector().getValue());
                onDialogShown();
            }
        });

        HBox positionBox = new HBox(8, rowSelector, columnSelector, fromButton);
        positionBox.setAlignment(Pos.BOTTOM_LEFT);
        HBox exactBox = new HBox(exactButton);
        exactBox.setPadding(new Insets(8));

        setCustomContent(new VBox(queueTable, exactBox, positionBox));
        setDialogWidth(700);
        setDialogHeight(600);
    }

    /**
     * Builds a selector whose items are 0 to count - 1 and whose labels add one. For example,
     * count 3 gives items 0, 1, 2 shown as 1, 2, 3.
     */
    private MaterialFullSelector<Integer> getPositionSelector(String label, int count) {
        MaterialFullSelector<Integer> selector = new MaterialFullSelector<Integer>(label) {
            @Override
            public String getItemString(Integer val) {
                return (val + 1) + "";
            }

            @Override
            public void onItemSelectedChange(Integer val) {
            }

            @Override
            public ArrayList<Integer> getItemList() {
                ArrayList<Integer> list = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    list.add(i);
                }
                return list;
            }
        };
        selector.getSelector().setPrefWidth(120);
        // Each selector starts on index 0, shown as 1, so the default start is the first row and
        // the first column.
        selector.getSelector().getSelectionModel().select(0);
        return selector;
    }

    @Override
    public void onPositiveButton() {
        // The main button prints the whole queue, then reloads the table and count the same way
        // the other two actions do.
        BarcodeController.printQueue();
        onDialogShown();
    }

    @Override
    public void onDialogShown() {
        // The rows and the message both come from BarcodeController on every call, whether the
        // call comes from the dialog being shown or from a print action.
        queueTable.setItemList(BarcodeController.getQueueForTable());
        setMessage("Artículos en la lista de códigos: " + BarcodeController.getQueueListSize());
    }

    @Override
    public void onDialogHidden() {
    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {
    }
}
