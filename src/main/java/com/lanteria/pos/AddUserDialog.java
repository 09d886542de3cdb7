/*
 * Creates a Usuario, or edits the one passed in, from a username, password and admin flag. The
 * constructor pre-fills the fields in edit mode. onPositiveButton rejects an empty or already used
 * username, then either updates the three properties on the existing record or inserts a new
 * record under a path built from the username. In both cases a toast is posted on the FX thread
 * when Firebase confirms, and the dialog is dismissed right after the write starts.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.FirebaseInsertCallback;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class AddUserDialog extends MaterialConfirmDialog {

    private MaterialTextField usernameField;
    private MaterialTextField passField;
    private MaterialCheckBox adminCheck;
    /**
     * Null for a new user; otherwise the record being edited, mutated in place.
     */
    private Usuario usuario;

    public AddUserDialog() {
        this(null);
    }
    
    public AddUserDialog(Usuario usuario) {
        
        super("Agregar usuario", "Ingresa los datos siguientes para dar de alta un nuevo usuario:", "Agregar", "Cancelar");
        this.usuario = usuario;
        
        if (usuario != null) {
            setTitle("Editar usuario");
            setMessage("Edita los datos que quieras cambiar del usuario:");
        }

        usernameField = new MaterialTextField("Nombre de usuario");
        usernameField.allowSpace();
        usernameField.setLimite(300);
        // Enter in the username field moves focus to the password field.
        usernameField.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                passField.requestFocus();
            }
        });

        passField = new MaterialTextField("Contraseña", true);
        passField.allowEverything();
        passField.setLimite(400);
        passField.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                
            }
        });

        adminCheck = new MaterialCheckBox("Es administrador");
        
        if (usuario != null) {
            
            usernameField.setText(usuario.getUsername());
            // The stored password is loaded into the field, so saving without touching it writes
            // the same value back, trimmed.
            passField.setText(usuario.getPassword());
            adminCheck.setSelected(usuario.getAdmin());
            
        }
        
        setCustomContent(new VBox(usernameField, passField, adminCheck));
    }

    @Override
    public void onDialogShown() {
    }

    @Override
    public void onDialogHidden() {
    }

    @Override
    public void onPositiveButton() {

        if (usernameField.getTrimmedText().equals("")) {
            new MaterialToast("Debes agregar un nombre para identificar el almacén").unhide();
            return;
        }
        
        // The edited usuario, or null for a new one, is passed to existsUser together with the
        // candidate name; a match blocks saving and leaves the dialog open.
        if (FirebaseGlobal.existsUser(usernameField.getTrimmedText(), usuario)) {
            new MaterialToast("Ya existe un usuario con ese nombre").unhide();
            return;
        }
        
        if (usuario != null) {
            
            usuario.setUsername(usernameField.getTrimmedText());
            usuario.setPassword(passField.getTrimmedText());
            usuario.setAdmin(adminCheck.isSelected());
            
            // Only these three properties are queued for the update.
            usuario.putUpdate(usuario.usernameProperty());
            usuario.putUpdate(usuario.passwordProperty());
            usuario.putUpdate(usuario.adminProperty());
            
            usuario.updateToFirebase(new FirebaseUpdateCallback() {

                @Override
                public void onUpdatedToFirebase(String key, Object object) {

                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            new MaterialToast("¡Usuario '" + usuario.getUsername() + "' actualizado con éxito!").unhide();
                        }
                    });
                    
                }
            });
            
            dismiss();
            
            // Returning here keeps the edit path from falling through into creating a second user.
            return;
            
        }

        Usuario nuevo = new Usuario();
        
        nuevo.setUsername(usernameField.getTrimmedText());
        nuevo.setPassword(passField.getTrimmedText());
        nuevo.setAdmin(adminCheck.isSelected());

        // The record is written under usuarios/ followed by the username, so the name doubles as
        // the record's key, which is why uniqueness is checked before this point; the key shown in
        // the toast comes from this insert.
        nuevo.insertToPath("usuarios/" + nuevo.getUsername(), new FirebaseInsertCallback() {

            @Override
            public void onObjectInserted(String key, Object object) {
                
                Platform.runLater(new Runnable() {

                    @Override
                    public void run() {
                        new MaterialToast("¡Usuario registrado con éxito! " + key).unhide();
                    }
                });

            }
        });

        dismiss();

    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {
    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {
    }

}
