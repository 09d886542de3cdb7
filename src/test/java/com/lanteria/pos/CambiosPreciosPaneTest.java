/*
 * Tests that the changes pane lists only today's price and weight changes, newest first, and that
 * showing the pane marks each listed change as seen. The static cambio helper builds one change
 * record and is also used by CambiosPendientesItemTest.
 */
package com.lanteria.pos;

import java.util.Map;

import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CambiosPreciosPaneTest {

    /**
     * Every record built here has the same product id and the same old and new values; only type,
     * description and timestamp vary.
     */
    static Map<String, Object> cambio(String tipo, String descripcion, long time) {
        return Map.of("tipo", tipo, "tipoProducto", "piezas", "idProducto", "J2", "descripcionProducto", descripcion,
                "anterior", "7", "nuevo", "8", "timeStamp", time);
    }

    @Test
    void listsTodaysChangesNewestFirstAndMarksThemSeen() {
        Fixture.universe();
        long now = System.currentTimeMillis();
        // Change 1 is two days old, so it stays off today's list.
        Fixture.write("cambios-precios/1", cambio(Cambio.TIPO_PRECIO, "Anteayer", now - 2 * 86400000L));
        Fixture.write("cambios-precios/2", cambio(Cambio.TIPO_PRECIO, "Jabón", now));
        CambiosPreciosPane pane = Fixture.show(Fixture.fx(CambiosPreciosPane::new));
        // Waiting for the initial load makes change 3 arrive as a live addition.
        Fixture.await("today's change", () -> FirebaseGlobal.getCambiosQuery(null).getQueryLoaded());
        Fixture.write("cambios-precios/3", cambio(Cambio.TIPO_PESO, "Bolsa", now));
        ListView<?> list = (ListView<?>) pane.lookup(".list-view");
        Fixture.await("two rows", () -> list.getItems().size() == 2);
        // Bolsa, written last, heads the list although it shares its timestamp with Jabón.
        assertEquals("Bolsa", ((Cambio) list.getItems().get(0)).getDescripcionProducto());

        Fixture.fx(pane::onPaneShown);
        for (Object c : list.getItems()) {
            // After the pane is shown, every listed change is marked seen.
            assertTrue(((Cambio) c).getRevisado());
        }
    }
}
