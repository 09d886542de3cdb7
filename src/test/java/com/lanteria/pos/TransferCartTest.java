/*
 * Drives a warehouse-to-warehouse transfer cart through its UI against a seeded database. The
 * class setup writes four warehouses, two products with costs and per-warehouse stock, then waits
 * until the global caches hold them. Each test builds a fresh cart, picks origin and destination
 * by their captions and adds lines through addArticle. It then checks totals, toasts and the
 * records left under article-inventory, article-transfers, almacenes and movimientos. Three tests
 * set the global strict-inventory flag before they start, and the strict one turns it back off at
 * its end.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.lanteria.material.MaterialDesign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransferCartTest {

    @BeforeAll
    static void warehousesAndStock() {
        Fixture.universe();
        // Only Norte and Sur carry a capital, 500 and 800, and the transfer test moves money
        // between those two.
        Fixture.write("almacenes", Map.of("1", Map.of("name", "Norte", "id", "1", "capital", 500), "2", Map.of("name", "Sur", "id", "2", "capital", 800),
                "3", Map.of("name", "Chica", "id", "3"), "4", Map.of("name", "Oriente", "id", "4")));
        Fixture.write("productos/1", Map.of("codigo", "L-1", "description", "Lenteja", "tipoVenta", Producto.TIPO_PESO, "costo", 18));
        Fixture.write("productos/2", Map.of("codigo", "V-1", "description", "Vela", "tipoVenta", Producto.TIPO_PIEZA, "costo", 9.5));
        // Stock is keyed by article, then by warehouse: Lenteja has 20 at Norte and 5 at Chica,
        // Vela has 10 at Norte and 1 at Chica, and Sur and Oriente start with none.
        Fixture.write("article-inventory", Map.of("1", Map.of("1", Map.of("cantidad", 20), "3", Map.of("cantidad", 5)),
                "2", Map.of("1", Map.of("cantidad", 10), "3", Map.of("cantidad", 1))));
        // The last clause waits for Vela's per-warehouse data to hold both entries, so the
        // inventory, not just the catalogue, is in the cache before any test reads it.
        Fixture.await("stock", () -> FirebaseGlobal.getAlmacenQuery().getQueryList().size() == 4
                && FirebaseGlobal.findArticle("1") != null && FirebaseGlobal.findArticle("2") != null
                && FirebaseGlobal.findArticle("2").getExistenciaData().size() == 2);
    }

    private static TransferCart cart(String origen, String destino) {
        TransferCart cart = Fixture.show(Fixture.fx(() -> new TransferCart()));
        // Each call replaces MaterialDesign.primary, so it follows the stage of the newest cart.
        MaterialDesign.primary = Fixture.fx(() -> (Stage) cart.getScene().getWindow());
        select(cart, "Almacén de origen", origen);
        select(cart, "Almacén de destino", destino);
        return cart;
    }

    @SuppressWarnings("unchecked")
    private static void select(TransferCart cart, String caption, String name) {
        // The whole lookup is retried until the box has a value, because the wanted warehouse may
        // not be among the box's items yet.
        Fixture.await(caption, () -> {
            // The combo box is found through the parent it shares with its caption label, which is
            // how origin and destination are told apart.
            ComboBox<Almacen> box = (ComboBox<Almacen>) cart.lookupAll(".label").stream()
                    .filter(l -> ((Label) l).getText().equals(caption)).findFirst().get().getParent().lookup(".combo-box");
            box.getItems().stream().filter(a -> a.getName().equals(name)).findFirst().ifPresent(a -> box.getSelectionModel().select(a));
            return box.getValue() != null;
        });
    }

    private static void add(TransferCart cart, String id, double cantidad) {
        // The article comes from the FirebaseGlobal cache, which is why the setup and the Sal test
        // wait for articles before adding them.
        Fixture.fx(() -> cart.addArticle(FirebaseGlobal.findArticle(id), cantidad));
    }

    private static String total(TransferCart cart) {
        // The total is read from the first label whose text starts with "$ ", so an earlier label
        // with that prefix would be read instead.
        return Fixture.fx(() -> cart.lookupAll(".label").stream().map(l -> ((Label) l).getText())
                .filter(t -> t.startsWith("$ ")).findFirst().get());
    }

    /** Picks an entry of the menu a primary click on the row of this line opens. */
    private static void rowMenu(TransferCart cart, String description, String entry) {
        // A one-element array lets the lambda hand the found row out, because captured locals must
        // be effectively final.
        Node[] row = new Node[1];
        // The row is matched by a label equal to the description, and the search is polled until
        // the table has rendered that row.
        Fixture.await("row " + description, () -> (row[0] = cart.lookupAll(".table-row-cell").stream()
                .filter(r -> r.lookupAll(".label").stream().anyMatch(l -> description.equals(((Label) l).getText())))
                .findFirst().orElse(null)) != null);
        Fixture.click(row[0]);
        pick(Fixture.window(null), entry);
    }

    private static void pick(Parent menu, String entry) {
        // The click goes to the label's parent, the menu item that holds the label.
        Node item = Fixture.fx(() -> menu.lookupAll(".label").stream().filter(l -> entry.equals(((Label) l).getText())).findFirst().get().getParent());
        Fixture.click(item);
    }


    private static double stock(String article, String almacen) {
        Double value = Fixture.read("article-inventory/" + article + "/" + almacen + "/cantidad").getValue(Double.class);
        // A missing node reads as null and counts as zero, so tests can check warehouses that
        // never held the article.
        return value == null ? 0 : value;
    }

    @Test
    void changesCostRemovesLineAndClearsList() {
        TransferCart cart = cart("Norte", "Sur");
        add(cart, "2", 4);
        add(cart, "1", 2.5);
        // 4 × 9.5 for Vela plus 2.5 × 18 for Lenteja gives 38 + 45 = 83.
        assertEquals("$ 83.00", total(cart));

        rowMenu(cart, "Lenteja", "Cambiar costo");
        TextField costo = (TextField) Fixture.fx(() -> Fixture.window("Cambiar costo").lookup(".text-field"));
        Fixture.fx(() -> {
            costo.setText("20");
            // Firing an ActionEvent on the field submits the new cost the way Enter would.
            costo.fireEvent(new ActionEvent());
        });
        // Lenteja at a cost of 20 is 2.5 × 20 = 50, so the total becomes 38 + 50 = 88.
        assertEquals("$ 88.00", total(cart));

        rowMenu(cart, "Vela", "Remover");
        // Removing Vela leaves only Lenteja's 50.
        assertEquals("$ 50.00", total(cart));

        // The button labelled with a vertical ellipsis opens the menu that holds "Limpiar lista".
        Fixture.press(cart, "\u22EE");
        pick(Fixture.window(null), "Limpiar lista");
        assertTrue(cart.getTransferTable().getItemList().isEmpty());
        assertEquals("$ 0.00", total(cart));
    }

    @Test
    void movesStockBetweenDifferentWarehousesOnly() {
        // The flag is set here so the result does not depend on the value another test left.
        FirebaseGlobal.setStrictInventory(false);
        TransferCart cart = cart("Norte", "Norte");
        Fixture.press(cart, "\u2714");
        // Both warehouses are the same and the cart is empty, and the warehouse refusal is the one
        // shown, so that check comes first.
        assertEquals("Los almacenes de origen y destino deben ser distintos", Fixture.toast());

        select(cart, "Almacén de destino", "Sur");
        Fixture.press(cart, "\u2714");
        assertEquals("No ha agregado ningún artículo a la articleTransfer", Fixture.toast());

        // Vela 3 and Lenteja 4.5 go from Norte (id 1) to Sur (id 2).
        add(cart, "2", 3);
        add(cart, "1", 4.5);
        Fixture.press(cart, "\u2714");
        // Confirming opens a "Registrar transferencia" window, and its Registrar button starts the
        // transfer.
        Fixture.press(Fixture.window("Registrar transferencia"), "Registrar");
        System.gc(); // while the inventory transactions run, which must still report their end

        Fixture.await("transfer recorded", () -> "¡Transferencia registrada!".equals(Fixture.toast()));
        assertTrue(cart.getTransferTable().getItemList().isEmpty());
        // Confirming again brings back the empty-cart refusal, which shows the list was cleared
        // after success.
        Fixture.press(cart, "\u2714");
        assertEquals("No ha agregado ningún artículo a la articleTransfer", Fixture.toast());
        // Sur now holds 4.5 Lenteja and 3 Vela, while Norte drops from 20 to 15.5 Lenteja and from
        // 10 to 7 Vela.
        assertEquals(List.of(4.5, 3.0, 15.5, 7.0), List.of(stock("1", "2"), stock("2", "2"), stock("1", "1"), stock("2", "1")));

        DataSnapshot transfer = Fixture.read("article-transfers/1");
        // Lines are keyed by article id, and existencias/1/1 keeps Lenteja's stock at Norte before
        // and after the transfer: 20, then 15.5.
        assertEquals(List.of("1", "2", "V-1", "L-1", 20.0, 15.5), List.of(transfer.child("almacenOrigen/id").getValue(), transfer.child("almacenDestino/id").getValue(),
                transfer.child("articles/2/codigo").getValue(), transfer.child("articles/1/codigo").getValue(),
                transfer.child("existencias/1/1/before").getValue(Double.class), transfer.child("existencias/1/1/after").getValue(Double.class)));
        // 3 × 9.5 + 4.5 × 18 = 109.5 leaves the destination's capital and enters the origin's.
        Fixture.await("capital moved", () -> Fixture.read("movimientos/2").exists() && Fixture.read("almacenes/2/capital").getValue(Double.class) == 690.5
                && Fixture.read("almacenes/1/capital").getValue(Double.class) == 609.5);
        Map<Object, Object> moved = new HashMap<>();
        for (DataSnapshot mov : Fixture.read("movimientos").getChildren()) {
            // Each movement's balance change is stored under its bank id, so two movements on the
            // same account would collapse into one entry.
            moved.put(mov.child("banco/id").getValue(), mov.child("balanceNuevo").getValue(Double.class) - mov.child("balanceAnterior").getValue(Double.class));
        }
        // Norte (id 1) gains 109.5 and Sur (id 2) loses it, matching the capitals awaited above.
        assertEquals(Map.of("1", 109.5, "2", -109.5), moved);
    }

    @Test
    void strictInventoryRefusesShortOriginAndRestoresTheOtherLines() {
        FirebaseGlobal.setStrictInventory(true);
        // Chica holds 5 Lenteja and 1 Vela, and Oriente holds neither.
        TransferCart cart = cart("Chica", "Oriente");
        add(cart, "1", 2);
        // Two Vela against Chica's single piece is the line that cannot be covered.
        add(cart, "2", 2);
        Fixture.press(cart, "\u2714");
        Fixture.press(Fixture.window("Registrar transferencia"), "Registrar");

        Fixture.await("refused", () -> "¡Hubo un error! El almacén de origen no tiene suficientes piezas para realizar la transferencia."
                .equals(Fixture.toast()));
        // The other line, Lenteja, must end back at 5 at Chica, and the check is polled because
        // that restore happens after the refusal.
        Fixture.await("restored", () -> stock("1", "3") == 5);
        assertEquals(1, stock("2", "3"));
        // No Lenteja record is left at Oriente.
        assertFalse(Fixture.read("article-inventory/1/4").exists());
        // The flag is reset so later tests run non-strict.
        FirebaseGlobal.setStrictInventory(false);
    }

    @Test
    void givesTheOriginItsPiecesBackWhenTheDestinationFails() {
        FirebaseGlobal.setStrictInventory(false);
        // Two fresh warehouses keep this test's stock apart from the stock of the other tests.
        Fixture.write("almacenes/5", Map.of("name", "Poniente", "id", "5"));
        Fixture.write("almacenes/6", Map.of("name", "Centro", "id", "6"));
        Fixture.write("productos/3", Map.of("codigo", "S-1", "description", "Sal", "tipoVenta", Producto.TIPO_PIEZA, "costo", 5));
        // The destination's count of Sal is not a number, so its update fails there, as it would
        // on a dropped connection.
        Fixture.write("article-inventory/3", Map.of("5", Map.of("cantidad", 6), "6", Map.of("cantidad", "seis")));
        // Lenteja also gets 6 at Poniente, beside the Sal counts written above.
        Fixture.write("article-inventory/1/5/cantidad", 6);
        // Waits for Sal to reach the cache, since add looks articles up there.
        Fixture.await("article", () -> FirebaseGlobal.findArticle("3") != null);
        TransferCart cart = cart("Poniente", "Centro");
        add(cart, "1", 2);
        add(cart, "3", 2);
        Fixture.press(cart, "\u2714");
        Fixture.press(Fixture.window("Registrar transferencia"), "Registrar");

        Fixture.await("refused", () -> "¡Hubo un error! Revisa tu conexión y reinténtalo más tarde.".equals(Fixture.toast()));
        // Both origin counts return to 6, and Lenteja at Centro reads 0, either absent or zero.
        Fixture.await("origin restored", () -> stock("1", "5") == 6 && stock("3", "5") == 6 && stock("1", "6") == 0);
    }

    @Test
    void cellsOfALineAreFilled() {
        TransferCart cart = cart("Norte", "Sur");
        add(cart, "2", 1);
        Fixture.await("cells of the line", () -> {
            // Only cells of rows holding a line are kept, which skips the empty filler rows below
            // the items.
            List<TableCell<?, ?>> cells = cart.lookupAll(".table-cell").stream().<TableCell<?, ?>>map(c -> (TableCell<?, ?>) c)
                    .filter(c -> c.getTableRow().getItem() != null).toList();
            // One line yielding two cells means two columns, and each of those cells must be
            // non-empty.
            return cells.size() == 2 && cells.stream().noneMatch(TableCell::isEmpty);
        });
    }
}
