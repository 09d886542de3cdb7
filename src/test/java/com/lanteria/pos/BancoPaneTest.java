/*
 * Tests the account pane, which lists one account's movements for a date range, lets the capital
 * be corrected by hand and exports the list to a spreadsheet. The one-time setup seeds accounts 1
 * and 2 with capitals 950 and 700 and four movements, written through the movimiento helper, with
 * the movement counter set to 4. Each test builds its own pane on the FX thread, sets the account
 * and polls the pane's table or the database.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.lanteria.material.components.MaterialEditableText;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BancoPaneTest {

    /** Account 1 has two movements today and one in 2020; account 2 has one today. */
    @BeforeAll
    static void accounts() {
        Fixture.universe();
        Fixture.write("almacenes/1", Map.of("id", "1", "name", "Caja", "capital", 950));
        Fixture.write("almacenes/2", Map.of("id", "2", "name", "Boveda", "capital", 700));
        // Three movements are stamped now, so they fall inside the pane's default range; movement
        // 3 has a fixed older timestamp.
        long now = System.currentTimeMillis();
        movimiento(1, "1", Movimiento.ENTRADA, Movimiento.INYECCION, 1000, 1250, now);
        movimiento(2, "1", Movimiento.SALIDA, Movimiento.PAGO_GASTO, 1250, 950, now);
        movimiento(3, "1", Movimiento.ENTRADA, Movimiento.INYECCION, 0, 1000, 1579046400000L);
        movimiento(4, "2", Movimiento.ENTRADA, Movimiento.INYECCION, 0, 700, now);
        // With the counter at 4, the next movement written gets key 5, which
        // correctsTheCapitalByHand reads.
        Fixture.write("movimientos-counter", 4);
        Fixture.await("almacenes", () -> FirebaseGlobal.findAlmacen("2") != null);
    }

    /** A new pane showing the account with this key. */
    private static BancoPane open(String banco) {
        // The pane is built on the FX thread and shown before its account is set.
        BancoPane pane = Fixture.show(Fixture.fx(BancoPane::new));
        Fixture.fx(() -> pane.setBanco(FirebaseGlobal.findAlmacen(banco)));
        return pane;
    }

    private static void movimiento(int key, String banco, String tipo, String origen, double anterior, double nuevo, long time) {
        // Each movement links to its account only by id, and its concept is the origin followed by
        // the key.
        Fixture.write("movimientos/" + key, Map.of("tipo", tipo, "tipoOrigen", origen, "concepto", origen + " " + key,
                "balanceAnterior", anterior, "balanceNuevo", nuevo, "timeStamp", time, "banco", Map.of("id", banco)));
    }

    private static TableView<?> table(BancoPane pane) {
        return Fixture.fx(() -> (TableView<?>) pane.lookup(".table-view"));
    }

    @Test
    void showsTheAccountsMovementsOfTheRange() {
        BancoPane pane = open("1");
        // The default range shows only account 1's two movements stamped now.
        Fixture.await("this month", () -> table(pane).getItems().size() == 2);
        // Moving the start date back to 2020-01-01 brings in the older movement 3 as well.
        Fixture.fx(() -> ((DatePicker) pane.lookup(".date-picker")).setValue(LocalDate.of(2020, 1, 1)));
        Fixture.await("since 2020", () -> table(pane).getItems().size() == 3);
    }

    private static MaterialEditableText capital(BancoPane pane) {
        return Fixture.fx(() -> (MaterialEditableText) pane.lookupAll("*").stream()
                .filter(n -> n instanceof MaterialEditableText).findFirst().get());
    }

    @Test
    void correctsTheCapitalByHand() {
        // A pane with no account refuses a capital change.
        MaterialEditableText none = capital(Fixture.show(Fixture.fx(BancoPane::new)));
        Fixture.fx(() -> none.onSave("100"));
        assertEquals("Selecciona una cuenta primero", Fixture.toast());

        BancoPane pane = open("2");
        MaterialEditableText capital = capital(pane);
        // Saving the same amount as the current capital of 700 is refused.
        Fixture.fx(() -> capital.onSave("700"));
        assertEquals("No cambiaste la cantidad", Fixture.toast());

        // Lowering 700 to 650.5 stores the new capital and writes movement 5.
        Fixture.fx(() -> capital.onSave("650.5"));
        Fixture.await("adjustment", () -> Fixture.read("movimientos/5").exists());
        assertEquals(650.5, Fixture.read("almacenes/2/capital").getValue(Double.class));
        DataSnapshot mov = Fixture.read("movimientos/5");
        // The change is recorded as an outflow because the capital went down.
        assertEquals(Movimiento.SALIDA, mov.child("tipo").getValue());
        assertEquals(Movimiento.AJUSTE_MANUAL, mov.child("tipoOrigen").getValue());
        assertEquals(700.0, mov.child("balanceAnterior").getValue(Double.class));
        assertEquals("2", mov.child("banco/id").getValue());
    }

    @Test
    void exportsTheMovementsToExcel() throws Exception {
        BancoPane pane = open("1");
        Fixture.await("movements", () -> table(pane).getItems().size() == 2);
        // Waits for any earlier toast to clear so the null check after cancelling means something.
        Fixture.await("no toast", () -> Fixture.toast() == null);
        // The press goes through runLater because the save dialog opens on the FX thread, while
        // this thread answers it.
        Platform.runLater(() -> Fixture.press(pane, "Exportar a excel"));
        Fixture.cancelFileDialog("Guardar movimientos");
        // Cancelling the file dialog exports nothing and shows no toast.
        assertNull(Fixture.toast());
        File file = File.createTempFile("movimientos", ".xlsx");
        // Only the temporary file's name is kept; the file is deleted so the export creates it.
        file.delete();
        Fixture.answerFileDialog("Guardar movimientos", file);
        Fixture.fx(() -> pane.lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> b.getText().equals("Exportar a excel")).findFirst().get().fire());

        // The header is the third row, followed by the two movements of the default range; the Id
        // column is empty because these movements have no origin id.
        List<List<String>> rows = Fixture.cells(file);
        assertEquals(List.of("Tipo", "Origen", "Id", "Concepto", "Saldo anterior", "Total", "Saldo nuevo", "Fecha"), rows.get(2));
        assertEquals(List.of(Movimiento.ENTRADA, Movimiento.INYECCION, "", "inyección 1"), rows.get(3).subList(0, 4));
        assertEquals(List.of(Movimiento.SALIDA, Movimiento.PAGO_GASTO, "", "gasto 2"), rows.get(4).subList(0, 4));
        // Six rows in all: two rows before the header, the header, the two movements and one more
        // row after them.
        assertEquals(6, rows.size());
    }
}
