/*
 * Checks that the expenses pane lists only outgoing withdrawal, expense and payroll movements
 * within its date range. Five outgoing movements are written to the database, the pane is shown
 * and told it was shown, and the test waits on its table until exactly three rows appear.
 */
package com.lanteria.pos;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GastosPaneTest {

    @Test
    void listsWithdrawalsExpensesAndPayrollOfTheRange() {
        Fixture.universe();
        long now = System.currentTimeMillis();
        // Each pair is an origin type and a timestamp. The pane must leave out the injection and
        // the expense stamped with the fixed value instead of now, leaving one movement of each
        // other kind.
        String[][] movs = {{Movimiento.RETIRO, "" + now}, {Movimiento.PAGO_GASTO, "" + now}, {Movimiento.PAGO_NOMINA, "" + now},
            {Movimiento.INYECCION, "" + now}, {Movimiento.PAGO_GASTO, "1579046400000"}};
        for (int i = 0; i < movs.length; i++) {
            Fixture.write("movimientos/" + (i + 1), Map.of("tipo", Movimiento.SALIDA, "tipoOrigen", movs[i][0],
                    "timeStamp", Long.parseLong(movs[i][1]), "banco", Map.of("id", "1")));
        }
        GastosPane pane = Fixture.show(Fixture.fx(GastosPane::new));
        Fixture.fx(pane::onPaneShown);

        TableView<Movimiento> table = Fixture.fx(() -> (TableView<Movimiento>) pane.lookup(".table-view"));
        Fixture.await("rows", () -> table.getItems().size() == 3);
        List<String> origenes = Fixture.fx(() -> table.getItems().stream().map(Movimiento::getTipoOrigen).sorted().collect(Collectors.toList()));
        assertEquals(List.of(Movimiento.PAGO_GASTO, Movimiento.PAGO_NOMINA, Movimiento.RETIRO), origenes);
    }
}
