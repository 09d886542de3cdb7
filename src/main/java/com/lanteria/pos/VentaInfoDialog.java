/*
 * Shows one counter sale's total and article lines in a dialog, and lets the user cancel the whole
 * sale or one selected article. Either cancel writes the change to the sale in Firebase. It then
 * calls updateCapital, which records a SALIDA movement and takes the amount off the warehouse
 * capital in a transaction. The result is reported in a toast on the JavaFX thread. The article
 * table holds the same ProductoSale objects as the sale, so marking a row cancelled also changes
 * the sale's own article list.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

/**
 * Confirm dialog whose only positive button is "Cerrar"; the two cancel buttons sit beside the
 * total in the custom content.
 */
public class VentaInfoDialog extends MaterialConfirmDialog {

    public VentaInfoDialog(VentaMostrador venta){
        super("Venta " + venta.getKey(), "Estos son los detalles de la venta:", "Cerrar");
        setDialogWidth(520);

        RaisedButton cancelarButton = new RaisedButton("Cancelar todo");
        RaisedButton cButton = new RaisedButton("Cancelar seleccionado");
        // For a sale already cancelled both buttons are hidden, and setManaged(false) also removes
        // the space they would take in the HBox.
        if(venta.getCancelada()){
            cancelarButton.setVisible(false);
            cancelarButton.setManaged(false);
            cButton.setVisible(false);
            cButton.setManaged(false);
        }
        cancelarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                venta.setCancelada(true);
                // putUpdate is called before updateToFirebase, so the cancelada change is
                // registered by the time the write runs.
                venta.putUpdate(venta.canceladaProperty());
                venta.updateToFirebase();
                // The amount taken from capital is that of the articles not cancelled before.
                updateCapital(FirebaseGlobal.findAlmacen(venta.getAlmacenId()), venta);
                dismiss();
            }
        });
        cancelarButton.setColorCode(MaterialColor.material.RED);
        cButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        MaterialDisplayText total = new MaterialDisplayText(Focus.moneda.format(venta.getTotal()));
        total.setPadding(new Insets(12));

        // Row table for the sale's articles; the add and remove callbacks do nothing and no
        // properties are observed, so rows are drawn once from fillGraphic.
        final MaterialDesignTable<ProductoSale> articlesTable = new MaterialDesignTable<ProductoSale>() {
            @Override
            public void onRowAdded(ListChangeListener.Change change, Object o) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change change, Object o) {

            }

            @Override
            public Property[] getObservedProperties(ProductoSale item) {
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

                return new HBox(cantidadText, descriptionText, importeText);
            }

            @Override
            public void fillGraphic(Node graphic, ProductoSale value) {
                // Bags and articles with a source id show getQ as the quantity, the same rule
                // getTotal uses; other articles show getCantidad.
                if(value.getTipoVenta().equals(Producto.TIPO_BOLSA) || value.getArticleSourceId() != null)
                    ((MaterialDisplayText) graphic.lookup("#cantidad_text")).setText(Focus.generico.format(value.getQ()));
                else
                    ((MaterialDisplayText) graphic.lookup("#cantidad_text")).setText(Focus.generico.format(value.getCantidad()));
                ((MaterialDisplayText) graphic.lookup("#description_text")).setText(value.getDescription());

                // Cancelled articles have their description drawn in red so they stand apart from
                // the rest.
                if(value.getCancelada()){
                    ((MaterialDisplayText) graphic.lookup("#description_text")).setColorCode(MaterialColor.material.RED);
                } else {
                    ((MaterialDisplayText) graphic.lookup("#description_text")).setColorCode(MaterialColor.material.BLACK_87);
                }

                ((MaterialDisplayText) graphic.lookup("#importe_text")).setText(Focus.moneda.format(value.getImporteVenta()));
            }
        };
        cButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Without a selected row, or with a row already cancelled, nothing is written and
                // only a toast is shown.
                if(articlesTable.getSelectedItem() != null){
                    ProductoSale selected = articlesTable.getSelectedItem();
                    if(!selected.getCancelada()) {
                        selected.setCancelada(true);
                        // The whole article list is passed, so the flag just set on the selected
                        // object is stored together with the other articles.
                        venta.updateToFirebase("articles", venta.getArticles());
                        // Only the selected article's getImporteVenta is taken from capital here,
                        // not the whole sale.
                        updateCapital(FirebaseGlobal.findAlmacen(venta.getAlmacenId()), venta, selected);
                        dismiss();
                    } else {
                        new MaterialToast("El producto '" + selected.getDescription() + "' ya se había cancelado").unhide();
                    }
                } else {
                    new MaterialToast("No has seleccionado ningún artículo").unhide();
                }
            }
        });

        // Items are the sale's own objects, which is what lets the cancel handler change venta by
        // changing the selected row.
        for(ProductoSale article : venta.getArticles()){
            articlesTable.getItemList().add(article);
        }

        setCustomContent(new VBox(new HBox(total, cancelarButton, cButton), articlesTable));
    }

    /**
     * Closing writes nothing; all writes happen in the cancel handlers.
     */
    @Override
    public void onPositiveButton() {
        dismiss();
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onDialogKeyReleased(KeyEvent e) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent e) {

    }

    /**
     * A null sale makes updateCapital use every article not yet cancelled.
     */
    private void updateCapital(Almacen alm, VentaMostrador mostrador){
        updateCapital(alm, mostrador, null);
    }

    /**
     * Records a SALIDA movement and subtracts an amount from the store's capital. A null sale
     * means the whole sale (its articles not yet cancelled); otherwise only that article's
     * getImporteVenta is used. The movement's balances come from the local alm.getCapital(), while
     * the stored capital is changed by the transaction below.
     */
    private void updateCapital(Almacen alm, VentaMostrador mostrador, ProductoSale sale){
        // Whole sale or only the cancelled article
        final double importe = sale == null ? mostrador.getArticles().stream().filter(a -> !a.getCancelada())
                .mapToDouble(ProductoSale::getImporteVenta).sum() : sale.getImporteVenta();

        // Example: with a local capital of 1000 and an importe of 50, the movement shows 1000
        // before and 950 after.
        Movimiento mov = new Movimiento();
        mov.setBanco(alm);
        mov.setBalanceAnterior(alm.getCapital());
        mov.setBalanceNuevo(alm.getCapital() - importe);
        mov.setIdOrigen(mostrador.getKey());
        mov.setTipo(Movimiento.SALIDA);
        mov.setTipoOrigen(Movimiento.VENTA_MOSTRADOR);
        mov.setConcepto("Cancelación de venta #" + mostrador.getKey());
        // The movement is inserted before the transaction starts and does not wait for it, so it
        // is written whatever the transaction's outcome.
        mov.insertToFirebase();

        // The transaction works on the capital child of this warehouse only, so other writers to
        // that value are merged instead of overwritten.
        DatabaseReference capitalRef = Firebase.getReference("almacenes/" + alm.getKey() + "/capital");
        capitalRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Firebase may call this first with a null local value and run it again with the
                // server value. The null branch then writes -importe as a starting guess, and the
                // handler must stay free of side effects.
                Double currentValue = mutableData.getValue(Double.class);
                if(currentValue == null){
                    mutableData.setValue(-importe);
                    return Transaction.success(mutableData);
                }

                mutableData.setValue(currentValue - importe);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // An error or an aborted transaction (committed false) ends with an error toast
                // and no success message.
                if(databaseError != null || !committed){
                    Platform.runLater(() -> new MaterialToast("Hubo un error al actualizar el capital de " + alm.getName()).unhide());
                    return;
                }
                System.err.println("Updated capital in " + alm.getName() + "!");
                // onComplete is not called on the JavaFX thread, so the toast is posted through
                // Platform.runLater.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // A null sale means the whole sale was cancelled; otherwise the message
                        // names the single article.
                        if(sale == null) {
                            new MaterialToast("Se ha cancelado la venta " + mostrador.getKey() + " con éxito").unhide();
                        } else {
                            new MaterialToast("Se ha el artículo '" + sale.getDescription() + "' de la venta " + mostrador.getKey() + " con éxito").unhide();
                        }
                    }
                });
            }
        });
    }
}
