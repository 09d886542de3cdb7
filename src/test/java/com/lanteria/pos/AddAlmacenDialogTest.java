/*
 * Drives AddAlmacenDialog through the Fixture helpers and checks what it writes under almacenes.
 * Fields are reached by their position among the window's text fields, so these tests depend on
 * the dialog's field order. One test checks that a missing name stops with a toast and writes
 * nothing. The other creates a warehouse, then edits it through a second dialog built from the
 * stored Almacen. It checks that the edit changes email and phone while a field left alone keeps
 * its value.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AddAlmacenDialogTest {

    /**
     * Shows the dialog, then collects its text fields in lookup order from the window found by its
     * title. Both steps go through Fixture.fx.
     */
    private static TextField[] open(AddAlmacenDialog dialog, String title) {
        Fixture.fx(dialog::unhide);
        return Fixture.fx(() -> Fixture.window(title).lookupAll(".text-field").toArray(new TextField[0]));
    }

    @Test
    void refusesAWarehouseWithoutName() {
        Fixture.universe();
        AddAlmacenDialog dialog = Fixture.fx(() -> new AddAlmacenDialog());
        TextField[] fields = open(dialog, "Agregar almacen");
        Fixture.fx(() -> {
            fields[1].setText("Calle 1");
            dialog.onPositiveButton();
        });
        assertEquals("Debes agregar un nombre para identificar el almacén", Fixture.toast());
        assertFalse(Fixture.read("almacenes").exists());
        Fixture.fx(dialog::dismiss);
    }

    @Test
    void addsAWarehouseAndEditsIt() {
        Fixture.universe();
        AddAlmacenDialog dialog = Fixture.fx(() -> new AddAlmacenDialog());
        TextField[] fields = open(dialog, "Agregar almacen");
        Fixture.fx(() -> {
            // The name is typed with spaces around it, and the stored value is checked trimmed
            // below.
            fields[0].setText(" Bodega Sur ");
            fields[1].setText("Calle 1");
            fields[3].setText("Toluca");
            fields[4].setText("sur@tienda.mx");
            fields[5].setText("7221");
            dialog.onPositiveButton();
        });
        // Waits for both the listing and its id, because the id is expected to equal the database
        // key.
        Fixture.await("new warehouse", () -> FirebaseGlobal.getAlmacenQuery().getQueryList().size() == 1
                && FirebaseGlobal.getAlmacenQuery().getQueryList().get(0).getId() != null);
        Almacen almacen = FirebaseGlobal.getAlmacenQuery().getQueryList().get(0);
        DataSnapshot stored = Fixture.read("almacenes/" + almacen.getKey());
        assertEquals("Bodega Sur", stored.child("name").getValue());
        assertEquals("Toluca", stored.child("estadoMunicipio").getValue());
        assertEquals(almacen.getKey(), stored.child("id").getValue());
        assertEquals("sur@tienda.mx", stored.child("email").getValue());

        // Only email and phone are changed here. linea1, typed as "Calle 1" at creation, is read
        // afterwards to show untouched fields survive the edit.
        AddAlmacenDialog edit = Fixture.fx(() -> new AddAlmacenDialog(almacen));
        TextField[] editFields = open(edit, "Editar almacén");
        Fixture.fx(() -> {
            editFields[4].setText("norte@tienda.mx");
            editFields[5].setText("7222");
            edit.onPositiveButton();
        });
        // The write is asynchronous, so the new phone is awaited first, and the remaining reads
        // follow once it is stored.
        Fixture.await("edited phone", () -> "7222".equals(Fixture.read("almacenes/" + almacen.getKey() + "/telefono").getValue()));
        assertEquals("Calle 1", Fixture.read("almacenes/" + almacen.getKey() + "/linea1").getValue());
        assertEquals("norte@tienda.mx", Fixture.read("almacenes/" + almacen.getKey() + "/email").getValue());
    }
}
