/*
 * Builds the inventory tab: a product grid whose per-article actions open dialogs or queue
 * barcodes, with a row of buttons below it for barcode printing and adding articles. Each grid
 * action creates a new dialog for the chosen article. The barcode button instead reuses one
 * BarcodeDialog made when the pane is built. The search field is passed into the add-article
 * dialog.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.pos.barcode.BarcodeController;
import com.lanteria.pos.barcode.BarcodeDialog;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Pane grid que muestra todos los articulos del inventario para agregar ventas
 */
public class InventarioPane extends MaterialTabPane {
            
    
    public InventarioPane() {

        setTitle("Inventario");
        // The icon is loaded from the classpath path given, so the file must be packaged under
        // /icons.
        setIcon("/icons/bill-48.png");

        MaterialTextField searchField = new MaterialTextField("Búsqueda de artículo");
        searchField.allowEverything();
        
        searchField.textField().setPrefWidth(500);
        
        RaisedButton addButton = new RaisedButton("Agregar artículo");
        addButton.setColorCode(MaterialColor.material.GREEN);
        addButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The dialog receives the search field's text property itself, not the text at the
                // moment of the click.
                new AddProductoDialog(searchField.textField().textProperty()).unhide();
            }
        });
        
        ScrollPane gridPane = new ScrollPane();
        
        RaisedButton barcodeButton = new RaisedButton("Impresión de códigos");

        // Built once with the pane and shown again on every press, unlike the other dialogs here,
        // which are created fresh per click.
        BarcodeDialog dialog = new BarcodeDialog();
        
        
        
        
        barcodeButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dialog.unhide();
            
            }
        });
        

        HBox addBox = new HBox(barcodeButton, addButton);


        
        searchField.setPadding(new Insets(8));
        addBox.setPadding(new Insets(8));
        
        addBox.setAlignment(Pos.CENTER_RIGHT);
        HBox searchBox = new HBox(searchField);
        
        
        BorderPane fullComponent = new BorderPane();
        
        
        
        // onSearchEnter and onItemClicked are left empty, so pressing enter in the grid's search
        // or clicking an article does nothing. Info, edit, add and code actions each act on the
        // article passed in.
        WebProductoGrid productoGrid = new WebProductoGrid() {            
            @Override
            public void onSearchEnter(String word) {
            }

            @Override
            public void onItemInfoPressed(Producto article) {
                new ExistenciaDialog(article).unhide();
            }

            @Override
            public void onItemEditInfoPressed(Producto article) {
                new AddProductoDialog(article).unhide();
            }

            @Override
            public void onItemAddPressed(Producto article) {
                new AddBolsaDialog(article).unhide();
            }

            @Override
            public void onItemClicked(Producto article, double x, double y) {
            }

            @Override
            public void onCodigoClicked(Producto prod) {
                // A null product returns before anything is added to the barcode list or any toast
                // is shown.
                if (prod == null)
                    return;
                
                BarcodeController.addProducto(prod);
                // The toast confirms the article by its description once it is in
                // BarcodeController's list.
                new MaterialToast("Artículo agregado a lista de códigos: " + prod.getDescription()).unhide();
            }
        };;
        
        // The VBox stacks its children in insertion order, so the grid sits on top and the button
        // row below it.
        VBox rootComponent = new VBox(productoGrid);
        rootComponent.getChildren().add(addBox);
        
        searchBox.setPadding(new Insets(5));
        // The button row keeps searchBox's style string and adds a white background at 0.95 alpha,
        // so whatever is behind it barely shows through.
        addBox.setStyle(searchBox.getStyle()+ " -fx-background-color: rgba(255,255,255,0.95);");
        
        rootComponent.setPadding(new Insets(0));
        fullComponent.setCenter(rootComponent);
        setRootComponent(fullComponent);
    }

    @Override
    public void onPaneShown() {
    }
    
}
