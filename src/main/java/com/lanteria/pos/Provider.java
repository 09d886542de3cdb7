/*
 * A Firebase-backed record that holds only a provider name, stored under the providers node. The
 * name property is created on first access. updateFromFirebase copies the incoming name into this
 * same property instead of replacing it, so anything bound to nameProperty keeps following the
 * stored value.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A provider that purchases are bought from, stored under "providers".
 */
public class Provider extends FirebaseObject<Provider> {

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
        return Firebase.getReference("providers");
    }

    @Override
    protected void updateFromFirebase(Provider u) {
        setName(u.getName());
    }

    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {

    }
}
