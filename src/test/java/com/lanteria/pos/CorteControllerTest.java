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

import static org.junit.jupiter.api.Assertions.assertEquals;

class CorteControllerTest {

    @Test
    void cutsTheCashAndMovesTheCapitalToTheSafe() throws Exception {
        // Storage paths are not per universe, so the accounts get keys of their own.
        String caja = Fixture.universe().substring(5), boveda = "b" + caja;
        R.printer.initPrinter();
        Fixture.show(new StackPane());
        Fixture.write("almacenes/" + caja, Map.of("id", caja, "name", "Caja", "capital", 700));
        Fixture.write("almacenes/" + boveda, Map.of("id", boveda, "name", "Boveda", "capital", 5000));
        String[][] movs = {{Movimiento.ENTRADA, Movimiento.INYECCION, "0", "1000"}, {Movimiento.SALIDA, Movimiento.PAGO_GASTO, "1000", "800"},
            {Movimiento.SALIDA, Movimiento.RETIRO, "800", "700"}};
        for (int i = 0; i < movs.length; i++) {
            Fixture.write("movimientos/" + (i + 1), Map.of("tipo", movs[i][0], "tipoOrigen", movs[i][1], "concepto", movs[i][1],
                    "balanceAnterior", Double.parseDouble(movs[i][2]), "balanceNuevo", Double.parseDouble(movs[i][3]),
                    "timeStamp", System.currentTimeMillis() + i, "banco", Map.of("id", caja)));
        }
        Fixture.write("movimientos-counter", 3);
        Fixture.await("login", () -> FirebaseGlobal.matchUser("Admin", "12345678") != null);
        Fixture.await("almacenes", () -> FirebaseGlobal.findAlmacen(boveda) != null);

        Fixture.fx(() -> CorteController.generateCorte(FirebaseGlobal.findAlmacen(caja), 650));
        assertEquals("No has seleccionado un almacén para transferir el capital. Hazlo en 'Configuración'", Fixture.toast());

        Fixture.fx(() -> {
            R.setAlmacen(FirebaseGlobal.findAlmacen(caja));
            R.setSaveAlmacen(FirebaseGlobal.findAlmacen(boveda));
        });
        CorteDialog dialog = Fixture.fx(() -> new CorteDialog(FirebaseGlobal.findAlmacen(caja)));
        Fixture.fx(dialog::unhide);
        Parent window = Fixture.window("Generar corte");
        File file = File.createTempFile("corte", ".xlsx");
        file.delete();
        Fixture.answerFileDialog("Guardar corte", file);
        Fixture.fx(() -> {
            ((TextField) window.lookup(".text-field")).setText("650");
            dialog.onPositiveButton();
        });

        List<List<String>> rows = Fixture.cells(file);
        assertEquals(List.of("Inyección", "Gasto", "Retiro"), List.of(rows.get(3).get(0), rows.get(4).get(0), rows.get(5).get(0)));
        Fixture.await("capital moved", () -> Fixture.read("movimientos/5").exists());
        DataSnapshot corte = Fixture.read("cortes/" + caja + "/1");
        assertEquals(650.0, corte.child("enCaja").getValue(Double.class));
        assertEquals(700.0, corte.child("debeHaber").getValue(Double.class));
        assertEquals(Map.of("countVentas", 0L, "countCompras", 0L, "countGastos", 1L, "countRetiros", 1L, "countInyeccion", 1L,
                "totalVentas", 0L, "totalCompras", 0L, "totalGastos", 200L, "totalRetiros", 100L, "totalInyeccion", 1000L),
                corte.child("totales").getValue());
        Fixture.await("capitals", () -> Fixture.read("almacenes/" + caja + "/capital").getValue(Double.class) == 0
                && Fixture.read("almacenes/" + boveda + "/capital").getValue(Double.class) == 5700);
        assertEquals(Movimiento.AJUSTE_CORTE, Fixture.read("movimientos/4/tipoOrigen").getValue());
        assertEquals(boveda, Fixture.read("movimientos/4/banco/id").getValue());
        assertEquals(caja, Fixture.read("movimientos/5/banco/id").getValue());
        Fixture.await("upload", () -> FireStorage.downloadImage("cortes/" + caja + "/1.xls") != null);
    }
}
