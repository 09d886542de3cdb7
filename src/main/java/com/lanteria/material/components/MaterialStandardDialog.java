package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A modal dialog window whose whole content is built by the subclass in onCreate(pane), which runs
 * once, in the constructor.
 */
public abstract class MaterialStandardDialog {

    private final Stage stage = new Stage();
    private final VBox pane = new VBox();

    public MaterialStandardDialog() {
        pane.setPadding(new Insets(16));
        pane.setStyle("-fx-background-color: white;");

        Scene scene = new Scene(pane);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            onPressedKey(e);
            onDialogKeyPressed(e);
        });
        scene.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            onReleasedKey(e);
            onDialogKeyReleased(e);
        });
        stage.setScene(scene);
        if (MaterialDesign.primary != null) {
            stage.initOwner(MaterialDesign.primary);
            stage.initModality(Modality.WINDOW_MODAL);
            stage.setTitle(MaterialDesign.primary.getTitle());
        } else {
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        stage.setOnShown(e -> onDialogShown());
        stage.setOnHidden(e -> onDialogHidden());

        onCreate(pane);
    }

    public void setDialogWidth(double width) {
        pane.setPrefWidth(width);
    }

    /** Shows the dialog, or brings it to the front if it is already showing. */
    public void unhide() {
        if (stage.isShowing()) {
            stage.toFront();
            return;
        }
        stage.sizeToScene();
        stage.show();
        MaterialConfirmDialog.fitToScreen(stage);
    }

    /** Hides the dialog; unhide() shows it again. */
    public void dismiss() {
        stage.hide();
    }

    /** Builds the dialog content into the given pane. */
    public abstract void onCreate(Pane pane);

    public abstract void onPressedKey(KeyEvent event);

    public abstract void onReleasedKey(KeyEvent event);

    public abstract void onDialogShown();

    public abstract void onDialogHidden();

    public abstract void onDialogKeyPressed(KeyEvent event);

    public abstract void onDialogKeyReleased(KeyEvent event);
}
