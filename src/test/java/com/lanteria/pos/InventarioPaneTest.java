/*
 * Exercises the inventory pane's web grid callbacks against three seeded articles. Deleting moves
 * an article's record under deleted-articles, clicking a code queues the article once for label
 * printing, and editing a photo uploads the image and a thumbnail. The @BeforeAll setup builds one
 * pane and grid that all three tests share, so a change one test makes to the database is still
 * there for the others. The photo test drives the desktop's file dialog with xdotool and is
 * skipped where that tool cannot run.
 */
package com.lanteria.pos;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.utils.FireStorage;
import com.lanteria.pos.barcode.BarcodeController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class InventarioPaneTest {

    private static String universe;
    private static WebProductoGrid grid;

    @BeforeAll
    static void paneWithArticles() {
        universe = Fixture.universe();
        Fixture.write("productos/1", Map.of("codigo", "A-1", "description", "Arroz", "tipoVenta", Producto.TIPO_PESO));
        Fixture.write("productos/2", Map.of("codigo", "J-1", "description", "Jabon", "tipoVenta", Producto.TIPO_PIEZA));
        Fixture.write("productos/3", Map.of("codigo", "F-1", "description", "Frijol", "tipoVenta", Producto.TIPO_PESO));
        // Waits for the article query to hold all three, so every test starts with the articles
        // loaded.
        Fixture.await("articles", () -> FirebaseGlobal.getArticleQuery().getQueryList().size() == 3);
        InventarioPane pane = Fixture.show(Fixture.fx(() -> new InventarioPane()));
        // As in the program, toasts go to the main window, not to the dialog that closes.
        MaterialDesign.primary = Fixture.fx(() -> (Stage) pane.getScene().getWindow());
        // The grid is found as the parent of the pane's web view, located by its style class.
        grid = Fixture.fx(() -> (WebProductoGrid) pane.lookup(".web-view").getParent());
    }

    @Test
    void deletesArticleIntoDeletedArticles() {
        Fixture.fx(() -> grid.deleteItem("2"));
        Parent confirm = Fixture.window("Eliminar artículo");
        Fixture.fx(() -> confirm.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals("Eliminar")).findFirst().get().fire());

        // The confirmed deletion completes asynchronously, so the test polls until the original
        // node is gone before reading the copy.
        Fixture.await("moved", () -> !Fixture.read("productos/2").exists());
        assertEquals("Jabon", Fixture.read("deleted-articles/2/description").getValue());
        assertEquals("El artículo se ha eliminado", Fixture.toast());
    }

    @Test
    void queuesArticleForLabelsOnce() {
        Fixture.fx(() -> grid.clickedCodigo("1"));
        assertEquals("Artículo agregado a lista de códigos: Arroz", Fixture.toast());
        Fixture.fx(() -> {
            grid.clickedCodigo("3");
            grid.clickedCodigo("1");
            grid.clickedCodigo("unknown");
        });
        // The clicks were Arroz, Frijol, Arroz again and an unknown id, yet only two entries
        // remain. A repeated or unknown code therefore adds nothing, and the queue keeps insertion
        // order with Frijol second.
        assertEquals(2, BarcodeController.getQueueListSize());
        assertEquals("F-1", BarcodeController.getBarcodeQueueList().get(1).getCodigo());
    }

    /** The photo is picked in the desktop's file dialog, answered here with xdotool. */
    @Test
    void uploadsPhotoAndThumbnail() throws Exception {
        assumeTrue(new ProcessBuilder("xdotool", "version").start().waitFor() == 0);
        File jpeg = File.createTempFile("foto", ".jpg");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);

        Fixture.fx(() -> grid.editPhoto("1"));
        xdotool("search", "--sync", "--onlyvisible", "--name", "Subiendo foto", "windowfocus", "--sync", "%1",
                "key", "ctrl+l", "sleep", "1", "type", "--delay", "20", jpeg.getPath());
        // Presses Return in the dialog once a second, up to 20 times, stopping as soon as the
        // product's thumbUrl node exists.
        for (int i = 0; i < 20 && !Fixture.read("productos/1/thumbUrl").exists(); i++) {
            xdotool("search", "--onlyvisible", "--name", "Subiendo foto", "windowfocus", "--sync", "%1", "key", "Return");
            Thread.sleep(1000);
        }
        xdotool("search", "--onlyvisible", "--name", "Subiendo foto", "windowfocus", "--sync", "%1", "key", "Escape");

        assertTrue(Fixture.read("productos/1/imageUrl").exists());
        byte[] thumb = FireStorage.downloadImage("photos/files/" + universe + "/thumb_1.jpg");
        // The 640-pixel-wide source must come back as a 200-pixel-wide thumbnail under this
        // universe's photo folder, while article 3 gets no thumbnail.
        assertEquals(200, ImageIO.read(new ByteArrayInputStream(thumb)).getWidth());
        assertFalse(Fixture.read("productos/3/thumbUrl").exists());
    }

    /**
     * Prepends the program name to the arguments and blocks until xdotool exits. Its output goes
     * to the test's console and its exit code is not checked.
     */
    private static void xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
