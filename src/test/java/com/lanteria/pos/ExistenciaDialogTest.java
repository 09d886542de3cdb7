/*
 * Tests ExistenciaDialog, which lists an article's stock per warehouse. One universe, started
 * once, serves both tests, so each uses its own product key while almacenes/1 is simply rewritten.
 * The first test clicks a warehouse row, answers the popup's field with 7.8, and expects 7 stored
 * for that warehouse alone. The second changes stock outside the dialog and expects the table to
 * follow, with every list change delivered on the FX thread.
 */
package com.lanteria.pos;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ExistenciaDialogTest {

    @BeforeAll
    static void universe() {
        Fixture.universe();
    }

    @Test
    void correctsStockOfOneWarehouseInWholePieces() {
        Fixture.write("almacenes/1", Map.of("name", "Bodega", "id", "1"));
        Fixture.write("almacenes/2", Map.of("name", "Tienda", "id", "2"));
        Fixture.write("productos/1", Map.of("codigo", "J-1", "description", "Jabon", "tipoVenta", Producto.TIPO_PIEZA));
        Fixture.write("article-inventory/1", Map.of("1", Map.of("cantidad", 3), "2", Map.of("cantidad", 4)));
        // Waits until both warehouses are loaded and the article carries stock for both, so the
        // dialog opens with two rows.
        Fixture.await("stock", () -> FirebaseGlobal.getAlmacenQuery().getQueryList().size() == 2
                && FirebaseGlobal.findArticle("1") != null && FirebaseGlobal.findArticle("1").getExistenciaData().size() == 2);

        ExistenciaDialog dialog = Fixture.fx(() -> new ExistenciaDialog(FirebaseGlobal.findArticle("1")));
        Fixture.fx(dialog::unhide);
        Parent root = Fixture.window("Existencias");
        // The first row is warehouse 1's, as the write check below shows.
        Node row = Fixture.fx(() -> root.lookupAll(".table-row-cell").iterator().next());
        // A primary single click, built the same way as in Fixture.click.
        Fixture.fx(() -> row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        // The editor is the untitled popup the click opened.
        Parent menu = Fixture.window(null);
        TextField field = (TextField) Fixture.fx(() -> menu.lookup(".text-field"));
        Fixture.fx(() -> {
            field.setText("7.8");
            field.fireEvent(new ActionEvent());
        });

        // 7.8 is stored as whole pieces, 7. Reading the value as Double keeps the comparison
        // independent of whether it is stored as an integer.
        Fixture.await("stock written", () -> Double.valueOf(7).equals(Fixture.read("article-inventory/1/1/cantidad").getValue(Double.class)));
        // Untyped getValue returns whole numbers as Long, so the other warehouse's untouched 4
        // compares as 4L.
        assertEquals(4L, Fixture.read("article-inventory/1/2/cantidad").getValue());
        Fixture.await("table shows it", () -> FirebaseGlobal.findArticle("1").getExistenciaData().get("1").getCantidad() == 7);
    }

    @Test
    void followsStockChangedElsewhereOnTheFxThread() {
        Fixture.write("almacenes/1", Map.of("name", "Bodega", "id", "1"));
        Fixture.write("productos/2", Map.of("codigo", "V-1", "description", "Vela", "tipoVenta", Producto.TIPO_PIEZA));
        Fixture.write("article-inventory/2", Map.of("1", Map.of("cantidad", 3)));
        Fixture.await("stock", () -> FirebaseGlobal.findAlmacen("1") != null && FirebaseGlobal.findArticle("2") != null
                && FirebaseGlobal.findArticle("2").getExistenciaData().size() == 1);

        ExistenciaDialog dialog = Fixture.fx(() -> new ExistenciaDialog(FirebaseGlobal.findArticle("2")));
        Fixture.fx(dialog::unhide);
        TableView<?> table = Fixture.fx(() -> (TableView<?>) Fixture.window("Existencias").lookup(".table-view"));
        // Copy-on-write because the listener appends on the FX thread while the test thread reads.
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        Fixture.fx(() -> table.getItems().addListener((ListChangeListener<Object>) c -> onFxThread.add(Platform.isFxApplicationThread())));
        // The write comes from the test thread, outside JavaFX.
        Fixture.write("article-inventory/2/1/cantidad", 5);

        Fixture.await("table shows it", () -> table.getItems().size() == 1 && ((ExistenciaData) table.getItems().get(0)).getCantidad() == 5);
        assertFalse(onFxThread.contains(false));
        Fixture.fx(dialog::dismiss);
    }
}
