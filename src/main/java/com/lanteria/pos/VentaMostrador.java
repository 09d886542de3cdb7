/*
 * Counter sale stored under the "mostrador" node, with its articles, payment, warehouse, user and
 * cancelled flag. Each field is a JavaFX property created on first access. The @Exclude getters
 * derive totals from the articles on each call, so they are not stored in the database. A sale
 * refreshed from Firebase takes over only the cancelled flag.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VentaMostrador extends FirebaseObject<VentaMostrador> {

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        // The same node VentaListPane queries and VentaInfoDialog writes to.
        return Firebase.getReference("mostrador");
    }

    @Override
    protected void updateFromFirebase(VentaMostrador firebaseObject) {
        // Only cancelada is copied from the incoming object; other fields keep their local values.
        setCancelada(firebaseObject.getCancelada());
    }

    @Override
    public void onObjectInserted(String key, DatabaseReference reference) {

    }

    private StringProperty random;

    public StringProperty randomProperty() {
        if(random == null){
            // Like every property here, it is created lazily, so a new sale holds no property
            // objects until they are used.
            random = new SimpleStringProperty(this, "random");
        }
        return random;
    }

    public void setRandom(String value){
        randomProperty().set(value);
    }

    public String getRandom(){
        return randomProperty().get();
    }

    @Exclude
    public double getImporteFinalMayorista2(){
        double suma = 0;
        for(ProductoSale sale : getArticles()){
            // Every article counts by getCantidad here, including bags and sourced articles.
            suma += sale.getMayorista2() * sale.getCantidad();
        }
        return suma;
    }

    @Exclude
    public double getImporteFinalCosto(){
        double suma = 0;
        for(ProductoSale sale : getArticles()){
            // Bags and sourced articles count by getQ: a bag with costo 10 and q 3 adds 30.
            if(sale.getTipoVenta().equals(Producto.TIPO_BOLSA) || sale.getArticleSourceId() != null){
                suma += sale.getCosto() * sale.getQ();
            } else {
                suma += sale.getCosto() * sale.getCantidad();
            }
        }
        return suma;
    }

    private DoubleProperty pago;

    public DoubleProperty pagoProperty() {
        if(pago == null){
            pago = new SimpleDoubleProperty(this, "pago");
        }
        return pago;
    }

    public void setPago(double value){
        pagoProperty().set(value);
    }

    public double getPago(){
        return pagoProperty().get();
    }

    @Exclude
    public double getSubtotal(){
        double suma = 0;
        for(ProductoSale sale : getArticles()){
            // Bags and sourced articles count by getQ, as in getTotal.
            suma += sale.getImporteVenta();
        }
        return suma;
    }

    /**
     * Example: a subtotal of 120 and a total of 100 give a descuento of 20.
     */
    @Exclude
    public double getDescuento(){
        return getSubtotal() - getTotal();
    }

    /**
     * Sums every article, cancelled or not. Example: precio 15 with cantidad 2 adds 30, and a bag
     * with precio 5 and q 4 adds 20, so the total is 50.
     */
    @Exclude
    public double getTotal(){
        double suma = 0;
        for(ProductoSale sale : getArticles()){
            if(sale.getTipoVenta().equals(Producto.TIPO_BOLSA) || sale.getArticleSourceId() != null){
                suma += sale.getPrecio() * sale.getQ();
            } else {
                suma += sale.getPrecio() * sale.getCantidad();
            }
        }
        return suma;
    }

    @Override
    public boolean shouldIncludeTimestamp() {
        // Asks FirebaseObject to store a timestamp; VentaListPane filters and sorts sales by it.
        return true;
    }

    private ObjectProperty<ArrayList<ProductoSale>> articles;

    public ObjectProperty<ArrayList<ProductoSale>> articlesProperty() {
        if(articles == null){
            articles = new SimpleObjectProperty<ArrayList<ProductoSale>>(this, "articles");
            // Starts with an empty list, so the article loops never meet null unless
            // setArticles(null) is called.
            articles.set(new ArrayList<ProductoSale>());
        }
        return articles;
    }

    public void setArticles(ArrayList<ProductoSale> val){
        articlesProperty().set(val);
    }

    public ArrayList<ProductoSale> getArticles() {
        return articlesProperty().get();
    }

    private StringProperty almacenId;

    public StringProperty almacenIdProperty() {
        if(almacenId == null){
            almacenId = new SimpleStringProperty(this, "almacenId");
        }
        return almacenId;
    }

    public void setAlmacenId(String value){
        almacenIdProperty().set(value);
    }

    public String getAlmacenId(){
        return almacenIdProperty().get();
    }

    private StringProperty almacenName;

    public StringProperty almacenNameProperty() {
        if(almacenName == null){
            almacenName = new SimpleStringProperty(this, "almacenName");
        }
        return almacenName;
    }

    public void setAlmacenName(String value){
        almacenNameProperty().set(value);
    }

    public String getAlmacenName(){
        return almacenNameProperty().get();
    }


    private ObjectProperty<Usuario> user;

    public ObjectProperty<Usuario> userProperty() {
        if(user == null){
            user = new SimpleObjectProperty<Usuario>(this, "user");
        }
        return user;
    }

    public void setUser(Usuario value){
        userProperty().set(value);
    }

    /**
     * An unset user falls back to FirebaseGlobal.getCurrent(), and null comes back only when both
     * are absent.
     */
    public Usuario getUser(){
        if(userProperty().get() != null){
            return userProperty().get();
        }

        if(FirebaseGlobal.getCurrent() != null){
            return FirebaseGlobal.getCurrent();
        }

        return null;
    }

    /**
     * False until set; VentaInfoDialog hides its cancel buttons when it is true.
     */
    private BooleanProperty cancelada;

    public BooleanProperty canceladaProperty() {
        if(cancelada == null){
            cancelada = new SimpleBooleanProperty(this, "cancelada");
        }
        return cancelada;
    }

    public void setCancelada(boolean value){
        canceladaProperty().set(value);
    }

    public boolean getCancelada(){
        return canceladaProperty().get();
    }
}
