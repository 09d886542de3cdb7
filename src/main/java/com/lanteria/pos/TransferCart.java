/*
 * Builds a side drawer for moving stock from one warehouse to another, and for showing an already
 * recorded transfer. In create mode the user picks origin and destination warehouses, lines are
 * added through addArticle, and a label shows the running cost total. The save button checks the
 * input, asks for confirmation and then calls saveData. saveData records current stock per article
 * in existData, takes the pieces out of the origin and, only if that succeeds, adds them to the
 * destination. finishOld then stores the transfer, adjusts both warehouses' capital in database
 * transactions, logs a movement for each side and empties the list.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

/**
 * The null-ness of articleTransfer decides the mode. With a transfer passed in, the editing menu
 * and save button are never wired into the layout. Without one, the drawer edits a new transfer.
 */
public class TransferCart extends MaterialStandardDrawer {

    private FirebaseQuery<Provider> query;
    /**
     * Its text is bound to the sum of every line's purchase import, so it never needs a manual
     * update.
     */
    private MaterialDisplayText sumaData;

    /**
     * A single shared instance, so the remove-then-add calls in the cell factories find and drop
     * an earlier registration of this same listener. Any change to a watched property redraws the
     * whole table, since the cells read several properties at once.
     */
    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            transferTable.getTable().refresh();
        }
    };

    /**
     * Each selector pushes its choice into the matching almacen property; the save path reads
     * those properties, not the selectors.
     */
    private MaterialFullSelector<Almacen> almacenOrigenSelector;
    private MaterialFullSelector<Almacen> almacenDestinoSelector;

    private MaterialTextField filterText;
    private MaterialTable<ProductoSale> transferTable;

    private BorderPane mainPane;
    private MaterialTabs tabs;
    private MaterialTab generalTab, statusTab, articulosTab;

    /**
     * Null means a new transfer is being built. Non-null means the drawer displays the given
     * transfer and hides editing controls.
     */
    private ProductoTransfer articleTransfer;

    /**
     * Maps an article id to that article's stock in the origin and destination warehouses. The
     * "before" values are filled just ahead of the inventory updates and the "after" values once
     * they succeed.
     */
    private HashMap<String, AlmacenExist> existData;
    private RaisedButton selectCustomerButton, notaButton;

    /**
     * Opens the drawer in create mode.
     */
    public TransferCart(){
        this(null);
    }
    /**
     *
     * @param transfer if null, this action is for create a new transfer
     */
    public TransferCart(ProductoTransfer transfer){

        // This starting text only lasts until the binding further down replaces it with the
        // formatted total.
        sumaData = new MaterialDisplayText("Total: " + Focus.moneda.format(0));

        articleTransfer = transfer;

        // Row add/remove hooks are left empty. The total reacts to the item list through its
        // binding instead.
        transferTable = new MaterialTable<ProductoSale>(){

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
            }

            @Override
            public void onItemClicked(ProductoSale item, MouseEvent event) {
                // The edit menu opens only in create mode, on a non-empty row and with the primary
                // mouse button. A transfer being viewed therefore cannot be changed from the
                // table.
                if (articleTransfer == null && item != null && event.getButton().equals(MouseButton.PRIMARY)) {

                    MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());

                    menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true) {
                        @Override
                        public void onItemClick() {
                            // Removing the row changes the item list, which makes the total
                            // binding recompute without further calls.
                            transferTable.removeItem(item);
                        }
                    });

                    menu.addItem(new MaterialDropdownMenuItem("Cambiar costo") {
                        @Override
                        public void onItemClick() {

                            // Reads the replacement cost typed by the user. It is applied only
                            // when the dialog's positive action runs.
                            MoneyTextField costoField = new MoneyTextField("Costo nuevo");

                            MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar costo", "Escribe el nuevo costo del artículo:", "Cambiar", "Cancelar") {
                                @Override
                                public void onDialogShown() {
                                }

                                @Override
                                public void onDialogKeyPressed(KeyEvent event) {

                                }

                                @Override
                                public void onDialogKeyReleased(KeyEvent event) {

                                }

                                @Override
                                public void onDialogHidden() {

                                }

                                @Override
                                public void onPositiveButton() {
                                    // costo is one of the list extractor's properties, so setting
                                    // it fires an update change and the total is recomputed. The
                                    // refresh redraws cells that show derived values.
                                    item.setCosto(costoField.getValue());
                                    transferTable.getTable().refresh();
                                    dismiss();
                                }
                            };

                            // Pressing Enter in the field confirms the dialog exactly as the
                            // "Cambiar" button does.
                            costoField.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    dialog.onPositiveButton();
                                }
                            });

                            dialog.setCustomContent(costoField);

                            dialog.unhide();
                        }
                    });

                    menu.unhide();
                }
            }
        };

        // The extractor makes the list report an update whenever any line's cantidad or costo
        // changes. Without it, the total binding would only react to lines being added or removed.
        // For example, raising a line from 2 to 3 pieces would leave the total stale.
        transferTable.setItemList(FXCollections.observableArrayList((ProductoSale item) -> new Observable[]{item.cantidadProperty(), item.costoProperty()}));

        // Sums getImporteCompra over every line, giving 0.0 for an empty list. With two lines
        // whose imports are 50 and 30, the binding yields 80.0. It depends on the list itself, so
        // adds, removals and extractor updates all trigger a recomputation.
        DoubleBinding binding = Bindings.createDoubleBinding(() ->
                        transferTable.getItemList().stream().collect(Collectors.summingDouble(ProductoSale::getImporteCompra)),
                transferTable.getItemList());

        transferTable.getTable().setPrefHeight(1080);

        // Formats the total with two decimals and grouping. A total of 1234.5 shows as "$
        // 1,234.50" under a locale that groups with commas.
        sumaData.textProperty().bind(Bindings.format("$ %,.2f", binding));

        MaterialTableColumn cantidadColumn = new MaterialTableColumn<Producto, Long>("Cantidad");
        cantidadColumn.setPrefWidth(85);
        cantidadColumn.setCellValueFactory(new PropertyValueFactory<>("cantidad"));
        cantidadColumn.setCellFactory(column -> new TableCell<Producto, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:18px;");
                    setText(item + " ");

                }else
                    setText(null);
            }
        });

        // The first column shows the quantity followed by the sale type in one teal label.
        TableColumn<ProductoSale, ProductoSale> qColumn = new TableColumn("Artículo");
        qColumn.setPrefWidth(85);
        // The cell value is the whole row object rather than one property, so the cell can read
        // several fields and attach listeners to them.
        qColumn.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper(cellData.getValue()));
        qColumn.setCellFactory((column) -> {
            return new TableCell<ProductoSale, ProductoSale>() {

                private VBox graphic = new VBox();
                private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                {
                    nameLabel.setWrapText(true);
                    nameLabel.setFontSize(18);
                    nameLabel.setColorCode(MaterialColor.material.TEAL);

                    graphic.getChildren().addAll(nameLabel);
                    // Only the VBox is shown, so the cell's plain text never competes with the
                    // label.
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }

                private final Label createLabel(String color) {
                    Label label = new Label();
                    VBox.setVgrow(label, Priority.ALWAYS);
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    return label;
                }

                @Override
                public void updateItem(ProductoSale article, boolean empty) {
                    super.updateItem(article, empty);
                    // Empty and reused cells receive a null item, and clearing the graphic keeps
                    // an old row's text from lingering.
                    if (article == null) {
                        setGraphic(null);
                    } else {
                        // Removing before adding keeps a cell that is updated repeatedly from
                        // registering the shared listener on the same property more than once.
                        article.cantidadProperty().removeListener(changeListener);
                        article.cantidadProperty().addListener(changeListener);

                        if (article.getCantidad() > 1)
                            nameLabel.setText(Focus.generico.format(article.getCantidad()) + " " + article.getTipoVenta());
                        else
                            nameLabel.setText(Focus.generico.format(article.getCantidad()) + " " + article.getTipoVenta());

                        setGraphic(graphic);
                    }

                }
            };
        });

        // The second column shows the article description and redraws when description or price
        // changes.
        TableColumn<ProductoSale, ProductoSale> parentColumn = new TableColumn("Artículo");
        parentColumn.setPrefWidth(370);
        parentColumn.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper(cellData.getValue()));
        parentColumn.setCellFactory((column) -> {
            return new TableCell<ProductoSale, ProductoSale>() {

                private VBox graphic = new VBox();
                private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                private MaterialDisplayText parentLabel;
                private MaterialDisplayText unitLabel;
                {
                    nameLabel.setFontSize(19);
                    nameLabel.setColorCode(MaterialColor.material.BLACK_87);

                    parentLabel = new MaterialDisplayText("");
                    parentLabel.setFontSize(16);
                    parentLabel.setColorCode(MaterialColor.material.INDIGO);

                    unitLabel = new MaterialDisplayText("");
                    unitLabel.setFontSize(16);
                    unitLabel.setColorCode(MaterialColor.material.BLACK_54);

                    graphic.getChildren().addAll(nameLabel);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }

                private final Label createLabel(String color) {
                    Label label = new Label();
                    VBox.setVgrow(label, Priority.ALWAYS);
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    return label;
                }

                @Override
                public void updateItem(ProductoSale article, boolean empty) {
                    super.updateItem(article, empty);
                    if (article == null) {
                        setGraphic(null);
                    } else {
                        // Same remove-then-add pattern as the quantity cell, applied to
                        // description and precio.
                        article.descriptionProperty().removeListener(changeListener);
                        article.precioProperty().removeListener(changeListener);
                        article.descriptionProperty().addListener(changeListener);
                        article.precioProperty().addListener(changeListener);

                        nameLabel.setText(article.getDescription());

                        setGraphic(graphic);
                    }

                }
            };
        });

        // Columns appear in this order: quantity/type first, then description.
        transferTable.getTable().getColumns().addAll(qColumn, parentColumn);


        // The header band holds the two warehouse selectors, the transfer id, the options button
        // and, below them, the running total.
        ColorBox selectorBox = new ColorBox();
        selectorBox.setMinHeight(136);

        MaterialIconButton optionsButton = new MaterialIconButton("ic_more_vert");

        // The options menu only offers clearing the whole list. The button itself is hidden when a
        // transfer is being viewed.
        optionsButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {

                MaterialDropdownMenu menu = new MaterialDropdownMenu(optionsButton);

                menu.addItem(new MaterialDropdownMenuItem("Limpiar lista", "ic_delete", true) {
                    @Override
                    public void onItemClick() {
                        // Emptying the list drops the bound total to 0.
                        transferTable.removeAllItems();
                    }
                });

                menu.unhide();
            }
        });

        MaterialIconButton iconButton = new MaterialIconButton("ic_edit");

        if (articleTransfer != null){
            iconButton.setManaged(false);
            iconButton.setVisible(false);
        }

        // The visible choices come from the shared warehouse query bound below, not from
        // getItemList. Picking an entry stores it in almacenOrigen.
        almacenOrigenSelector = new MaterialFullSelector<Almacen>("Almacén de origen") {
            @Override
            public String getItemString(Almacen val) {
                return val.getName();
            }

            @Override
            public void onItemSelectedChange(Almacen val) {
                setAlmacenOrigen(val);
            }

            @Override
            public ArrayList getItemList() {
                return null;
            }
        };

        // Mirrors the origin selector; a choice is stored in almacenDestino.
        almacenDestinoSelector = new MaterialFullSelector<Almacen>("Almacén de destino") {
            @Override
            public String getItemString(Almacen val) {
                return val.getName();
            }

            @Override
            public void onItemSelectedChange(Almacen val) {
                setAlmacenDestino(val);
            }

            @Override
            public ArrayList<Almacen> getItemList() {
                return new ArrayList<>();
            }
        };

        optionsButton.setColorCode(MaterialColor.material.INDIGO);

        // Both selectors are bound to the same warehouse query list, so the same warehouse can be
        // picked twice. The save handler rejects that case by comparing keys.
        FirebaseGlobal.getAlmacenQuery().bindObservableList(almacenOrigenSelector.getSelector().getItems());
        FirebaseGlobal.getAlmacenQuery().bindObservableList(almacenDestinoSelector.getSelector().getItems());

        almacenOrigenSelector.getSelector().setPrefWidth(500);
        almacenDestinoSelector.getSelector().setPrefWidth(500);

        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);

        // Shows the key of the transfer being viewed. In create mode it is hidden further down.
        MaterialDisplayText idField = new MaterialDisplayText("");

        if (articleTransfer != null) {
            idField.setText(articleTransfer.getKey());
            idField.setColorCode(new MaterialColor("#BBDEFB"));
            idField.setFontWeight(FontWeight.MEDIUM);
            idField.setPadding(new Insets(0, 12, 0, 0));
            idField.setFontSize(22);
        }

        VBox cBox = new VBox();
        cBox.getChildren().addAll(new HBox(new VBox(almacenOrigenSelector, almacenDestinoSelector), spanBox, idField, optionsButton));

        cBox.setPadding(new Insets(12));

        selectorBox.getChildren().add(cBox);
        HBox sumaBox = new HBox(sumaData);
        sumaBox.setPadding(new Insets(0, 0, 0, 16));
        sumaData.setFontWeight(FontWeight.MEDIUM);
        sumaData.setColorCode(MaterialColor.material.GREEN);
        selectorBox.getChildren().add(sumaBox);

        selectorBox.setColor(MaterialColor.material.GREY.getSmallestWebCode());

        // setManaged(false) together with setVisible(false) removes a node from layout, so the
        // hidden control takes no space in the header row.
        if (articleTransfer != null){
            optionsButton.setManaged(false);
            optionsButton.setVisible(false);
        }else{
            idField.setManaged(false);
            idField.setVisible(false);
        }

        transferTable.setPrefHeight(1080);

        // Receives the table and save button only in create mode. When viewing a transfer it stays
        // empty.
        mainPane = new BorderPane();

        setRight();

        VBox articleTransferBox = new VBox(transferTable);
        articleTransferBox.setPadding(new Insets(16));

        VBox box = new VBox();
        box.getChildren().addAll(selectorBox, mainPane);

        MaterialFloatingButton saveButton = new MaterialFloatingButton("ic_save");

        saveButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {

                // Checks run in this order: both warehouses chosen, then different warehouses,
                // then at least one line. Each failure shows a toast and stops before any dialog
                // opens.
                if (getAlmacenOrigen() == null || getAlmacenDestino() == null) {
                    new MaterialToast("Debes seleccionar los almacenes de origen y de destino antes.", 8000).unhide();

                    return;
                }

                // Comparing keys rather than object references catches the same warehouse even if
                // the two selectors hold different Almacen instances.
                if (getAlmacenOrigen().getKey().equals(getAlmacenDestino().getKey())) {
                    new MaterialToast("Los almacenes de origen y destino deben ser distintos", 8000).unhide();

                    return;
                }

                int size = getTransferTable().getItemList().size();

                if (size > 0) {

                    MaterialTextField dias = new MaterialTextField("Días de crédito");
                    dias.setPadding(new Insets(8));
                    dias.lockLetters();
                    MaterialSelector<Almacen> almacenesSelector = new MaterialSelector<Almacen>() {
                        @Override
                        public String getDataString(Almacen valor) {
                            return valor.getName();
                        }
                    };

                    MaterialLabel labelAlmacen = new MaterialLabel("Almacen que recibirá");

                    VBox selectorVBox = new VBox(labelAlmacen, almacenesSelector);

                    almacenesSelector.setPrefWidth(500);
                    selectorVBox.setPadding(new Insets(8));

                    // Removed when the dialog is hidden, so it does not outlive the dialog.
                    ListChangeListener<Almacen> almacenesListener = new ListChangeListener<Almacen>() {
                        @Override
                        public void onChanged(Change<? extends Almacen> c) {
                            if (c.next() && c.wasAdded()){
                                for (Almacen almacen : c.getAddedSubList()) {
                                    almacenesSelector.addItem(almacen);
                                }
                            }
                        }
                    };
                    FirebaseGlobal.getAlmacenQuery().getQueryList().addListener(almacenesListener);

                    if (almacenesSelector.getItems().size() > 0)
                        almacenesSelector.getSelectionModel().select(0);

                    MaterialRadioButton facturaButton = new MaterialRadioButton("F");
                    MaterialRadioButton remisionButton = new MaterialRadioButton("R");

                    ToggleGroup group = new ToggleGroup();
                    facturaButton.setToggleGroup(group);
                    remisionButton.setToggleGroup(group);

                    facturaButton.setPadding(new Insets(0, 8, 0, 0));
                    facturaButton.setSelected(true);
                    remisionButton.setPadding(new Insets(0, 0, 0, 8));

                    HBox cajaRadio = new HBox(facturaButton, remisionButton);
                    cajaRadio.setAlignment(Pos.CENTER);
                    cajaRadio.setPadding(new Insets(8));

                    // Confirming runs saveData and closes the dialog at once. The inventory work
                    // continues asynchronously and reports back through toasts.
                    MaterialConfirmDialog dialog = new MaterialConfirmDialog("Registrar transferencia", "Confirma los artículos a transferir antes de continuar. ¿Estás seguro de registrar la transferencia?", "Registrar", "Cancelar") {
                        @Override
                        public void onDialogShown() {

                        }

                        @Override
                        public void onDialogKeyPressed(KeyEvent event) {

                        }

                        @Override
                        public void onDialogKeyReleased(KeyEvent event) {

                        }

                        @Override
                        public void onDialogHidden() {
                            // Unregisters the listener added above, so the shared query list stops
                            // holding a reference to this dialog's selector.
                            FirebaseGlobal.getAlmacenQuery().getQueryList().removeListener(almacenesListener);
                        }

                        @Override
                        public void onPositiveButton() {
                            saveData();
                            dismiss();
                        }
                    };

                    dias.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent actionEvent) {
                            dialog.onPositiveButton();
                        }
                    });

                    // The dialog shows the chosen origin and destination names so the user can
                    // check them before confirming.
                    MaterialDisplayText almacenOrigenText = new MaterialDisplayText("Origen: " + getAlmacenOrigen().getName());
                    MaterialDisplayText almacenDestinoText = new MaterialDisplayText("Destino: " + getAlmacenDestino().getName());

                    almacenOrigenText.setPadding(new Insets(4));
                    almacenDestinoText.setPadding(new Insets(4));
                    almacenOrigenText.setColorCode(MaterialColor.material.INDIGO);
                    almacenOrigenText.setFontSize(15);
                    almacenOrigenText.setFontWeight(FontWeight.MEDIUM);

                    almacenDestinoText.setColorCode(MaterialColor.material.INDIGO);
                    almacenDestinoText.setFontSize(15);
                    almacenDestinoText.setFontWeight(FontWeight.MEDIUM);

                    VBox origenDestinoBox = new VBox(almacenOrigenText, almacenDestinoText);

                    dialog.setCustomContent(origenDestinoBox);
                    dialog.unhide();

                } else {
                    new MaterialToast("No ha agregado ningún artículo a la articleTransfer").unhide();
                }
            }
        });

        // Only a new transfer gets the editable table and the save button.
        if (articleTransfer == null) {

            mainPane.setCenter(articleTransferBox);

            VBox saveBox = new VBox(saveButton);
            saveBox.setPadding(new Insets(12));
            saveBox.setAlignment(Pos.CENTER);
            mainPane.setBottom(saveBox);
        }

        getChildren().add(box);

        // Fixes the drawer at 510 px wide, independent of the 500 px selector preferred widths.
        setDrawerWidth(510);
    }

    public ProductoTransfer getProductoTransfer() {
        return articleTransfer;
    }

    /**
     * addArticle, the save handler and the transfer-finishing code all read the lines through this
     * table's item list.
     */
    public MaterialTable<ProductoSale> getTransferTable() {
        return transferTable;
    }

    public void whenClienteNull() {

    }

    public void onCancelled() {

    }

    public void onFABClicked() {
    }

    /**
     * Builds an alternative column set with id, description, quantity and import cells. Only the
     * quantity column and an article cell that also shows the cost import are attached to the
     * table.
     */
    private void initColumns() {

        MaterialTableColumn idColumn = new MaterialTableColumn<ProductoSale, String>("ID");
        idColumn.setMinWidth(70);
        idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));

        MaterialTableColumn nameColumn = new MaterialTableColumn<ProductoSale, String>("Descripción");
        nameColumn.setPrefWidth(470);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        MaterialTableColumn cantidadColumn = new MaterialTableColumn<ProductoSale, Long>("C.");
        cantidadColumn.setPrefWidth(60);
        cantidadColumn.setCellValueFactory(new PropertyValueFactory<>("cantidad"));

        MaterialTableColumn importeColumn = new MaterialTableColumn<ProductoSale, String>("Importe");
        importeColumn.setMinWidth(100);
        importeColumn.setCellValueFactory(new PropertyValueFactory<>("importe"));

        idColumn.setCellFactory(column -> new TableCell<ProductoSale, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setStyle("-fx-text-fill: " + MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:15px;");
                    setText(item);
                }else
                    setText(null);
            }
        });

        nameColumn.setCellFactory(column -> new TableCell<ProductoSale, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setStyle("-fx-font-size:17px;");
                    setText(item);
                }else
                    setText(null);
            }
        });

        cantidadColumn.setCellFactory(column -> new TableCell<ProductoSale, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:16px;");
                    setText(item + "");

                }else
                    setText(null);
            }
        });

        importeColumn.setCellFactory(column -> new TableCell<Producto, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);

                if (item != null && !empty) {
                    setText(Focus.moneda.format(item));

                }else
                    setText(null);
            }
        });

        TableColumn<ProductoSale, ProductoSale> parentColumn = new TableColumn("Artículo");
        parentColumn.setPrefWidth(370);
        parentColumn.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper(cellData.getValue()));
        parentColumn.setCellFactory((column) -> {
            return new TableCell<ProductoSale, ProductoSale>() {

                private VBox graphic = new VBox();
                private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                private MaterialDisplayText parentLabel;
                {
                    nameLabel.setFontSize(19);
                    nameLabel.setColorCode(MaterialColor.material.BLACK_87);

                    parentLabel = new MaterialDisplayText("");
                    parentLabel.setFontSize(16);
                    parentLabel.setColorCode(MaterialColor.material.BLACK_54);

                    graphic.getChildren().addAll(nameLabel, parentLabel);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }

                private final Label createLabel(String color) {
                    Label label = new Label();
                    VBox.setVgrow(label, Priority.ALWAYS);
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    return label;
                }

                @Override
                public void updateItem(ProductoSale article, boolean empty) {
                    super.updateItem(article, empty);
                    if (article == null) {
                        setGraphic(null);
                    } else {
                        article.descriptionProperty().removeListener(changeListener);
                        article.precioProperty().removeListener(changeListener);
                        article.descriptionProperty().addListener(changeListener);
                        article.precioProperty().addListener(changeListener);

                        nameLabel.setText(article.getDescription());

                        // Shows the line's purchase import, the same value the header total sums.
                        parentLabel.setText("Importe costo: " + Focus.moneda.format(article.getImporteCompra()));
                        setGraphic(graphic);
                    }

                }
            };
        });

        transferTable.getTable().getColumns().addAll(cantidadColumn, parentColumn);

    }

    /**
     * Adds one piece of the product.
     */
    public void addArticle(Producto prod) {
        addArticle(prod, 1);
    }

    /**
     * Merges lines by key. If a line with the same key as the product's sale already exists, its
     * quantity grows by piezas and no row is added. Adding the same product twice with 1 piece
     * each leaves one row with cantidad 2. Otherwise a new row starts with cantidad equal to
     * piezas.
     */
    public void addArticle(Producto prod, double piezas) {

        ProductoSale sale = prod.getProductoSale();

        for (ProductoSale s : getTransferTable().getItemList()) {
            if (s.getKey().equals(sale.getKey())) {
                // Changing cantidad fires the list extractor, so the total updates without adding
                // a row.
                s.setCantidad(s.getCantidad() + piezas);
                return;
            }
        }

        sale.setCantidad(piezas);

        getTransferTable().addItem(sale);
    }

    /**
     * Creates the map lazily on first use, so callers never see null.
     */
    private HashMap<String, AlmacenExist> getExistData() {

        if (existData == null) {
            existData = new HashMap<>();
        }

        return existData;
    }

    /**
     * Snapshots, for every line, the article's current stock in the origin and destination
     * warehouses as the "before" values. It must run before decrementInventory; called afterwards,
     * it would record the already reduced counts. For example, an article with 10 pieces in the
     * origin and 2 in the destination is stored as before 10 and before 2.
     */
    private void fillExist() {

        // Clearing first discards the snapshot from any earlier save attempt.
        getExistData().clear();

        for (int i = 0; i < getTransferTable().getItemList().size(); i++) {

            ProductoSale sale = getTransferTable().getItemList().get(i);
            Producto article = FirebaseGlobal.findArticle(sale.getId());

            AlmacenExist exist = new AlmacenExist();

            Exist origen = new Exist();
            origen.setBefore(article.getExistenciaBodegaDouble(getAlmacenOrigen().getKey()));
            exist.addBodega(getAlmacenOrigen(), origen);

            Exist destino = new Exist();
            destino.setBefore(article.getExistenciaBodegaDouble(getAlmacenDestino().getKey()));
            exist.addBodega(getAlmacenDestino(), destino);

            // Keyed by article id, so a second line with the same id would overwrite the first
            // one's entry.
            getExistData().put(article.getId(), exist);

        }
    }

    /**
     * Used on the error paths so a failed attempt leaves no stale snapshot behind.
     */
    private void emptyExist() {
        getExistData().clear();
    }

    /**
     * The steps run in a fixed order: snapshot, decrement origin, then increment destination only
     * after the decrement succeeds. Work that touches the UI is posted with Platform.runLater so
     * it runs on the FX thread.
     */
    private void saveData() {

        fillExist();

        ObservableList<ProductoSale> items = getTransferTable().getItemList();

        // The origin is decremented first. Its error path reports too few pieces in the origin and
        // never touches the destination.
        InventoryUpdater.decrementInventory(items, getAlmacenOrigen(), new InventoryUpdateCallback() {
            @Override
            public void onSuccess() {
                // If this increment fails, its committed lines are undone and the origin gets its
                // pieces back.
                InventoryUpdater.incrementInventory(items, getAlmacenDestino(), new InventoryUpdateCallback() {
                    @Override
                    public void onSuccess() {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                new MaterialToast("¡Inventario actualizado con éxito!").unhide();
                                // Runs inside runLater because it creates a transfer, shows toasts
                                // and clears the table.
                                finishTransfer();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        // Puts the pieces back into the origin. The null callback means the result
                        // of this restore is not reported to the user.
                        InventoryUpdater.incrementInventory(items, getAlmacenOrigen(), null);
                        emptyExist();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                new MaterialToast("¡Hubo un error! Revisa tu conexión y reinténtalo más tarde.", 9000).unhide();                            }
                        });
                    }
                });
            }

            @Override
            public void onError() {
                emptyExist();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("¡Hubo un error! El almacén de origen no tiene suficientes piezas para realizar la transferencia.", 8000).unhide();
                    }
                });
            }
        });
    }

    /**
     * Called from the FX thread once both inventory updates have succeeded; finishOld records the
     * transfer.
     */
    private void finishTransfer() {
        finishOld();
    }

        /**
         * Builds the transfer record from the current lines. It relies on fillExist having made an
         * entry for each article id in this same save, and it fills in the "after" stock counts
         * from the article cache. The transfer is stored, capital is adjusted, and then the
         * snapshot and the list are cleared.
         */
        private void finishOld(){

            ProductoTransfer transfer = new ProductoTransfer();
            for (int i = 0; i < getTransferTable().getItemList().size(); i++) {

                ProductoSale sale = getTransferTable().getItemList().get(i);
                Producto article = FirebaseGlobal.findArticle(sale.getId());
                AlmacenExist almacenExist = getExistData().get(article.getId());
                // Reads the stock again after both inventory updates, to pair it with the "before"
                // value taken by fillExist.
                almacenExist.getBodega(getAlmacenOrigen()).setAfter(article.getExistenciaBodegaDouble(getAlmacenOrigen().getKey()));
                almacenExist.getBodega(getAlmacenDestino()).setAfter(article.getExistenciaBodegaDouble(getAlmacenDestino().getKey()));

                transfer.addArticle(sale, almacenExist);
            }

            // Both warehouses must be set before insertToFirebase and saveCapital, which read them
            // back from the transfer.
            transfer.setAlmacenDestino(getAlmacenDestino());
            transfer.setAlmacenOrigen(getAlmacenOrigen());
            transfer.insertToFirebase();
            saveCapital(transfer);
            emptyExist();
            // Clearing the list sets the bound total back to 0, ready for a new transfer.
            clearList();
            new MaterialToast("¡Transferencia registrada!").unhide();
        }

    /**
     * Subtracts the transfer's total cost import from the destination warehouse's capital in a
     * transaction, then logs an outgoing purchase movement. For example, capital 1000 and a
     * transfer worth 250 become 750. It then starts the origin-side update without waiting for
     * this one.
     */
    private void saveCapital(ProductoTransfer transfer) {
        double transferValue = transfer.getArticlesImporteCosto();
        // Read from the cached warehouse before the transaction starts. The movement's old and new
        // balances are derived from this cached value, not from the value the transaction saw.
        double inicialDestino = FirebaseGlobal.findAlmacen(transfer.getAlmacenDestino().getKey()).getCapital();

        DatabaseReference capitalRef = Firebase.getReference("almacenes/" + transfer.getAlmacenDestino().getKey() + "/capital");

        capitalRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The transaction API may call doTransaction more than once with fresh data. The
                // new value is therefore computed from the value passed in here, not from the
                // cached inicialDestino.
                Double currentValue = mutableData.getValue(Double.class);
                // With no capital node the transaction aborts, nothing is written, and onComplete
                // runs with committed false.
                if (currentValue == null) {
                    // Si el valor no existe
                    return Transaction.abort();
                } else {
                    mutableData.setValue(currentValue - transferValue);
                    return Transaction.success(mutableData);
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                // A failed or aborted transaction shows a toast. No movement is logged in that
                // case, because the next check requires committed.
                if (!committed || databaseError != null) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo.").unhide();
                        }
                    });
                }

                if (committed) {

                    Movimiento movi = new Movimiento();
                    movi.setBalanceAnterior(inicialDestino);
                    // Mirrors the subtraction done in the transaction, using the cached starting
                    // balance: 1000 − 250 = 750.
                    movi.setBalanceNuevo(inicialDestino - transferValue);
                    movi.setTipo(Movimiento.SALIDA);
                    movi.setTipoOrigen(Movimiento.COMPRA);
                    movi.setConcepto(Movimiento.COMPRA + " - Transferencia de producto desde " + transfer.getAlmacenOrigen().getName());
                    movi.setBanco(transfer.getAlmacenDestino());
                    movi.insertToFirebase();
                }
            }
        });

        // Starts after the destination transaction has only been requested, so the two capital
        // updates run independently and one can fail while the other commits.
        saveCapitalOrigen(transfer);
    }

    /**
     * Adds the transfer's total cost import to the origin warehouse's capital in a transaction,
     * then logs an incoming sale movement. For example, capital 1000 plus 250 becomes 1250.
     */
    private void saveCapitalOrigen(ProductoTransfer transfer) {
        double transferValue = transfer.getArticlesImporteCosto();
        double inicialOrigen = FirebaseGlobal.findAlmacen(transfer.getAlmacenOrigen().getKey()).getCapital();

        DatabaseReference capitalRef = Firebase.getReference("almacenes/" + transfer.getAlmacenOrigen().getKey() + "/capital");

        capitalRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Double currentValue = mutableData.getValue(Double.class);
                // As on the destination side, a missing capital node aborts the transaction
                // without writing anything.
                if (currentValue == null) {
                    // Si el valor no existe
                    return Transaction.abort();
                } else {
                    mutableData.setValue(currentValue + transferValue);
                    return Transaction.success(mutableData);
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                if (!committed || databaseError != null) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo.").unhide();
                        }
                    });
                }

                if (committed) {

                    Movimiento movi = new Movimiento();
                    movi.setBalanceAnterior(inicialOrigen);
                    // Uses the cached starting balance: 1000 + 250 = 1250.
                    movi.setBalanceNuevo(inicialOrigen + transferValue);
                    movi.setTipo(Movimiento.ENTRADA);
                    movi.setTipoOrigen(Movimiento.VENTA);
                    movi.setConcepto(Movimiento.VENTA + " - Transferencia de producto a " + transfer.getAlmacenDestino().getName());
                    movi.setBanco(transfer.getAlmacenOrigen());
                    movi.insertToFirebase();
                }
            }
        });
    }

        private void clearList(){
            getTransferTable().getItemList().clear();
        }

        /**
         * Created lazily by almacenOrigenProperty and null until the user picks a warehouse, which
         * the save handler checks for.
         */
        private ObjectProperty<Almacen> almacenOrigen;

        public ObjectProperty<Almacen> almacenOrigenProperty() {

            if (almacenOrigen == null) {
                // Passing the drawer as bean and the property name lets listeners identify which
                // property changed.
                almacenOrigen = new SimpleObjectProperty<>(this, "almacenOrigen");
            }

            return almacenOrigen;
        }

        /**
         * Called from the origin selector's change hook. It is the only way the selection reaches
         * the save logic.
         */
        public void setAlmacenOrigen(Almacen val) {
            almacenOrigenProperty().set(val);
        }

        public Almacen getAlmacenOrigen() {
            return almacenOrigenProperty().get();
        }

        /**
         * Created lazily like almacenOrigen; it holds the destination chosen in the second
         * selector.
         */
        private ObjectProperty<Almacen> almacenDestino;

        public ObjectProperty<Almacen> almacenDestinoProperty() {

            if (almacenDestino == null) {
                almacenDestino = new SimpleObjectProperty<>(this, "almacenDestino");
            }

            return almacenDestino;
        }

        /**
         * Called from the destination selector's change hook.
         */
        public void setAlmacenDestino(Almacen val) {
            almacenDestinoProperty().set(val);
        }

        /**
         * Returns null until a destination is chosen. The save handler refuses to proceed while it
         * is null.
         */
        public Almacen getAlmacenDestino() {
            return almacenDestinoProperty().get();
        }


    }
