/*
 * Keeps one application-wide queue of products waiting for barcode labels and prints it in sheets
 * of 30 labels. All state is static and built on first use: the queue list, an IntegerProperty
 * that the mutators set to the queue size after each change, and one shared BarcodePrintable
 * reached through one lazily built printer. printCodes fills a slot list, which can be padded with
 * blank slots, and pushes each full sheet through setLista and printOld. It then removes the
 * printed products from the front of the queue.
 */
package com.lanteria.pos.barcode;

import com.lanteria.material.components.MaterialToast;
import com.lanteria.pos.OldJavaPrinter;
import com.lanteria.pos.Producto;
import com.lanteria.pos.R;

import java.awt.print.Printable;
import java.util.ArrayList;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.krysalis.barcode4j.impl.code128.Code128Bean;

public class BarcodeController {

    private static OldJavaPrinter barcodePrinter;
    private static BarcodePrintable barcodePrintable;
    private static IntegerProperty queueListSize;
    private static ObservableList<Producto> realList;

    public static IntegerProperty queueListSizeProperty() {
        if (queueListSize == null) {
            queueListSize = new SimpleIntegerProperty(BarcodeController.class, "queueListSize");
            queueListSize.set(0);
        }
        return queueListSize;
    }

    public static int getQueueListSize() {
        return queueListSizeProperty().get();
    }

    public static void setQueueListSize(int size) {
        queueListSizeProperty().set(size);
    }

    private static void setBarcodePrintable(BarcodePrintable bp) {
        barcodePrintable = bp;
    }

    private static BarcodePrintable getBarcodePrintable() {
        if (barcodePrintable == null) {
            barcodePrintable = new BarcodePrintable();
        }
        return barcodePrintable;
    }

    private static OldJavaPrinter getBarcodePrinter() {
        if (barcodePrinter == null) {
            // Its getPrintable sets the given bean on the shared BarcodePrintable and returns that
            // same object, so the list last passed to setLista is the one it holds.
            barcodePrinter = new OldJavaPrinter() {
                @Override
                public Printable getPrintable(Code128Bean bean) {
                    BarcodeController.getBarcodePrintable().setBean(bean);
                    return BarcodeController.getBarcodePrintable();
                }

                @Override
                public String getPrinter() {
                    return R.printer.ticket;
                }
            };
        }
        return barcodePrinter;
    }

    private static ObservableList<Producto> getRealList() {
        if (realList == null) {
            realList = FXCollections.observableArrayList();
        }
        return realList;
    }

    public static ObservableList<Producto> getBarcodeQueueList() {
        return getRealList();
    }

    public static void resetObservableQueue(ObservableList<Producto> articleList) {
        getRealList().clear();
        ArrayList<Producto> list = new ArrayList<>();

        for (int i = 0; i < articleList.size(); i++) {
            list.add(articleList.get(i));
        }
        addToQueue(list);

    }

    public static void resetQueue(ArrayList<Producto> articleList) {
        getRealList().clear();
        addToQueue(articleList);
    }

    /**
     * Returns a new list with the same elements, so changes a table makes to it do not alter the
     * queue.
     */
    public static ObservableList<Producto> getQueueForTable() {
        ObservableList<Producto> tableList = FXCollections.observableArrayList();
        for (int i = 0; i < getRealList().size(); i++) {
            tableList.add(getRealList().get(i));
        }
        return tableList;
    }

    /**
     * A product whose code equals one already queued is ignored; a null product skips the
     * comparison and is appended.
     */
    public static void addProducto(Producto prod) {
        for (Producto p : getRealList()) {
            if (prod != null && p.getCodigo().equals(prod.getCodigo())) {
                return;
            }
        }
        getRealList().add(prod);
        BarcodeController.setQueueListSize(BarcodeController.getRealList().size());
    }

    /**
     * Appends without the duplicate check that addProducto applies, so the same code can be queued
     * more than once.
     */
    public static void addToQueue(ArrayList<Producto> articleList) {
        for (int i = 0; i < articleList.size(); i++) {
            getRealList().add(articleList.get(i));
        }
        BarcodeController.setQueueListSize(BarcodeController.getRealList().size());
    }

    public static void printQueue(int row, int column) {
        printCodes(getRealList(), true, row, column);
    }

    public static void printQueue() {
        printCodes(getRealList(), true, -1, -1);
    }

    public static void printQueueExactly() {
        printCodes(getRealList(), false, -1, -1);
    }

    /**
     * Blueprint method for barcode printing
     */
    public static void printCodes(ObservableList<Producto> articles, boolean printAll, int row, int column) {

        int many = 0;

        // Null slots skip the labels before the start position.
        ArrayList<Producto> listaFinal = new ArrayList<>();

        // Start position padding: 3 * row + column null slots, so row 2, column 1 puts the first
        // label in slot 7. Padding is added only when both values are above -1.
        if (row > -1 && column > -1) {
            for (int i = 0; i < 10; i++) {
                if (i < row) {
                    for (int j = 0; j < 3; j++) {
                        listaFinal.add(null);
                    }
                }
                if (i == row) {
                    for (int j = 0; j < column; j++) {
                        listaFinal.add(null);
                    }
                }
            }
        }

        if (articles.size() > 0) {

            for (int i = 0; i < articles.size(); i++) {
                Producto articulo = articles.get(i);
                for (int counter = 0; counter < 1; counter++) {
                    listaFinal.add(articulo);

                    many++;
                    // A full sheet holds 30 labels
                    if (listaFinal.size() == 30) {

                        BarcodeController.getBarcodePrintable()
                                .setLista(listaFinal);
                        BarcodeController.getBarcodePrinter().printOld();

                        listaFinal.clear();
                    }
                }
            }
            // With printAll false the last partial sheet is not printed, and its products are
            // subtracted from many so they stay queued; for 35 products and no padding, 30 print
            // and 5 remain.
            if (printAll) {
                if (listaFinal.size() > 0) {
                    BarcodeController.getBarcodePrintable()
                            .setLista(listaFinal);
                    BarcodeController.getBarcodePrinter().printOld();
                    listaFinal.clear();
                }
            } else {
                many -= listaFinal.size();
            }

            // When articles is the queue itself, as in the printQueue methods, the printed
            // products are its first many entries, so removing index 0 many times drops exactly
            // those.
            for (int i = 0; i < many; i++) {
                getRealList().remove(0);
            }
            BarcodeController.setQueueListSize(BarcodeController.getRealList().size());
        } else {
            new MaterialToast("No hay ningún producto por imprimir")
                    .unhide();
        }

    }

}
