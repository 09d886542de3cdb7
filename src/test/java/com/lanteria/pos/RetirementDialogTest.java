/*
 * Tests the capital withdrawal dialog on an account holding 500. The withdraw helper opens the
 * dialog, runs a callback while it is open, then fills the amount, the type by index and the
 * concept, and submits. Withdrawing 600 is refused, with the capital unchanged and no movement.
 * Withdrawing 150 as payroll leaves 350 and records a movement whose concept carries the payroll
 * prefix. A third case changes the capital while the dialog is open.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RetirementDialogTest {

    /**
     * Opens the dialog on account 1, runs meanwhile, then submits the amount, the type at that index
     * and the concept.
     */
    private static void withdraw(String amount, int tipo, String concepto, Runnable meanwhile) {
        RetirementDialog dialog = Fixture.fx(() -> new RetirementDialog(FirebaseGlobal.findAlmacen("1")));
        Fixture.fx(dialog::unhide);
        meanwhile.run();
        Parent window = Fixture.window("Salida de capital");
        Fixture.fx(() -> {
            // The amount goes in the first text field and the concept in the last, so any fields
            // between them keep what they hold.
            TextField[] fields = window.lookupAll(".text-field").toArray(new TextField[0]);
            fields[0].setText(amount);
            ((ComboBox<?>) window.lookup(".combo-box")).getSelectionModel().select(tipo);
            fields[fields.length - 1].setText(concepto);
            dialog.onPositiveButton();
        });
    }

    @Test
    void refusesToGoBelowZeroAndRecordsAPayroll() {
        Fixture.universe();
        R.printer.initPrinter();
        Fixture.show(new StackPane());
        Fixture.write("almacenes/1", Map.of("id", "1", "name", "Caja", "capital", 500));
        Fixture.await("login", () -> FirebaseGlobal.matchUser("Admin", "12345678") != null);
        Fixture.await("almacenes", () -> FirebaseGlobal.findAlmacen("1") != null);

        // 600 exceeds the 500 held, so the withdrawal must be refused and nothing written.
        withdraw("600", 1, "Renta", () -> { });
        Fixture.await("refusal", () -> "Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo.".equals(Fixture.toast()));
        assertEquals(500.0, Fixture.read("almacenes/1/capital").getValue(Double.class));
        assertFalse(Fixture.read("movimientos").exists());

        withdraw("150", 2, "Pago semanal", () -> { });
        Fixture.await("movement", () -> Fixture.read("movimientos/1").exists());
        assertEquals(350.0, Fixture.read("almacenes/1/capital").getValue(Double.class));
        DataSnapshot mov = Fixture.read("movimientos/1");
        assertEquals(Movimiento.SALIDA, mov.child("tipo").getValue());
        assertEquals(Movimiento.PAGO_NOMINA, mov.child("tipoOrigen").getValue());
        // Type index 2 records a payroll movement, and its concept is the typed text after a fixed
        // "Nómina - " prefix.
        assertEquals("Nómina - Pago semanal", mov.child("concepto").getValue());
        assertEquals(500.0, mov.child("balanceAnterior").getValue(Double.class));
        assertEquals(350.0, mov.child("balanceNuevo").getValue(Double.class));

        // A sale elsewhere changes the capital while the dialog is open.
        withdraw("50", 0, "Caja chica", () -> {
            Fixture.write("almacenes/1/capital", 400);
            Fixture.await("new capital", () -> FirebaseGlobal.findAlmacen("1").getCapital() == 400);
        });
        // The capital was raised to 400 and seen by the program before submission. The movement
        // therefore records 400 before and 350 after, the balance at submission less 50, not the
        // 350 held when the dialog opened.
        Fixture.await("second movement", () -> Fixture.read("movimientos/2").exists());
        assertEquals(400.0, Fixture.read("movimientos/2/balanceAnterior").getValue(Double.class));
        assertEquals(350.0, Fixture.read("movimientos/2/balanceNuevo").getValue(Double.class));
    }
}
