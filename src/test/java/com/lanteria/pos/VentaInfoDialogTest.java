/*
 * Cancels a counter sale in two steps through its info dialog, then checks the sale's flags, the
 * warehouse capital and the recorded movement. The sale is read back from the database into a
 * VentaMostrador and given key 1, and each opening of the dialog is found by the title "Venta 1".
 * The dialog is reopened for the second step.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VentaInfoDialogTest {

    /** A sale of 2 Refresco at $18 and 1.5 kg of Frijol at $30, from account 1. */
    static Map<String, Object> sale(long timeStamp) {
        // The lines total 2 × 18 = 36 and 1.5 × 30 = 45, so the sale is worth 81.
        return Map.of("almacenId", "1", "pago", 100, "timeStamp", timeStamp, "articles", List.of(
                Map.of("codigo", "P-1", "description", "Refresco", "tipoVenta", Producto.TIPO_PIEZA, "precio", 18, "cantidad", 2, "q", 2),
                Map.of("codigo", "K-1", "description", "Frijol", "tipoVenta", Producto.TIPO_PESO, "precio", 30, "cantidad", 1.5, "q", 1.5)));
    }

    private static Parent open(VentaMostrador venta) {
        Fixture.fx(() -> new VentaInfoDialog(venta).unhide());
        return Fixture.window("Venta 1");
    }

    @Test
    void cancelsOneArticleThenTheRestOfTheSale() {
        Fixture.universe();
        Fixture.show(new StackPane());
        // A capital of 200 is the starting balance that the cancellations reduce.
        Fixture.write("almacenes/1", Map.of("id", "1", "name", "Caja", "capital", 200));
        Fixture.write("mostrador/1", sale(System.currentTimeMillis()));
        Fixture.await("almacenes", () -> FirebaseGlobal.findAlmacen("1") != null);
        VentaMostrador venta = Fixture.read("mostrador/1").getValue(VentaMostrador.class);
        venta.setKey("1");

        Parent dialog = open(venta);
        // Selects the first line, the Refresco.
        Fixture.fx(() -> ((ListView<?>) dialog.lookup(".list-view")).getSelectionModel().select(0));
        Fixture.press(dialog, "Cancelar seleccionado");
        // Cancelling Refresco's 36 takes the capital from 200 to 164.
        Fixture.await("line cancelled", () -> Fixture.read("almacenes/1/capital").getValue(Double.class) == 164);
        assertEquals(true, Fixture.read("mostrador/1/articles/0/cancelada").getValue());
        // Waits until the cached warehouse shows 164 before cancelling the rest, and the movement
        // checked below records 164 as its balance before.
        Fixture.await("capital seen", () -> FirebaseGlobal.findAlmacen("1").getCapital() == 164);

        Fixture.press(open(venta), "Cancelar todo");
        // The second entry under movimientos belongs to this cancellation.
        Fixture.await("sale cancelled", () -> Fixture.read("movimientos/2").exists());
        assertEquals(true, Fixture.read("mostrador/1/cancelada").getValue());
        // Only Frijol's 45 is left to return, so 164 becomes 119.
        Fixture.await("capital", () -> Fixture.read("almacenes/1/capital").getValue(Double.class) == 119);
        DataSnapshot mov = Fixture.read("movimientos/2");
        // Whole-number balances read back from the database as Long, hence 164L and 119L.
        assertEquals(List.of(Movimiento.SALIDA, Movimiento.VENTA_MOSTRADOR, "1", "Cancelación de venta #1", 164L, 119L),
                List.of(mov.child("tipo").getValue(), mov.child("tipoOrigen").getValue(), mov.child("idOrigen").getValue(),
                        mov.child("concepto").getValue(), mov.child("balanceAnterior").getValue(), mov.child("balanceNuevo").getValue()));
    }
}
