/*
 * Checks that the login pane logs in only with the correct password and accepts a user name with
 * surrounding spaces. After the wrong password no user is passed on and a toast appears. After the
 * right one, Admin is passed to onLoggedIn and also becomes the current user.
 */
package com.lanteria.pos;

import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LoginPaneTest {

    @Test
    void logsInOnlyWithTheRightPassword() {
        Fixture.universe();
        // A one-element array lets the anonymous subclass's override store the user it receives,
        // where the test can read it.
        Usuario[] loggedIn = new Usuario[1];
        LoginPane login = Fixture.show(Fixture.fx(() -> new LoginPane() {
            @Override
            public Pane onLoggedIn(Usuario user) {
                loggedIn[0] = user;
                return null;
            }
        }));
        Fixture.await("users", () -> FirebaseGlobal.getUsuarioQuery().getQueryLoaded());
        TextField[] fields = Fixture.fx(() -> login.lookupAll(".text-field").toArray(new TextField[0]));

        Fixture.fx(() -> {
            fields[0].setText(" Admin ");
            fields[1].setText("1234");
            login.login();
        });
        assertNull(loggedIn[0]);
        assertEquals("Contraseña incorrecta", Fixture.toast());

        Fixture.fx(() -> {
            fields[1].setText("12345678");
            login.login();
        });
        assertEquals("Admin", loggedIn[0].getUsername());
        assertEquals(loggedIn[0], FirebaseGlobal.getCurrent());
    }
}
