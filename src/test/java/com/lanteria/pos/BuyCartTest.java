/*
 * Tests finishing a purchase from the buy cart, which raises stock, records the purchase and can
 * link an advance payment already made to the provider. One cart is shared by all tests: the setup
 * seeds warehouse 1 with capital 1000, weight article 1 with stock 2, bag article 2 sourced from
 * it, one provider and an advance payment of 100 (balance 1000 to 900). It then puts 5 of article
 * 1 and 4 of article 2 in the cart. The finish dialog is found by the title given to the cart's
 * window.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.lanteria.material.MaterialDesign;

import java.util.Map;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class BuyCartTest {

    /**
     * Shared across tests; refusesWithoutProviderThenRaisesStockAndLinksAdvancePayment empties it
     * by finishing the purchase.
     */
    private static BuyCart cart;

    @BeforeAll
    static void cartWithTwoArticles() {
        Fixture.universe();
        Fixture.write("almacenes/1", Map.of("id", "1", "name", "Bodega", "capital", 1000));
        Fixture.write("productos/1", Map.of("codigo", "A-1", "description", "Arroz", "tipoVenta", Producto.TIPO_PESO,
                "costo", 20, "precio", 30));
        Fixture.write("productos/2", Map.of("codigo", "A-1-bolsa-15", "description", "Bolsa de Arroz 500g",
                "tipoVenta", Producto.TIPO_BOLSA, "costo", 10, "precio", 15, "articleSourceId", "1"));
        Fixture.write("article-inventory/1/1/cantidad", 2);
        Fixture.write("providers/1/name", "Abarrotes del Norte");
        // An advance payment to the provider, as the sales screen records it.
        Fixture.write("movimientos/1", Map.of("tipo", Movimiento.SALIDA, "tipoOrigen", Movimiento.PRE_COMPRA,
                "concepto", "Pago a proveedor - Abarrotes del Norte", "idOrigen", "1", "balanceAnterior", 1000,
                "balanceNuevo", 900, "banco", Map.of("id", "1", "name", "Bodega"), "timeStamp", 1));
        Fixture.write("movimientos-counter", 1);
        Fixture.await("articles", () -> FirebaseGlobal.findArticle("2") != null);

        cart = Fixture.show(Fixture.fx(() -> new BuyCart()));
        Stage stage = Fixture.fx(() -> (Stage) cart.getScene().getWindow());
        // finishDialog later finds the dialog by this same title.
        Fixture.fx(() -> stage.setTitle("La Tiendita"));
        MaterialDesign.primary = stage;
        // Waits until both combo boxes, provider and warehouse, have items.
        Fixture.await("provider and warehouse", () -> cart.lookupAll(".combo-box").stream()
                .allMatch(c -> !((ComboBox<?>) c).getItems().isEmpty()));
        Fixture.fx(() -> {
            cart.addArticulo(FirebaseGlobal.findArticle("1"), 5);
            cart.addArticulo(FirebaseGlobal.findArticle("2"), 4);
        });
    }

    /**
     * Opens the finish dialog for the shared cart and returns its window's root.
     */
    private static Parent finishDialog() {
        Fixture.fx(() -> cart.showFinishDialog(null));
        return Fixture.window("La Tiendita");
    }

    private static void listo(Parent dialog) {
        Fixture.fx(() -> dialog.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals("¡Listo!")).findFirst().get().fire());
    }

    @Test
    @SuppressWarnings("unchecked")
    void offersOnTheFxThreadAPaymentRecordedWhileTheDialogIsOpen() {
        // Uses a second cart so the shared cart and its state stay untouched.
        BuyCart other = Fixture.show(Fixture.fx(() -> new BuyCart()));
        Fixture.fx(() -> other.addArticulo(FirebaseGlobal.findArticle("2"), 1));
        Fixture.fx(() -> other.showFinishDialog(null));
        Parent dialog = Fixture.window("La Tiendita");
        ComboBox<Movimiento> abonos = Fixture.fx(() -> (ComboBox<Movimiento>) dialog.lookup(".combo-box"));
        // A one-element array, so the listener lambda can set it.
        boolean[] offThread = {false};
        Fixture.fx(() -> abonos.getItems().addListener((ListChangeListener<Movimiento>) c -> offThread[0] |= !Platform.isFxApplicationThread()));
        // Records a new advance payment while the dialog is already open, to see it offered live.
        Fixture.write("movimientos/7", Map.of("tipo", Movimiento.SALIDA, "tipoOrigen", Movimiento.PRE_COMPRA,
                "concepto", "Pago a proveedor - Abarrotes del Norte", "balanceAnterior", 900, "balanceNuevo", 850, "timeStamp", 2));
        Fixture.await("payment offered", () -> abonos.getItems().stream().anyMatch(m -> "7".equals(m.getKey())));
        // Closes the dialog before the movement is changed again.
        Fixture.fx(() -> dialog.getScene().getWindow().hide());
        // Gives movement 7 a purchase id after the dialog has closed.
        Fixture.write("movimientos/7/compraId", "0");
        // Every change to the offered payments arrived on the FX thread.
        assertFalse(offThread[0]);
    }

    @Test
    void refusesWithoutProviderThenRaisesStockAndLinksAdvancePayment() {
        Parent dialog = finishDialog();
        // Finishing with no provider chosen is refused before anything is stored.
        listo(dialog);
        assertEquals("Debes seleccionar un proveedor primero", Fixture.toast());
        assertFalse(Fixture.read("compras").exists());

        // The first combo box in the cart is the provider; selecting it lets the dialog offer that
        // provider's advance payments.
        Fixture.fx(() -> ((ComboBox<?>) cart.lookup(".combo-box")).getSelectionModel().select(0));
        ComboBox<?> abonos = Fixture.fx(() -> (ComboBox<?>) dialog.lookup(".combo-box"));
        Fixture.await("advance payment offered", () -> abonos.getItems().size() == 1);
        Fixture.fx(() -> {
            ((CheckBox) dialog.lookup(".check-box")).setSelected(true);
            abonos.getSelectionModel().select(0);
        });
        listo(dialog);

        Fixture.await("purchase linked", () -> Fixture.read("movimientos/1/compraId").exists());
        // Stock goes from the starting 2 plus the 5 bought, plus 2.0 credited for the four bags
        // sourced from article 1.
        assertEquals(5.0 + 2.0 + 2.0, Fixture.read("article-inventory/1/1/cantidad").getValue(Double.class));
        DataSnapshot compra = Fixture.read("compras/1");
        assertEquals("Abarrotes del Norte", compra.child("provider/name").getValue());
        // The purchase total is 5 × 20 for the rice plus 4 × 10 for the bags, 140.
        assertEquals(5 * 20 + 4 * 10.0, compra.child("pago").getValue(Double.class));
        assertEquals("1", compra.child("almacenId").getValue());
        // The linked advance of 100 doesn't cover 140, so the purchase stays unpaid.
        assertEquals(false, compra.child("liquidada").getValue());
        assertEquals(100.0, compra.child("abonos/0/cantidadAbonada").getValue(Double.class));
        // Linking appends the purchase key to the advance payment's concept.
        assertEquals("Pago a proveedor - Abarrotes del Norte - Compra: 1",
                Fixture.read("movimientos/1/concepto").getValue());
        // The account capital stays at 1000, because the advance is linked rather than paid again.
        assertEquals(1000L, Fixture.read("almacenes/1/capital").getValue());
        // Finishing clears the cart, which is what ends the wait here.
        Fixture.await("cart cleared", () -> cart.getTotalFinal() == 0);
        assertEquals("¡Compra #1 registrada!", Fixture.toast());
    }
}
