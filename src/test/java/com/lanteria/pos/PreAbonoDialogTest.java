/*
 * Tests the provider prepayment dialog on one account holding 300. The two pay helpers open a
 * dialog, fill the amount, pick a provider by its index in the combo box and press the positive
 * button; the shorter form builds a fresh dialog first. A payment of 500 is refused with a toast
 * and no movement. A payment of 120 to the second provider lowers the capital to 180 and records
 * an outgoing pre-purchase movement. A last case checks which balances a movement records when the
 * capital changes while the dialog is open.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class PreAbonoDialogTest {

    /** Opens the dialog on account 1 and pays the amount to the provider at that index. */
    private static void pay(String amount, int provider) {
        pay(Fixture.fx(() -> new PreAbonoDialog(FirebaseGlobal.findAlmacen("1"))), amount, provider);
    }

    /**
     * The index counts combo box items; in this test, index 1 selects provider 2, Bebidas Norte,
     * as the recorded idOrigen shows.
     */
    private static void pay(PreAbonoDialog dialog, String amount, int provider) {
        Fixture.fx(dialog::unhide);
        Parent window = Fixture.window("Pago a Proveedor");
        Fixture.fx(() -> {
            ((TextField) window.lookup(".text-field")).setText(amount);
            ((ComboBox<?>) window.lookup(".combo-box")).getSelectionModel().select(provider);
            dialog.onPositiveButton();
        });
    }

    @Test
    void refusesMoreThanTheCapitalThenPaysTheProviderInAdvance() {
        Fixture.universe();
        R.printer.initPrinter();
        Fixture.show(new StackPane());
        Fixture.write("almacenes/1", Map.of("id", "1", "name", "Caja", "capital", 300));
        Fixture.write("providers/1", Map.of("name", "Abarrotes Sur"));
        Fixture.write("providers/2", Map.of("name", "Bebidas Norte"));
        Fixture.await("login", () -> FirebaseGlobal.matchUser("Admin", "12345678") != null);
        Fixture.await("data", () -> FirebaseGlobal.findAlmacen("1") != null && FirebaseGlobal.getProviderQuery().getQueryList().size() == 2);

        pay("500", 0);
        Fixture.await("refusal", () -> "Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo.".equals(Fixture.toast()));
        // A refused payment must leave the movimientos node absent, not merely empty.
        assertFalse(Fixture.read("movimientos").exists());

        pay("120", 1);
        Fixture.await("movement", () -> Fixture.read("movimientos/1").exists());
        assertEquals(180.0, Fixture.read("almacenes/1/capital").getValue(Double.class));
        DataSnapshot mov = Fixture.read("movimientos/1");
        assertEquals(List.of(Movimiento.SALIDA, Movimiento.PRE_COMPRA, "2", "Pago a proveedor - Bebidas Norte", "1"),
                List.of(mov.child("tipo").getValue(), mov.child("tipoOrigen").getValue(), mov.child("idOrigen").getValue(),
                        mov.child("concepto").getValue(), mov.child("banco/id").getValue()));
        assertEquals(List.of(300.0, 180.0), List.of(mov.child("balanceAnterior").getValue(Double.class), mov.child("balanceNuevo").getValue(Double.class)));

        // Another station deposits while the dialog is open: the movement shows the balances paid from.
        PreAbonoDialog dialog = Fixture.fx(() -> new PreAbonoDialog(FirebaseGlobal.findAlmacen("1")));
        Fixture.write("almacenes/1/capital", 500);
        // The dialog was built while the capital was 300. Yet paying 80 records 500 before and 420
        // after, so the balance is taken at payment time rather than when the dialog was created.
        pay(dialog, "80", 0);
        Fixture.await("second movement", () -> Fixture.read("movimientos/2").exists());
        mov = Fixture.read("movimientos/2");
        assertEquals(List.of(500.0, 420.0, 420.0), List.of(mov.child("balanceAnterior").getValue(Double.class),
                mov.child("balanceNuevo").getValue(Double.class), Fixture.read("almacenes/1/capital").getValue(Double.class)));
    }
}
