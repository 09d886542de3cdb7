/*
 * Drives the settings pane and checks that each choice is written to a local settings file,
 * reflected in the program's static state, or stored in the database. @BeforeAll seeds two
 * warehouses, a paid purchase and strict inventory, registers the test universe as an environment,
 * sets the scale port through a system property, and shows one pane that all tests share.
 * @AfterAll removes the environment and the universe file. Helpers find a combo box by the label
 * above it, select an item matching a predicate, press a button by its text, read a key from a
 * settings file, and wait for a toast.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.bascula.COMMPort;
import com.lanteria.material.files.FieldsFile;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsPaneTest {

    /**
     * The path set as the scale port; the scale test expects reading a weight from it to fail with
     * an error that names it.
     */
    private static final String SCALE = "/tmp/settings-test-scale";
    private static String universe;
    private static SettingsPane pane;

    @BeforeAll
    static void start() throws Exception {
        universe = Fixture.universe();
        // The universe file is deleted so the universe test starts without one.
        new File("universe").delete();
        System.setProperty("bascula.port", SCALE);
        Fixture.write("almacenes", Map.of("1", Map.of("name", "Centro", "id", "1"), "2", Map.of("name", "Norte", "id", "2")));
        Fixture.write("compras/1", Map.of("liquidada", true, "pago", 5, "timeStamp", 1));
        Fixture.write("strict-inventory", true);
        // The environment is written and awaited, up to ten seconds, so the universe list can
        // include it.
        environment().setValueAsync(Map.of("name", universe)).get(10, TimeUnit.SECONDS);
        FirebaseGlobal.initAll();
        // Waits until the stored strict-inventory flag has been read, since the check box test
        // expects it to be checked.
        Fixture.await("strict inventory", FirebaseGlobal::getStrictInventory);
        pane = Fixture.show(Fixture.fx(SettingsPane::new));
        Fixture.await("warehouses", () -> selector("Almacén para ventas").getItems().size() == 2);
    }

    @AfterAll
    static void stop() throws Exception {
        environment().removeValueAsync().get(10, TimeUnit.SECONDS);
        new File("universe").delete();
    }

    private static DatabaseReference environment() {
        return FirebaseDatabase.getInstance().getReference("environments/" + universe);
    }

    /** The combo box under the caption. */
    @SuppressWarnings("unchecked")
    private static <T> ComboBox<T> selector(String caption) {
        // Takes the first combo box under the parent of the label with exactly that text; get()
        // throws if no such label exists.
        return Fixture.fx(() -> (ComboBox<T>) pane.lookupAll(".label").stream()
                .filter(l -> ((Label) l).getText().equals(caption)).findFirst().get().getParent().lookup(".combo-box"));
    }

    private static <T> void select(String caption, Predicate<T> which) {
        ComboBox<T> box = selector(caption);
        // The tests rely on this selection alone to save the setting, without pressing any button.
        Fixture.fx(() -> box.getSelectionModel().select(box.getItems().stream().filter(which).findFirst().get()));
    }

    private static void press(String text) {
        Fixture.fx(() -> pane.lookupAll(".button").stream().map(b -> (Button) b)
                .filter(b -> b.getText().equals(text)).findFirst().get().fire());
    }

    private static String setting(String file, String key) throws Exception {
        return new FieldsFile(file).getValue(key);
    }

    private static void awaitToast(String text) {
        Fixture.await("toast " + text, () -> text.equals(Fixture.toast()));
    }

    @Test
    void choosesTheSalesWarehouse() throws Exception {
        SettingsPaneTest.<Almacen>select("Almacén para ventas", a -> a.getName().equals("Norte"));
        assertEquals("2", setting(".settings", "almacen"));
        assertEquals("Norte", R.getAlmacenActual().getName());
    }

    @Test
    void choosesTheWarehouseThatKeepsTheCapital() throws Exception {
        SettingsPaneTest.<Almacen>select("Almacén para guardar capital", a -> a.getName().equals("Centro"));
        assertEquals("1", setting(".settings", "saveAlmacen"));
        assertEquals("Centro", R.getSaveAlmacenActual().getName());
    }

    @Test
    void savesTheLogoText() throws Exception {
        Fixture.fx(() -> ((TextField) pane.lookup(".text-field")).setText("Tiendita7"));
        press("Guardar logo");
        assertEquals("Tiendita7", setting("actual_logo", "string"));
        assertEquals("Tiendita7", R.getActualStringLogo());
    }

    @Test
    void turnsStrictInventoryOffAndFollowsTheDatabase() {
        CheckBox box = (CheckBox) Fixture.fx(() -> pane.lookup(".check-box"));
        // Starts checked because strict-inventory was seeded true. Unchecking writes false, and
        // writing true to the database from outside checks the box again.
        assertTrue(Fixture.fx(box::isSelected));
        Fixture.fx(() -> box.setSelected(false));
        Fixture.await("stored off", () -> Boolean.FALSE.equals(Fixture.read("strict-inventory").getValue()));
        Fixture.write("strict-inventory", true);
        Fixture.await("shown on", box::isSelected);
    }

    @Test
    void choosesTheTicketPrinter() throws Exception {
        ComboBox<String> printers = selector("Impresora para el ticket");
        Fixture.fx(() -> printers.getSelectionModel().clearSelection());
        // Clearing the selection stores an empty TICKET value before PDF is chosen.
        assertEquals("", setting("printers.txt", "TICKET"));
        select("Impresora para el ticket", "PDF"::equals);
        assertEquals("PDF", setting("printers.txt", "TICKET"));
        assertEquals("PDF", R.printer.ticket);
    }

    @Test
    void choosesTheScalePort() throws Exception {
        SettingsPaneTest.<COMMPort>select("Dispositivo de báscula", p -> p.getSystemName().equals(SCALE));
        press("Seleccionar único");
        assertEquals("Báscula definida a: " + SCALE, Fixture.toast());
        assertEquals(SCALE, setting("devices.txt", "BASCULA"));
        // The scale at SCALE cannot be read, so getPeso throws an IllegalStateException whose
        // message names the path.
        assertTrue(assertThrows(IllegalStateException.class, R.devices.bascula::getPeso).getMessage().contains(SCALE));
    }

    @Test
    void switchesTheUniverseForTheNextStart() throws Exception {
        Fixture.fx(() -> selector("Universos de trabajo").getSelectionModel().clearSelection());
        press("Seleccionar universo:");
        // With nothing selected, the press is refused with a toast and no universe file is
        // written.
        assertEquals("Selecciona un universo de la lista primero", Fixture.toast());
        assertFalse(new File("universe").exists());
        Fixture.await("universes", () -> FirebaseGlobal.getEnvironmentQuery().getQueryLoaded());
        SettingsPaneTest.<Environment>select("Universos de trabajo", e -> e.getName().equals(universe));
        press("Seleccionar universo:");
        // The chosen name is saved to the universe file for the next start; here it is the
        // environment registered in setup.
        assertEquals(universe, setting("universe", "name"));
    }

    @Test
    void reportsThatThereIsNoNewerVersion() {
        press("Actualizar aplicación");
        awaitToast("Ya tienes la versión más reciente (" + Updater.getVersion() + ")");
    }

    @Test
    void fixMarksEveryPurchaseUnpaid() {
        press("Fix");
        Fixture.await("unpaid", () -> Boolean.FALSE.equals(Fixture.read("compras/1/liquidada").getValue()));
        // Fix sets liquidada to false and leaves the paid amount of 5 as it was.
        assertEquals(5L, Fixture.read("compras/1/pago").getValue());
    }
}
