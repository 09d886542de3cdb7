/*
 * Builds a JavaFX point-of-sale cart with three parts: a list of sale lines, each with a remove
 * control and a price-level control; a footer showing the running total and the current warehouse;
 * and a payment dialog that records the sale. Lines enter through addArticulo, which merges
 * repeats and, with strict inventory on, can refuse them. The list reports changes to each line's
 * q and precio, so the total binding and totalFinal follow every edit. Completing a sale runs
 * showFinishDialog, then finishVenta, then saveArticulos, which decrements stock, then
 * printTicket, which inserts the sale, updates warehouse capital through updateCapital, prints the
 * ticket and clears the list. The dialog's input, button, spinner and done button are held in
 * fields shared with those asynchronous callbacks, which go through Platform.runLater to touch the
 * UI.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialStandardDialog;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseInsertCallback;
import com.lanteria.material.utils.StringUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.utilities.Focus;

/**
 * Carrito de compras, con listado e items, totales y botones para almacenar el pedido en firebase
 */
public class SaleCart extends BorderPane {
    
    /**
     * Locale passed to NumberFormat when DF is built in the constructor, so DF takes its grouping
     * and decimal symbols from it rather than from the default locale.
     */
    Locale LOCALE = new Locale("en", "UK");
    DecimalFormat DF;
    
    /**
     * Holds the sale lines. Its items list is created in the constructor with an extractor, and it
     * is the one source for the footer total, the finish dialog and every VentaMostrador built for
     * a ticket.
     */
    private ListView<ProductoSale> lista;
    
    /**
     * Created lazily by totalFinalProperty and bound in getTotalPane to the sum of the lines, so
     * after construction it follows the list. The empty-cart check, the minimum payment and the
     * change display all read it.
     */
    private DoubleProperty totalFinal;
    
    /**
     * Spinner shown while a sale is being saved. It is null until the first finish dialog is
     * built, which is why the save callbacks check it before touching the dialog's nodes.
     */
    ImageView progressView;
    
    /**
     * Shown by printTicket's success path in place of the spinner; pressing it closes the dialog.
     */
    RaisedButton listoButton;
    
    /**
     * Payment amount input of the most recently built finish dialog. The Enter handler, the
     * Finalizar button and the error path of saveArticulos all read it or toggle its visibility.
     */
    MoneyTextField pagoText;
    
    RaisedButton pagar;
    
    /**
     * Agrega artículo con cantidad 1
     * @param article
     * @return 
     */
    public boolean addArticulo(Producto article){
        // Delegates with one unit. For an article that has a source article, that unit still goes
        // through the weight conversion in the overload.
        return addArticulo(article, 1);
    }
    /**
     * Cantidad de artículo
     * @param article
     * @param quantity
     * @return 
     */
    public boolean addArticulo(Producto article, double quantity){
        
        // evitar agregar articulos con 0 en el contador
        if(quantity == 0){
            // Only an exact zero is refused here. The method returns false without touching the
            // list or the selection.
            new MaterialToast("No puedes agregar un artículo con 0 de "+article.getTipoVenta()).unhide();
            return false;
        }
        
        // The sale line comes from the article itself. Whether it is already in the cart is
        // decided by comparing ids, not object identity.
        ProductoSale sale = article.getProductoSale();
        
        // poner el valor de q; si el artículo tiene un artículo fuente, convertir la cantidad según su peso
        sale.setQ(quantity);
        // q keeps the amount as entered, which is what the cell shows in kg or pz. quantity may
        // instead become an amount of the source article.
        double q = quantity;        
        // For an article drawn from a source article, quantity is scaled by its peso over 1000.
        // For example, 3 entered with peso 250 gives cantidad 0.75 while q stays 3.
        if(article.getArticleSourceId() != null){
            quantity *= article.getPeso()/ 1000.0;
        }
        // poner la cantidad ya convertida
        sale.setCantidad(quantity);
        
        // Stock is looked up on the source article when there is one, since that is the article
        // the quantity was just converted into.
        String artId = article.getArticleSourceId() != null ? article.getArticleSourceId() : article.getKey();
        
        // revisar si el articulo ya fue agregado a la lista
        // en caso que ya haya sido agregado, se revisa según la cantidad actual en la lista
        for(ProductoSale art : lista.getItems()){
            // A match merges into the existing line instead of adding a duplicate, and the method
            // returns right after, whether the merge happened or not.
            if(art.getId().equals(sale.getId())){   // usar IDs porque lo estamos copiando a otro objeto
                if(FirebaseGlobal.getStrictInventory()){
                    // Strict mode compares the stock in the current warehouse with the line's
                    // total after the merge. For example, with stock 5 and cantidad 3, adding 2
                    // passes, but adding 3 is refused and the line is left as it was.
                    if(FirebaseGlobal.findArticle(artId).getExistenciaBodegaDouble(R.getAlmacenActual().getKey()) >= art.getCantidad()+quantity){
                        art.setCantidad(art.getCantidad()+quantity);
                        art.setQ((art.getQ()+q));
                        
                        lista.getSelectionModel().select(art);
                    }else{
                        // ya no hay suficiente inventario de este producto
                        new MaterialToast("Ya no hay suficiente inventario de "+FirebaseGlobal.findArticle(artId).getDescription()+" para agregar a la venta", MaterialToast.LENGTH_LONG).unhide();
                    }
                }else{
                    // Without strict inventory the amounts are merged with no stock check, so
                    // cantidad can exceed what the warehouse holds.
                    art.setCantidad(art.getCantidad()+quantity);
                    art.setQ((art.getQ()+q));
                    lista.getSelectionModel().select(art);
                }
                // False marks a merge attempt, with or without enough stock. True is reached only
                // when the article was not already a line and the quantity was not zero.
                return false;
            }
        }
        
        // A new line is checked against stock for the converted quantity alone, since none of it
        // is in the cart yet.
        if(FirebaseGlobal.getStrictInventory()){
            if(FirebaseGlobal.findArticle(artId).getExistenciaBodegaDouble(R.getAlmacenActual().getKey()) >= quantity){
                lista.getItems().add(sale);
                lista.getSelectionModel().select(sale);
            }else{
                // The message separates an article with no stock at all from one whose stock is
                // below the requested amount.
                if(FirebaseGlobal.findArticle(artId).getExistenciaBodegaDouble(R.getAlmacenActual().getKey()) == 0){
                    new MaterialToast("No hay existencia de "+sale.getDescription()).unhide();
                }else{
                    new MaterialToast("No hay suficiente inventario de "+sale.getDescription()).unhide();
                }
            }
        }else{
            lista.getItems().add(sale);
            lista.getSelectionModel().select(sale);
        }
        
        return true;
    }
    
    public SaleCart(){
        // The positive and negative subpatterns group thousands and allow two decimals. The
        // setters below then widen the decimals to between 3 and 10, so 1234.5 formats as
        // 1,234.500.
        String pattern = "###,###.##;-###,###.##";
        DF = (DecimalFormat)NumberFormat.getNumberInstance(LOCALE);
        DF.applyPattern(pattern);
        DF.setMinimumFractionDigits(3);
        DF.setMaximumFractionDigits(10);
        
        getStyleClass().add("white-background");
        
        setPrefWidth(392);
        setMinWidth(392);
        
        lista = new ListView<>();
        // convertir esta lista a una con prop y binding
        lista.setItems(FXCollections.observableArrayList((ProductoSale art) -> {return new Observable[]{art.qProperty(), art.precioProperty()};}));
        lista.getStyleClass().add("article-list");
        
        // Each cell builds its layout once and rebinds its labels whenever the ListView gives it a
        // different sale, since cells are reused as the list scrolls.
        lista.setCellFactory(new Callback<ListView<ProductoSale>, ListCell<ProductoSale>>() {
            @Override
            public ListCell<ProductoSale> call(ListView<ProductoSale> p) {
                return new ListCell<ProductoSale>(){
                    
                    private MaterialDisplayText idLabel;
                    private MaterialDisplayText nameLabel, importeLabel, precioLabel;
                    private HBox cantidadBox;
                    
                    private GridPane row = new GridPane();
                    
                    private BorderPane precioPane, importePane;
                    
                    private Separator separator;
                    
                    private VBox main;
                    
                    @SuppressWarnings("LeakingThisInConstructor")
                    private StackPane upperStack;
                    
                    /**
                     * Listeners / Bindings, para el update
                     */
                    private ChangeListener cantidadListener, descriptionListener, contenidoListener, precioListener;
                    
                    {
                        row.setHgap(8);
                        row.setPrefHeight(66);
                        row.setVgap(12);
                        
                        separator = new Separator();
                        
                        cantidadBox = new HBox();
                        // The quantity line sits above the name and amount row. The overlay with
                        // the remove and price buttons is stacked over both inside upperStack.
                        main = new VBox(cantidadBox, row, separator);
                        upperStack = new StackPane(main);
                        upperStack.setPrefHeight(66);
                        HBox overlay = new HBox();
                        HBox.setHgrow(overlay, Priority.ALWAYS);
                        overlay.setPrefHeight(66);
                        overlay.setAlignment(Pos.CENTER_LEFT);
                        
                        
                        MaterialFloatingButton closeButton = new MaterialFloatingButton("ic_close");
                        MaterialTooltip tt = new MaterialTooltip("Quitar artículo", closeButton);
                        closeButton.getStyleClass().add("close-button");
                        closeButton.setMini(true);
                        closeButton.setColorCode(MaterialColor.material.RED);
                        
                        closeButton.setOnAction(new EventHandler<ActionEvent>(){
                            @Override
                            public void handle(ActionEvent event) {
                                // upperStack's user data is the sale this cell currently shows,
                                // set by the item listener. It is null for an empty cell, so the
                                // button does nothing there.
                                if(upperStack.getUserData() != null){
                                    ProductoSale sale = (ProductoSale)upperStack.getUserData();

                                    // Removing the line changes the list, which updates the footer
                                    // total and totalFinal.
                                    lista.getItems().remove(sale);
                                }
                            }
                        });
                        
                        // IR A PRECIOS MAYORISTA
                        MaterialFloatingButton mayoButton = new MaterialFloatingButton("ic_edit");
                        // Opens a price menu for the line with three choices: the normal price or
                        // one of two wholesale prices.
                        MaterialTooltip mayoTT= new MaterialTooltip("Aplicar mayoreo", mayoButton);
                        mayoButton.getStyleClass().add("close-button");
                        mayoButton.setMini(true);
                        mayoButton.setColorCode(MaterialColor.material.INDIGO);
                        
                        mayoButton.setOnAction(new EventHandler<ActionEvent>(){
                            @Override
                            public void handle(ActionEvent event) {
                                if(upperStack.getUserData() != null){
                                    ProductoSale sale = (ProductoSale)upperStack.getUserData();
                                    
                                    // The menu is anchored to the button and rebuilt on every
                                    // click. Each choice reads the price fresh from the article
                                    // catalog, using the line's key.
                                    MaterialDropdownMenu menu = new MaterialDropdownMenu(mayoButton);
                                    menu.addItem(new MaterialDropdownMenuItem("Precio normal"){
                                        @Override
                                        public void onItemClick() {
                                            // Going back to the normal price clears the wholesale
                                            // flag; both wholesale options set it.
                                            sale.setPrecio(FirebaseGlobal.findArticle(sale.getKey()).getPrecio());
                                            sale.setMayoSet(false);
                                        }
                                    });
                                    menu.addItem(new MaterialDropdownMenuItem("Precio Mayorista 1"){
                                        @Override
                                        public void onItemClick() {
                                            sale.setPrecio(FirebaseGlobal.findArticle(sale.getKey()).getMayorista());
                                            sale.setMayoSet(true);
                                        }
                                    });
                                    menu.addItem(new MaterialDropdownMenuItem("Precio Mayorista 2"){
                                        @Override
                                        public void onItemClick() {
                                            sale.setPrecio(FirebaseGlobal.findArticle(sale.getKey()).getMayorista2());
                                            sale.setMayoSet(true);
                                        }
                                    });
                                    
                                    menu.unhide();
                                }
                            }
                        });
                                
                        overlay.getChildren().addAll(closeButton, mayoButton);                        
                        upperStack.getChildren().add(overlay);
                        
                        // Column 0 stays as a narrow gap. The name goes in column 1 and the line
                        // amount in column 2.
                        row.getColumnConstraints().add(new ColumnConstraints(2)); // column 0 is 2 wide
                        row.getColumnConstraints().add(new ColumnConstraints(238)); // column 1 is 238 wide
                        row.getColumnConstraints().add(new ColumnConstraints(100)); // column 2 is 100 wide
                        
                        idLabel = new MaterialDisplayText("");
                        nameLabel = new MaterialDisplayText("");
                        nameLabel.setWrapText(true);
                        precioLabel = new MaterialDisplayText("");
                        importeLabel= new MaterialDisplayText("");
                        idLabel.setColorCode(MaterialColor.material.INDIGO);
                        idLabel.setFontSize(15);
                        idLabel.setFontWeight(FontWeight.MEDIUM);
                        nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                        nameLabel.setFontSize(16);
                        
                        precioLabel.setFontSize(12);
                        precioLabel.setColorCode(MaterialColor.material.BLACK_54);                    
                        
                        importeLabel.setFontSize(16);
                        importeLabel.setColorCode(MaterialColor.material.CYAN);
                        importeLabel.setFontWeight(FontWeight.MEDIUM);
                        
                        precioPane = new BorderPane();
                        importePane = new BorderPane();
                        
                        nameLabel.getStyleClass().add("bold");
                        
                        cantidadBox.getChildren().add(idLabel);
                        
                        row.setAlignment(Pos.CENTER);
                        
                        MaterialDisplayText l1 = new MaterialDisplayText("$");
                        l1.setFontSize(12);
                        l1.setColorCode(MaterialColor.material.BLACK_54);
                        
                        
                        
                        row.add(nameLabel, 1, 0);
                        precioPane.setLeft(l1);
                        l1.setPrefHeight(66);
                        precioLabel.setPrefHeight(66);
                        l1.setAlignment(Pos.CENTER);
                        precioLabel.setAlignment(Pos.CENTER);
                        precioPane.setRight(precioLabel);
                                                
                        MaterialDisplayText l2 = new MaterialDisplayText("$");
                        l2.setFontSize(16);
                        l2.setColorCode(MaterialColor.material.BLUE);
                        importePane.setLeft(l2);
                        importePane.setRight(importeLabel);
                        l2.setPrefHeight(66);
                        importeLabel.setPrefHeight(66);
                        l2.setAlignment(Pos.CENTER);
                        importeLabel.setAlignment(Pos.CENTER);
                        
                        row.add(importePane, 2, 0);
                        
                        // cuando cambie la venta, editar binding
                        itemProperty().addListener(new ChangeListener<ProductoSale>(){
                            @Override
                            public void changed(ObservableValue<? extends ProductoSale> ov, ProductoSale t, final ProductoSale v) {
                                // t is the sale the cell showed before. Unbinding detaches the
                                // labels from it, so a reused cell stops tracking the old line.
                                // When v is null the labels stay unbound and updateItem removes
                                // the graphic.
                                if(t != null){
                                    idLabel.textProperty().unbind();
                                    nameLabel.textProperty().unbind();
                                    precioLabel.textProperty().unbind();
                                    importeLabel.textProperty().unbind();
                                }
                                
                                // Stored on the stack so the remove and price buttons know which
                                // sale the cell shows now.
                                upperStack.setUserData(v);
                                
                                // actualizar los bindings con la nueva venta
                                if(v != null){
                                    // Depends on both q and tipoVenta, so the unit suffix follows
                                    // a change of sale type as well as a change of amount.
                                    idLabel.textProperty().bind(new StringBinding(){
                                        {super.bind(new Observable[]{v.qProperty(), v.tipoVentaProperty()});}
                                        @Override
                                        protected String computeValue() {
                                            // Weight sales show q with the generic format and kg;
                                            // every other type is shown as whole pieces with pz.
                                            if(v.getTipoVenta().equals(Producto.TIPO_PESO)){
                                                return Focus.generico.format(v.qProperty().get())+" kg";
                                            }else{
                                                return Focus.entero.format(v.qProperty().get())+" pz";
                                            }
                                        }
                                    });
                                    
                                    // Concatenating the single description value gives a string
                                    // binding that follows any later edit of the description.
                                    nameLabel.textProperty().bind(Bindings.concat(v.descriptionProperty()));
                                    
                                    precioLabel.textProperty().bind(new StringBinding()
                                    {
                                        {super.bind(new Observable[]{v.precioProperty()});}

                                        protected String computeValue()
                                        {
                                          return Focus.moneda.format(v.precioProperty().get()).replace("$", "").trim();
                                        }
                                    });
                                    
                                    importeLabel.textProperty().bind(new StringBinding()
                                    {
                                        {super.bind(new Observable[]{v.precioProperty(), v.qProperty()});}

                                        protected String computeValue()
                                        {
                                          // The line amount is precio times q; for example, 12.50
                                          // times 3 gives 37.50. The currency sign is removed
                                          // because importePane already shows a $ label on its
                                          // left.
                                          return Focus.moneda.format(v.precioProperty().get()* v.qProperty().get()).replace("$", "").trim();
                                        }
                                    });
                                }
                            }
                        });
                        
                    }

                    @Override
                    public void updateItem(ProductoSale article, boolean empty) {
                        // The graphic is the prebuilt stack for any non-null item and is cleared
                        // otherwise, so empty rows draw nothing.
                        super.updateItem(article, empty);
                        
                        if(article == null){
                            setGraphic(null);
                        }else{
                            setGraphic(upperStack);
                        }
                    }
                    
                };
            }
        });
        
        
        
        setCenter(lista);
        setBottom(getTotalPane());
        
        // A large preferred height lets the list take all the space the BorderPane leaves above
        // the footer.
        lista.setPrefHeight(2000);
    }
    
    public DoubleProperty totalFinalProperty(){
        // Created on first access, so every caller, including the binding in getTotalPane, gets
        // the same property instance.
        if(totalFinal == null) totalFinal = new SimpleDoubleProperty(this, "totalFinal");
        
        return totalFinal;
    }
    public void setTotalFinal(double val){totalFinalProperty().set(val);}
    public double getTotalFinal(){return totalFinalProperty().get();}
    
    private Pane getTotalPane(){
        BorderPane pane = new BorderPane();
        
        
        // Counts clicks on the TOTAL label. It is shared with the click handler below and lives as
        // long as that handler does.
        final IntegerProperty test = new SimpleIntegerProperty();
        test.set(0);
                
        MaterialDisplayText total = new MaterialDisplayText("TOTAL");
        
        total.setOnMouseClicked(new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent event) {
                System.out.println("TEST: "+test.get());
                // The test menu opens on the click that finds the counter at 5, which is the sixth
                // click since the last reset. The counter then starts again from 0.
                if(test.get() == 5){
                    MaterialDropdownMenu menu = new MaterialDropdownMenu(total);
                    
                    MaterialDisplayText label = new MaterialDisplayText("Prueba de ticket");
                    label.setFontSize(14);
                    
                    // Campo de texto para introducir la cantidad
                    final MoneyTextField pagoField = new MoneyTextField("Pago");
                    pagoField.setOnAction(new EventHandler<ActionEvent>() {

                        @Override
                        public void handle(ActionEvent event) {
                            // Pressing Enter in this field prints a sample ticket for the current
                            // lines with the typed payment, through testTicket.
                            testTicket(pagoField.getValue());
                        }
                    });
                    
                    
                    menu.addNodeAsItem(label);
                    menu.addNodeAsItem(pagoField);
                    menu.unhide();
                    
                    test.set(0);
                }else{
                    // Every click before that only counts up; opening the menu is the only thing
                    // that resets the count.
                    test.set(test.get()+1);
                }
            }    
        });
        
        
        total.setColorCode(MaterialColor.material.BLUE);
        total.setFontSize(22);
        
        VBox totalBox = new VBox(total);
        pane.setLeft(totalBox);
        
        total.setPadding(new Insets(16));
        totalBox.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(totalBox, Priority.ALWAYS);
        
        
        MaterialDisplayText importe = new MaterialDisplayText("");
        importe.setColorCode(MaterialColor.material.BLUE);
        importe.setPadding(new Insets(16));
        importe.setFontSize(48);
        importe.setFontWeight(FontWeight.MEDIUM);
        // Sums getImporteVentaQ over the lines. The list is the only dependency, and its extractor
        // turns q and precio edits into list changes that invalidate the sum. An empty list gives
        // 0.
        DoubleBinding binding = Bindings.createDoubleBinding(() -> lista.getItems().stream().collect(Collectors.summingDouble(ProductoSale::getImporteVentaQ)), 
                                                            lista.getItems());

        // Binding here makes getTotalFinal follow the cart. showFinishDialog uses it as its empty
        // check, and the dialog uses it as the minimum payment.
        totalFinalProperty().bind(binding);
        
        // Uses String.format rules with the default locale; in an English locale, 1234.5 shows as
        // $1,234.50.
        importe.textProperty().bind(Bindings.format("$%,.2f", binding));
        
        pane.setRight(importe);
        
        
        
        
        
        // FOOTER OPTIONS :-
        
        
        
        
        ColorBox almacenBox = new ColorBox();
        almacenBox.setColor("#43A047");
        HBox.setHgrow(almacenBox, Priority.ALWAYS);
        MaterialDisplayText almacenLabel = new MaterialDisplayText("");
        
        // Keeps the footer label on the current warehouse name, showing - when none is set.
        R.almacenProperty().addListener(new ChangeListener<Almacen> (){
            @Override
            public void changed(ObservableValue<? extends Almacen> ov, Almacen t, Almacen almacen) {
                if(almacen != null){
                    almacenLabel.setText(StringUtils.firstLetterCapital(almacen.getName()));
                }else{
                    almacenLabel.setText("-");
                }
            }
        });
        
        // The listener above only fires on later changes, so the warehouse already set at
        // construction is written here once.
        if(R.getAlmacenActual() != null){
            almacenLabel.setText(StringUtils.firstLetterCapital(R.getAlmacenActual().getName()));
        }else{
            almacenLabel.setText("-");
        }
        MaterialTooltip tt= new MaterialTooltip("Esto indica el nombre del almacén actual, de la que se descontará el inventario", almacenLabel);
        almacenLabel.setCursor(Cursor.HAND);
        almacenLabel.setColorCode(MaterialColor.material.WHITE);
        almacenLabel.setFontSize(24);
        almacenBox.setAlignment(Pos.CENTER);
        almacenBox.setPrefHeight(50);
        almacenBox.getChildren().add(almacenLabel);
        final IntegerProperty contador = new SimpleIntegerProperty();
        almacenBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            }
        });
        
        
        
        // BOTON DE FINALIZAR VENTA
        ColorBox finalizar = new ColorBox();
        finalizar.setColor(MaterialColor.material.BLUE.getStandardWebCode());
        HBox.setHgrow(finalizar, Priority.ALWAYS);
        MaterialDisplayText finish = new MaterialDisplayText("Completar venta");
        finalizar.setCursor(Cursor.HAND);
        finalizar.setOnMouseClicked(new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent event) {
                // The mouse event is passed on so showFinishDialog can ignore clicks made with
                // other buttons.
                showFinishDialog(event);
            }    
        });
        finish.setColorCode(MaterialColor.material.WHITE);
        finish.setFontSize(24);
        finalizar.getChildren().add(finish);
        finalizar.setAlignment(Pos.CENTER);
        finalizar.setPrefHeight(50);
        
        pane.setBottom(new HBox(almacenBox, finalizar));
        
        
        return pane;
    }
    
    
    
    
    
    
    
    /**
     * Abrir dialogo para FINALIZAR LA VENTA
     * @param event 
     */
    public void showFinishDialog(MouseEvent event){
        
        /**
         * - Verificar si hay items
         * ** Si hay, continuar
         * ** De lo contrario, poner ToastNotif que diga que la lista está vacía
         * 
         * 
         * 
         */
        if(event != null){
            // A null event lets code open the dialog without a click. A real click opens it only
            // with the primary button.
            if(!event.getButton().equals(MouseButton.PRIMARY)){
                return;
            }
        }
        
        // The gate is the bound total, not the line count, so a cart whose lines sum to 0 is
        // refused just like an empty one.
        if(getTotalFinal() > 0){
            finishVenta();
        }else{
            new MaterialToast("No has agregado artículos a la lista").unhide();
        }
    }
    
    /**
     * Función ya para finalizar la venta
     */
    private void finishVenta(){
        // Only onCreate does work here; the key hooks and the show and hide hooks are empty
        // overrides.
        MaterialStandardDialog dialog = new MaterialStandardDialog(){
            @Override
            public void onPressedKey(KeyEvent event) {
                
            }

            @Override
            public void onReleasedKey(KeyEvent event) {
                
            }

            @Override
            public void onCreate(Pane pane) {
                HBox box = new HBox();
                HBox.setHgrow(box, Priority.ALWAYS);
                box.setPrefHeight(200);
                
                ColorBox totalBox = new ColorBox();
                totalBox.setColor(MaterialColor.material.TEAL.getStandardWebCode());                
                totalBox.setPrefWidth(200);
                totalBox.setPadding(new Insets(24));
                totalBox.setAlignment(Pos.CENTER);
                totalBox.setPrefHeight(200);
                
                
                ColorBox pagoBox = new ColorBox();
                
                pagoBox.setPrefWidth(200);                
                pagoBox.setPrefHeight(200);
                pagoBox.setPadding(new Insets(24));
                pagoBox.setAlignment(Pos.CENTER);
                
                // Campo de texto para introducir la cantidad
                pagoText = new MoneyTextField("Pago"){
                    @Override
                    public boolean hasError() {
                        // The field reports an error whenever the typed amount is below the total;
                        // setErrorText supplies its message.
                        return getValue() < getTotalFinal();
                    }                    
                };
                
                
                pagar = new RaisedButton("Finalizar");
                
                pagoText.setErrorText("Pago insuficiente");
                pagoText.setFocusFormat(Focus.moneda);
                // Prefilled with the exact total, so accepting it unchanged means a payment with
                // no change.
                pagoText.setValue(getTotalFinal());
                
                
                VBox fbox = new VBox(pagar);
                fbox.setPadding(new Insets(12));
                
                // Girar loading
                Image progress = new Image("/com/lanteria/pos/resources/images/progress.gif");
                // progressView, listoButton and the payment inputs are fields so that the sale's
                // callbacks can reach them. Each time the dialog opens, they are replaced.
                progressView = new ImageView(progress);
                progressView.setFitWidth(38);
                progressView.setFitHeight(38);
                progressView.setVisible(false);
                progressView.setManaged(false);
                
                // Hidden and unmanaged until printTicket's success path shows it. Unmanaged nodes
                // take no layout space, so hidden parts of the box leave no gap.
                listoButton = new RaisedButton("¡Listo!");
                listoButton.setVisible(false);
                listoButton.setManaged(false);
                listoButton.setOnAction(new EventHandler<ActionEvent>(){
                    @Override
                    public void handle(ActionEvent event) {
                        // Closes this dialog. By the time the button appears, the list has already
                        // been cleared.
                        dismiss();
                    }
                });
                
                // The payment box stacks, from top to bottom, the input, the Finalizar button, the
                // spinner and the done button; the handlers switch which of them are visible.
                pagoBox.getChildren().add(new VBox(pagoText, fbox, progressView, listoButton));
                
                pagoText.setAlignment(Pos.CENTER_LEFT);
                
                
                ColorBox cambioBox = new ColorBox();
                cambioBox.setColor(MaterialColor.material.TEAL.getStandardWebCode());
                
                cambioBox.setPrefWidth(200);                
                cambioBox.setPadding(new Insets(24));
                cambioBox.setAlignment(Pos.CENTER);
                cambioBox.setPrefHeight(200);
                
                
                
                // Enter in the field and the Finalizar button run the same steps. They save only
                // when the payment covers the total, then swap the input and button for the
                // spinner while the save runs.
                pagoText.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {
                        // A payment equal to the total is accepted; for example, total 85 with
                        // payment 85 saves with zero change.
                        if(pagoText.getValue() >= getTotalFinal()){
                            saveArticulos(pagoText.getValue());

                            pagoText.setManaged(false);
                            pagoText.setVisible(false);
                            pagar.setManaged(false);
                            pagar.setVisible(false);
                            progressView.setVisible(true);
                            progressView.setManaged(true);
                        }else{
                            new MaterialToast("El pago no puede ser menor que el total").unhide();
                        }
                    }
                });
                
                pagar.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        if(pagoText.getValue() >= getTotalFinal()){
                            saveArticulos(pagoText.getValue());

                            pagoText.setManaged(false);
                            pagoText.setVisible(false);
                            pagar.setManaged(false);
                            pagar.setVisible(false);
                            progressView.setVisible(true);
                            progressView.setManaged(true);

                        }else{
                            new MaterialToast("El pago no puede ser menor que el total").unhide();
                        }
                    }
                });
                
                box.getChildren().addAll(totalBox, pagoBox, cambioBox);
                
                
                
                // Formatted once when the dialog is built; it is not bound to totalFinal.
                MaterialDisplayText totalText = new MaterialDisplayText(Focus.moneda.format(getTotalFinal()));
                totalText.setColorCode(MaterialColor.material.WHITE);
                totalText.setFontSize(32);
                
                MaterialDisplayText totalLabel = new MaterialDisplayText("TOTAL");
                totalLabel.setFontSize(16);
                totalLabel.setColorCode(MaterialColor.material.WHITE);
                
                VBox totalV = new VBox(totalLabel, totalText);
                
                totalBox.getChildren().add(totalV);
                
                
                MaterialDisplayText cambioText = new MaterialDisplayText(Focus.moneda.format(0));
                // Change follows every edit of the payment value; for example, total 85 and
                // payment 100 show 15. Only the payment value is a dependency, so a change of the
                // total alone does not recompute it.
                cambioText.textProperty().bind(new StringBinding()
                {
                    {super.bind(new Observable[]{pagoText.valueProperty()});}

                    protected String computeValue()
                    {
                      // A payment at or below the total shows zero change instead of a negative
                      // amount.
                      if ((pagoText.valueProperty().get() - totalFinalProperty().get()) > 0) {
                        return Focus.moneda.format(pagoText.valueProperty().get() - totalFinalProperty().get()).trim();
                      }
                      
                        return Focus.moneda.format(0);
                    }
                });
                cambioText.setColorCode(MaterialColor.material.WHITE);
                cambioText.setFontSize(32);
                
                MaterialDisplayText cambioLabel = new MaterialDisplayText("CAMBIO");
                cambioLabel.setFontSize(16);
                cambioLabel.setColorCode(MaterialColor.material.WHITE);
                
                VBox cambioV = new VBox(cambioLabel, cambioText);
                
                cambioBox.getChildren().add(cambioV);
                
                
                // AGREGAR PANE
                pane.getChildren().add(box);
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
        }; 
        
        dialog.unhide();
    }
    
    /**
     * Generar clave aleatoria en HEX para los tickets
     * @param mostrador 
     */
    private void generateRandom(VentaMostrador mostrador){
        // Builds a four-character uppercase hex code for the ticket from a number between 0 and
        // 65534.
        Random rand = new Random();
        int myRandomNumber = rand.nextInt(65535);
        
        String res = Integer.toHexString(myRandomNumber).toUpperCase().replace(" ", "");
        // Short results are padded with zeros on the left; for example, 255 gives FF and then
        // 00FF.
        if(res.length() > 4) res = res.substring(0, 4);
        else if(res.length() < 4){
            while(res.length() < 4){
                res = "0"+res;
            }
        }
        
        mostrador.setRandom(res);
    }
    
    private void testTicket(double pago){
        // Builds a ticket from the current lines and the payment, without decrementing stock or
        // inserting a sale.
        final VentaMostrador mostrador = new VentaMostrador();
        
        for(ProductoSale art : lista.getItems()){
            mostrador.getArticles().add(art);
        }
        
        mostrador.setPago(pago);
        generateRandom(mostrador);
        
        
        // Reads the sale counter once; a single-value listener is removed after it delivers the
        // first value.
        final DatabaseReference reference = Firebase.getReference("mostrador-counter");
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When the counter is missing, this is null and the sample is numbered 1.
                Integer value = dataSnapshot.getValue(Integer.class);
                final Almacen alm = R.getAlmacenActual();
                // Without a warehouse nothing is printed, and the toast is posted to the FX
                // thread.
                if(alm == null){
                    Platform.runLater(() -> new MaterialToast("No se ha definido un almacén para las ventas").unhide());
                    return;
                }
                // The sample is numbered as the next sale, and only printed: nothing is written.
                mostrador.setKey(String.valueOf(value == null ? 1 : value + 1));
                mostrador.setAlmacenId(alm.getKey());
                mostrador.setAlmacenName(alm.getName());
                // Printing runs on its own thread, so the database callback returns without
                // waiting for the printer.
                new Thread(() -> R.printer.printTicket(mostrador)).start();
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                
            }
        });
        
    }
    
    /**
     * Guarda los artículos!
     * 
     * Vamos a insertar una venta nueva, con un id generado de firebase
     */
    final void saveArticulos(final double pago){
        // The warehouse is read once and used for both the stock decrement and the sale record, so
        // both refer to the same warehouse.
        final Almacen bodega = R.getAlmacenActual();
        
        if(bodega == null){
            new MaterialToast("Entra al menú de configuración para seleccionar un almacén para esta instancia de la aplicación").unhide();
            return;
        }
        
        // Stock is decremented first. The sale is inserted and printed only after
        // decrementInventory reports success.
        InventoryUpdater.decrementInventory(lista.getItems(), bodega, new InventoryUpdateCallback(){
            @Override
            public void onSuccess() {
                // printTicket builds the sale from the list as it stands now; the list is cleared
                // only after the insert succeeds.
                printTicket(pago, bodega);
            }

            @Override
            public void onError() {
                // runLater keeps the toast on the FX application thread, whatever thread reports
                // the error. The payment inputs come back, so the sale can be retried in the dialog.
                Platform.runLater(new Runnable(){
                    @Override
                    public void run() {
                        new MaterialToast("Hubo un problema al registrar la venta. Inténtalo de nuevo.").unhide();
                        // progressView is null when no finish dialog has been built, and in that
                        // case there are no inputs to restore.
                        if(progressView != null){
                            pagoText.setVisible(true);
                            pagoText.setManaged(true);
                            pagar.setVisible(true);
                            pagar.setManaged(true);
                            progressView.setVisible(false);
                            progressView.setManaged(false);
                        }
                    }
                });
            }
        });
        
    }
    
    private void printTicket(double pago, final Almacen alm){
        // Each current line is added to the sale, followed by the payment, the warehouse and a
        // fresh ticket code.
        final VentaMostrador mostrador = new VentaMostrador();
        
        for(ProductoSale art : lista.getItems()){
            mostrador.getArticles().add(art);
        }
        
        mostrador.setPago(pago);
        mostrador.setAlmacenId(alm.getKey());
        mostrador.setAlmacenName(alm.getName());
        generateRandom(mostrador);
        
        
        // FINALMENTE TODO SE GUARDÓ, YOUHOO!
        mostrador.insertToFirebase(new FirebaseInsertCallback(){
            @Override
            public void onObjectInserted(String key, Object object) {
                // The key returned by the insert becomes the sale number. It is set before
                // updateCapital, because the movement's origin id and concept use it.
                mostrador.setKey(key);
                
                // ACTUALIZAR CAPITAL
                updateCapital(alm, mostrador);
                
                
                // imprimir el ticket, limpiar la lista y mostrar el toast con el ID de venta
                Platform.runLater(new Runnable(){
                    @Override
                    public void run() {
                        
                        // Printing gets its own thread, so the FX thread is not held while the
                        // printer works.
                        Thread printThread = new Thread(new Runnable(){
                            @Override
                            public void run() {
                                R.printer.printTicket(mostrador);
                            }
                        });
                        
                        printThread.start();
                        
                        // Clearing on the FX thread resets the total binding to 0 and leaves the
                        // cart ready for the next sale.
                        clearList();
                        // These null checks cover a save that ran without a finish dialog ever
                        // having been built.
                        if(listoButton != null){
                            listoButton.setVisible(true);
                            listoButton.setManaged(true);
                        }
                        if(progressView != null){
                            progressView.setVisible(false);
                            progressView.setManaged(false);
                        }
                        
                        new MaterialToast("¡Venta #"+key+" registrada!").unhide();
                    }
                });
            }
        });
    }
    
    private void clearList(){
        lista.getItems().clear();
    }
    
    private void updateCapital(final Almacen alm, final VentaMostrador mostrador){
        // Records a movement from the warehouse's local capital value to that value plus the sale
        // total, for example 500 plus 120 gives 620. It then adds the total to the stored capital
        // in a transaction.
        Movimiento mov = new Movimiento();
        mov.setBanco(alm);
        mov.setBalanceAnterior(alm.getCapital());
        mov.setBalanceNuevo(alm.getCapital() + mostrador.getTotal());
        mov.setIdOrigen(mostrador.getKey());
        mov.setTipo(Movimiento.ENTRADA);
        mov.setTipoOrigen(Movimiento.VENTA_MOSTRADOR);
        mov.setConcepto("Venta de mostador #"+mostrador.getKey());
        mov.insertToFirebase();
        
        
        // DATABASE REFERENCE
        DatabaseReference capitalRef = Firebase.getReference("almacenes/"+alm.getKey()+"/capital");
        // The transaction adds the total to whatever value is stored when it commits, so sales
        // recorded at the same time by other instances are kept. Firebase may run doTransaction
        // more than once, each time with fresh data.
        capitalRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Double currentValue = mutableData.getValue(Double.class);
                
                // With no stored capital yet, the sale total becomes the starting capital.
                if(currentValue == null) {
                    mutableData.setValue(mostrador.getTotal());
                    return Transaction.success(mutableData);
                }

                mutableData.setValue(currentValue + mostrador.getTotal());
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Both an error and a commit that did not happen show a toast, posted to the FX
                // thread.
                if(databaseError != null || !committed){
                    Platform.runLater(() -> new MaterialToast("Hubo un error al actualizar el capital de "+alm.getName()).unhide());
                    return;
                }
                System.err.println("Updated capital in "+alm.getName()+"!");
            }
        });
    }
    
}
