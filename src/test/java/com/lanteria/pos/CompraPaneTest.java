/*
 * Seeds a weighed product, a piece product and a bag product tied to the weighed one by
 * articleSourceId. It then drives CompraPane's product grid as a buyer would: code searches, card
 * clicks answered in a calculator popup, removal of a line, and a kilos prompt. Line quantities
 * and BuyCart's total are checked after each step. The helpers find the calculator as the untitled
 * window and fire its buttons by their text.
 */
package com.lanteria.pos;

import com.lanteria.material.MaterialDesign;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CompraPaneTest {

    @Test
    void addsArticlesFromGridAndRemovesALine() {
        Fixture.universe();
        Fixture.write("productos/1", Map.of("codigo", "A-1", "description", "Arroz", "tipoVenta", Producto.TIPO_PESO,
                "costo", 20, "precio", 30));
        Fixture.write("productos/2", Map.of("codigo", "J-1", "description", "Jabon", "tipoVenta", Producto.TIPO_PIEZA,
                "costo", 8, "precio", 12));
        Fixture.write("productos/3", Map.of("codigo", "A-1-bolsa-15", "description", "Bolsa de Arroz 500g",
                "tipoVenta", Producto.TIPO_BOLSA, "costo", 10, "precio", 15, "articleSourceId", "1"));
        // The pane is built only after all three products have reached the article query.
        Fixture.await("articles", () -> FirebaseGlobal.getArticleQuery().getQueryList().size() == 3);
        CompraPane pane = Fixture.show(Fixture.fx(() -> new CompraPane()));
        // Taken from the shown pane's window, which exists only after Fixture.show.
        MaterialDesign.primary = Fixture.fx(() -> (Stage) pane.getScene().getWindow());
        // The product grid sits on the tab at index 3.
        Fixture.fx(() -> ((TabPane) pane.getCenter()).getSelectionModel().select(3));
        WebProductoGrid grid = Fixture.fx(() -> (WebProductoGrid) pane.lookup(".web-view").getParent());
        @SuppressWarnings("unchecked")
        ListView<ProductoSale> lines = Fixture.fx(() -> (ListView<ProductoSale>) pane.lookup(".article-list"));

        // The page's search adds a piece at once; a card click asks the quantity in a calculator.
        Fixture.fx(() -> grid.searchEnter("j-1"));
        // Card 1 is the weighed rice, entered as 2.5. Card 3 is the bag, entered as 4, which the
        // asserts below see as q 4 and cantidad 2.
        clickWithCalculator(grid, "1", "2", ".", "5");
        clickWithCalculator(grid, "3", "4");
        // Searching "j-1" and then "J-1" ends as a single line with q 2, so the code match ignores
        // case and a repeated piece adds to the same line.
        Fixture.fx(() -> grid.searchEnter("J-1"));

        assertEquals(3, lines.getItems().size());
        assertEquals(2.0, lines.getItems().get(0).getQ());
        assertEquals(2.5, lines.getItems().get(1).getCantidad());
        assertEquals(4.0, lines.getItems().get(2).getQ());
        assertEquals(2.0, lines.getItems().get(2).getCantidad());
        BuyCart cart = Fixture.fx(() -> (BuyCart) lines.getParent());
        // Worked total: 2 × 8 for the soap, 2.5 × 20 for the rice and 4 × 10 for the bag, 106 in
        // all.
        assertEquals(2 * 8 + 2.5 * 20 + 4 * 10, cart.getTotalFinal());

        ProductoSale arroz = lines.getItems().get(1);
        // Each line's close button is found through the cell whose user data is that very line
        // object, compared by identity.
        Fixture.fx(() -> lines.lookupAll(".close-button").stream()
                .filter(b -> b.getParent().getParent().getUserData() == arroz)
                .findFirst().map(Button.class::cast).get().fire());
        assertEquals(2, lines.getItems().size());
        // Without the rice the total falls to 16 + 40 = 56.
        assertEquals(2 * 8 + 4 * 10, cart.getTotalFinal());

        // A weighed article found by its code asks for the kilos, which must be more than 0.
        Fixture.fx(() -> grid.searchEnter("A-1"));
        // The kilos prompt is the untitled window that the code search opened.
        TextField kilos = Fixture.fx(() -> (TextField) Fixture.window(null).lookup(".text-field"));
        Fixture.fx(() -> {
            kilos.setText("0");
            kilos.fireEvent(new ActionEvent());
        });
        // Zero kilos leave the list unchanged.
        assertEquals(2, lines.getItems().size());
        Fixture.fx(() -> {
            kilos.setText("1.5");
            kilos.fireEvent(new ActionEvent());
        });
        assertEquals(1.5, lines.getItems().get(2).getCantidad());
    }

    private static void clickWithCalculator(WebProductoGrid grid, String id, String... keys) {
        Fixture.fx(() -> grid.clickedArticle(id, 100, 100));
        Parent calculator = Fixture.window(null);
        Fixture.fx(() -> {
            for (String key : keys) {
                press(calculator, key);
            }
            press(calculator, "=");
        });
    }

    /**
     * Fires every button labelled with the key. Fixture.press differs: it fires only the first
     * match and throws when none matches.
     */
    private static void press(Parent calculator, String key) {
        for (Node n : calculator.lookupAll(".button")) {
            if (key.equals(((Button) n).getText())) {
                ((Button) n).fire();
            }
        }
    }
}
