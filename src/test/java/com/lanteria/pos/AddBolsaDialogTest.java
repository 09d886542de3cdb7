/*
 * Writes weight-sold articles directly to the database, opens AddBolsaDialog for one of them, and
 * checks the bag article it creates. The warehouse is written once for the whole class. Each test
 * writes its own article and sets productos-counter, and expects the bag at the next id: counter 1
 * gives productos/2, counter 20 gives productos/21. The first test also checks that a zero sale
 * price is refused before any bag is written.
 */
package com.lanteria.pos;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AddBolsaDialogTest {

    @BeforeAll
    static void warehouse() {
        Fixture.universe();
        Fixture.write("almacenes/1", Map.of("name", "Bodega", "id", "1"));
    }

    @Test
    void addsBagWithWeightFromCost() {
        Fixture.write("productos/1", Map.of("codigo", "A-1", "description", "Arroz", "tipoVenta", Producto.TIPO_PESO,
                "costo", 20, "precio", 30));
        Fixture.write("productos-counter", 1);
        Fixture.await("article and warehouse", () -> FirebaseGlobal.findArticle("1") != null
                && FirebaseGlobal.getAlmacenQuery().getQueryList().size() == 1);

        AddBolsaDialog dialog = Fixture.fx(() -> new AddBolsaDialog(FirebaseGlobal.findArticle("1")));
        Fixture.fx(dialog::unhide);
        Parent root = Fixture.window("Agregar bolsa");
        TextField[] fields = Fixture.fx(() -> root.lookupAll(".text-field").toArray(new TextField[0]));
        // Confirming before any field is filled in must be refused with the zero-price toast and
        // write no bag.
        Fixture.fx(dialog::onPositiveButton);
        assertEquals("No puedes dejar el precio de venta en cero", Fixture.toast());
        assertFalse(Fixture.read("productos/2").exists());

        Fixture.fx(() -> {
            fields[0].setText("5");
            fields[1].setText("15");
            dialog.onPositiveButton();
        });
        Fixture.await("ident", () -> Fixture.read("productos/2/ident").exists());
        // The expected code is the article code A-1 followed by "-bolsa-" and the 15 typed in the
        // second field.
        assertEquals("A-1-bolsa-15", Fixture.read("productos/2/codigo").getValue());
        assertEquals("Bolsa de Arroz 500g", Fixture.read("productos/2/description").getValue());
        // Whole numbers read back from Firebase arrive as Long, hence 10L and 0L.
        assertEquals(10L, Fixture.read("productos/2/costo").getValue());
        assertEquals("1", Fixture.read("productos/2/articleSourceId").getValue());
        // The new bag, id 2, also gets an inventory entry whose cantidad starts at 0.
        assertEquals(0L, Fixture.read("article-inventory/2/1/cantidad").getValue());
    }

    @Test
    void addsBagOfAnArticleWithNoCost() {
        // This article has no costo at all. The expected "0g" description shows that a missing
        // cost yields a zero weight rather than an error.
        Fixture.write("productos/20", Map.of("codigo", "S-1", "description", "Sal", "tipoVenta", Producto.TIPO_PESO, "precio", 10));
        Fixture.write("productos-counter", 20);
        Fixture.await("article", () -> FirebaseGlobal.findArticle("20") != null);

        AddBolsaDialog dialog = Fixture.fx(() -> new AddBolsaDialog(FirebaseGlobal.findArticle("20")));
        Fixture.fx(dialog::unhide);
        TextField[] fields = Fixture.fx(() -> Fixture.window("Agregar bolsa").lookupAll(".text-field").toArray(new TextField[0]));
        Fixture.fx(() -> {
            fields[0].setText("2");
            fields[1].setText("5");
            dialog.onPositiveButton();
        });
        Fixture.await("bag", () -> Fixture.read("productos/21/ident").exists());
        assertEquals("Bolsa de Sal 0g", Fixture.read("productos/21/description").getValue());
    }
}
