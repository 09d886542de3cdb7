package com.lanteria.pos;

import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Asks for a user and a password and checks them against the universe's users once they have
 * loaded. On success it hands the user to onLoggedIn and shows its pane, or a progress circle
 * while that pane is null.
 */
public abstract class LoginPane extends StackPane {

    private final MaterialTextField userField = new MaterialTextField("Usuario");
    private final PasswordField passwordField = new PasswordField();
    private final RaisedButton loginButton = new RaisedButton("Entrar");

    public LoginPane() {
        MaterialDisplayText title = new MaterialDisplayText(Strings.appName);
        title.setFontSize(26);
        passwordField.setPromptText("Contraseña");
        userField.allowEverything();
        userField.setOnAction(event -> passwordField.requestFocus());
        passwordField.setOnAction(event -> login());
        loginButton.setColorCode(MaterialColor.material.CYAN);
        loginButton.setOnAction(event -> login());

        // The button waits for the users to load.
        loginButton.setDisable(true);
        FirebaseGlobal.getUsuarioQuery().queryLoadedProperty().addListener((obs, old, loaded) ->
                Platform.runLater(() -> loginButton.setDisable(!loaded)));
        loginButton.setDisable(!FirebaseGlobal.getUsuarioQuery().getQueryLoaded());

        VBox card = new VBox(16, title, userField, passwordField, loginButton);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(24));
        card.setMaxSize(360, 320);
        card.setStyle("-fx-background-color: white; -fx-background-radius: 4; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 8, 0, 0, 2);");
        getChildren().add(card);
    }

    public abstract Pane onLoggedIn(Usuario user);

    /**
     * Inputs are trimmed, as the user dialogs store them.
     */
    public void login() {
        String username = userField.getTrimmedText() == null ? "" : userField.getTrimmedText();
        Usuario user = FirebaseGlobal.matchUser(username, passwordField.getText().trim());
        if (user == null) {
            new MaterialToast(FirebaseGlobal.existsUser(username) ? "Contraseña incorrecta" : "El usuario no existe").unhide();
            return;
        }
        Pane next = onLoggedIn(user);
        getChildren().setAll(next != null ? next : new ProgressCircle());
    }
}
