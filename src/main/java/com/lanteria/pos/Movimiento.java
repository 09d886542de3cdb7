/*
 * Models a single capital movement as a FirebaseObject whose JavaFX properties are created lazily
 * and stored through their bean getters, always with a timestamp. It is written to the current
 * universe's "movimientos" list. The owning user defaults to whoever is logged in when that
 * property is first touched, and updateFromFirebase refreshes the stored fields from a fresh copy.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One change of a warehouse's capital ("banco"), stored under "movimientos": money in or out
 * (tipo), what caused it (tipoOrigen, idOrigen) and the balance before and after.
 */
public class Movimiento extends FirebaseObject<Movimiento> {

    @Exclude
    public static String ENTRADA = "entrada";
    @Exclude
    public static String SALIDA = "salida";
    /**
     * The remaining constants name the cause kept in tipoOrigen.
     */
    @Exclude
    public static String VENTA_MOSTRADOR = "venta mostrador";
    @Exclude
    public static String VENTA = "venta";
    @Exclude
    public static String COMPRA = "compra";
    @Exclude
    public static String PRE_COMPRA = "pre-compra";
    @Exclude
    public static String RETIRO = "retiro";
    @Exclude
    public static String PAGO_GASTO = "gasto";
    @Exclude
    public static String PAGO_NOMINA = "nómina";
    @Exclude
    public static String INYECCION = "inyección";
    @Exclude
    public static String AJUSTE_CORTE = "ajuste de corte";
    @Exclude
    public static String AJUSTE_MANUAL = "ajuste manual";

    private StringProperty tipo;
    /**
     * Each property is named after its stored child, so putUpdate(tipoProperty()) queues the child
     * "tipo".
     */
    public StringProperty tipoProperty() {
        if (tipo == null) {
            tipo = new SimpleStringProperty(this, "tipo");
        }
        return tipo;
    }
    public void setTipo(String val) { tipoProperty().set(val); }
    public String getTipo() { return tipoProperty().get(); }

    private StringProperty tipoOrigen;
    public StringProperty tipoOrigenProperty() {
        if (tipoOrigen == null) {
            tipoOrigen = new SimpleStringProperty(this, "tipoOrigen");
        }
        return tipoOrigen;
    }
    public void setTipoOrigen(String val) { tipoOrigenProperty().set(val); }
    public String getTipoOrigen() { return tipoOrigenProperty().get(); }

    private StringProperty concepto;
    public StringProperty conceptoProperty() {
        if (concepto == null) {
            concepto = new SimpleStringProperty(this, "concepto");
        }
        return concepto;
    }
    public void setConcepto(String val) { conceptoProperty().set(val); }
    public String getConcepto() { return conceptoProperty().get(); }

    /**
     * Identifies the source named by tipoOrigen.
     */
    private StringProperty idOrigen;
    public StringProperty idOrigenProperty() {
        if (idOrigen == null) {
            idOrigen = new SimpleStringProperty(this, "idOrigen");
        }
        return idOrigen;
    }
    public void setIdOrigen(String val) { idOrigenProperty().set(val); }
    public String getIdOrigen() { return idOrigenProperty().get(); }

    private StringProperty compraId;
    public StringProperty compraIdProperty() {
        if (compraId == null) {
            compraId = new SimpleStringProperty(this, "compraId");
        }
        return compraId;
    }
    public void setCompraId(String val) { compraIdProperty().set(val); }
    public String getCompraId() { return compraIdProperty().get(); }

    /**
     * Nothing here ties the two balances to each other, so callers set both, and an unset one is
     * stored as 0.
     */
    private DoubleProperty balanceAnterior;
    public DoubleProperty balanceAnteriorProperty() {
        if (balanceAnterior == null) {
            balanceAnterior = new SimpleDoubleProperty(this, "balanceAnterior");
        }
        return balanceAnterior;
    }
    public void setBalanceAnterior(double val) { balanceAnteriorProperty().set(val); }
    public double getBalanceAnterior() { return balanceAnteriorProperty().get(); }

    private DoubleProperty balanceNuevo;
    public DoubleProperty balanceNuevoProperty() {
        if (balanceNuevo == null) {
            balanceNuevo = new SimpleDoubleProperty(this, "balanceNuevo");
        }
        return balanceNuevo;
    }
    public void setBalanceNuevo(double val) { balanceNuevoProperty().set(val); }
    public double getBalanceNuevo() { return balanceNuevoProperty().get(); }

    /**
     * Stored as a nested object built from the Almacen's own getters, not as a key.
     */
    private ObjectProperty<Almacen> banco;
    public ObjectProperty<Almacen> bancoProperty() {
        if (banco == null) {
            banco = new SimpleObjectProperty<>(this, "banco");
        }
        return banco;
    }
    public void setBanco(Almacen val) { bancoProperty().set(val); }
    public Almacen getBanco() { return bancoProperty().get(); }

    private ObjectProperty<Usuario> usuario;
    public ObjectProperty<Usuario> usuarioProperty() {
        if (usuario == null) {
            // The default is read on first access, not at construction. Serialization calls
            // getUsuario when the write starts, so the user logged in at that moment is stored.
            // Calling setUsuario(null) first still leaves null.
            usuario = new SimpleObjectProperty<>(this, "usuario");
            // A new movement belongs to the logged-in user unless one is set.
            usuario.set(FirebaseGlobal.getCurrent());
        }
        return usuario;
    }
    public void setUsuario(Usuario val) { usuarioProperty().set(val); }
    public Usuario getUsuario() { return usuarioProperty().get(); }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        // Resolved at each call, so a movement built in one universe is written to whichever
        // universe is set when it is inserted, updated or deleted.
        return Firebase.getReference("movimientos");
    }

    @Override
    public boolean shouldIncludeTimestamp() {
        // Makes insertUnder fix the time before taking a key, so the stored time is when insertion
        // began.
        return true;
    }

    /**
     * Copies every stored field except usuario and the timestamp, which keep their local values.
     */
    @Override
    protected void updateFromFirebase(Movimiento u) {
        setTipo(u.getTipo());
        setTipoOrigen(u.getTipoOrigen());
        setConcepto(u.getConcepto());
        setIdOrigen(u.getIdOrigen());
        setCompraId(u.getCompraId());
        setBalanceAnterior(u.getBalanceAnterior());
        setBalanceNuevo(u.getBalanceNuevo());
        setBanco(u.getBanco());
    }

    /**
     * Nothing to do here, since the base class has already set the key before calling this.
     */
    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {

    }
}
