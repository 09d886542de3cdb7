/*
 * Dialog that either registers a new Almacen or edits an existing one, depending on whether the
 * constructor gets null. In edit mode it changes the title and message and pre-fills every field
 * from the object. Pressing Enter moves focus from name to linea1, linea2, estadoMunicipio,
 * telefono and email, and Enter in email submits. onPositiveButton checks the name, then either
 * queues and writes the changed properties, or inserts a new record and writes its key back as its
 * id.
 */
package com.lanteria.pos;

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

public class AddAlmacenDialog extends MaterialConfirmDialog {

    private MaterialTextField nameField;
    private MaterialTextField linea1;
    private MaterialTextField linea2;
    private MaterialTextField estadoMunicipio;
    private MaterialTextField telefono;

    private Almacen almacen;
    private MaterialTextField email;

    /**
     * Passing null selects add mode, keeping the "Agregar" title and message from super.
     */
    public AddAlmacenDialog(){
        this(null);
    }

    public AddAlmacenDialog(Almacen almacen){
        // These texts are the add-mode defaults; when an Almacen is given, lines below replace the
        // title and message.
        super("Agregar almacen",
                "Ingresa los datos siguientes para dar de alta un nuevo almacén:",
                "Agregar",
                "Cancelar");
        this.almacen = almacen;
        if(almacen!=null){
            setTitle("Editar almacén");
            setMessage("Edita los datos que quieras cambiar del almacén:");
        }

        nameField = new MaterialTextField("Nombre");
        nameField.allowEverything();
        nameField.setLimite(300);
        nameField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                linea1.requestFocus();
            }
        });

        linea1 = new MaterialTextField("Dirección línea 1:");
        linea1.allowEverything();
        linea1.setLimite(400);
        linea1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                linea2.requestFocus();
            }
        });

        linea2 = new MaterialTextField("Dirección línea 2:");
        linea2.allowEverything();
        linea2.setLimite(400);
        linea2.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                estadoMunicipio.requestFocus();
            }
        });

        estadoMunicipio = new MaterialTextField("Municipio y estado");
        estadoMunicipio.allowEverything();
        estadoMunicipio.setLimite(400);
        estadoMunicipio.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                telefono.requestFocus();
            }
        });

        telefono = new MaterialTextField("Teléfono:");
        telefono.allowEverything();
        telefono.setLimite(400);
        telefono.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                email.requestFocus();
            }
        });

        email = new MaterialTextField("Email:");
        email.allowEverything();
        email.setLimite(400);
        email.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Enter in the last field submits, the same as pressing the positive button.
                onPositiveButton();
            }
        });

        if(almacen!=null){
            nameField.setText(almacen.getName());
            linea1.setText(almacen.getLinea1());
            linea2.setText(almacen.getLinea2());
            estadoMunicipio.setText(almacen.getEstadoMunicipio());
            telefono.setText(almacen.getTelefono());
            // Email is filled in only when present, so a record without one leaves the field empty
            // instead of passing null to setText.
            if(almacen.getEmail()!=null){
                email.setText(almacen.getEmail());
            }
        }

        // The screen order puts email above telefono, while Enter moves from telefono to email.
        // Changing one order does not change the other.
        setCustomContent(new VBox(nameField, linea1, linea2, estadoMunicipio, email, telefono));
    }

    @Override
    public void onPositiveButton() {

        // Comparing trimmed text means a name of only spaces is refused too; the toast shows and
        // the dialog stays open.
        if(nameField.getTrimmedText().equals("")){
            new MaterialToast("Debes agregar un nombre para identificar el almacén").unhide();
            return;
        }

        // Edit path. The write sends only the properties queued with putUpdate.
        if(almacen!=null){
            // New values are set on the existing object first, because putUpdate then takes each
            // property holding the new value.
            almacen.setName(nameField.getTrimmedText());
            almacen.setLinea1(linea1.getTrimmedText());
            almacen.setLinea2(linea2.getTrimmedText());
            almacen.setEstadoMunicipio(estadoMunicipio.getTrimmedText());
            almacen.setTelefono(telefono.getTrimmedText());
            almacen.setEmail(email.getTrimmedText());

            almacen.putUpdate(almacen.nameProperty());
            almacen.putUpdate(almacen.linea1Property());
            almacen.putUpdate(almacen.linea2Property());
            almacen.putUpdate(almacen.estadoMunicipioProperty());
            almacen.putUpdate(almacen.telefonoProperty());
            almacen.putUpdate(almacen.emailProperty());
            almacen.updateToFirebase(new FirebaseUpdateCallback() {
                @Override
                public void onUpdatedToFirebase(String key, Object object) {
                    // Platform.runLater builds the toast on the JavaFX application thread,
                    // whichever thread runs the callback.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("¡Almacén actualizado con éxito! "+key).unhide();
                        }
                    });
                }
            });

            // dismiss runs right after the write starts, without waiting for the callback. The
            // success toast appears later, once the write reports back.
            dismiss();
            return;
        }

        // Add path: a fresh Almacen gets the trimmed text of every field, blank optional fields
        // included.
        Almacen alm = new Almacen();
        alm.setName(nameField.getTrimmedText());
        alm.setLinea1(linea1.getTrimmedText());
        alm.setLinea2(linea2.getTrimmedText());
        alm.setEstadoMunicipio(estadoMunicipio.getTrimmedText());
        alm.setTelefono(telefono.getTrimmedText());
        alm.setEmail(email.getTrimmedText());

        alm.insertToFirebase(new FirebaseInsertCallback() {
            @Override
            public void onObjectInserted(String key, Object object) {
                // The key assigned on insert is copied into the id and sent as a second update, so
                // the stored record carries its own key. Until that update lands, the record
                // exists without an id.
                alm.setId(key);
                alm.putUpdate(alm.idProperty());
                alm.updateToFirebase();

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("¡Almacén registrado con éxito! " + key).unhide();
                    }
                });
            }
        });
        // As in the edit path, the dialog closes before the insert reports back.
        dismiss();
    }

    /**
     * The show, hide and key hooks are empty; Enter handling comes from each field's own action
     * handler.
     */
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
