/*
 * Exercises the add-user and edit-user dialog through a save helper. The helper opens the dialog,
 * fills in name and password, toggles one module in the access tree and calls onPositiveButton,
 * all within one FX call. Outcomes are read from toasts, inline labels and the usuarios records.
 * They are also read from whether a freshly built MainPane shows a "Configuración" button after
 * logging in with matchUser. The setup loads every global query and waits until the users have
 * loaded.
 */
package com.lanteria.pos;

import com.lanteria.material.utils.CheckBoxTreeView;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserAccessDialogTest {

    @BeforeAll
    static void start() {
        Fixture.universe();
        FirebaseGlobal.initAll();
        Fixture.await("users", () -> FirebaseGlobal.getUsuarioQuery().getQueryLoaded());
    }

    /** Opens the dialog, types name and password, ticks the given module and saves. */
    private static Parent save(UserAccessDialog dialog, String title, String name, String password, String path) {
        return Fixture.fx(() -> {
            dialog.unhide();
            Parent root = Fixture.window(title);
            // The first two text fields are taken as name and password, in that order.
            TextField[] fields = root.lookupAll(".text-field").toArray(new TextField[0]);
            fields[0].setText(name);
            fields[1].setText(password);
            // Only the tree's top-level items are searched for the path.
            for (TreeItem<?> item : ((CheckBoxTreeView<?>) root.lookup(".myTree")).getRoot().getChildren()) {
                if (((UserAccess) item.getValue()).getPath().equals(path)) {
                    ((CheckBoxTreeItem<?>) item).setSelected(!((CheckBoxTreeItem<?>) item).isSelected());
                }
            }
            // Saves by calling the positive-button method directly instead of clicking.
            dialog.onPositiveButton();
            return root;
        });
    }

    private static boolean showsSettings(String user, String password) {
        // Logging in also makes this user FirebaseGlobal's current user, which the last test
        // relies on.
        FirebaseGlobal.matchUser(user, password);
        // The MainPane is built after login, so its buttons reflect that user's access list.
        return Fixture.fx(() -> new MainPane().lookupAll(".button").stream()
                .anyMatch(b -> ((Button) b).getText().equals("Configuración")));
    }

    @Test
    void refusesAUserWithoutPasswordOrName() {
        UserAccessDialog dialog = Fixture.fx(() -> new UserAccessDialog());
        // An empty password is refused with a toast.
        save(dialog, "Agregar usuario", "Luis", "", "ventas");
        assertEquals("Debes escribir una contraseña primero", Fixture.toast());
        // This second save on the same dialog also unticks "ventas", and a blank name is refused
        // with a visible inline label rather than a toast.
        Parent root = save(dialog, "Agregar usuario", " ", "abc", "ventas");
        assertTrue(Fixture.fx(() -> root.lookupAll(".label").stream()
                .anyMatch(l -> l.isVisible() && ((Label) l).getText().equals("Escriba un nombre"))));
        // Neither attempt wrote a record.
        assertFalse(Fixture.read("usuarios/Luis").exists());
        Fixture.fx(dialog::dismiss);
    }

    @Test
    void refusesTheNameOfAnotherUser() {
        UserAccessDialog dialog = Fixture.fx(() -> new UserAccessDialog());
        // "Admin" already exists, and its stored password of 12345678 is checked to stay
        // unchanged.
        save(dialog, "Agregar usuario", "Admin", "otra.1", "ventas");
        assertEquals("Ya existe un usuario con ese nombre", Fixture.toast());
        Fixture.fx(dialog::dismiss);
        assertEquals("12345678", Fixture.read("usuarios/Admin/password").getValue());

        // A renamed user's record stays under its first name, which is taken too.
        Usuario renamed = new Usuario();
        renamed.setUsername("Jose");
        renamed.setPassword("tres.3");
        // The record is written under the key Pepe, while its username field says Jose.
        Fixture.write("usuarios/Pepe", renamed);
        // existsUser finds the record by its username, Jose.
        Fixture.await("renamed user", () -> FirebaseGlobal.existsUser("Jose"));
        // Adding "Pepe" is still refused, because that key is taken.
        save(dialog, "Agregar usuario", "Pepe", "otra.1", "ventas");
        assertEquals("Ya existe un usuario con ese nombre", Fixture.toast());
        Fixture.fx(dialog::dismiss);
        assertEquals("Jose", Fixture.read("usuarios/Pepe/username").getValue());
    }

    @Test
    void theUserSeesOnlyTheModulesGranted() {
        // Grants only "ventas".
        save(Fixture.fx(() -> new UserAccessDialog()), "Agregar usuario", "Caja", "uno.1", "ventas");
        Fixture.await("new user", () -> FirebaseGlobal.existsUser("Caja"));
        // The access list is stored as an indexed list of paths.
        assertEquals("ventas", Fixture.read("usuarios/Caja/accessList/0/path").getValue());
        assertFalse(showsSettings("Caja", "uno.1"));

        // This is the current user that the login in showsSettings set.
        Usuario caja = FirebaseGlobal.getCurrent();
        // The edit dialog is titled "Editar usuario", keeps Caja's name, sets a new password and
        // ticks "settings".
        Parent edit = save(Fixture.fx(() -> new UserAccessDialog(caja)), "Editar usuario", "Caja", "dos.2", "settings");
        assertNotNull(Fixture.fx(() -> edit.lookup(".password-field")));
        Fixture.await("edited user", () -> "dos.2".equals(Fixture.read("usuarios/Caja/password").getValue()));
        // The new grant is appended at index 1, after "ventas".
        assertEquals("settings", Fixture.read("usuarios/Caja/accessList/1/path").getValue());
        // Logging in with the new password now shows the settings button.
        assertTrue(showsSettings("Caja", "dos.2"));
    }
}
