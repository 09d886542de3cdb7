/*
 * Drives AddEnvironmentDialog, which creates a universe, and checks both the environments listing
 * and the data under the universe's own root. Tests that create data give each universe a random
 * suffix, then remove its environments entry and its root node at the end, so repeated runs do not
 * collide. Three tests call Firebase.setSuperPath to read inside a universe. The open helper fills
 * the window's first text field and confirms within one Fixture.fx call.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class AddEnvironmentDialogTest {

    @BeforeAll
    static void start() {
        Fixture.universe();
    }

    /**
     * Shows the dialog, types the name into the first text field of the "Agregar universo" window,
     * and confirms. The dialog is returned so a caller can dismiss it when a refusal keeps it
     * open.
     */
    private static AddEnvironmentDialog open(String name) {
        AddEnvironmentDialog dialog = Fixture.fx(() -> new AddEnvironmentDialog());
        Fixture.fx(() -> {
            dialog.unhide();
            ((TextField) Fixture.window("Agregar universo").lookup(".text-field")).setText(name);
            dialog.onPositiveButton();
        });
        return dialog;
    }

    @Test
    void refusesAUniverseWithoutName() {
        // Waits until the universe list has loaded, so the count taken next cannot still grow from
        // the initial listing.
        Fixture.await("universes", () -> FirebaseGlobal.getEnvironmentQuery().getQueryLoaded());
        int before = Fixture.fx(() -> FirebaseGlobal.getEnvironmentQuery().getQueryList().size());
        // A name made only of spaces must be refused just like an empty one.
        AddEnvironmentDialog dialog = open("  ");
        assertEquals("No puedes tener un universo sin nombre", Fixture.toast());
        Fixture.fx(dialog::dismiss);
        assertEquals(before, Fixture.fx(() -> FirebaseGlobal.getEnvironmentQuery().getQueryList().size()));
    }

    @Test
    void createsAUniverseWhoseAdminLogsIn() throws Exception {
        // The six-character random suffix keeps each run's universe distinct.
        String name = "Nuevo" + UUID.randomUUID().toString().substring(0, 6);
        open(name);
        // Matching uses lower case because the dialog is expected to list "Nuevo…" as "nuevo…".
        Fixture.await("listed universe", () -> FirebaseGlobal.getEnvironmentQuery().getQueryList().stream()
                .anyMatch(e -> e.getName().equals(name.toLowerCase())));
        Environment created = FirebaseGlobal.getEnvironmentQuery().getQueryList().stream()
                .filter(e -> e.getName().equals(name.toLowerCase())).findFirst().get();

        // Pointing the super path at the new universe makes the user query read that universe's
        // users. There, the default Admin login must already match.
        Firebase.setSuperPath(name.toLowerCase());
        Fixture.await("users of the new universe", () -> FirebaseGlobal.getUsuarioQuery().getQueryLoaded());
        assertNotNull(FirebaseGlobal.matchUser("Admin", "12345678"));

        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Both the listing entry and the universe's data root are removed, waiting up to 10
        // seconds for each.
        root.child("environments/" + created.getKey()).removeValueAsync().get(10, TimeUnit.SECONDS);
        root.child(name.toLowerCase()).removeValueAsync().get(10, TimeUnit.SECONDS);
    }

    @Test
    void givesTheNewAdminThePasswordOfTheSettings() throws Exception {
        // The settings file's bytes are kept so they can be written back right after the dialog
        // runs. This stops the test's admin password from staying in .settings; a file that did
        // not exist is written back empty.
        File settings = new File(".settings");
        byte[] before = settings.exists() ? Files.readAllBytes(settings.toPath()) : new byte[0];
        new FieldsFile(".settings").setValue("adminPassword", "propia.9");
        String name = "clave" + UUID.randomUUID().toString().substring(0, 6);
        open(name);
        Files.write(settings.toPath(), before);
        Firebase.setSuperPath(name);
        // The new universe's Admin must carry the password set in the settings instead of the
        // default.
        Fixture.await("admin with the set password", () -> "propia.9".equals(Fixture.read("usuarios/Admin/password").getValue()));

        // UUID text is lower case, so this name is already stored as typed and is matched
        // directly.
        Fixture.await("listed universe", () -> FirebaseGlobal.getEnvironmentQuery().getQueryList().stream()
                .anyMatch(e -> name.equals(e.getName())));
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        String key = FirebaseGlobal.getEnvironmentQuery().getQueryList().stream()
                .filter(e -> name.equals(e.getName())).findFirst().get().getKey();
        root.child("environments/" + key).removeValueAsync().get(10, TimeUnit.SECONDS);
        root.child(name).removeValueAsync().get(10, TimeUnit.SECONDS);
    }

    @Test
    void refusesANameThatExistsInAnyCase() throws Exception {
        String name = "dup" + UUID.randomUUID().toString().substring(0, 6);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // The clash is set up directly in the database: an environments entry keyed by the name,
        // and an Admin password the dialog must not overwrite.
        root.child("environments/" + name).setValueAsync(Map.of("name", name)).get(10, TimeUnit.SECONDS);
        root.child(name + "/usuarios/Admin/password").setValueAsync("propia1").get(10, TimeUnit.SECONDS);
        Fixture.await("listed universe", () -> FirebaseGlobal.getEnvironmentQuery().getQueryList().stream()
                .anyMatch(e -> name.equals(e.getName())));

        // Typing the name in upper case checks that the duplicate check ignores case.
        AddEnvironmentDialog dialog = open(name.toUpperCase());
        assertEquals("Ya existe un universo con ese nombre", Fixture.toast());
        Fixture.fx(dialog::dismiss);
        Firebase.setSuperPath(name);
        // The existing Admin password is unchanged, which shows the refused dialog wrote nothing
        // under that universe.
        assertEquals("propia1", Fixture.read("usuarios/Admin/password").getValue());
        root.child("environments/" + name).removeValueAsync().get(10, TimeUnit.SECONDS);
        root.child(name).removeValueAsync().get(10, TimeUnit.SECONDS);
    }
}
