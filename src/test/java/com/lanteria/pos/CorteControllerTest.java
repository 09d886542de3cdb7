/*
 * Builds a cash account holding 730 and a safe holding 5000, plus five movements whose balances
 * run 0, 1000, 800, 700, 780, 730, then checks the cash cut end to end. Without a save account,
 * both CorteController entry points refuse with a toast, and a cancelled file dialog makes no cut.
 * A cut with 650 counted writes the spreadsheet and stores the cut with its totals. It also moves
 * the whole capital to the safe through two new movements and uploads the file.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.lanteria.material.utils.FireStorage;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;
import org.utilities.Dates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CorteControllerTest {

    @Test
    void cutsTheCashAndMovesTheCapitalToTheSafe() throws Exception {
        // Storage paths are not per universe, so the accounts get keys of their own.
        String caja = Fixture.universe().substring(5), boveda = "b" + caja;
        R.printer.initPrinter();
        Fixture.show(new StackPane());
        Fixture.write("almacenes/" + caja, Map.of("id", caja, "name", "Caja", "capital", 730));
        Fixture.write("almacenes/" + boveda, Map.of("id", boveda, "name", "Boveda", "capital", 5000));
        // Each row is tipo, tipoOrigen (also used as concepto), previous balance and new balance.
        // Timestamps grow by one millisecond per row, so no two movements share one.
        String[][] movs = {{Movimiento.ENTRADA, Movimiento.INYECCION, "0", "1000"}, {Movimiento.SALIDA, Movimiento.PAGO_GASTO, "1000", "800"},
            {Movimiento.SALIDA, Movimiento.RETIRO, "800", "700"}, {Movimiento.ENTRADA, Movimiento.VENTA_MOSTRADOR, "700", "780"},
            {Movimiento.SALIDA, Movimiento.VENTA_MOSTRADOR, "780", "730"}};
        for (int i = 0; i < movs.length; i++) {
            Fixture.write("movimientos/" + (i + 1), Map.of("tipo", movs[i][0], "tipoOrigen", movs[i][1], "concepto", movs[i][1],
                    "balanceAnterior", Double.parseDouble(movs[i][2]), "balanceNuevo", Double.parseDouble(movs[i][3]),
                    "timeStamp", System.currentTimeMillis() + i, "banco", Map.of("id", caja)));
        }
        // With the counter at 5, the cut's own movements become 6 and 7, as asserted below.
        Fixture.write("movimientos-counter", movs.length);
        // A counter whose cut was never stored, as when a cut's write failed.
        Fixture.write("cortes/" + caja + "-counter", 0);
        Fixture.await("login", () -> FirebaseGlobal.matchUser("Admin", "12345678") != null);
        Fixture.await("almacenes", () -> FirebaseGlobal.findAlmacen(boveda) != null);

        Fixture.fx(() -> CorteController.generateCorteFecha(FirebaseGlobal.findAlmacen(caja), 650, Dates.getToday()));
        assertEquals("No has seleccionado un almacén para transferir el capital. Hazlo en 'Configuración'", Fixture.toast());
        Fixture.fx(() -> CorteController.generateCorte(FirebaseGlobal.findAlmacen(caja), 650));
        assertEquals("No has seleccionado un almacén para transferir el capital. Hazlo en 'Configuración'", Fixture.toast());

        Fixture.fx(() -> {
            R.setAlmacen(FirebaseGlobal.findAlmacen(caja));
            R.setSaveAlmacen(FirebaseGlobal.findAlmacen(boveda));
        });
        // A cancelled save dialog makes no cut.
        Fixture.await("no toast", () -> Fixture.toast() == null);
        CorteDialog cancelled = Fixture.fx(() -> new CorteDialog(FirebaseGlobal.findAlmacen(caja)));
        Fixture.fx(cancelled::unhide);
        Fixture.fx(cancelled::onPositiveButton);
        Fixture.cancelFileDialog("Guardar corte");
        assertNull(Fixture.toast());

        CorteDialog dialog = Fixture.fx(() -> new CorteDialog(FirebaseGlobal.findAlmacen(caja)));
        Fixture.fx(dialog::unhide);
        Parent window = Fixture.window("Generar corte");
        // Deleting the temporary file frees the path and leaves its length at 0, so Fixture.cells
        // waits until the cut has written it.
        File file = File.createTempFile("corte", ".xlsx");
        file.delete();
        // Started before the positive button, so its background search finds the save dialog once
        // it opens.
        Fixture.answerFileDialog("Guardar corte", file);
        Fixture.fx(() -> {
            ((TextField) window.lookup(".text-field")).setText("650");
            dialog.onPositiveButton();
        });

        List<List<String>> rows = Fixture.cells(file);
        // Rows 3 to 7 hold the five movements in order, labelled by their origin.
        assertEquals(List.of("Inyección", "Gasto", "Retiro", "Mostrador", "Mostrador"), rows.subList(3, 8).stream().map(r -> r.get(0)).toList());
        Fixture.await("capital moved", () -> Fixture.read("movimientos/7").exists());
        DataSnapshot corte = Fixture.read("cortes/" + caja + "/1");
        assertEquals(650.0, corte.child("enCaja").getValue(Double.class));
        // debeHaber is the expected capital of 730, the last movement's new balance, set against
        // the 650 counted in enCaja.
        assertEquals(730.0, corte.child("debeHaber").getValue(Double.class));
        // The sale and its cancellation count in Ventas only, not in Gastos.
        assertEquals(Map.of("countVentas", 2L, "countCompras", 0L, "countGastos", 1L, "countRetiros", 1L, "countInyeccion", 1L,
                "totalVentas", 30L, "totalCompras", 0L, "totalGastos", 200L, "totalRetiros", 100L, "totalInyeccion", 1000L),
                corte.child("totales").getValue());
        // All 730 leaves the cash account, not just the 650 counted, and the safe rises from 5000
        // to 5730.
        Fixture.await("capitals", () -> Fixture.read("almacenes/" + caja + "/capital").getValue(Double.class) == 0
                && Fixture.read("almacenes/" + boveda + "/capital").getValue(Double.class) == 5730);
        // Movement 6 is the adjustment written on the safe, and movement 7 the one written on the
        // cash account.
        assertEquals(Movimiento.AJUSTE_CORTE, Fixture.read("movimientos/6/tipoOrigen").getValue());
        assertEquals(boveda, Fixture.read("movimientos/6/banco/id").getValue());
        assertEquals(caja, Fixture.read("movimientos/7/banco/id").getValue());
        // The uploaded copy is named with .xls, unlike the local .xlsx file.
        Fixture.await("upload", () -> FireStorage.downloadImage("cortes/" + caja + "/1.xls") != null);
    }
}
