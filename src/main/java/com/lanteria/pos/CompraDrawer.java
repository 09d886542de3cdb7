/*
 * Shows one supplier purchase in a right-hand drawer (its key, supplier name, total, the abonos
 * paid so far and its articles) and lets the user liquidate it or add an abono. setCompra must be
 * called first. It stores the purchase in the compra field, and both button handlers read that
 * field and answer with a toast while it is null or already liquidada. Abonar opens a dialog that
 * either links an unassigned payment movement, read live from the movimientos node, or records a
 * typed amount against a chosen account. After every confirm, the drawer's abono list is summed
 * against the total to decide liquidation.
 */
package com.lanteria.pos;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class CompraDrawer extends MaterialStandardDrawer{
    /**
     * importe shows the purchase total, idText its key and proveedorText the supplier name;
     * setCompra overwrites all three.
     */
    private MaterialDisplayText importe,proveedorText,idText;
    /**
     * Holds the abonos shown for the current purchase, and is the list the Abonar confirm sums to
     * decide liquidation, so it must stay in step with what has been paid.
     */
    AbonoList abonoList;
    private MaterialDesignTable<ProductoSale> articlesTable;
   
    /**
     * Null until setCompra runs; every handler checks it before use and shows a toast instead of
     * acting.
     */
    CompraMostrador compra;
    /**
     * Builds the whole layout once; the shown purchase is swapped later through setCompra without
     * rebuilding any nodes.
     */
    public CompraDrawer() {
        super();
        setDrawerWidth(450);
        setRight();
        proveedorText = new MaterialDisplayText("");
        idText = new MaterialDisplayText("");
        abonoList = new AbonoList();
        // Each row is an HBox of quantity, description and purchase amount; getLayout tags the
        // three texts with ids that fillGraphic then looks up.
        articlesTable = new MaterialDesignTable<ProductoSale>(){

            @Override
            public Property[] getObservedProperties(ProductoSale t) {
                return null;
            }

            @Override
            public Node getLayout() {
                MaterialDisplayText cantidadText = new MaterialDisplayText("");
                cantidadText.setFontSize(19);
                cantidadText.setId("cantidad_text");
                cantidadText.setColorCode(MaterialColor.material.INDIGO);
                MaterialDisplayText descriptionText = new MaterialDisplayText("");
                descriptionText.setFontSize(17);
                descriptionText.setColorCode(MaterialColor.material.BLACK_87);
                descriptionText.setId("description_text");
                MaterialDisplayText importeText = new MaterialDisplayText("");
                importeText.setFontSize(19);
                importeText.setId("importe_text");
                importeText.setAlignment(Pos.CENTER_RIGHT);
                
                cantidadText.setPrefWidth(60);
                descriptionText.setPadding(new Insets(8));
                importeText.setPrefWidth(120);
                
                // The ids set above must match the selectors used in fillGraphic, or lookup finds
                // nothing and the cast fails on a null.
                return new HBox(cantidadText,descriptionText,importeText);
            
            }

            @Override
            public void fillGraphic(Node graphic, ProductoSale value) {
                ((MaterialDisplayText) graphic.lookup("#cantidad_text")).setText(Focus.generico.format(value.getCantidad()));
                ((MaterialDisplayText) graphic.lookup("#description_text")).setText(value.getDescription());
                ((MaterialDisplayText) graphic.lookup("#importe_text")).setText(Focus.moneda.format(value.getImporteCompra()));
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
            
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
            
            }
        };
        idText.setPrefWidth(100);
        
        idText.setColorCode(MaterialColor.material.BLACK_87);
        idText.setFontSize(18);
        // Placeholder text shown until a purchase is selected; setCompra replaces it with the
        // formatted total.
        importe = new MaterialDisplayText("$ 0.00");
        importe.setFontSize(24);
        importe.setColorCode(MaterialColor.material.INDIGO);
        idText.setPadding(new Insets(8));
        
        
        proveedorText.setPadding(new Insets(8));
        // Prompt shown until setCompra puts the supplier name here.
        proveedorText.setText("Selecciona una compra");
        importe.setPadding(new Insets(16));
        RaisedButton liquidarButton = new RaisedButton("Liquidar");
        liquidarButton.setColorCode(MaterialColor.material.TEAL);
        RaisedButton abonarButton = new RaisedButton("Abonar");
      
        liquidarButton.setOnAction(new EventHandler<ActionEvent>(){

            @Override
            public void handle(ActionEvent event) {
                if(compra==null){
                    new MaterialToast("No has seleccionado ninguna compra").unhide();
                    return;
                }
                // An already liquidated purchase is rejected before any dialog is built, so
                // confirming can never run twice on it from this button.
                if(compra.getLiquidada()){
                    new MaterialToast("Esta cuenta ya está liquidada").unhide();
                    return;
                }
                MaterialConfirmDialog dialog = new MaterialConfirmDialog("Liquidar Compra", "Se marcará como liquidada la compra, sin importar la cantidad "
                        + "abonada hasta el momento. ¿Deseas continuar?", "Liquidar","Cancelar") {

                    @Override
                    public void onDialogShown() {
                    
                    }

                    @Override
                    public void onPositiveButton() {
                        // The flag is set locally first, so the property handed to
                        // updateToFirebase already holds true when it is written.
                        compra.setLiquidada(true);
                        compra.updateToFirebase(compra.liquidadaProperty());
                        new MaterialToast("¡La cuenta se ha liquidado!").unhide();
                        dismiss();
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
                
        });
         abonarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(compra==null){
                   new MaterialToast("No has seleccionado ninguna compra para abonar").unhide();
                   return;
                }  
                // Payments are refused on a liquidated purchase, whichever way it got there, so
                // the dialog below only opens for open accounts.
                if(compra.getLiquidada()){
                    new MaterialToast("Esta cuenta ya está liquidada. No puedes abonarle más")
                            .unhide();
                    return;
                }
                if (compra != null) {
                    MoneyTextField field = new MoneyTextField("Cantidad a abonar");
                    MaterialFullSelector<Movimiento> movSelector = new MaterialFullSelector<Movimiento>("Abono"){

                        @Override
                        public String getItemString(Movimiento val) {
                            // Strips the fixed supplier-payment prefix from the concept and
                            // appends the amount moved, taken as the balance drop; for example
                            // balances 5000 before and 3800 after show the concept followed by
                            // 1200 formatted as money.
                            return val.getConcepto().replace("Pago a proveedor - ", "") +" - "+Focus.moneda.format(val.getBalanceAnterior()-val.getBalanceNuevo());
                        }

                        @Override
                        public void onItemSelectedChange(Movimiento val) {
                        
                        }

                        @Override
                        public ArrayList<Movimiento> getItemList() {
                            return null;
                        }
                        
                    };
                    movSelector.getSelector().setPrefWidth(400); 
                    // Only movements not yet linked to a purchase are offered
                    ChildEventListener movListener = new ChildEventListener() {
                        @Override
                        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                            Map<String,Object> data = (Map<String, Object>) snapshot.getValue();
                            Object compraId = data.get("compraId");
                            if(compraId==null) {
                               Movimiento mov = snapshot.getValue(Movimiento.class);
                               mov.setKey(snapshot.getKey());
                               // Database events arrive off the JavaFX thread; the selector is
                               // changed on it.
                               Platform.runLater(() -> movSelector.getSelector().getItems().add(mov));
                            }
                            
                        }

                        @Override
                        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                        
                        }

                        @Override
                        public void onChildRemoved(DataSnapshot snapshot) {
                        
                        }

                        @Override
                        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                        
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        
                        }
                    };
                    // The server-side query keeps only movements whose tipoOrigen equals
                    // Movimiento.PRE_COMPRA; the unlinked check on compraId is done per child in
                    // onChildAdded, since one query orders by a single child.
                    Query ref = Firebase.getReference("movimientos").orderByChild("tipoOrigen").equalTo(Movimiento.PRE_COMPRA);
               
                    // The listener is added when the dialog is built and detached in
                    // onDialogHidden, so it feeds the selector only while this dialog exists.
                    ref.addChildEventListener(movListener);
                    MaterialCheckBox noEncontradoCheckbox = new MaterialCheckBox("El abono no está en la lista");
                    MaterialFullSelector<Almacen> selector = new MaterialFullSelector<Almacen>("Cuenta para pago") {


                        @Override
                        public String getItemString(Almacen val) {
                            return val.getName();
                        }

                        @Override
                        public void onItemSelectedChange(Almacen val) {

                        }

                        @Override
                        public ArrayList<Almacen> getItemList() {
                            return new ArrayList<>();
                        }

                    };
                    // Whenever the account list gains or loses items, the selection is reset to
                    // R.getAlmacenActual() if that is non-null; only the first sub-change is
                    // examined through c.next().
                    selector.getSelector().getItems().addListener(new ListChangeListener<Almacen>() {

                        @Override
                        public void onChanged(Change<? extends Almacen> c) {
                            if (c.next() && (c.wasAdded() || c.wasRemoved())) {
                                if (R.getAlmacenActual() != null) {
                                    selector.getSelector().getSelectionModel().select(R.getAlmacenActual());
                                }
                            }
                        }
                    });
                    // Binding runs after the listener above is attached, so the first fill of
                    // accounts already triggers the default selection.
                    FirebaseGlobal.getAlmacenQuery().bindObservableList(selector.getSelector().getItems());
                    MaterialConfirmDialog abonarDialog = new MaterialConfirmDialog("Abonar Compra",
                            "Escribe la cantidad que se abonará a la compra al proveedor "
                            + compra.getProvider().getName() + " o selecciona un abono de la lista de abonos:",
                            "Abonar", "Cancelar") {

                        @Override
                        public void onDialogShown() {

                        }

                        @Override
                        public void onDialogHidden() {
                            // Every Abonar click adds a new listener on the query; detaching it
                            // here when the dialog hides stops old, invisible selectors from still
                            // receiving movements.
                            ref.removeEventListener(movListener);
                        }

                        @Override
                        public void onDialogKeyReleased(KeyEvent event) {

                        }

                        @Override
                        public void onDialogKeyPressed(KeyEvent event) {

                        }

                        @Override
                        public void onPositiveButton() {
  
                            // A checked box means the abono is typed in by hand and charged to the
                            // account picked in the selector. A zero amount, or no account
                            // picked, shows a toast and leaves the dialog open.
                            if(noEncontradoCheckbox.isSelected()) {
                             if(field.getValue()!=0.0 && selector.getSelector().getSelectionModel().getSelectedItem()==null)
                               new MaterialToast("Selecciona la cuenta para pago").unhide();
                             else if(field.getValue()!=0.0){
                               Abono abono = new Abono();
                               abono.setBanco(selector.getSelector().getSelectionModel().getSelectedItem());
                               abono.setCantidadAbonada(field.getValue());
                               abono.setVentaId(compra.getKey());
                               abono.setUser(FirebaseGlobal.getCurrent());
                               // The account passed here, and named as the Abono's banco, is the
                               // one chosen in the selector. The payment is listed, and the
                               // purchase liquidated once it is paid, only after the account's
                               // capital is lowered.
                               final CompraMostrador pagada = compra;
                               pagada.insertAbonoDirectlyToFirebase(selector.getSelector().getSelectionModel().getSelectedItem(),abono, () -> {
                                   abonoList.getItemList().add(abono);
                                   new MaterialToast("Abono agregado con éxito").unhide();
                                   // pagada pins the purchase that was paid, so if setCompra swaps
                                   // compra before the callback runs, the liquidation check and
                                   // write still go to the right purchase.
                                   if(pagada.getTotalAbonado()>=pagada.getTotal()) {
                                       pagada.setLiquidada(true);
                                       pagada.updateToFirebase(pagada.liquidadaProperty());
                                   }
                               });
                               // The dialog closes at once, without waiting for the callback, so
                               // the success toast and the new list row appear only later when the
                               // callback runs.
                               dismiss();              
                             } else new MaterialToast("Debes abonar más de $0.00").unhide();
                    
                           } else {
                                // Without a checked box the user must pick a movement from the
                                // selector; nothing is written when none is picked.
                                if(movSelector.getSelector().getSelectionModel().getSelectedItem()!=null){
                                    Movimiento movimiento = movSelector.getSelector().getSelectionModel().getSelectedItem();
                                    Abono abono = new Abono();
                                    // The account is resolved from the movement's bank id through
                                    // FirebaseGlobal.findAlmacen, so the abono names the account
                                    // the money already left.
                                    abono.setBanco(FirebaseGlobal.findAlmacen(movimiento.getBanco().getId()));
                                    // The abono amount is the movement's balance drop, for example
                                    // 5000 before and 3800 after give 1200.
                                    abono.setCantidadAbonada(movimiento.getBalanceAnterior()-movimiento.getBalanceNuevo());
                                    abono.setVentaId(compra.getKey());
                                    abono.setUser(FirebaseGlobal.getCurrent());
                                    // The new abono is appended to the purchase's own list, and
                                    // that whole list is written under the abonos key, not just
                                    // the one entry.
                                    compra.getAbonos().add(abono);
                                    compra.updateToFirebase("abonos", compra.getAbonos());                                 
                                   
                                    // Setting compraId on the movement makes onChildAdded skip it
                                    // on later dialogs, because only movements without compraId
                                    // are added to the selector; the concept also gets the
                                    // purchase key appended.
                                    movimiento.setCompraId(compra.getKey());
                                    movimiento.setConcepto(movimiento.getConcepto()+" - Compra: "+ compra.getKey());
                                    // Both changed properties are passed to putUpdate before the
                                    // single updateToFirebase call that follows.
                                    movimiento.putUpdate(movimiento.compraIdProperty());
                                    movimiento.putUpdate(movimiento.conceptoProperty());
                                    movimiento.updateToFirebase();
                                    // Added to the drawer list before the sum below runs, so a
                                    // linked movement counts toward liquidation in this same
                                    // confirm.
                                    abonoList.getItemList().add(abono);
                                    new MaterialToast("Abono ligado con éxito").unhide();
                                    dismiss();
                                } else new MaterialToast("No has seleccionado un abono para aplicarlo").unhide();
                            }
                                
                     
                            // The total is recomputed from every abono in the drawer's list,
                            // including one just linked (a payment charged to an account is
                            // checked once it is committed, above), and it runs whichever branch
                            // was taken, even when a toast rejected the input. If the sum reaches or
                            // exceeds the purchase total, the purchase is marked liquidada. For
                            // example, with a total of 1000, abonos of 400 and 600 give 1000 and
                            // liquidate it.
                            double suma = 0;
                            for (Abono p : abonoList.getItemList()) {
                                suma += p.getCantidadAbonada();
                            }
                            if(suma>=compra.getTotal()) {
                                compra.setLiquidada(true);
                                compra.updateToFirebase(compra.liquidadaProperty());

                            }

                        }
                    };
                    // Checking the box hides the movement selector and shows the amount field and
                    // account selector, and unchecking does the reverse; setManaged keeps hidden
                    // nodes from taking layout space.
                    noEncontradoCheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {

                        @Override
                        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                            movSelector.setVisible(!newValue);
                            movSelector.setManaged(!newValue);
                            field.setVisible(newValue);
                            field.setManaged(newValue);
                            selector.setVisible(newValue);
                            selector.setManaged(newValue);
                        }
                    });
                    abonarDialog.setDialogWidth(350);
                    // Starts in the unchecked state: only the movement selector is visible,
                    // matching the box's initial value.
                    field.setVisible(false);
                    field.setManaged(false);
                    selector.setVisible(false);
                    selector.setManaged(false);
                    // Order in the dialog is account selector, movement selector, amount field,
                    // then the check box; only one of the two entry modes is visible at a time.
                    abonarDialog.setCustomContent(new VBox(selector,movSelector,field, noEncontradoCheckbox));
                    abonarDialog.unhide();
                } else new MaterialToast("Selecciona una compra primero").unhide();
            }
    });
    
        
            // Header row with key and supplier, then a row with the total and the two buttons,
            // then the abono list and the articles table, all inside a scroll pane so a long
            // purchase can scroll.
            VBox box = new VBox(
        new HBox(idText,proveedorText),
        new HBox(importe,abonarButton,liquidarButton),abonoList,articlesTable);
        ScrollPane scrollPane = new ScrollPane(box);
        
        getChildren().add(scrollPane);
        
       
    } 
    
    /**
     * Replaces the purchase the buttons act on and refreshes every view from it; compra must be
     * non-null here, since its total, key and provider are read at once.
     */
    public void setCompra(CompraMostrador compra) {
        this.compra = compra;
        importe.setText(Focus.moneda.format(compra.getTotal()));
        idText.setText(compra.getKey());
        proveedorText.setText(compra.getProvider().getName());
        // Both lists are cleared before refilling, so switching purchases never mixes abonos or
        // articles of the previous one; items are copied one by one into the drawer's own lists.
        abonoList.getItemList().clear();
        for(Abono abono:compra.getAbonos()) {
            abonoList.getItemList().add(abono);
        }
        articlesTable.getItemList().clear();
        for(ProductoSale sa:compra.getArticles()) {
            articlesTable.getItemList().add(sa);
        }
    }
   
    
}
