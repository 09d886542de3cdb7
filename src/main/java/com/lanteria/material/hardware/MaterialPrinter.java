package com.lanteria.material.hardware;

import com.lanteria.material.components.MaterialSelector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * A printer chooser: a selector listing the names of the machine's print services. Every change
 * of the selection is reported to onSelectionChange().
 */
public abstract class MaterialPrinter {

    private final MaterialSelector<String> selector = new MaterialSelector<String>() {
        @Override
        public String getDataString(String item) {
            return item;
        }
    };

    public MaterialPrinter() {
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            selector.addItem(service.getName());
        }
        selector.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldValue, newValue) -> onSelectionChange(newValue));
    }

    /** The name of the system's default printer, or null if there is none. */
    public static String getDefaultPrinterName() {
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();
        return service == null ? null : service.getName();
    }

    /** Selects the printer with the given name if it is listed; null clears the selection. */
    public void selectPrinter(String name) {
        if (name == null) {
            selector.getSelectionModel().clearSelection();
        } else if (selector.getItems().contains(name)) {
            selector.getSelectionModel().select(name);
        }
    }

    public MaterialSelector<String> getPrinterSelector() {
        return selector;
    }

    /** Called with the newly selected printer name (null when the selection is cleared). */
    public abstract void onSelectionChange(String printerName);
}
