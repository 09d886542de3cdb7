package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A universe of work: its name is the root path of all its data. The list lives in the global
 * "environments" node, outside every universe.
 */
public class Environment extends FirebaseObject<Environment> {

    private StringProperty name;
    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty(this, "name");
        }
        return name;
    }
    public void setName(String val) { nameProperty().set(val); }
    public String getName() { return nameProperty().get(); }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return FirebaseDatabase.getInstance().getReference("environments");
    }

    @Override
    protected void updateFromFirebase(Environment u) {
        setName(u.getName());
    }

    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {

    }
}
