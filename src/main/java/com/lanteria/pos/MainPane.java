package com.lanteria.pos;

import com.lanteria.material.components.MaterialTabPane;

import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * The main window after login: a menu with one entry per module the user may open (an admin
 * opens all) and the chosen module in the centre. A module is told each time it is shown.
 */
public class MainPane extends BorderPane {

    private final VBox menu = new VBox(4);

    public MainPane() {
        menu.setPadding(new Insets(8));
        menu.setStyle("-fx-background-color: white;");
        setLeft(menu);
        addPane(UserAccess.VENTAS.getPath(), VentaPane::new);
        addPane(UserAccess.ARTICLE.getPath(), InventarioPane::new);
        addPane(UserAccess.COMPRAS.getPath(), CompraPane::new);
        addPane(UserAccess.TRANSFERS.getPath(), TransferPane::new);
        addPane(UserAccess.BANCOS.getPath(), BancoPane::new);
        addPane(UserAccess.GASTOS.getPath(), GastosPane::new);
        addPane(UserAccess.REPORTS.getPath(), ReportePane::new);
        addPane(UserAccess.SETTINGS.getPath(), SettingsPane::new);
        Button cambios = addPane(null, CambiosPreciosPane::new);
        cambios.setGraphic(new CambiosPendientesItem());
        cambios.setContentDisplay(ContentDisplay.RIGHT);
        if (!menu.getChildren().isEmpty()) {
            ((Button) menu.getChildren().get(0)).fire();
        }
    }

    /**
     * Adds the module when the current user holds its permission path; a null path is for all.
     */
    private Button addPane(String path, Supplier<MaterialTabPane> maker) {
        Usuario user = FirebaseGlobal.getCurrent();
        if (path != null && !user.getAdmin() && !user.hasPath(path)) {
            return null;
        }
        MaterialTabPane pane = maker.get();
        Button button = new Button(pane.getTitle());
        if (pane.getIcon() != null && MainPane.class.getResource(pane.getIcon()) != null) {
            ImageView icon = new ImageView(new Image(pane.getIcon()));
            icon.setFitWidth(24);
            icon.setFitHeight(24);
            button.setGraphic(icon);
        }
        button.setContentDisplay(ContentDisplay.LEFT);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setOnAction(event -> {
            setCenter(pane);
            pane.onPaneShown();
        });
        menu.getChildren().add(button);
        return button;
    }
}
