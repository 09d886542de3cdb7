/*
 * Seeds two counter purchases in a fresh universe, then checks that CompraListPane lists them by
 * status and by date and opens one in its drawer. Both purchases hold the same two articles, worth
 * 2 × 20 + 3 × 10 = 70. The first is unpaid with one payment of 100, and the second is marked
 * liquidated with no payment. The consult helper fires the pane's "Consultar" button, waits for a
 * status label starting with the expected text, then copies the CompraList items on the FX thread.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialDisplayText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompraListPaneTest {

    @BeforeAll
    static void twoPurchases() throws Exception {
        // Must run before seeding: it starts JavaFX and opens an empty universe, so the two
        // purchases get keys 1 and 2.
        Fixture.universe();
        purchase("Abarrotes del Norte", false, 100);
        purchase("Cremeria Sur", true, 0);
    }

    /** Stores a purchase of 2 kg at 20 and 3 pieces at 10, with one payment when paid > 0. */
    private static void purchase(String provider, boolean liquidada, double paid) throws Exception {
        CompraMostrador compra = new CompraMostrador();
        Provider p = new Provider();
        p.setName(provider);
        compra.setProvider(p);
        compra.getArticles().add(line("Arroz", 20, 2));
        compra.getArticles().add(line("Jabon", 10, 3));
        compra.setLiquidada(liquidada);
        if (paid > 0) {
            Abono abono = new Abono();
            abono.setCantidadAbonada(paid);
            compra.getAbonos().add(abono);
        }
        // insertToFirebase reports the new key through its callback. Blocking on it for at most 10
        // seconds stores the purchases one after the other, so the first keeps key 1.
        CompletableFuture<String> key = new CompletableFuture<>();
        compra.insertToFirebase((k, o) -> key.complete(k));
        key.get(10, TimeUnit.SECONDS);
    }

    private static ProductoSale line(String description, double costo, double cantidad) {
        ProductoSale sale = new ProductoSale();
        sale.setDescription(description);
        sale.setCosto(costo);
        sale.setCantidad(cantidad);
        return sale;
    }

    /** Presses "Consultar" and waits for the status text, then returns the listed purchases. */
    private static List<CompraMostrador> consult(CompraListPane pane, String status) {
        // Takes the first button labelled "Consultar"; get() throws if the pane has none.
        Fixture.fx(() -> pane.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals("Consultar")).findFirst().get().fire());
        // Matches by prefix, so "2 compras del" passes whatever date follows it.
        Fixture.await(status, () -> pane.lookupAll(".label").stream()
                .anyMatch(l -> ((Label) l).getText().startsWith(status)));
        // The list view's parent is the CompraList, and copying its items on the FX thread gives
        // the test a list that later UI changes leave alone.
        return Fixture.fx(() -> new ArrayList<>(((CompraList) pane.lookup(".list-view").getParent()).getItemList()));
    }

    @Test
    void listsByStatusAndDateAndOpensOneInTheDrawer() {
        CompraListPane porPagar = Fixture.show(Fixture.fx(() -> new CompraListPane("faltantes")));
        List<CompraMostrador> unpaid = consult(porPagar, "1 compras por liquidar");
        assertEquals("Abarrotes del Norte", unpaid.get(0).getProvider().getName());
        CompraListPane liquidadas = Fixture.show(Fixture.fx(() -> new CompraListPane("liquidadas")));
        assertEquals("Cremeria Sur", consult(liquidadas, "1 compras liquidadas").get(0).getProvider().getName());
        CompraListPane porFecha = Fixture.show(Fixture.fx(() -> new CompraListPane()));
        List<CompraMostrador> today = consult(porFecha, "2 compras del");
        // The date view puts the second stored purchase first.
        assertEquals("2", today.get(0).getKey());

        CompraList list = Fixture.fx(() -> (CompraList) porPagar.lookup(".list-view").getParent());
        // Opening goes through onItemClicked directly, with no mouse event, and leaves a
        // CompraDrawer as the pane's right node.
        Fixture.fx(() -> list.onItemClicked(unpaid.get(0), null));
        CompraDrawer drawer = Fixture.fx(() -> (CompraDrawer) porPagar.getRight());
        List<String> texts = Fixture.fx(() -> drawer.lookupAll(".label").stream()
                .filter(n -> n instanceof MaterialDisplayText).map(n -> ((MaterialDisplayText) n).getText()).toList());
        // The drawer shows the key, the provider and the total of 70 formatted as money. Its table
        // holds the single payment, and its article list holds the two lines.
        assertTrue(texts.containsAll(List.of("1", "Abarrotes del Norte", "$70.00")), texts.toString());
        assertEquals(1, Fixture.fx(() -> ((TableView<?>) drawer.lookup(".table-view")).getItems().size()));
        Node articles = Fixture.fx(() -> drawer.lookupAll(".list-view").iterator().next());
        assertEquals(2, Fixture.fx(() -> ((ListView<?>) articles).getItems().size()));
    }
}
