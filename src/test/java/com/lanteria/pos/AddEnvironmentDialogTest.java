package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.material.utils.Firebase;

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
        Fixture.await("universes", () -> FirebaseGlobal.getEnvironmentQuery().getQueryLoaded());
        int before = Fixture.fx(() -> FirebaseGlobal.getEnvironmentQuery().getQueryList().size());
        AddEnvironmentDialog dialog = open("  ");
        assertEquals("No puedes tener un universo sin nombre", Fixture.toast());
        Fixture.fx(dialog::dismiss);
        assertEquals(before, Fixture.fx(() -> FirebaseGlobal.getEnvironmentQuery().getQueryList().size()));
    }

    @Test
    void createsAUniverseWhoseAdminLogsIn() throws Exception {
        String name = "Nuevo" + UUID.randomUUID().toString().substring(0, 6);
        open(name);
        Fixture.await("listed universe", () -> FirebaseGlobal.getEnvironmentQuery().getQueryList().stream()
                .anyMatch(e -> e.getName().equals(name.toLowerCase())));
        Environment created = FirebaseGlobal.getEnvironmentQuery().getQueryList().stream()
                .filter(e -> e.getName().equals(name.toLowerCase())).findFirst().get();

        Firebase.setSuperPath(name.toLowerCase());
        Fixture.await("users of the new universe", () -> FirebaseGlobal.getUsuarioQuery().getQueryLoaded());
        assertNotNull(FirebaseGlobal.matchUser("Admin", "12345678"));

        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("environments/" + created.getKey()).removeValueAsync().get(10, TimeUnit.SECONDS);
        root.child(name.toLowerCase()).removeValueAsync().get(10, TimeUnit.SECONDS);
    }
}
