/*
 * Models a stock record for Firebase with a quantity, a timestamp and a display name. Registered
 * callbacks are told each time the quantity changes. Members marked Exclude are kept out of
 * Firebase serialization, so only the quantity and the timestamp reach the database. The timestamp
 * getter asks the server to fill in the time on the first write.
 */
package com.lanteria.pos;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ExistenciaData {

    /**
     * Kept only in memory; Firebase neither writes nor reads it.
     */
    @Exclude
    private StringProperty name;
    @Exclude
    private ArrayList<ExistenciaChangeCallback> callbacks;
    private LongProperty timestamp;
    private Map<String, String> timestampValue;

    @Exclude
    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty(this, "name");
        }
        return name;
    }

    @Exclude
    public void setName(String val) {
        nameProperty().set(val);
    }

    @Exclude
    public String getName() {
        return nameProperty().get();
    }

    /**
     * Created on first access so that callbacks can be added before any quantity is set.
     */
    @Exclude
    public ArrayList<ExistenciaChangeCallback> getCallbacks() {
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
        return callbacks;
    }

    @Exclude
    public void addDataUpdatedCallback(ExistenciaChangeCallback callback) {
        getCallbacks().add(callback);
    }

    /**
     * Calls the callbacks in the order they were added, on whatever thread changed the quantity.
     */
    @Exclude
    public void onDataUpdated(long old, long n) {
        for (ExistenciaChangeCallback call : getCallbacks()) {
            call.onExistenciaUpdated(old, n);
        }
    }

    public LongProperty timestampProperty() {
        if (timestamp == null) {
            timestamp = new SimpleLongProperty(this, "timeStamp");
        }
        return timestamp;
    }

    @Exclude
    public long getLongTimestamp() {
        return timestampProperty().get();
    }

    /**
     * While the local value is 0, this returns the server timestamp placeholder and stores the
     * local clock. Later calls then return that stored long instead of the placeholder.
     */
    public Object getTimestamp() {
        if (getLongTimestamp() == 0) {
            setTimestamp(System.currentTimeMillis());
            return ServerValue.TIMESTAMP;
        } else {
            return getLongTimestamp();
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestampProperty().set(timestamp);
    }

    private DoubleProperty cantidad;

    /**
     * The listener is attached only when the property is first created, so callbacks fire for
     * every later change, including the first set.
     */
    public DoubleProperty cantidadProperty() {
        if (cantidad == null) {
            cantidad = new SimpleDoubleProperty(this, "cantidad");
            //Lo ligamos de tal manera que dispare el cambio una vez que la cantidad aumente o disminuya
            cantidad.addListener(new ChangeListener<Number>() {
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    // Both values are truncated to long, so a change from 2.7 to 3.4 is reported
                    // as 2 to 3, and a change from 2.2 to 2.6 is reported as 2 to 2.
                    onDataUpdated(oldValue.longValue(), newValue.longValue());
                }
            });
        }
        return cantidad;
    }

    public void setCantidad(double val) {
        cantidadProperty().set(val);
    }

    public double getCantidad() {
        return cantidadProperty().get();
    }

}
