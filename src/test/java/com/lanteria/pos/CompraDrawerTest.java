/*
 * Tests the purchase drawer's payments: settling a purchase, paying from an account, linking an
 * advance payment and the refusals along the way. One drawer is shared by all tests; the setup
 * seeds account 1 with capital 1000 and an advance payment of 300 (balance 1000 to 700), then
 * waits for the seeded user and the account. Each test stores its own unpaid purchase through
 * showPurchase, shows it in the drawer and presses buttons by their text.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.material.MaterialDesign;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompraDrawerTest {

    private static CompraDrawer drawer;

    @BeforeAll
    static void drawerAndAccount() {
        Fixture.universe();
        Fixture.write("almacenes/1", Map.of("id", "1", "name", "Bodega", "capital", 1000));
        // An advance payment to the provider, as the sales screen records it.
        Fixture.write("movimientos/1", Map.of("tipo", Movimiento.SALIDA, "tipoOrigen", Movimiento.PRE_COMPRA,
                "concepto", "Pago a proveedor - Abarrotes del Norte", "idOrigen", "1", "balanceAnterior", 1000,
                "balanceNuevo", 700, "banco", Map.of("id", "1", "name", "Bodega"), "timeStamp", 1));
        Fixture.write("movimientos-counter", 1);
        // Waits until the seeded user can be matched by name and password.
        Fixture.await("login", () -> FirebaseGlobal.matchUser("Admin", "12345678") != null);
        Fixture.await("account", () -> FirebaseGlobal.findAlmacen("1") != null);
        drawer = Fixture.show(Fixture.fx(() -> new CompraDrawer()));
        // The drawer's window is set as the primary stage, and the dialogs are found by their
        // titles.
        MaterialDesign.primary = Fixture.fx(() -> (Stage) drawer.getScene().getWindow());
    }

    /** Stores an unpaid purchase of the given total, bought into account 1, and shows it. */
    private static CompraMostrador showPurchase(double total) throws Exception {
        // A single line with cost total/2 and quantity 2 makes the purchase worth exactly the
        // given total.
        CompraMostrador compra = new CompraMostrador();
        Provider provider = new Provider();
        provider.setName("Abarrotes del Norte");
        compra.setProvider(provider);
        ProductoSale sale = new ProductoSale();
        sale.setDescription("Arroz");
        sale.setCosto(total / 2);
        sale.setCantidad(2);
        compra.getArticles().add(sale);
        compra.setAlmacenId("1");
        CompletableFuture<String> key = new CompletableFuture<>();
        compra.insertToFirebase((k, o) -> key.complete(k));
        // Waits up to ten seconds for the insert to return the new key, so the drawer is never
        // shown a purchase without one.
        key.get(10, TimeUnit.SECONDS);
        Fixture.fx(() -> drawer.setCompra(compra));
        return compra;
    }


    @Test
    void liquidatesOnce() throws Exception {
        CompraMostrador compra = showPurchase(400);
        Fixture.press(drawer, "Liquidar");
        // The drawer's button opens a confirmation dialog whose own button does the settling.
        Fixture.press(Fixture.window("Liquidar Compra"), "Liquidar");
        Fixture.await("liquidated", () -> Boolean.TRUE.equals(Fixture.read("compras/" + compra.getKey() + "/liquidada").getValue()));
        assertEquals("¡La cuenta se ha liquidado!", Fixture.toast());
        // Pressing again on a settled purchase is refused.
        Fixture.press(drawer, "Liquidar");
        assertEquals("Esta cuenta ya está liquidada", Fixture.toast());
    }

    @Test
    void paysFromAccountUntilPaid() throws Exception {
        CompraMostrador compra = showPurchase(400);
        Fixture.press(drawer, "Abonar");
        Parent dialog = Fixture.window("Abonar Compra");
        Fixture.fx(() -> ((CheckBox) dialog.lookup(".check-box")).setSelected(true));
        // With the account box ticked and no amount typed, a payment of 0 is refused.
        Fixture.press(dialog, "Abonar");
        assertEquals("Debes abonar más de $0.00", Fixture.toast());

        Fixture.fx(() -> {
            ((ComboBox<?>) dialog.lookup(".combo-box")).getSelectionModel().select(0);
            ((TextField) dialog.lookup(".text-field")).setText("400");
        });
        Fixture.press(dialog, "Abonar");
        String path = "compras/" + compra.getKey();
        // A payment of 400 covers the 400 purchase, so it becomes settled.
        Fixture.await("paid", () -> Boolean.TRUE.equals(Fixture.read(path + "/liquidada").getValue()));
        assertEquals(400.0, Fixture.read(path + "/abonos/0/cantidadAbonada").getValue(Double.class));
        // The expected 600 is the seeded 1000 less this 400.
        Fixture.await("capital", () -> Double.valueOf(600).equals(Fixture.read("almacenes/1/capital").getValue(Double.class)));
        // The payment's movement takes the next key after the seeded movement 1.
        Fixture.await("movement", () -> Fixture.read("movimientos/2").exists());
        DataSnapshot mov = Fixture.read("movimientos/2");
        assertEquals(Movimiento.SALIDA, mov.child("tipo").getValue());
        assertEquals(Movimiento.COMPRA, mov.child("tipoOrigen").getValue());
        assertEquals(compra.getKey(), mov.child("idOrigen").getValue());
        assertEquals("Abono a compra #" + compra.getKey(), mov.child("concepto").getValue());
        assertEquals(600.0, mov.child("balanceNuevo").getValue(Double.class));
    }

    @Test
    void recordsAPaymentOnlyOnceTheCapitalIsLowered() throws Exception {
        CompraMostrador compra = showPurchase(100);
        Fixture.await("no toast", () -> Fixture.toast() == null);
        Fixture.press(drawer, "Abonar");
        Parent dialog = Fixture.window("Abonar Compra");
        Fixture.fx(() -> {
            ((CheckBox) dialog.lookup(".check-box")).setSelected(true);
            ((ComboBox<?>) dialog.lookup(".combo-box")).getSelectionModel().select(0);
            ((TextField) dialog.lookup(".text-field")).setText("100");
        });
        // As on a station that lost its connection: the capital change waits for the server.
        FirebaseDatabase.getInstance().goOffline();
        try {
            Fixture.press(dialog, "Abonar");
            // While offline, no toast is shown and no payment is added to the purchase.
            assertNull(Fixture.toast());
            assertTrue(compra.getAbonos().isEmpty());
        } finally {
            // Reconnecting in finally restores the connection for later tests even if an assertion
            // fails.
            FirebaseDatabase.getInstance().goOnline();
        }
        // Once back online, the held update completes and the payment settles the purchase.
        Fixture.await("paid", () -> Boolean.TRUE.equals(Fixture.read("compras/" + compra.getKey() + "/liquidada").getValue()));
        assertEquals("Abono agregado con éxito", Fixture.toast());
    }

    @Test
    @SuppressWarnings("unchecked")
    void offersOnTheFxThreadAPaymentRecordedWhileTheDialogIsOpen() throws Exception {
        showPurchase(200);
        Fixture.press(drawer, "Abonar");
        Parent dialog = Fixture.window("Abonar Compra");
        // The second combo box in the dialog lists the advance payments.
        ComboBox<Movimiento> abonos = Fixture.fx(() -> (ComboBox<Movimiento>) dialog.lookupAll(".combo-box").toArray()[1]);
        // A one-element array, so the listener lambda can set it.
        boolean[] offThread = {false};
        Fixture.fx(() -> abonos.getItems().addListener((ListChangeListener<Movimiento>) c -> offThread[0] |= !Platform.isFxApplicationThread()));
        Fixture.write("movimientos/9", Map.of("tipo", Movimiento.SALIDA, "tipoOrigen", Movimiento.PRE_COMPRA,
                "concepto", "Pago a proveedor - Abarrotes del Norte", "balanceAnterior", 700, "balanceNuevo", 650, "timeStamp", 2));
        // The payment written while the dialog is open must show up in the list.
        Fixture.await("payment offered", () -> abonos.getItems().stream().anyMatch(m -> "9".equals(m.getKey())));
        Fixture.press(dialog, "Cancelar");
        // Gives movement 9 a purchase id after the dialog has been cancelled.
        Fixture.write("movimientos/9/compraId", "0");
        // Every change to the list arrived on the FX thread.
        assertFalse(offThread[0]);
    }

    @Test
    void refusesAPaymentWithNoAccount() throws Exception {
        CompraMostrador compra = showPurchase(300);
        Fixture.await("no toast", () -> Fixture.toast() == null);
        Fixture.press(drawer, "Abonar");
        Parent dialog = Fixture.window("Abonar Compra");
        Fixture.fx(() -> {
            // As on a station with no warehouse set.
            ((ComboBox<?>) dialog.lookup(".combo-box")).getSelectionModel().clearSelection();
            ((CheckBox) dialog.lookup(".check-box")).setSelected(true);
            ((TextField) dialog.lookup(".text-field")).setText("100");
        });
        Fixture.press(dialog, "Abonar");
        // With no account selected, a payment from an account is refused.
        assertEquals("Selecciona la cuenta para pago", Fixture.toast());
        Fixture.press(dialog, "Cancelar");
        // The refused payment left no payment on the purchase.
        assertFalse(Fixture.read("compras/" + compra.getKey() + "/abonos").exists());
    }

    @Test
    void linksAdvancePayment() throws Exception {
        CompraMostrador compra = showPurchase(500);
        Fixture.press(drawer, "Abonar");
        Parent dialog = Fixture.window("Abonar Compra");
        ComboBox<?> abonos = Fixture.fx(() -> (ComboBox<?>) dialog.lookupAll(".combo-box").toArray()[1]);
        // Only the seeded advance payment is offered.
        Fixture.await("advance payment offered", () -> abonos.getItems().size() == 1);
        Fixture.fx(() -> abonos.getSelectionModel().select(0));
        Fixture.press(dialog, "Abonar");

        // Linking writes the purchase key onto advance movement 1.
        Fixture.await("linked", () -> compra.getKey().equals(Fixture.read("movimientos/1/compraId").getValue()));
        String path = "compras/" + compra.getKey();
        // The advance is worth 300 (balance 1000 to 700), which leaves a 500 purchase unpaid.
        assertEquals(300.0, Fixture.read(path + "/abonos/0/cantidadAbonada").getValue(Double.class));
        assertEquals(false, Fixture.read(path + "/liquidada").getValue());
        // Linking appends the purchase key to the advance payment's concept.
        assertEquals("Pago a proveedor - Abarrotes del Norte - Compra: " + compra.getKey(),
                Fixture.read("movimientos/1/concepto").getValue());
        assertEquals("Abono ligado con éxito", Fixture.toast());
    }

    @Test
    void cellsOfAPaymentAreFilled() throws Exception {
        CompraMostrador compra = showPurchase(100);
        // The payment of 40 is added only in memory, then the purchase is shown again.
        Abono abono = new Abono();
        abono.setCantidadAbonada(40);
        compra.getAbonos().add(abono);
        Fixture.fx(() -> drawer.setCompra(compra));
        Fixture.await("cells of the payment", () -> {
            // Only cells in rows that hold an item are counted, so empty padding rows are left
            // out.
            List<TableCell<?, ?>> cells = drawer.abonoList.lookupAll(".table-cell").stream().<TableCell<?, ?>>map(c -> (TableCell<?, ?>) c)
                    .filter(c -> c.getTableRow().getItem() != null).toList();
            // The payment's row must yield two cells, both filled.
            return cells.size() == 2 && cells.stream().noneMatch(TableCell::isEmpty);
        });
    }
}
