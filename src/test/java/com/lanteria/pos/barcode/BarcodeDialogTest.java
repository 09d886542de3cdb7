/*
 * Tests the barcode label queue. Three piece products are queued with
 * BarcodeController.addProducto and the dialog lists them. Printing full sheets leaves them
 * queued, while printing from a chosen position drains both the queue and the table. The sheet
 * last sent to print is then read by reflection from the controller's static BarcodePrintable. A
 * second test asks a bare BarcodePrintable for page index 1.
 */
package com.lanteria.pos.barcode;

import com.lanteria.pos.Fixture;
import com.lanteria.pos.Producto;

import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.krysalis.barcode4j.impl.code128.Code128Bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BarcodeDialogTest {

    @Test
    void printsQueueFromStartPosition() throws Exception {
        Fixture.universe();
        for (String code : new String[]{"A-1", "J-1", "F-1"}) {
            Producto p = new Producto();
            p.setCodigo(code);
            p.setDescription("Articulo " + code);
            p.setTipoVenta(Producto.TIPO_PIEZA);
            BarcodeController.addProducto(p);
        }
        BarcodeDialog dialog = Fixture.fx(() -> new BarcodeDialog());
        Fixture.fx(dialog::unhide);
        Parent root = Fixture.window("Impresión de códigos");
        // The table lists all three queued products.
        assertEquals(3, Fixture.fx(() -> ((TableView<?>) root.lookup(".table-view")).getItems().size()));

        Fixture.press(root, "Imprimir hojas completas");
        // All three labels stay queued after printing full sheets.
        assertEquals(3, BarcodeController.getQueueListSize());

        Fixture.fx(() -> {
            ComboBox<?>[] position = root.lookupAll(".combo-box").toArray(new ComboBox<?>[0]);
            // The first box at its second entry and the second box at its third entry set the
            // start position.
            position[0].getSelectionModel().select(1);
            position[1].getSelectionModel().select(2);
        });
        Fixture.press(root, "Imprimir desde la posición");
        // Printing from a position sends every queued label and empties the queue.
        assertEquals(0, BarcodeController.getQueueListSize());
        assertEquals(0, Fixture.fx(() -> ((TableView<?>) root.lookup(".table-view")).getItems().size()));

        // The last sheet sent to the printer: five empty slots, then the labels.
        Field printable = BarcodeController.class.getDeclaredField("barcodePrintable");
        Field lista = BarcodePrintable.class.getDeclaredField("lista");
        printable.setAccessible(true);
        lista.setAccessible(true);
        List<?> slots = (List<?>) lista.get(printable.get(null));
        // That position leaves five empty slots ahead of the three codes, which stay in queue
        // order.
        assertEquals(Arrays.asList(null, null, null, null, null, "A-1", "J-1", "F-1"),
                slots.stream().map(p -> p == null ? null : ((Producto) p).getCodigo()).toList());
    }

    @Test
    void aSheetWithNoLabelsIsOnePage() throws Exception {
        BarcodePrintable printable = new BarcodePrintable(new Code128Bean());
        // Page index 1 is the second page, so NO_SUCH_PAGE means nothing is printed beyond the
        // first page.
        assertEquals(Printable.NO_SUCH_PAGE, printable.print(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB).getGraphics(), new PageFormat(), 1));
    }
}
