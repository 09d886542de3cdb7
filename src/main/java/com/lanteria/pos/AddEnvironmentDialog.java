/*
 * Creates a new universo named by the user, together with a first admin Usuario for it. An empty
 * name, or one matching a listed universe, is refused with a toast. The name is stored lowercase
 * and becomes the root path under which the admin user is written, at <name>/usuarios/Admin, with
 * the full access list. Both writes are started without waiting, and the dialog closes at once.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.files.FieldsFile;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

public class AddEnvironmentDialog extends MaterialConfirmDialog {

    private MaterialTextField nameField = new MaterialTextField("Nombre del universo");

    public AddEnvironmentDialog() {
        super("Agregar universo", "Escribe el nombre del nuevo universo:", "Agregar", "Cancelar");
        nameField.setLimite(100);
        nameField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Enter in the name field submits, the same as the positive button.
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

        // A listed universe is refused in any case, as the name is lowercased below.
        for (Environment e : FirebaseGlobal.getEnvironmentQuery().getQueryList()) {
            if (nameField.getTrimmedText().equalsIgnoreCase(e.getName())) {
                new MaterialToast("Ya existe un universo con ese nombre").unhide();
                return;
            }
        }

        Environment env = new Environment();
        // The stored name is lowercased, so "Norte" is saved as "norte" and its admin user goes to
        // norte/usuarios/Admin.
        env.setName(nameField.getTrimmedText().toLowerCase());
        env.insertToFirebase();

        Usuario usuario = new Usuario();
        usuario.setAdmin(true);
        usuario.setUsername("Admin");
        usuario.setPassword("12345678");
        // The station's "adminPassword" setting replaces the default first password.
        try {
            usuario.setPassword(new FieldsFile(".settings").getValue("adminPassword", usuario.getPassword()));
        } catch (FileNotFoundException ex) {
            // A missing settings file is only logged; the user is still created with the default
            // password set above.
            Logger.getLogger(AddEnvironmentDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The first user gets every access right from UserAccess.getFullAccessList(), along with
        // the admin flag set above.
        usuario.setAccessList(UserAccess.getFullAccessList());

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference(env.getName()
                + "/usuarios/" + usuario.getUsername());
        userRef.setValueAsync(usuario);

        // The success toast appears as soon as the writes are queued, not after they finish,
        // because neither insertToFirebase nor setValueAsync is awaited here.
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
