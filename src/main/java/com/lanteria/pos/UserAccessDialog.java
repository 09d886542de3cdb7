/*
 * Shows a confirm dialog for adding a user, or for editing the Usuario passed in, with a name
 * field, a password field and a tree of permission checkboxes. The constructor builds the tree
 * from UserAccess.PARENT_ARRAY and each entry's children and, when editing, ticks the boxes whose
 * paths the user already holds. onPositiveButton checks the fields and rejects a name another user
 * already has. It then either inserts a new Usuario under "usuarios/<name>" or rewrites the
 * existing one's name, password and access list, and it dismisses the dialog only when no check
 * has failed.
 */
package com.lanteria.pos;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.CheckBoxTreeView;
import com.lanteria.material.utils.FirebaseInsertCallback;
import com.lanteria.material.utils.MaterialColorDialog;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class UserAccessDialog extends MaterialConfirmDialog{

    private MaterialTextField name;
    private MaterialDisplayText colorText;
    private final CheckBoxTreeView<UserAccess> treeView;

    //ACTUAL COLOR property
    private ObjectProperty<MaterialColor> actualColor;
    public ObjectProperty<MaterialColor> actualColorProperty(){
        if (actualColor == null){
            actualColor = new SimpleObjectProperty<MaterialColor>(this, "actualColor");
            actualColor.set(MaterialColor.material.BLUE);
        }
        return actualColor;
    }
    public void setActualColor(MaterialColor color){
        actualColorProperty().set(color);
    }
    public MaterialColor getActualColor(){
        return actualColorProperty().get();
    }

    /**
     * Anonymous handler classes cannot use this to mean the dialog, because there it refers to the
     * handler object. They call this method to reach the dialog instead, as the color dialog's
     * onDialogHidden does to show this dialog again.
     */
    private MaterialConfirmDialog getActualDialog(){
        return this;
    }

    private Usuario existing;
    private MaterialTextField password;

    public UserAccessDialog(){
        this(null);
    }

    /**
     * Whether existing is null picks the title, the confirm button text and, in onPositiveButton,
     * whether the save inserts a new user or updates the one passed in.
     */
    public UserAccessDialog(Usuario existing) {
        super((existing != null ? "Editar" : "Agregar") + " usuario",
                "Llena los campos requeridos para el usuario:",
                (existing != null) ? "Guardar" : "Agregar", "Cancelar");
        setDialogWidth(420);

        this.existing = existing;

        colorText = new MaterialDisplayText("Color");
        colorText.setFontWeight(FontWeight.MEDIUM);
        colorText.setFontSize(16);
        colorText.setPadding(new Insets(12));

        StackPane colorStack = new StackPane();
        colorStack.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                new MaterialColorDialog("Escoge un color para el perfil del usuario:"){
                    @Override
                    public void onColorClicked(MaterialColor color) {
                        setActualColor(color);
                    }
                    @Override
                    public void onDialogHidden() {
                        getActualDialog().unhide();
                    }
                }.unhide();
            }
        });

        colorStack.setMinWidth(200);
        colorStack.setMaxWidth(200);
        colorStack.setMaxHeight(24);
        colorStack.setMinHeight(24);
        colorStack.setStyle(colorStack.getStyle() + "-fx-background-radius: 4px;-fx-background-color:" + getActualColor().getStandardWebCode() + ";");
        colorText.setColorCode(getActualColor());
        actualColorProperty().addListener(new ChangeListener<MaterialColor>() {
            @Override
            public void changed(ObservableValue<? extends MaterialColor> observable, MaterialColor oldValue, MaterialColor newValue) {
                colorStack.setStyle(colorStack.getStyle() + "-fx-background-radius: 4px;-fx-background-color:" + getActualColor().getStandardWebCode() + ";");
                colorText.setColorCode(getActualColor());
            }
        });

        HBox colorBox = new HBox(colorText, colorStack);
        colorBox.setAlignment(Pos.CENTER);
        colorBox.setPadding(new Insets(8));

        name = new MaterialTextField("Nombre");
        name.allowSpace();
        // Pressing Enter in the name field moves focus to the password field, so a user can fill
        // both fields from the keyboard.
        name.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                password.requestFocus();
            }
        });

        password = new MaterialTextField("Contraseña", true);
        password.allowDot();
        // Pressing Enter in the password field runs the same path as the confirm button, with the
        // same checks and the same dismiss.
        password.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });

        // The root item is hidden further down (setShowRoot(false)), so the parent entries appear
        // as the top rows.
        CheckBoxTreeItem<UserAccess> permisos = new CheckBoxTreeItem<UserAccess>(UserAccess.TOP_PARENT);

        // Builds exactly two levels, parents and their direct children. Deeper descendants of an
        // entry never get a checkbox.
        for (UserAccess acceso : UserAccess.PARENT_ARRAY){
            CheckBoxTreeItem<UserAccess> aux = new CheckBoxTreeItem<UserAccess>(acceso);
            permisos.getChildren().add(aux);
            for (UserAccess child : acceso.getChildren()){
                CheckBoxTreeItem<UserAccess> auxa = new CheckBoxTreeItem<>(child);
                aux.getChildren().add(auxa);
            }
        }

        if (existing != null) {
            name.setText(existing.getUsername());
            password.setText(existing.getPassword());
            for (int i = 0; i < permisos.getChildren().size(); i++){

                CheckBoxTreeItem<UserAccess> ch = (CheckBoxTreeItem<UserAccess>) permisos.getChildren().get(i);
                // Parents are ticked before their children on purpose. A CheckBoxTreeItem that is
                // not independent ticks or unticks all of its children along with itself, and the
                // inner loop then sets each child from the user's own paths. Doing the children
                // first would let the parent's setting overwrite them.
                ch.setSelected(existing.hasPath(ch.getValue().getPath()));
                for (int z = 0; z < ch.getChildren().size(); z++){

                    CheckBoxTreeItem<UserAccess> bt = (CheckBoxTreeItem<UserAccess>) ch.getChildren().get(z);
                    bt.setSelected(existing.hasPath(bt.getValue().getPath()));

                }
            }
        }

        treeView = new CheckBoxTreeView<>();
        treeView.setShowRoot(false);
        treeView.getStyleClass().add("myTree");
        treeView.setRoot(permisos);
        // The custom cell shows each entry's description instead of the object's default text.
        // Empty rows skip setText, relying on the base class to clear them.
        treeView.setCellFactory(tree -> {
            return new CheckBoxTreeCell<UserAccess>() {

                @Override
                public void updateItem(UserAccess item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null)
                        setText(item.getDescription());
                }

            };
        });
        treeView.setPadding(new Insets(16, 0, 0, 0));
        treeView.setMaxHeight(220);

        setCustomContent(new VBox(name, password, treeView));


    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onPositiveButton() {
        // The empty check uses the raw password, but the value saved is trimmed. The name, by
        // contrast, is checked and saved trimmed.
        if (!password.getText().equals("")) {
            if (!name.getTrimmedText().equals("")) {
                // Another user's name is refused: an add would overwrite that user's record, stored
                // under the name, and an edit would leave two users with one name.
                if (FirebaseGlobal.existsUser(name.getTrimmedText(), existing)) {
                    new MaterialToast("Ya existe un usuario con ese nombre").unhide();
                    return;
                }
                if (existing == null) {
                    Usuario profile = new Usuario();
                    profile.setUsername(name.getTrimmedText());
                    profile.setPassword(password.getText().trim());

                    // Each entry the tree reports as checked is added once, in the order
                    // getCheckedItems returns them.
                    for (UserAccess u : treeView.getCheckedItems()) {
                        profile.addAccess(u);

                    }
                    // The record key is the user name itself, which is why the duplicate check
                    // above matters for inserts.
                    profile.insertToPath("usuarios/" + profile.getUsername(), new FirebaseInsertCallback() {
                        @Override
                        public void onObjectInserted(String key, Object object) {
                            // The insert callback is not assumed to run on the JavaFX application
                            // thread, so the toast is scheduled there with runLater before any UI
                            // is touched.
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    new MaterialToast("¡Usuario registrado con éxito! " + key).unhide();
                                }
                            });
                        }
                    });

                } else {
                    existing.setUsername(name.getTrimmedText());
                    existing.setPassword(password.getText().trim());
                    // The new list is handed to existing first, and addAccess then appends to that
                    // same list object. By the time of the update calls below, accessList
                    // therefore holds exactly the checked entries, and any earlier permissions are
                    // gone.
                    ArrayList<UserAccess> accessList = new ArrayList<UserAccess>();
                    existing.setAccessList(accessList);

                    for (UserAccess u : treeView.getCheckedItems()) {
                        existing.addAccess(u);
                    }
                    // The echo of each write resets existing to the stored record, so the later
                    // writes take the typed values, not existing's.
                    existing.updateToFirebase(existing.usernameProperty());
                    existing.updateToFirebase("password", password.getText().trim());
                    existing.updateToFirebase("accessList", accessList);
                }
            } else {
                name.setErrorText("Escriba un nombre");
                name.requestFocus();
                name.showError();
                return;
            }
        } else {
            new MaterialToast("Debes escribir una contraseña primero").unhide();
            return;
        }
        // Reached only when no validation branch has returned. The Firebase writes are started
        // above, but the dialog does not wait for them to finish before closing.
        dismiss();
    }
}
