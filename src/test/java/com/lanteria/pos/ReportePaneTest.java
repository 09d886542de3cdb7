/*
 * Checks the report pane's two spreadsheet exports against seeded data: two warehouses, one soap
 * article with stock 10 and 4, and one counter sale of two units. @BeforeAll loads everything and
 * shows a single pane that all tests share. The press helper sets up the fixture's answer to the
 * named save dialog, then fires the button with that text, and the cells read back from the file
 * are compared row by row.
 */
package com.lanteria.pos;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ReportePaneTest {

    private static ReportePane pane;

    @BeforeAll
    static void data() {
        Fixture.universe();
        Fixture.write("almacenes", Map.of("1", Map.of("name", "Centro", "id", "1"), "2", Map.of("name", "Norte", "id", "2")));
        Fixture.write("productos/1", Map.of("codigo", "J2", "description", "Jabón", "tipoVenta", "piezas", "costo", 5, "precio", 8));
        Fixture.write("article-inventory/1", Map.of("1", Map.of("cantidad", 10), "2", Map.of("cantidad", 4)));
        Map<String, Object> line = Map.of("codigo", "J2", "description", "Jabón", "tipoVenta", "piezas", "costo", 5, "precio", 8, "cantidad", 2);
        Fixture.write("mostrador/1", Map.of("articles", List.of(line), "almacenId", "1", "almacenName", "Centro",
                "user", Map.of("username", "Admin"), "timeStamp", System.currentTimeMillis()));
        FirebaseGlobal.initAll();
        Fixture.await("articles and warehouses", () -> FirebaseGlobal.getArticleQuery().getQueryLoaded()
                && FirebaseGlobal.getAlmacenQuery().getQueryList().size() == 2);
        // Waits until the article has stock data for both warehouses, so the inventory export has
        // a column for each.
        Fixture.await("stock", () -> FirebaseGlobal.findArticle("1").getExistenciaData().size() == 2);
        pane = Fixture.show(Fixture.fx(ReportePane::new));
    }

    private void press(String text, String dialog, File file) {
        // Registers the file to give the named save dialog before the button that opens it is
        // fired.
        Fixture.answerFileDialog(dialog, file);
        Fixture.fx(() -> pane.lookupAll(".button").stream().map(b -> (Button) b)
                .filter(b -> b.getText().equals(text)).findFirst().get().fire());
    }

    @Test
    void exportsTheStockOfEveryWarehouse() {
        File file = new File(System.getProperty("java.io.tmpdir"), "inventario-" + System.nanoTime() + ".xlsx");
        press("Inventario Total", "Inventario actual", file);
        List<List<String>> rows = Fixture.cells(file);
        // Row 1 holds the headers, with one column per warehouse name between type and cost; row 2
        // holds the article.
        assertEquals(List.of("ID", "Código", "Descripción", "Tipo", "Centro", "Norte", "Costo"), rows.get(1));
        assertEquals(List.of("1", "J2", "Jabón", "piezas", "10", "4", "$5.00"), rows.get(2));
    }

    @Test
    void exportsTheSalesWithTheirMargin() {
        File file = new File(System.getProperty("java.io.tmpdir"), "ventas-" + System.nanoTime() + ".xlsx");
        press("Reporte de ventas", "Guardar reporte de ventas", file);
        List<String> sale = Fixture.cells(file).get(2);
        // Two units at 8 sell for 16 and cost 2 × 5 = 10, giving a profit of 6 and a margin of 6 /
        // 16 = 37.50%.
        assertEquals(List.of("1", "1", "Centro", "Admin", "$16.00", "37.50%", "$6.00"), sale.subList(0, 7));
    }

    @Test
    void cancellingTheSaveExportsNothing() {
        // Waits until no toast is shown, so a toast left by another test cannot be taken for one
        // from these cancelled exports.
        Fixture.await("no toast", () -> Fixture.toast() == null);
        for (String[] export : new String[][] {{"Inventario Total", "Inventario actual"}, {"Reporte de ventas", "Guardar reporte de ventas"}}) {
            // The press is queued with runLater so the test thread stays free to cancel the save
            // dialog the press opens.
            Platform.runLater(() -> Fixture.press(pane, export[0]));
            Fixture.cancelFileDialog(export[1]);
            assertNull(Fixture.toast());
        }
    }
}
