/*
 * Drives the product dialog against a seeded database through the shared Fixture helpers: each
 * test opens a fresh dialog, types into its fields on the FX thread, presses the positive button
 * and then polls the stored nodes until the expected writes appear. The one-time setup seeds
 * warehouse 1, category 1 and a category counter of 1, and every test depends on these. The tests
 * cover rejected input, creating an article with zero stock, adding a category, and editing a
 * weight article whose bag articles are recomputed. The tests write to disjoint article keys so
 * they don't disturb each other.
 */
package com.lanteria.pos;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AddProductoDialogTest {

    @BeforeAll
    static void warehouseAndCategory() {
        // The counter of 1 makes the next category take key 2, which addsCategory checks for.
        Fixture.universe();
        Fixture.write("almacenes/1", Map.of("name", "Bodega", "id", "1"));
        Fixture.write("article-category/1", Map.of("name", "Granos", "id", "1"));
        Fixture.write("article-category-counter", 1);
        // Waits until both queries hold the seeded rows, so the dialog's warehouse and category
        // data are loaded before any test opens it.
        Fixture.await("warehouses and categories", () -> FirebaseGlobal.getAlmacenQuery().getQueryList().size() == 1
                && FirebaseGlobal.getCategoryQuery().getQueryList().size() == 1);
    }

    /** Opens the dialog and types the given texts into its fields, in order, and picks the category. */
    private AddProductoDialog open(Producto edit, String title, String... texts) {
        // The dialog must be built on the FX thread; it gets an empty string property, and a null
        // edit article means the dialog adds a new one.
        AddProductoDialog dialog = Fixture.fx(() -> new AddProductoDialog(new SimpleStringProperty(), edit));
        Fixture.fx(dialog::unhide);
        // The dialog is found by its window title, which differs between adding and editing.
        Parent root = Fixture.window(title);
        Fixture.fx(() -> {
            // Texts go into the text fields in the order the scene lookup returns them, so for a
            // new article the five texts are code, description and then the three numeric fields;
            // fewer texts leave the remaining fields untouched.
            TextField[] fields = root.lookupAll(".text-field").toArray(new TextField[0]);
            for (int i = 0; i < texts.length; i++) {
                fields[i].setText(texts[i]);
            }
            ((ComboBox<?>) root.lookup(".combo-box")).getSelectionModel().select(0);
        });
        return dialog;
    }

    @Test
    void addsArticleWithCodeAndDescriptionOnly() {
        // An empty code is rejected first, and a toast tells the user why.
        AddProductoDialog dialog = open(null, "Agregar producto", "", "Arroz", "20", "30", "27");
        Fixture.fx(dialog::onPositiveButton);
        assertEquals("Debes agregar un código para identificar el artículo", Fixture.toast());
        // A description of one space counts as missing, so blank text is rejected as well as empty
        // text.
        dialog = open(null, "Agregar producto", "A-1", " ", "20", "30", "27");
        Fixture.fx(dialog::onPositiveButton);
        assertEquals("Debes agregar una descripción para el artículo", Fixture.toast());
        // No article counter exists after the two rejections, so rejected input never reserves a
        // key.
        assertFalse(Fixture.read("productos-counter").exists());

        dialog = open(null, "Agregar producto", "A-1", "Arroz", "20", "30", "27");
        Fixture.fx(dialog::onPositiveButton);
        // Waits for the ident field before reading the other fields of the new article at key 1.
        Fixture.await("ident", () -> Fixture.read("productos/1/ident").exists());
        assertEquals("Arroz", Fixture.read("productos/1/description").getValue());
        // The sale type was never chosen, so the weight type is the stored default.
        assertEquals(Producto.TIPO_PESO, Fixture.read("productos/1/tipoVenta").getValue());
        assertEquals("Granos", Fixture.read("productos/1/category/name").getValue());
        // Creating the article also creates its stock row in warehouse 1, starting at 0.
        assertEquals(0L, Fixture.read("article-inventory/1/1/cantidad").getValue());
    }

    @Test
    void addsCategory() {
        // Opens the dialog without typing anything; only its category button is used.
        open(null, "Agregar producto");
        Parent dialog = Fixture.window("Agregar producto");
        Fixture.fx(() -> {
            for (var node : dialog.lookupAll(".button")) {
                if ("Nueva categoría".equals(((Button) node).getText())) {
                    ((Button) node).fire();
                }
            }
        });
        // The new-category popup has no title, so it is looked up by a null title.
        Parent menu = Fixture.window(null);
        Fixture.fx(() -> {
            TextField name = (TextField) menu.lookup(".text-field");
            name.setText("Limpieza");
            // Firing an action event on the name field submits it, the same as pressing Enter.
            name.fireEvent(new ActionEvent());
        });

        // Key 2 comes from the counter of 1 seeded in the setup.
        Fixture.await("category id", () -> Fixture.read("article-category/2/id").exists());
        assertEquals("Limpieza", Fixture.read("article-category/2/name").getValue());
        // The category query must pick up the new row as well, not only the database.
        Fixture.await("category listed", () -> FirebaseGlobal.getCategoryQuery().getQueryList().size() == 2);
    }

    @Test
    void editKeepsStockAndRecomputesBags() {
        // Article 11 is a weight article with cost 20, and article 12 is a bag of it with a fixed
        // price, cost 10 and a weight of 500.
        Fixture.write("productos/11", Map.of("codigo", "A-1", "description", "Arroz", "tipoVenta", Producto.TIPO_PESO,
                "costo", 20, "precio", 30, "mayorista", 27, "category", Map.of("name", "Granos", "id", "1")));
        Fixture.write("productos/12", Map.of("codigo", "A-1-bolsa-15", "description", "Bolsa de Arroz 500g",
                "tipoVenta", Producto.TIPO_BOLSA, "articleSourceId", "11", "fijo", Producto.FIJO_PRECIO,
                "costo", 10, "utilidad", 5, "precio", 15, "peso", 500));
        Fixture.write("article-inventory/11/1", Map.of("cantidad", 5));
        // Both articles must be in the local cache before the dialog can be given article 11 to
        // edit.
        Fixture.await("articles", () -> FirebaseGlobal.findArticle("12") != null && FirebaseGlobal.findArticle("11") != null);

        // Only code, description and the first numeric field are typed, changing the cost from 20
        // to 25.
        AddProductoDialog dialog = open(FirebaseGlobal.findArticle("11"), "Editar producto", "A-1", "Arroz fino", "25");
        Fixture.fx(dialog::onPositiveButton);

        // The new weight fits the bag's cost over the source's cost per kilo: 10/20 = 0.5 kg gave
        // 500 g, and 10/25 = 0.4 kg gives 400 g.
        Fixture.await("bag weight", () -> Long.valueOf(400).equals(Fixture.read("productos/12/peso").getValue()));
        assertEquals("Arroz fino", Fixture.read("productos/11/description").getValue());
        assertEquals("Bolsa de Arroz fino 400g", Fixture.read("productos/12/description").getValue());
        // Editing leaves the stored stock of 5 as it was.
        assertEquals(5L, Fixture.read("article-inventory/11/1/cantidad").getValue());
    }

    @Test
    void costOfZeroRecomputesBagsOnTheFxThread() {
        Fixture.write("productos/31", Map.of("codigo", "L-1", "description", "Lenteja", "tipoVenta", Producto.TIPO_PESO,
                "costo", 20, "precio", 30, "mayorista", 27, "category", Map.of("name", "Granos", "id", "1")));
        Fixture.write("productos/32", Map.of("codigo", "L-1-bolsa-15", "description", "Bolsa de Lenteja 500g",
                "tipoVenta", Producto.TIPO_BOLSA, "articleSourceId", "31", "fijo", Producto.FIJO_PRECIO, "costo", 10, "precio", 15, "peso", 500));
        Fixture.await("articles", () -> FirebaseGlobal.findArticle("31") != null && FirebaseGlobal.findArticle("32") != null);
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // Records on which thread each description change of bag 32 arrives.
        FirebaseGlobal.findArticle("32").descriptionProperty().addListener(o -> onFxThread.add(Platform.isFxApplicationThread()));

        // A cost of 0 is typed, the case where the bag weight can't be taken from the cost.
        AddProductoDialog dialog = open(FirebaseGlobal.findArticle("31"), "Editar producto", "L-1", "Lenteja", "0");
        Fixture.fx(dialog::onPositiveButton);
        // The bag's weight is expected to be 0 rather than a failure.
        Fixture.await("bag weight", () -> Long.valueOf(0).equals(Fixture.read("productos/32/peso").getValue()));
        assertEquals("Bolsa de Lenteja 0g", Fixture.read("productos/32/description").getValue());
        // Exactly one description change reached the bag, and it ran on the FX thread.
        assertEquals(List.of(true), onFxThread);
    }

    @Test
    void followsAnArticleEditedElsewhere() {
        // Writes a piece article and waits until the cache holds it.
        Fixture.write("productos/41", Map.of("codigo", "C-1", "description", "Cafe", "tipoVenta", Producto.TIPO_PIEZA, "precio", 30));
        Fixture.await("article", () -> FirebaseGlobal.findArticle("41") != null);
        // Rewrites the whole node with a new sale type and a second wholesale price.
        Fixture.write("productos/41", Map.of("codigo", "C-1", "description", "Cafe", "tipoVenta", Producto.TIPO_PESO, "precio", 30, "mayorista2", 25));
        // The cached article must follow the remote change without any dialog being opened.
        Fixture.await("sale type and second wholesale price", () -> Producto.TIPO_PESO.equals(FirebaseGlobal.findArticle("41").getTipoVenta())
                && FirebaseGlobal.findArticle("41").getMayorista2() == 25);
    }
}
