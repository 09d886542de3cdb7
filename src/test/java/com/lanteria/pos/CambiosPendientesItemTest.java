/*
 * Tests the badge that counts price and weight changes not yet seen: the number follows changes
 * written to the database, a toast announces each new one, and opening the changes pane resets the
 * count to zero. The last part checks that a change added and then removed while the FX thread is
 * busy is still announced.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialDisplayText;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.utilities.Dates;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CambiosPendientesItemTest {

    @Test
    void countsTheChangesNotSeenAndTellsOfANewOne() {
        Fixture.universe();
        long now = System.currentTimeMillis();
        // Change records come from the helper in CambiosPreciosPaneTest and are stamped now, so
        // they count as today's.
        Fixture.write("cambios-precios/1", CambiosPreciosPaneTest.cambio(Cambio.TIPO_PRECIO, "Jabón", now));
        CambiosPendientesItem badge = Fixture.show(Fixture.fx(CambiosPendientesItem::new));
        // The badge's first child is the text showing the count.
        MaterialDisplayText number = (MaterialDisplayText) badge.getChildren().get(0);
        Fixture.await("one pending", () -> "1".equals(number.getText()));

        Fixture.write("cambios-precios/2", CambiosPreciosPaneTest.cambio(Cambio.TIPO_PESO, "Bolsa", now));
        Fixture.await("two pending", () -> "2".equals(number.getText()));
        // A weight change is announced with its own wording.
        assertEquals("¡Nuevo cambio de peso! Revisa la sección de Avisos de Cambios.", Fixture.toast());

        CambiosPreciosPane pane = Fixture.fx(CambiosPreciosPane::new);
        // Showing the changes pane marks today's changes seen, which brings the badge back to 0.
        Fixture.fx(pane::onPaneShown);
        Fixture.await("none pending", () -> "0".equals(number.getText()));

        // A change taken back before the screen catches up is still told of.
        List<Cambio> cambios = FirebaseGlobal.getCambiosQuery(Dates.getToday()).getQueryList();
        // Both the insert and its removal happen while this block holds the FX thread, so work the
        // badge queues for that thread runs only after change 3 is gone again.
        Fixture.fx(() -> {
            Fixture.write("cambios-precios/3", CambiosPreciosPaneTest.cambio(Cambio.TIPO_PRECIO, "Vela", now));
            Fixture.await("third", () -> cambios.size() == 3);
            Fixture.write("cambios-precios/3", null);
            Fixture.await("taken back", () -> cambios.size() == 2);
        });
        Fixture.await("told", () -> "¡Nuevo cambio de precio! Revisa la sección de Avisos de Cambios.".equals(Fixture.toast()));
    }
}
