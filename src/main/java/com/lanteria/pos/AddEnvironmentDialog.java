package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * Creates a new universo and an Admin user with full access inside it.
 */
public class AddEnvironmentDialog extends MaterialConfirmDialog {

    private MaterialTextField nameField = new MaterialTextField("Nombre del universo");

    public AddEnvironmentDialog() {
        super("Agregar universo", "Escribe el nombre del nuevo universo:", "Agregar", "Cancelar");
        nameField.setLimite(100);
        nameField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });
        setCustomContent(nameField);
    }

    @Override
    public void onPositiveButton() {

        if (nameField.getTrimmedText().equals("")) {
            new MaterialToast("No puedes tener un universo sin nombre").unhide();
            return;
        }

        Environment env = new Environment();
        // The name is lowercased and is also the root path for the user below, so names differing
        // only in case map to the same node.
        env.setName(nameField.getTrimmedText().toLowerCase());
        env.insertToFirebase();

        Usuario usuario = new Usuario();
        usuario.setAdmin(true);
        usuario.setUsername("Admin");
        usuario.setPassword("12345678");
        usuario.setAccessList(UserAccess.getFullAccessList());

        // The user is stored at <universo>/usuarios/<username>, keyed by username.
        DatabaseReference accessRef = FirebaseDatabase.getInstance().getReference(env.getName()
                + "/usuarios/" + usuario.getUsername());
        accessRef.setValueAsync(usuario);

        // Both writes above are asynchronous and not awaited, so this toast does not confirm they
        // succeeded.
        new MaterialToast("Universo agregado con éxito").unhide();

        dismiss();
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }
}
