/*
 * Exercises the sale cart against warehouse 1, which starts with capital 100, 10 Refresco and 5 kg
 * Frijol. All tests share one cart shown by @BeforeAll, and each leaves its list empty. Database
 * changes such as stock, capital and the sale counter persist between tests, so assertions compare
 * against values read at the start of each test. Helpers find the cart's list view, add an article
 * by id, read stock in warehouse 1, and locate a line's buttons or a label by its text. The cases
 * cover line removal and wholesale pricing, paying and recording a sale, a sample ticket, and
 * strict inventory refusals with their rollback.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SaleCartTest {

    private static SaleCart cart;

    /** Stock in warehouse "1": 10 Refresco (pieces, $18, wholesale $15) and 5 kg Frijol ($30). */
    @BeforeAll
    static void cartOnAWarehouseWithStock() {
        Fixture.universe();
        R.printer.initPrinter();
        Fixture.write("almacenes/1", Map.of("id", "1", "name", "Caja", "capital", 100));
        Fixture.write("productos/1", Map.of("codigo", "P-1", "description", "Refresco", "tipoVenta", Producto.TIPO_PIEZA, "precio", 18, "mayorista", 15));
        Fixture.write("productos/2", Map.of("codigo", "K-1", "description", "Frijol", "tipoVenta", Producto.TIPO_PESO, "precio", 30));
        Fixture.write("article-inventory/1/1/cantidad", 10);
        Fixture.write("article-inventory/2/1/cantidad", 5);
        Fixture.await("login", () -> FirebaseGlobal.matchUser("Admin", "12345678") != null);
        Fixture.await("stock", () -> FirebaseGlobal.findAlmacen("1") != null && FirebaseGlobal.findArticle("2") != null
                && FirebaseGlobal.findArticle("2").getExistenciaBodegaDouble("1") == 5);
        // Sets the selling warehouse before the cart is built; a recorded sale then carries
        // almacenId 1 and almacenName Caja.
        Fixture.fx(() -> R.setAlmacen(FirebaseGlobal.findAlmacen("1")));
        cart = Fixture.show(Fixture.fx(SaleCart::new));
    }

    @SuppressWarnings("unchecked")
    private static ListView<ProductoSale> lines() {
        return (ListView<ProductoSale>) cart.lookup(".article-list");
    }

    private static void add(String article, double quantity) {
        Fixture.fx(() -> cart.addArticulo(FirebaseGlobal.findArticle(article), quantity));
    }

    private static double stock(String article) {
        return Fixture.read("article-inventory/" + article + "/1/cantidad").getValue(Double.class);
    }

    /** The ✕ and ✎ buttons over the cart line of this article. */
    private static List<Button> rowButtons(String codigo) {
        // Cells are created as the list renders, so the helper first waits for a cell bound to
        // that article before reading the buttons in its graphic; get(0) removes a line and get(1)
        // edits it.
        Fixture.await("row " + codigo, () -> lines().lookupAll(".list-cell").stream()
                .anyMatch(c -> ((ListCell<?>) c).getItem() != null && codigo.equals(((ProductoSale) ((ListCell<?>) c).getItem()).getCodigo())));
        return Fixture.fx(() -> lines().lookupAll(".list-cell").stream().map(c -> (ListCell<?>) c)
                .filter(c -> c.getItem() != null && codigo.equals(((ProductoSale) c.getItem()).getCodigo()))
                .findFirst().get().getGraphic().lookupAll(".close-button").stream().map(Button.class::cast).collect(Collectors.toList()));
    }

    private static Node text(Parent root, String text) {
        return Fixture.fx(() -> root.lookupAll(".label").stream().filter(l -> text.equals(((Label) l).getText())).findFirst().get());
    }

    @Test
    void removesALineAndSwitchesOneToAWholesalePrice() {
        add("1", 2);
        add("2", 1.5);
        // 2 × 18 + 1.5 × 30 = 36 + 45 = 81.
        assertEquals(81.0, cart.getTotalFinal());

        Fixture.fx(() -> rowButtons("P-1").get(1).fire());
        Fixture.click(text(Fixture.window(null), "Precio Mayorista 1"));
        // The wholesale price 15 replaces 18 on both units: 2 × 15 + 45 = 75.
        assertEquals(75.0, cart.getTotalFinal());
        Fixture.fx(() -> rowButtons("K-1").get(0).fire());

        // Removing the Frijol line leaves 2 × 15 = 30 and a single line with its wholesale flag
        // set.
        assertEquals(30.0, cart.getTotalFinal());
        ProductoSale line = Fixture.fx(() -> lines().getItems().get(0));
        assertEquals(List.of("P-1", 15.0, true), List.of(line.getCodigo(), line.getPrecio(), line.getMayoSet()));
        Fixture.fx(() -> lines().getItems().clear());
    }

    @Test
    void refusesAShortPaymentThenRecordsTheSaleAndLowersTheStock() {
        double refresco = stock("1"), frijol = stock("2"), capital = Fixture.read("almacenes/1/capital").getValue(Double.class);
        add("1", 2);
        add("2", 1.5);
        Fixture.click(text(cart, "Completar venta"));
        Parent dialog = Fixture.window(null);
        TextField pago = Fixture.fx(() -> (TextField) dialog.lookup(".text-field"));
        Fixture.fx(() -> pago.setText("50"));
        // 50 is below the 81 total, so payment is refused and the dialog stays open for a second
        // attempt.
        Fixture.press(dialog, "Finalizar");
        assertEquals("El pago no puede ser menor que el total", Fixture.toast());

        Fixture.fx(() -> pago.setText("100"));
        Fixture.press(dialog, "Finalizar");
        // The sale number is the value of mostrador-counter, so the counter is read again on each
        // poll of the toast.
        Fixture.await("sale", () -> ("¡Venta #" + Fixture.read("mostrador-counter").getValue() + " registrada!").equals(Fixture.toast()));
        String key = String.valueOf(Fixture.read("mostrador-counter").getValue());
        DataSnapshot sale = Fixture.read("mostrador/" + key);
        // The first line's quantity is read under q as the whole number 2, and the second's under
        // cantidad as 1.5.
        assertEquals(List.of(100L, "1", "Caja", "P-1", 2L, "K-1", 1.5), List.of(sale.child("pago").getValue(), sale.child("almacenId").getValue(),
                sale.child("almacenName").getValue(), sale.child("articles/0/codigo").getValue(), sale.child("articles/0/q").getValue(),
                sale.child("articles/1/codigo").getValue(), sale.child("articles/1/cantidad").getValue()));
        // Each sale carries a random string four characters long.
        assertEquals(4, ((String) sale.child("random").getValue()).length());
        Fixture.await("movement", () -> Fixture.read("movimientos/" + key).exists());
        DataSnapshot mov = Fixture.read("movimientos/" + key);
        assertEquals(List.of(Movimiento.ENTRADA, Movimiento.VENTA_MOSTRADOR, key, "Venta de mostador #" + key, "1"),
                List.of(mov.child("tipo").getValue(), mov.child("tipoOrigen").getValue(), mov.child("idOrigen").getValue(),
                        mov.child("concepto").getValue(), mov.child("banco/id").getValue()));
        // Capital rises by the 81 total, not by the 100 paid, and each article's stock falls by
        // the quantity sold.
        assertEquals(capital + 81, Fixture.read("almacenes/1/capital").getValue(Double.class));
        assertEquals(List.of(refresco - 2, frijol - 1.5), List.of(stock("1"), stock("2")));
        assertTrue(Fixture.fx(() -> lines().getItems().isEmpty()));
        Fixture.press(dialog, "¡Listo!");
    }

    @Test
    void sixClicksOnTheTotalPrintASampleTicketNumberedAsTheNextSale() throws Exception {
        add("1", 2);
        add("2", 1.5);
        // The whole database is read before the clicks so the test can show that the sample ticket
        // writes nothing.
        Object before = Fixture.read("").getValue();
        Long sales = Fixture.read("mostrador-counter").getValue(Long.class);
        // Six clicks on the TOTAL label open a menu with a payment field; firing that field's
        // action produces the sample ticket.
        for (int i = 0; i < 6; i++) {
            Fixture.click(text(cart, "TOTAL"));
        }
        Parent menu = Fixture.window(null);
        TextField pago = Fixture.fx(() -> (TextField) menu.lookup(".text-field"));
        Fixture.fx(() -> {
            pago.setText("100");
            pago.fireEvent(new ActionEvent());
        });

        // The ticket about to print is reached by reflection through the printer's static
        // ticket_printable field and that object's venta field.
        Field printable = R.printer.class.getDeclaredField("ticket_printable"), venta = TicketPrintable.class.getDeclaredField("venta");
        printable.setAccessible(true);
        venta.setAccessible(true);
        // The sample is numbered one past the current counter, or 1 when no counter exists yet.
        String next = String.valueOf(sales == null ? 1 : sales + 1);
        Fixture.await("ticket", () -> {
            try {
                VentaMostrador v = (VentaMostrador) venta.get(printable.get(null));
                return v != null && next.equals(v.getKey());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        });
        VentaMostrador ticket = (VentaMostrador) venta.get(printable.get(null));
        // Change is 100 − 81 = 19.
        assertEquals(List.of("P-1", "K-1", 100.0, 19.0, "1"), List.of(ticket.getArticles().get(0).getCodigo(), ticket.getArticles().get(1).getCodigo(),
                ticket.getPago(), ticket.getPago() - ticket.getTotal(), ticket.getAlmacenId()));
        assertEquals(before, Fixture.read("").getValue());
        Fixture.fx(() -> {
            menu.getScene().getWindow().hide();
            lines().getItems().clear();
        });
    }

    @Test
    void strictInventoryRefusesMoreThanTheStockAndUndoesAShortSale() {
        Fixture.fx(() -> FirebaseGlobal.setStrictInventory(true));
        double refresco = stock("1");
        Object sales = Fixture.read("mostrador-counter").getValue();
        // Asking for one unit more than the stock is refused when the article is added, with a
        // toast.
        add("2", stock("2") + 1);
        assertEquals("No hay suficiente inventario de Frijol", Fixture.toast());

        add("1", 1);
        add("2", 2);
        // Another station sells Frijol meanwhile.
        Fixture.write("article-inventory/2/1/cantidad", 1);
        Fixture.fx(() -> cart.saveArticulos(100));
        Fixture.await("refusal", () -> "Hubo un problema al registrar la venta. Inténtalo de nuevo.".equals(Fixture.toast()));
        // Frijol drops to 1 while the cart holds 2, so the save fails. The Refresco already taken
        // is put back, Frijol stays at 1 and the sale counter does not advance.
        Fixture.await("Refresco put back", () -> stock("1") == refresco);
        assertEquals(1.0, stock("2"));
        assertEquals(sales, Fixture.read("mostrador-counter").getValue());
        Fixture.fx(() -> {
            lines().getItems().clear();
            FirebaseGlobal.setStrictInventory(false);
        });
    }

    @Test
    void strictInventoryPutsNothingBackWhenEveryLineIsShort() throws Exception {
        Fixture.fx(() -> FirebaseGlobal.setStrictInventory(true));
        // Both stocks are reset to 5 and awaited in the program, so the two adds pass the strict
        // check.
        Fixture.write("article-inventory/1/1/cantidad", 5);
        Fixture.write("article-inventory/2/1/cantidad", 5);
        Fixture.await("stock", () -> FirebaseGlobal.findArticle("1").getExistenciaBodegaDouble("1") == 5
                && FirebaseGlobal.findArticle("2").getExistenciaBodegaDouble("1") == 5);
        add("1", 2);
        add("2", 2);
        // Another station sells both meanwhile.
        Fixture.write("article-inventory/1/1/cantidad", 1);
        Fixture.write("article-inventory/2/1/cantidad", 1);
        Fixture.fx(() -> cart.saveArticulos(100));
        Fixture.await("refusal", () -> "Hubo un problema al registrar la venta. Inténtalo de nuevo.".equals(Fixture.toast()));
        // Waits a fixed time after the refusal so that any late put-back would show in the stock
        // check.
        Thread.sleep(1500);
        assertEquals(List.of(1.0, 1.0), List.of(stock("1"), stock("2")));
        Fixture.fx(() -> {
            lines().getItems().clear();
            FirebaseGlobal.setStrictInventory(false);
        });
    }
}
