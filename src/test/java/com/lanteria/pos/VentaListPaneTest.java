/*
 * Writes three counter sales, two within the last second and one three days old, then queries the
 * sales list. It checks that the day's two sales are listed newest first and that clicking one
 * opens its detail dialog.
 */
package com.lanteria.pos;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VentaListPaneTest {

    @Test
    @SuppressWarnings("unchecked")
    void listsTheDaysSalesNewestFirstAndOpensOne() {
        Fixture.universe();
        long now = System.currentTimeMillis();
        Fixture.write("mostrador/1", VentaInfoDialogTest.sale(now - 1000));
        Fixture.write("mostrador/2", VentaInfoDialogTest.sale(now));
        // 3 × 86,400,000 ms places this sale three days back, outside the day that is queried.
        Fixture.write("mostrador/3", VentaInfoDialogTest.sale(now - 3 * 86400000L));
        VentaListPane pane = Fixture.show(Fixture.fx(VentaListPane::new));

        Fixture.press(pane, "Consultar");
        // The summary label counts the day's sales.
        Fixture.await("query", () -> pane.lookupAll(".label").stream().anyMatch(l -> ((Label) l).getText().startsWith("2 ventas del ")));
        ListView<VentaMostrador> list = (ListView<VentaMostrador>) pane.lookup(".list-view");
        Fixture.await("rows", () -> list.getItems().size() == 2);
        // Sale 2, written at now, comes before sale 1, written one second earlier.
        assertEquals(List.of("2", "1"), Fixture.fx(() -> list.getItems().stream().map(VentaMostrador::getKey).collect(Collectors.toList())));

        Fixture.click(Fixture.fx(() -> list.lookupAll(".list-cell").stream().filter(c -> "Venta 1".equals(((Label) c.lookup("#id_venta")).getText()))
                .findFirst().get()));
        Parent dialog = Fixture.window("Venta 1");
        // The dialog shows the 81.00 total, made of 36 for Refresco and 45 for Frijol.
        assertTrue(Fixture.fx(() -> dialog.lookupAll(".label").stream().map(l -> ((Label) l).getText()).collect(Collectors.toList())
                .containsAll(List.of("$81.00", "Refresco", "$36.00", "Frijol", "$45.00"))));
    }
}
