/*
 * Models one payment record whose stored values are lazily created JavaFX properties: a cancelled
 * flag, the user, a banco of type Almacen, and two amounts. Each xxxProperty() accessor builds its
 * property on first use, and the plain getters and setters always go through that accessor, so
 * callers never meet a null field. ventaId and clienteName are plain strings kept only in memory.
 * The Firebase hooks inherited from FirebaseObject are left empty here, so incoming snapshots and
 * insert notices do not change the object.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Abono extends FirebaseObject<Abono>{

    @Exclude
    public static String VENTA = "venta";
    @Exclude
    public static String COMPRA = "compra";
    @Exclude
    public static String GASTO_FACTURADO = "gasto";

    private BooleanProperty cancelado;
    @Exclude
    private String ventaId;
    @Exclude
    private String clienteName;

    private ObjectProperty<Usuario> user;
    private ObjectProperty<Almacen> banco;
    private DoubleProperty cantidadAbonada;
    private DoubleProperty cantidadCancelada;


    public BooleanProperty canceladoProperty() {
        if (cancelado == null) {
            cancelado = new SimpleBooleanProperty(this, "cancelado");
        }
        return cancelado;
    }

    public void setCancelado(boolean val) {
        canceladoProperty().set(val);
    }

    public boolean getCancelado() {
        return canceladoProperty().get();
    }

    @Exclude
    public void setVentaId(String id){
        ventaId = id;
    }

    @Exclude
    public String getVentaId(){
        return ventaId;
    }

    @Exclude
    public void setClienteName(String name){
        clienteName = name;
    }

    @Exclude
    public String getClienteName(){
        return clienteName;
    }

    /**
     * The default user is read from FirebaseGlobal.getCurrent() when the property is first built,
     * not when the Abono is constructed. So it reflects whoever is current at the first call to
     * getUser, setUser or userProperty. setUser also builds the property first, and then
     * overwrites that default.
     */
    public ObjectProperty<Usuario> userProperty() {
        if (user == null) {
            user = new SimpleObjectProperty(this, "user");
            if(FirebaseGlobal.getCurrent()!=null) {
                user.set(FirebaseGlobal.getCurrent());
            }
        }
        return user;
    }

    public void setUser(Usuario val) {
        userProperty().set(val);
    }

    public Usuario getUser() {
        return userProperty().get();
    }


    public ObjectProperty<Almacen> bancoProperty() {
        if (banco == null) {
            banco = new SimpleObjectProperty<>(this, "banco");
        }
        return banco;
    }

    public void setBanco(Almacen val) {
        bancoProperty().set(val);
    }

    public Almacen getBanco() {
        return bancoProperty().get();
    }

    /**
     * Both amounts start at 0, so an amount that was never set reads as 0.0.
     */
    public DoubleProperty cantidadAbonadaProperty() {
        if (cantidadAbonada == null) {
            cantidadAbonada = new SimpleDoubleProperty(this, "cantidadAbonada", 0);
        }
        return cantidadAbonada;
    }

    public void setCantidadAbonada(double val) {
        cantidadAbonadaProperty().set(val);
    }

    public double getCantidadAbonada() {
        return cantidadAbonadaProperty().get();
    }

    public DoubleProperty cantidadCanceladaProperty() {
        if (cantidadCancelada == null) {
            cantidadCancelada = new SimpleDoubleProperty(this, "cantidadCancelada", 0);
        }
        return cantidadCancelada;
    }

    public void setCantidadCancelada(double val) {
        cantidadCanceladaProperty().set(val);
    }

    public double getCantidadCancelada() {
        return cantidadCanceladaProperty().get();
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return null;
    }

    @Override
    public boolean shouldIncludeTimestamp(){
        return true;
    }

    /**
     * Both callbacks are empty, so a snapshot or an insert notice leaves this object's properties
     * as they are.
     */
    @Override
    protected void updateFromFirebase(Abono snapshot) {

    }

    @Override
    public void onObjectInserted(String key, DatabaseReference reference) {

    }
}
