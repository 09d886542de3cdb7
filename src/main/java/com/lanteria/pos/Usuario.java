/*
 * Represents a user record of the app, stored through FirebaseObject under the "usuarios"
 * reference with a name, a password, an admin flag and a list of UserAccess permissions. The
 * access list is mirrored into an observable list, which is left out of storage, for UI binding.
 * setAccessList and addAccess keep the two lists in step. updateFromFirebase copies a stored
 * record's list, name and password onto this object, and hasPath answers whether the user holds a
 * given permission path.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Usuario extends FirebaseObject<Usuario> {

    public static String ADMIN = "admin";
    public static String COMMON = "common";

    /**
     * The admin flag has its own property but is not among the fields copied in
     * updateFromFirebase.
     */
    private BooleanProperty admin;
    public BooleanProperty adminProperty(){
        if (admin == null){
            admin = new SimpleBooleanProperty(this, "admin");
        }
        return admin;
    }
    public void setAdmin(boolean val){
        adminProperty().set(val);
    }
    public boolean getAdmin(){
        return adminProperty().get();
    }

    private StringProperty username;
    public StringProperty usernameProperty(){
        if (username == null){
            username = new SimpleStringProperty(this, "username");
        }
        return username;
    }
    public void setUsername(String val){
        usernameProperty().set(val);
    }
    public String getUsername(){
        return usernameProperty().get();
    }

    private StringProperty password;
    public StringProperty passwordProperty(){
        if (password == null){
            password = new SimpleStringProperty(this, "password");
        }
        return password;
    }
    public void setPassword(String val){
        passwordProperty().set(val);
    }
    public String getPassword(){
        return passwordProperty().get();
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("usuarios");
    }

    @Override
    protected void updateFromFirebase(Usuario u) {
        setAccessList(u.getAccessList());
        setUsername(u.getUsername());
        setPassword(u.getPassword());
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {

    }

    private ArrayList<UserAccess> access;
    /**
     * Replaces the backing list and rebuilds the observable mirror from it, entry by entry. A null
     * argument throws at the loop, after the mirror has already been cleared.
     */
    public void setAccessList(ArrayList<UserAccess> access){
        this.access = access;
        getObservableList().clear();
        for (UserAccess acc : access){
            getObservableList().add(acc);
        }
    }
    public ArrayList<UserAccess> getAccessList(){
        if (access == null){
            access = new ArrayList<>();
        }
        return access;
    }
    /**
     * Appends to both lists, so the stored list and the UI mirror stay the same length and order.
     */
    public void addAccess(UserAccess acceso){
        getAccessList().add(acceso);
        getObservableList().add(acceso);
    }

    private ObservableList<UserAccess> observableList;
    @Exclude
    public ObservableList<UserAccess> getObservableList() {
        if (observableList == null){
            observableList = FXCollections.observableArrayList();
        }
        return observableList;
    }
    /**
     * Compares whole paths without regard to case, so a stored "ventas/nuevo" matches a query of
     * "Ventas/Nuevo", but "ventas" does not match "ventas/nuevo". The null check always passes,
     * since getAccessList creates an empty list when none is set, and a null argument throws.
     */
    public boolean hasPath(String access) {
        if (getAccessList() != null){
           for (int i = 0; i < getAccessList().size(); i++){
                if (getAccessList().get(i).getPath().toLowerCase().equals(access.toLowerCase())){
                    return true;
                }
            }
        }
        return false;
    }

}
