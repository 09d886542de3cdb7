/*
 * Checks that the sale page's cart is filled through the web product grid. A piece article is
 * added by click and by code, and a weight article by the scale, or by the calculator when the
 * scale fails. The scale that is read is the global R.devices.bascula, which the test swaps
 * between clicks. The expected quantities and the cart total are then traced from the two prices.
 */
package com.lanteria.pos;

import com.lanteria.bascula.Bascula;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VentaPaneTest {

    /** The page's card clicks and searches reach the cart through the grid's bridge methods. */
    @Test
    @SuppressWarnings("unchecked")
    void addsPiecesByClickAndCodeAndWeighsWithTheScaleOrTheCalculator() {
        Fixture.universe();
        Fixture.write("productos/1", Map.of("codigo", "P-1", "description", "Refresco", "tipoVenta", Producto.TIPO_PIEZA, "precio", 18));
        Fixture.write("productos/2", Map.of("codigo", "K-1", "description", "Frijol", "tipoVenta", Producto.TIPO_PESO, "precio", 30));
        Fixture.await("articles", () -> FirebaseGlobal.getArticleQuery().getQueryList().size() == 2);
        VentaPane pane = Fixture.show(Fixture.fx(VentaPane::new));
        // The grid is the parent of the web view.
        WebProductoGrid grid = Fixture.fx(() -> (WebProductoGrid) pane.lookup(".web-view").getParent());

        Fixture.fx(() -> {
            grid.clickedArticle("1", 0, 0);
            // A lowercase code still finds P-1, which with the click makes 2 pieces.
            grid.searchEnter("p-1");
        });
        // The scale stand-in sends "1.250 kg".
        R.devices.bascula = new Bascula("/tmp/bascula");
        // This click reads 1.25 kg of Frijol.
        Fixture.fx(() -> grid.clickedArticle("2", 0, 0));
        // Reading from this path fails, as the toast below shows.
        R.devices.bascula = new Bascula("/tmp/ventas-test-no-scale");
        Fixture.fx(() -> grid.clickedArticle("2", 0, 0));
        assertEquals("Hubo un error al leer de la báscula. Revisa tu conexión USB o tu configuración y reinténtalo.", Fixture.toast());
        // The calculator that opens after the failed read takes 2 and then "=", which adds 2 kg.
        Fixture.press(Fixture.window(null), "2");
        Fixture.press(Fixture.window(null), "=");

        ListView<ProductoSale> lines = (ListView<ProductoSale>) pane.cart.lookup(".article-list");
        // Frijol's two weighings merge into one line of 1.25 + 2 = 3.25.
        assertEquals(List.of("P-1 2.0", "K-1 3.25"), Fixture.fx(() -> lines.getItems().stream()
                .map(s -> s.getCodigo() + " " + s.getQ()).collect(Collectors.toList())));
        // 2 × 18 + 3.25 × 30 = 36 + 97.5 = 133.5.
        assertEquals(133.5, pane.cart.getTotalFinal());
    }
}
