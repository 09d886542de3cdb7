/*
 * Builds the settings tab as one scrollable column of bordered boxes: the sales and capital
 * warehouses, users, the logo text, strict inventory, the ticket printer, the scale port, the
 * working universe, an update button and a button that rewrites purchase records. Each box comes
 * from its own private builder method, and the constructor stacks them in a fixed order. Several
 * selectors are filled by binding their item lists to shared FirebaseGlobal queries, while their
 * choices are written back to R, to FieldsFile entries or to the database. The universe chosen
 * here is saved under the "universe" file's "name" key, which Solution.start reads at launch.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.bascula.Bascula;
import com.lanteria.bascula.COMMPort;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.hardware.MaterialPrinter;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SettingsPane extends MaterialTabPane{

    /**
     * Shown only while a warehouse is selected, because the edit dialog is opened with the
     * selected warehouse.
     */
    private RaisedButton editAlmacenButton;
    /**
     * Shown only while a user is selected, so the edit dialog never opens without a user.
     */
    private RaisedButton editUserButton;
    /**
     * Kept as a field so the selector's change callback can show or hide it.
     */
    private RaisedButton selectButton;
    /**
     * Kept as a field so the save handler can read its text.
     */
    private MaterialTextField logoText;
    
    
    /**
     * Builds the user row: the selector's items come from the shared user query, "Agregar usuario"
     * opens an empty access dialog, and the edit button opens one for the selected user.
     */
    private HBox getUserBox(){
        
        editUserButton = new RaisedButton("Editar usuario");
        editUserButton.setVisible(false);
        editUserButton.setManaged(false);
        
        
        MaterialFullSelector<Usuario> selector = new MaterialFullSelector<Usuario>("Usuarios"){

            @Override
            public String getItemString(Usuario val) {
                
                return val.getUsername();
                
            }

            @Override
            public void onItemSelectedChange(Usuario val) {
                
                // A null value, meaning nothing is selected, hides the edit button and removes its
                // layout space, so the row closes up.
                if (val!=null){
                    editUserButton.setVisible(true);
                    editUserButton.setManaged(true);
                } else {
                    editUserButton.setVisible(false);
                    editUserButton.setManaged(false);
                }
                
                
                
            }

            @Override
            public ArrayList<Usuario> getItemList() {
                // Returns an empty list because the items come from the query bound below.
                return new ArrayList<>();
            }
            
        };
        
        
        // Binding lets the selector follow the user query's results as they load or change.
        FirebaseGlobal.getUsuarioQuery().bindObservableList(selector.getSelector().getItems());
        selector.getSelector().getSelectionModel().select(2);
        
        RaisedButton addUserButton = new RaisedButton("Agregar usuario");
        editUserButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                new UserAccessDialog(selector.getSelector().getSelectionModel().getSelectedItem()).unhide();
                
            }
        });
        
        editUserButton.setColorCode(MaterialColor.material.GREEN);
        
        addUserButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                new UserAccessDialog().unhide();
                
            }
        });
        
        HBox selectorBox = new HBox(selector, addUserButton,editUserButton);
        selector.getSelector().setPrefWidth(250);
        selectorBox.setPadding(new Insets(16));
        selectorBox.setAlignment(Pos.CENTER_LEFT);
        // Appends the shared box border and background after any style the selector already
        // carries.
        selectorBox.setStyle(selector.getStyle()+" -fx-background-color: rgba(255,255,255,0.95); -fx-border-color: #03A9F4; -fx-border-width: 1; -fx-border-radius: 2; -fx-background-radius: 2;");
        
        return selectorBox;
        
    }
    
    /**
     * Builds the logo row. It starts from the stored logo string, and saving writes the trimmed
     * field text back through R.
     */
    private HBox getLogoTextBox(){
        
        logoText =  new MaterialTextField("Texto de logo");
        logoText.setText(R.getActualStringLogo());
        
        RaisedButton saveLogoButton = new RaisedButton("Guardar logo");
        
        saveLogoButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                // A null trimmed text is stored as an empty string, so R never receives null from
                // this button.
                if (logoText.getTrimmedText()!=null){
                    R.setActualStringLogo(logoText.getTrimmedText());
                } else {
                    R.setActualStringLogo("");
                }
                
                
            }
        });
        HBox selectorBox = new HBox(logoText,saveLogoButton);
        selectorBox.setPadding(new Insets(16));
        selectorBox.setAlignment(Pos.CENTER_LEFT);
        selectorBox.setStyle(selectorBox.getStyle()+" -fx-background-color: rgba(255,255,255,0.95); -fx-border-color: #03A9F4; -fx-border-width: 1; -fx-border-radius: 2; -fx-background-radius: 2;");
        
        return selectorBox;
        
    }
    
    /**
     * Builds the universe row. Choosing a universe only writes its name to the local "universe"
     * file, and the change takes effect on the next launch, when Solution reads that file before
     * Firebase starts.
     */
    private HBox getEnvironmentBox(){
        
        
        selectButton = new RaisedButton("Seleccionar universo:");
        selectButton.setVisible(false);
        selectButton.setManaged(false);
        
        
        MaterialFullSelector<Environment> selector = new MaterialFullSelector<Environment>("Universos de trabajo"){

            @Override
            public String getItemString(Environment val) {
                
                return val.getName();
                
            }

            @Override
            public void onItemSelectedChange(Environment val) {
                
                if (val!=null){
                    selectButton.setVisible(true);
                    selectButton.setManaged(true);
                } else {
                    selectButton.setVisible(false);
                    selectButton.setManaged(false);
                }
                
                
                
            }

            @Override
            public ArrayList<Environment> getItemList() {
                return new ArrayList<>();
            }
            
        };
        
        
        FirebaseGlobal.getEnvironmentQuery().bindObservableList(selector.getSelector().getItems());
        selector.getSelector().getSelectionModel().select(2);
        
        RaisedButton addEnvironmentButton = new RaisedButton("Agregar universo");
        selectButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                // Without a selection the handler stops with a toast and leaves the file
                // unchanged.
                if (selector.getSelector().getSelectionModel().getSelectedItem()==null){
                    new MaterialToast("Selecciona un universo de la lista primero").unhide();
                    return;
                }
                
                try {
                    
                    // The same file and key are read in Solution.start, with "principal" as the
                    // default.
                    FieldsFile ff = new FieldsFile("universe");
                    ff.setValue("name", selector.getSelector().getSelectionModel().getSelectedItem().getName());
                    
                    new MaterialToast("Universo "+selector.getSelector().getSelectionModel().getSelectedItem().getName()+" seleccionado, reinicia la aplicación").unhide();
                    
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(SettingsPane.class.getName()).log(Level.SEVERE, null, ex);
                }
                
            }
        });
        
        selectButton.setColorCode(MaterialColor.material.GREEN);
        
        addEnvironmentButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                new AddEnvironmentDialog().unhide();
                
            }
        });
        
        // If the file cannot be opened, the logged exception leaves this empty, and the box is
        // then hidden by the check below.
        String universoActual = "";
        try {
            universoActual = (new FieldsFile("universe")).getValue("name","principal");
        } catch (FileNotFoundException ex) {
            Logger.getLogger(SettingsPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        MaterialDisplayText actualText = new MaterialDisplayText("Universo actual: "+universoActual);
        
        HBox selectorBox = new HBox(selector, addEnvironmentButton,selectButton,actualText);
        selector.getSelector().setPrefWidth(250);
        selectorBox.setPadding(new Insets(16));
        selectorBox.setAlignment(Pos.CENTER_LEFT);
        selectorBox.setStyle(selector.getStyle()+" -fx-background-color: rgba(255,255,255,0.95); -fx-border-color: #03A9F4; -fx-border-width: 1; -fx-border-radius: 2; -fx-background-radius: 2;");
        
        // The row is shown only in the "principal" universe. In any other universe, or when the
        // file read failed and the name stayed empty, the whole box is hidden and takes no space.
        if (!universoActual.equals("principal")){
            selectorBox.setVisible(false);
            selectorBox.setManaged(false);
        }
        
        
        return selectorBox;
        
    }
    
    
    /**
     * Builds the scale row. The selector lists the candidate ports from
     * Bascula.getPossibleBasculas, and the saved choice lives under the "BASCULA" key of the
     * devices file.
     */
    private HBox getBasculaBox(){
        
        
        
        MaterialFullSelector<COMMPort> selector = new MaterialFullSelector<COMMPort>("Dispositivo de báscula"){

            @Override
            public String getItemString(COMMPort val) {
                
                return val.getDescriptiveName();
                
            }

            @Override
            public void onItemSelectedChange(COMMPort val) {
                
                // Each new selection is persisted by its system name and applied to the live scale
                // at once. A null value, such as after the list is cleared, changes nothing.
                if (val!=null){
                    R.devices.devices_file.setValue("BASCULA", val.getSystemName());
                    R.devices.bascula.setPort(val);
                }
                
            }

            @Override
            public ArrayList<COMMPort> getItemList() {
                
                ArrayList<COMMPort> l = new ArrayList<>();
                
                for (COMMPort p : Bascula.getPossibleBasculas()){
                    l.add(p);
                }
                
                return l;
                
            }
            
            
            
        };
        
         // Preselects the entry whose system name matches the saved "BASCULA" value, and the first
         // match wins. If nothing matches, nothing is selected.
         for (COMMPort cc : selector.getSelector().getItems()){
             if (cc.getSystemName().equals(R.devices.devices_file.getValue("BASCULA"))){
                 selector.getSelector().getSelectionModel().select(cc);
                 break;
             }
        }
        
        // Persists and applies the selection again when the selector fires its action, so the same
        // port can be reapplied.
        selector.getSelector().setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                COMMPort selNow = selector.getSelector().getSelectionModel().getSelectedItem();
                
                if (selNow!=null){
                    System.err.println("Selected with from onAction");
                    R.devices.devices_file.setValue("BASCULA", selNow.getSystemName());
                    R.devices.bascula.setPort(selNow);
                    
                }
                
            }
        });

        
        RaisedButton seleccionarUnico = new RaisedButton("Seleccionar único");
        
        seleccionarUnico.setColorCode(MaterialColor.material.AMBER);
        
        // Applies the current selection on demand and confirms it with a toast. With nothing
        // selected, the button does nothing.
        seleccionarUnico.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                COMMPort selNow = selector.getSelector().getSelectionModel().getSelectedItem();
                
                if (selNow!=null){
                    System.err.println("Selected with green alone button");
                    R.devices.devices_file.setValue("BASCULA", selNow.getSystemName());
                    R.devices.bascula.setPort(selNow);
                    new MaterialToast("Báscula definida a: "+selNow.getSystemName()).unhide();
                }
                
            }
        });
        
        RaisedButton recargarLista = new RaisedButton("Recargar conexión");
        
        // Rescans the ports and rebuilds the list from scratch. Clearing the list first avoids
        // duplicate entries, but it also drops the current selection, so a port has to be chosen
        // again.
        recargarLista.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                selector.getSelector().getItems().clear();
                
                for (COMMPort p : Bascula.getPossibleBasculas()){
                    selector.getSelector().getItems().add(p);
                }
                
            }
        });
        
        HBox selectorBox = new HBox(selector, recargarLista, seleccionarUnico);
        selector.getSelector().setPrefWidth(250);
        selectorBox.setPadding(new Insets(16));
        selectorBox.setAlignment(Pos.CENTER_LEFT);
        selectorBox.setStyle(selector.getStyle()+" -fx-background-color: rgba(255,255,255,0.95); -fx-border-color: #03A9F4; -fx-border-width: 1; -fx-border-radius: 2; -fx-background-radius: 2;");
        
        return selectorBox;
        
    }
    
    /**
     * Builds the pane's content. The two warehouse selectors are wired directly here, and the
     * other rows come from the builder methods.
     */
    public SettingsPane(){
        
        setTitle("Configuración");
        setIcon("/icons/ic_settings_48pt.png");
        
        editAlmacenButton = new RaisedButton("Editar almacén");
        editAlmacenButton.setVisible(false);
        editAlmacenButton.setManaged(false);
        
        
        MaterialFullSelector<Almacen> selector = new MaterialFullSelector<Almacen>("Almacén para ventas"){

            @Override
            public String getItemString(Almacen val) {
                
                return val.getName();
                
            }

            @Override
            public void onItemSelectedChange(Almacen val) {
                
                // Toggles the edit button the same way as the user row. The value is then passed
                // to R.setAlmacen even when it is null.
                if (val!=null){
                    editAlmacenButton.setVisible(true);
                    editAlmacenButton.setManaged(true);
                } else {
                    editAlmacenButton.setVisible(false);
                    editAlmacenButton.setManaged(false);
                }
                
                R.setAlmacen(val);
                
                
            }

            @Override
            public ArrayList<Almacen> getItemList() {
                return new ArrayList<>();
            }
            
        };
        
        // When the bound query adds or removes items, the selector is reset to R's current
        // warehouse. Rebuilding the list can lose the selection, and this puts it back. Only the
        // first change in each batch is checked.
        selector.getSelector().getItems().addListener(new ListChangeListener<Almacen>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends Almacen> c) {
                
                if (c.next() && (c.wasAdded() || c.wasRemoved())){
                    // Change it to the actual state
                    if (R.getAlmacenActual()!=null){
                        selector.getSelector().getSelectionModel().select(R.getAlmacenActual());
                    }
                    
                }
                
            }
        });
        
        // The query is bound after the listener is attached, so the first items delivered already
        // trigger the reselection.
        FirebaseGlobal.getAlmacenQuery().bindObservableList(selector.getSelector().getItems());
        // Keeps the selector in step when R's warehouse changes from elsewhere. A null value is
        // ignored, so the old selection stays.
        R.almacenProperty().addListener(new ChangeListener<Almacen>() {
            @Override
            public void changed(ObservableValue<? extends Almacen> observable, Almacen oldValue, Almacen newValue) {
                
                if (newValue!=null){
                    selector.getSelector().getSelectionModel().select(newValue);
                }
                
                
            }
        });
        
        // Chooses the warehouse that receives capital. It is bound to the same warehouse query as
        // the sales selector but stores its choice through R.setSaveAlmacen.
        MaterialFullSelector<Almacen> saveSelector = new MaterialFullSelector<Almacen>("Almacén para guardar capital"){

            @Override
            public String getItemString(Almacen val) {
                
                return val.getName();
                
            }

            @Override
            public void onItemSelectedChange(Almacen val) {
                
                R.setSaveAlmacen(val);
                
            }

            @Override
            public ArrayList<Almacen> getItemList() {
                return new ArrayList<>();
            }
            
        };
        
        // Same reselection rule as the sales selector, using R's saved capital warehouse.
        saveSelector.getSelector().getItems().addListener(new ListChangeListener<Almacen>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends Almacen> c) {
                
                if (c.next() && (c.wasAdded() || c.wasRemoved())){
                    // Change it to the actual state
                    if (R.getSaveAlmacenActual()!=null){
                        saveSelector.getSelector().getSelectionModel().select(R.getSaveAlmacenActual());
                    }
                    
                }
                
            }
        });
        
        FirebaseGlobal.getAlmacenQuery().bindObservableList(saveSelector.getSelector().getItems());
        R.saveAlmacenProperty().addListener(new ChangeListener<Almacen>() {
            @Override
            public void changed(ObservableValue<? extends Almacen> observable, Almacen oldValue, Almacen newValue) {
                
                if (newValue!=null){
                    saveSelector.getSelector().getSelectionModel().select(newValue);
                }
                
                
            }
        });
        
        RaisedButton addAlmacenButton = new RaisedButton("Agregar almacén");
        editAlmacenButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                new AddAlmacenDialog(selector.getSelector().getSelectionModel().getSelectedItem()).unhide();
                
            }
        });
        
        editAlmacenButton.setColorCode(MaterialColor.material.GREEN);
        
        addAlmacenButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                new AddAlmacenDialog().unhide();
                
            }
        });
        
        HBox selectorBox = new HBox(selector, addAlmacenButton,editAlmacenButton,saveSelector);
        selector.getSelector().setPrefWidth(250);
        selectorBox.setPadding(new Insets(16));
        selectorBox.setAlignment(Pos.CENTER_LEFT);
        
        // Each printer choice is forwarded to R.printer as the ticket printer.
        MaterialPrinter ticketPrinter = new MaterialPrinter(){

            @Override
            public void onSelectionChange(String valor) {
                
                R.printer.setTicketPrinter(valor);
                
            }
            
        };
        
        // Starts from the ticket printer already stored in R.printer.
        ticketPrinter.selectPrinter(R.printer.ticket);
        
        MaterialSelector<String> ticketSelector = ticketPrinter.getPrinterSelector();
        BorderPane ticketPane = new BorderPane();
        MaterialLabel ticketLabel = new MaterialLabel("Impresora para el ticket");
        // Links the selector to its label before both are stacked in the box.
        ticketSelector.setLabel(ticketLabel);
        VBox ticketBox = new VBox(ticketLabel);
        ticketBox.getChildren().add(ticketSelector);
        ticketPane.setCenter(ticketBox);
        
        
        RaisedButton updateButton = new RaisedButton("Actualizar aplicación");
        
        updateButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
                // Passes true here, while Solution's startup check passes false.
                Updater.checkForUpdates(true);
                
            }
        });
        
        updateButton.setColorCode(MaterialColor.material.GREEN);
        
        RaisedButton fixButton = new RaisedButton("Fix");
        // Starts the purchase rewrite in fixComprasLiquidadaFlag; the work happens when that query
        // finishes loading.
        fixButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                System.out.println("FIXING THINGS!");
                fixComprasLiquidadaFlag();
                
            }
        });
        
        // Sets the order of the sections from top to bottom. getUserBox and the other builders run
        // here, so their fields are assigned at this point.
        VBox box = new VBox(selectorBox,getUserBox(),getLogoTextBox(),getInventarioBox(),ticketPane,getBasculaBox(), getEnvironmentBox(), updateButton, fixButton);
        ScrollPane scrollPane = new ScrollPane(box);
        
        box.setPadding(new Insets(24));
        
        ticketPane.setStyle(ticketPane.getStyle()+" -fx-background-color: rgba(255,255,255,0.95); -fx-border-color: #03A9F4; -fx-border-width: 1; -fx-border-radius: 2; -fx-background-radius: 2;");
        ticketPane.setPadding(new Insets(16));
        
        // The warehouse row gets its border here, after the other rows are built, instead of
        // inside a builder.
        selectorBox.setStyle(selectorBox.getStyle()+" -fx-background-color: rgba(255,255,255,0.95); -fx-border-color: #03A9F4; -fx-border-width: 1; -fx-border-radius: 2; -fx-background-radius: 2;");
        
        
        // Sets the scrolling column as the tab's content.
        setRootComponent(scrollPane);
        
        
        
    }

    /**
     * Builds the strict-inventory row, whose checkbox mirrors FirebaseGlobal's flag in both
     * directions.
     */
    private HBox getInventarioBox() {
        
        MaterialCheckBox strictInventoryCheckBox = new MaterialCheckBox("Inventario estricto");
        strictInventoryCheckBox.setSelected(FirebaseGlobal.getStrictInventory());
        
        // Two-way sync between the checkbox and FirebaseGlobal's strict-inventory flag. The flag
        // also changes from the database thread, so the checkbox follows on the JavaFX thread.
        FirebaseGlobal.strictInventoryProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                Platform.runLater(() -> strictInventoryCheckBox.setSelected(newValue));
            }
        });
        
        strictInventoryCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                
                // Writes only when the value differs from the flag. When the flag listener above
                // updates the checkbox, this check stops that change from being written back as a
                // new update.
                if (newValue!=FirebaseGlobal.getStrictInventory()){
                    FirebaseGlobal.setStrictInventory(newValue);
                }
                
            }
        });
        
        strictInventoryCheckBox.setPadding(new Insets(8));
        
        HBox selectorBox = new HBox(strictInventoryCheckBox);
        selectorBox.setPadding(new Insets(16));
        selectorBox.setAlignment(Pos.CENTER_LEFT);
        selectorBox.setStyle(selectorBox.getStyle()+" -fx-background-color: rgba(255,255,255,0.95); -fx-border-color: #03A9F4; -fx-border-width: 1; -fx-border-radius: 2; -fx-background-radius: 2;");
        
        return selectorBox;
        
        
    }

    /**
     * Nothing is refreshed when the pane is shown; all content is built once in the constructor.
     */
    @Override
    public void onPaneShown() {
        
    }

    /**
     * Loads every record under "compras" with no filter and, once the load reports, sets each
     * record's liquidada flag to false and pushes that single property to the database.
     */
    private void fixComprasLiquidadaFlag() {
        FirebaseQuery<CompraMostrador> query = new FirebaseQuery<CompraMostrador>(CompraMostrador.class) {
            @Override
            public DatabaseReference getFirebaseReference() {
        
                return Firebase.getReference("compras");
            
            }

            @Override
            public Query getQueryFilters() {
                // A null filter means the whole "compras" node is read.
                return null;
            }
        };
        
        // The listener runs on every change of the loaded flag, whether it becomes true or false,
        // and processes whatever the query list holds at that moment.
        query.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                
                for (CompraMostrador compra : query.getQueryList()){
                    System.err.println("Compra "+compra.getKey()+" putting flag liquidada");
                    compra.setLiquidada(false);
                    // Marks only the liquidada property as changed before the update is sent.
                    compra.putUpdate(compra.liquidadaProperty());
                    compra.updateToFirebase();
                }
                
             }
        });
        
        // The query starts only after the listener is attached, so its load result is not missed.
        query.query();
    }
    
}
