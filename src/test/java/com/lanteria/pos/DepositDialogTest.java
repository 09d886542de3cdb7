/*
 * Checks DepositDialog on an account holding 100. It refuses a zero amount and then a missing
 * concept, each by toast. It then deposits 250, raising the capital to 350 and recording an
 * ENTRADA movement of origin INYECCION with the concept trimmed. A second dialog is opened before
 * the capital changes elsewhere to 400, and its deposit of 100 must start from 400, not from the
 * value seen when it opened.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DepositDialogTest {

    @Test
    void depositsIntoTheAccountAndRecordsTheMovement() {
        Fixture.universe();
        Fixture.write("almacenes/1", Map.of("id", "1", "name", "Caja", "capital", 100));
        Fixture.await("almacenes", () -> FirebaseGlobal.findAlmacen("1") != null);
        DepositDialog dialog = Fixture.fx(() -> new DepositDialog(FirebaseGlobal.findAlmacen("1")));
        Fixture.fx(dialog::unhide);
        Parent window = Fixture.window("Entrada de efectivo");
        // Lookup order puts the amount field first and the concept field second.
        TextField[] fields = Fixture.fx(() -> window.lookupAll(".text-field").toArray(new TextField[0]));

        // An amount left empty counts as 0.
        Fixture.fx(dialog::onPositiveButton);
        assertEquals("No puedes depositar $ 0.00", Fixture.toast());
        Fixture.fx(() -> {
            fields[0].setText("250");
            dialog.onPositiveButton();
        });
        assertEquals("Debes escribir un concepto", Fixture.toast());

        Fixture.fx(() -> {
            fields[1].setText(" Fondo de caja ");
            dialog.onPositiveButton();
        });
        // The first movement in a fresh universe gets key 1.
        Fixture.await("movement", () -> Fixture.read("movimientos/1").exists());
        // 100 + 250 = 350.
        assertEquals(350.0, Fixture.read("almacenes/1/capital").getValue(Double.class));
        DataSnapshot mov = Fixture.read("movimientos/1");
        assertEquals(Movimiento.ENTRADA, mov.child("tipo").getValue());
        assertEquals(Movimiento.INYECCION, mov.child("tipoOrigen").getValue());
        assertEquals("Fondo de caja", mov.child("concepto").getValue());
        assertEquals("1", mov.child("banco/id").getValue());
        assertEquals(350.0, mov.child("balanceNuevo").getValue(Double.class));

        // A sale elsewhere changes the capital while the next dialog is open.
        DepositDialog next = Fixture.fx(() -> new DepositDialog(FirebaseGlobal.findAlmacen("1")));
        Fixture.fx(next::unhide);
        TextField[] nextFields = Fixture.fx(() -> Fixture.window("Entrada de efectivo").lookupAll(".text-field").toArray(new TextField[0]));
        Fixture.write("almacenes/1/capital", 400);
        // Waits until FirebaseGlobal reports 400 before depositing.
        Fixture.await("new capital", () -> FirebaseGlobal.findAlmacen("1").getCapital() == 400);
        Fixture.fx(() -> {
            nextFields[0].setText("100");
            nextFields[1].setText("Cambio");
            next.onPositiveButton();
        });
        Fixture.await("second movement", () -> Fixture.read("movimientos/2").exists());
        assertEquals(400.0, Fixture.read("movimientos/2/balanceAnterior").getValue(Double.class));
        // 400 + 100 = 500.
        assertEquals(500.0, Fixture.read("movimientos/2/balanceNuevo").getValue(Double.class));
    }
}
