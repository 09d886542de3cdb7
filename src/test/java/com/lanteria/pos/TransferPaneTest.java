/*
 * Checks the transfer page's catalogue and its link to the cart, using one pane built once for
 * both tests and kept in a static field, so state such as the search text carries between them.
 * The setup writes two categories and three products, waits until the article cache holds all
 * three, shows the pane and points MaterialDesign.primary at its stage. Lines reach the cart when
 * a code is typed and the search field's action is fired.
 */
package com.lanteria.pos;

import com.lanteria.material.MaterialDesign;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransferPaneTest {

    private static TransferPane pane;

    @BeforeAll
    static void paneWithCatalogue() {
        Fixture.universe();
        Fixture.write("article-category", Map.of("1", Map.of("name", "Granos", "medic", false),
                "2", Map.of("name", "Velas", "medic", false)));
        Fixture.write("productos/1", Map.of("codigo", "L-1", "description", "Lenteja", "tipoVenta", Producto.TIPO_PESO, "category", Map.of("id", "1")));
        Fixture.write("productos/2", Map.of("codigo", "V-1", "description", "Vela aromática", "tipoVenta", Producto.TIPO_PIEZA, "category", Map.of("id", "2")));
        Fixture.write("productos/3", Map.of("codigo", "F-1", "description", "Frijol", "tipoVenta", Producto.TIPO_PESO, "category", Map.of("id", "1")));
        Fixture.await("articles", () -> FirebaseGlobal.getArticleQuery().getQueryList().size() == 3);
        pane = Fixture.show(Fixture.fx(TransferPane::new));
        MaterialDesign.primary = Fixture.fx(() -> (Stage) pane.getScene().getWindow());
    }

    private static <T> T find(Class<T> type) {
        // Walks every node under the pane and returns the first one of the given type, in
        // scene-graph order.
        return Fixture.fx(() -> type.cast(pane.lookupAll("*").stream().filter(type::isInstance).findFirst().get()));
    }

    private static TextField search() {
        // The first text field found is taken as the search box.
        return (TextField) Fixture.fx(() -> pane.lookup(".text-field"));
    }

    private static List<String> shown() {
        return Fixture.fx(() -> find(ProductoGrid.class).getPublicList().stream().map(Producto::getDescription).collect(Collectors.toList()));
    }

    @Test
    void browsesByCategoryAndBySearchIgnoringAccents() {
        CategoryBar bar = find(CategoryBar.class);
        // There are three entries for two categories: index 1 is expected to show Granos, and
        // index 0 a view that also reaches Velas.
        Fixture.await("categories", () -> bar.getItems().size() == 3);
        Fixture.fx(() -> bar.getSelectionModel().select(1));
        // Granos holds Lenteja and Frijol, and the expected order puts Frijol first although
        // Lenteja was written first.
        assertEquals(List.of("Frijol", "Lenteja"), shown());

        Fixture.fx(() -> bar.getSelectionModel().select(0));
        // "aromatica" without the accent still matches "Vela aromática".
        Fixture.fx(() -> search().setText("aromatica"));
        assertEquals(List.of("Vela aromática"), shown());
        // Clears the filter, because the pane is shared with the other test.
        Fixture.fx(() -> search().setText(""));
    }

    @Test
    void addsPiecesByCodeAndAsksKilosRefusingZero() {
        TransferCart cart = find(TransferCart.class);
        // Vela is sold by the piece, so its two scans merge into one line of 2, while Lenteja is
        // sold by weight and opens a menu asking for kilos.
        for (String code : new String[]{"V-1", "V-1", "L-1"}) {
            Fixture.fx(() -> {
                search().setText(code);
                search().fireEvent(new ActionEvent());
            });
        }
        Parent menu = Fixture.window(null);
        TextField kilos = (TextField) Fixture.fx(() -> menu.lookup(".text-field"));
        Fixture.fx(() -> {
            kilos.setText("0");
            kilos.fireEvent(new ActionEvent());
        });
        // The kilos menu stays open beside the toast.
        Fixture.await("toast", () -> Window.getWindows().stream().anyMatch(w -> w != menu.getScene().getWindow()
                && w instanceof PopupWindow && "No puedes agregar un peso de 0 kg".equals(((Label) w.getScene().getRoot().lookup(".label")).getText())));
        // Zero kilos adds nothing, which leaves only the Vela line.
        assertEquals(1, cart.getTransferTable().getItemList().size());

        Fixture.fx(() -> {
            // The same open menu is reused to enter 2.5.
            kilos.setText("2.5");
            kilos.fireEvent(new ActionEvent());
        });
        List<ProductoSale> lines = cart.getTransferTable().getItemList();
        // Vela's line comes first, with its two scans counted as 2.0.
        assertEquals(2.0, lines.get(0).getCantidad());
        assertEquals("Lenteja", lines.get(1).getDescription());
        assertEquals(2.5, lines.get(1).getCantidad());
    }
}
