/*
 * Shows a confirm dialog with one name field. On confirm or Enter it creates a Provider with the
 * trimmed name and inserts it into Firebase. A blank name only raises a toast and leaves the
 * dialog open. The dialog is dismissed as soon as the insert is started, not when it finishes. The
 * success toast arrives later from the insert callback and is moved onto the JavaFX thread.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.FirebaseInsertCallback;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

/**
 * Registers a new Provider by its name. The purchase cart's provider selector follows the
 * providers query, so the new one shows up there by itself.
 */
public class NewProviderDialog extends MaterialConfirmDialog {

    private MaterialTextField nameField;

    public NewProviderDialog(){
        super("Agregar proveedor",
                "Escribe el nombre del nuevo proveedor:",
                "Agregar",
                "Cancelar");

        nameField = new MaterialTextField("Nombre del proveedor");
        nameField.allowEverything();
        nameField.setLimite(300);
        // Enter in the name submits.
        nameField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });

        setCustomContent(new VBox(nameField));
    }

    @Override
    public void onPositiveButton() {

        // A blank or whitespace-only name keeps the dialog open.
        if(nameField.getTrimmedText().equals("")){
            new MaterialToast("Debes agregar un nombre para identificar al proveedor").unhide();
            return;
        }

        Provider provider = new Provider();
        // The stored name is the trimmed text, so " Norte " is saved as "Norte".
        provider.setName(nameField.getTrimmedText());
        provider.insertToFirebase(new FirebaseInsertCallback() {
            @Override
            public void onObjectInserted(String key, Object object) {
                // Firebase callbacks arrive on a database thread, and toasts are UI nodes, so the
                // toast is created inside runLater.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("¡Proveedor registrado con éxito! " + key).unhide();
                    }
                });
            }
        });
        // Dismissal does not wait for the insert callback; the key only appears later in the
        // success toast.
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
