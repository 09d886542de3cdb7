/*
 * Shows a card holding one button that prints barcodes through a printer built once in the
 * constructor. Unlike the controller's printer, this one hands out a new BarcodePrintable with the
 * bean and no product list on each request.
 */
package com.lanteria.pos.barcode;

import com.lanteria.material.components.MaterialButton;
import com.lanteria.material.layouts.MaterialPane;
import com.lanteria.pos.OldJavaPrinter;
import com.lanteria.pos.R;

import java.awt.print.Printable;

import javafx.event.ActionEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.krysalis.barcode4j.impl.code128.Code128Bean;

public class BarcodePane extends MaterialPane {

    private OldJavaPrinter printer;

    public BarcodePane() {
        initAll();
    }

    private OldJavaPrinter initPrinter() {
        return new OldJavaPrinter() {

            @Override
            public Printable getPrintable(Code128Bean bean) {
                // A BarcodePrintable built here holds no list, so its print draws none of its
                // slots.
                return new BarcodePrintable(bean);
            }

            @Override
            public String getPrinter() {
                return R.printer.ticket;
            }
        };
    }

    private void initAll() {
        printer = initPrinter();

        getContentCard().setCardWidth(300);
        VBox box = new VBox();
        setRootComponent(box);
        MaterialButton printButton = new MaterialButton("Print Codes");
        printButton.setOnAction((ActionEvent event) -> {
            printer.printOld();
        });
        box.getChildren().add(printButton);

    }

    @Override
    public void onShown() {
    }

    @Override
    public void onKeyPressed(KeyEvent event) {
    }
}
