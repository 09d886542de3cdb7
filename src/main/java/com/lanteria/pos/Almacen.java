/*
 * Holds a warehouse record stored under the "almacenes" node of Firebase, exposing contact,
 * address and capital values as lazily created JavaFX properties. Updates arriving from Firebase
 * flow through updateFromFirebase into those properties. The static updateCapital changes the
 * stored capital atomically with a Firebase transaction and writes the before and after balances
 * onto the given Movimiento. Only after the transaction commits does it link that Movimiento to
 * the cached Almacen and insert it.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Almacen extends FirebaseObject<Almacen> {

    /**
     * Every property here is created on first access, so getters and setters never meet a null
     * property object; a string getter returns null until a value is set.
     */
    private StringProperty email;
    public StringProperty emailProperty(){
        if (email == null) {
            email = new SimpleStringProperty(this, "email");
        }
        return email;
    }
    public void setEmail(String val) { emailProperty().set(val); }
    public String getEmail() { return emailProperty().get(); }

    /**
     * Adds or subtracts the absolute value of cantidadc on the node almacenes/<key>/capital,
     * choosing by the movimiento type only: ENTRADA adds, any other type subtracts. The
     * transaction handler fills in the movimiento balances, and onComplete saves the movimiento
     * when the write commits. runTransaction works asynchronously, so the method returns before
     * the new balances are known.
     */
    @Exclude
    public static void updateCapital(Almacen banco, final Movimiento movimiento, double cantidadc){
        // The sign of cantidadc is dropped; for example cantidadc = -50 with an ENTRADA still adds
        // 50.
        final double cantidad = Math.abs(cantidadc);
        // Only the key of banco is used; the cached Almacen found by that key supplies the
        // provisional balance and is later set as the movimiento's banco.
        final Almacen cuenta = FirebaseGlobal.findAlmacen(banco.getKey());
        // Provisional previous balance from the local copy; the transaction handler overwrites it
        // with the value it actually reads.
        movimiento.setBalanceAnterior(cuenta.getCapital());
        DatabaseReference capitalRef = Firebase.getReference("almacenes/"+cuenta.getKey()+"/capital");
        capitalRef.runTransaction(new Transaction.Handler() {
            // Firebase may run this handler more than once, retrying when the stored value changed
            // underneath it, so the movimiento balances are set on every attempt and the last
            // attempt's values are the ones kept.
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Double currentValue = mutableData.getValue(Double.class);
                // A missing capital counts as 0: an ENTRADA of 30 stores 30, and any other type
                // stores -30.
                if (currentValue == null) {
                    movimiento.setBalanceAnterior(0.0);
                    if (movimiento.getTipo().equals(Movimiento.ENTRADA)) {
                        movimiento.setBalanceNuevo(cantidad);
                        mutableData.setValue(cantidad);
                        return Transaction.success(mutableData);
                    }
                    movimiento.setBalanceNuevo(-cantidad);
                    mutableData.setValue(-cantidad);
                    return Transaction.success(mutableData);
                }
                movimiento.setBalanceAnterior(currentValue);
                // With a stored capital of 100 and cantidad 30, an ENTRADA stores 130 and any
                // other type stores 70.
                if (movimiento.getTipo().equals(Movimiento.ENTRADA)) {
                    movimiento.setBalanceNuevo(currentValue + cantidad);
                    mutableData.setValue(currentValue + cantidad);
                    return Transaction.success(mutableData);
                }
                movimiento.setBalanceNuevo(currentValue - cantidad);
                mutableData.setValue(currentValue - cantidad);
                return Transaction.success(mutableData);
            }

            // Runs once the transaction ends; an error or an uncommitted result shows a toast, and
            // a committed one persists the movimiento.
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if(!committed || databaseError != null){
                    // Platform.runLater hands the toast to the JavaFX application thread, since
                    // this callback comes from the Firebase client rather than the UI thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("Hubo un error al retirar. Reinténtalo más tarde.").unhide();
                        }
                    });
                }
                // The movimiento is inserted only when the capital write committed, so a failed
                // transaction leaves no movimiento record.
                if(committed) {
                    movimiento.setBanco(cuenta);
                    movimiento.insertToFirebase();
                }
            }
        });
    }

    private StringProperty id;
    public StringProperty idProperty(){
        if (id == null) {
            id = new SimpleStringProperty(this, "id");
        }
        return id;
    }
    public void setId(String val) { idProperty().set(val); }
    public String getId() { return idProperty().get(); }

    private StringProperty linea1;
    public StringProperty linea1Property(){
        if (linea1 == null) {
            linea1 = new SimpleStringProperty(this, "linea1");
        }
        return linea1;
    }
    public void setLinea1(String val) { linea1Property().set(val); }
    public String getLinea1() { return linea1Property().get(); }

    private StringProperty linea2;
    public StringProperty linea2Property(){
        if (linea2 == null) {
            linea2 = new SimpleStringProperty(this, "linea2");
        }
        return linea2;
    }
    public void setLinea2(String val) { linea2Property().set(val); }
    public String getLinea2() { return linea2Property().get(); }

    private StringProperty estadoMunicipio;
    public StringProperty estadoMunicipioProperty(){
        if (estadoMunicipio == null) {
            estadoMunicipio = new SimpleStringProperty(this, "estadoMunicipio");
        }
        return estadoMunicipio;
    }
    public void setEstadoMunicipio(String val) { estadoMunicipioProperty().set(val); }
    public String getEstadoMunicipio() { return estadoMunicipioProperty().get(); }


    private StringProperty CP;
    public StringProperty CPProperty(){
        if (CP == null) {
            CP = new SimpleStringProperty(this, "CP");
        }
        return CP;
    }
    public void setCP(String val) { CPProperty().set(val); }
    public String getCP() { return CPProperty().get(); }


    private StringProperty calle;
    public StringProperty calleProperty(){
        if (calle == null) {
            calle = new SimpleStringProperty(this, "calle");
        }
        return calle;
    }
    public void setCalle(String val) { calleProperty().set(val); }
    public String getCalle() { return calleProperty().get(); }

    private StringProperty colonia;
    public StringProperty coloniaProperty(){
        if (colonia == null) {
            colonia = new SimpleStringProperty(this, "colonia");
        }
        return colonia;
    }
    public void setColonia(String val) { coloniaProperty().set(val); }
    public String getColonia() { return coloniaProperty().get(); }

    private StringProperty noInterior;
    public StringProperty noInteriorProperty(){
        if (noInterior == null) {
            noInterior = new SimpleStringProperty(this, "noInterior");
        }
        return noInterior;
    }
    public void setNoInterior(String val) { noInteriorProperty().set(val); }
    public String getNoInterior() { return noInteriorProperty().get(); }

    private StringProperty noExterior;
    public StringProperty noExteriorProperty(){
        if (noExterior == null) {
            noExterior = new SimpleStringProperty(this, "noExterior");
        }
        return noExterior;
    }
    public void setNoExterior(String val) { noExteriorProperty().set(val); }
    public String getNoExterior() { return noExteriorProperty().get(); }

    private StringProperty municipio;
    public StringProperty municipioProperty(){
        if (municipio == null) {
            municipio = new SimpleStringProperty(this, "municipio");
        }
        return municipio;
    }
    public void setMunicipio(String val) { municipioProperty().set(val); }
    public String getMunicipio() { return municipioProperty().get(); }

    private StringProperty estado;
    public StringProperty estadoProperty(){
        if (estado == null) {
            estado = new SimpleStringProperty(this, "estado");
        }
        return estado;
    }
    public void setEstado(String val) { estadoProperty().set(val); }
    public String getEstado() { return estadoProperty().get(); }

    private StringProperty telefono;
    public StringProperty telefonoProperty(){
        if (telefono == null) {
            telefono = new SimpleStringProperty(this, "telefono");
        }
        return telefono;
    }
    public void setTelefono(String val) { telefonoProperty().set(val); }
    public String getTelefono() { return telefonoProperty().get(); }

    private StringProperty name;
    public StringProperty nameProperty(){
        if (name == null) {
            name = new SimpleStringProperty(this, "name");
        }
        return name;
    }
    public void setName(String val) { nameProperty().set(val); }
    public String getName() { return nameProperty().get(); }

    /**
     * The no-argument constructor lets the Firebase mapper build instances when reading almacenes.
     */
    public Almacen(){
    }

    public Almacen(String nombre){
        setName(nombre);
    }

    /**
     * Root node for all almacenes; updateCapital writes under the same path, at
     * almacenes/<key>/capital.
     */
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("almacenes");
    }

    /**
     * Nothing happens after an insert.
     */
    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {

    }

    /**
     * Only id, name, telefono, email, the two address lines, estadoMunicipio and capital are
     * copied. CP, calle and the other address fields keep their local values.
     */
    @Override
    protected void updateFromFirebase(Almacen u) {
        setId(u.getId());
        setName(u.getName());
        setTelefono(u.getTelefono());
        setEmail(u.getEmail());
        setLinea1(u.getLinea1());
        setLinea2(u.getLinea2());
        setEstadoMunicipio(u.getEstadoMunicipio());

        // Keeps the local capital in step with the stored one, which updateCapital reads as its
        // provisional previous balance.
        setCapital(u.getCapital());
    }

    /**
     * capital is 0.0 until set, which is the provisional balance updateCapital records when the
     * cached Almacen has never received a value.
     */
    private DoubleProperty capital;
    public DoubleProperty capitalProperty(){
        if (capital == null) {
            capital = new SimpleDoubleProperty(this, "capital");
        }
        return capital;
    }
    public void setCapital(double val) { capitalProperty().set(val); }
    public double getCapital() { return capitalProperty().get(); }

}
