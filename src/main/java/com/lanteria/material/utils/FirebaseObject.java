package com.lanteria.material.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.utilities.Fecha;

/**
 * A record kept in Firebase under retrieveFirebaseReference(). New records get sequential keys
 * from the sibling node "<node>-counter"; the key itself is not stored in the record. Records that
 * include a timestamp store it as "timeStamp".
 */
public abstract class FirebaseObject<T> {

    private StringProperty key;
    private long timeStamp;
    private final Map<String, Object> updates = new HashMap<>();

    public abstract DatabaseReference retrieveFirebaseReference();

    protected abstract void updateFromFirebase(T fresh);

    public abstract void onObjectInserted(String key, DatabaseReference ref);

    public boolean shouldIncludeTimestamp() {
        return false;
    }

    @Exclude
    public StringProperty keyProperty() {
        if (key == null) {
            key = new SimpleStringProperty(this, "key");
        }
        return key;
    }

    @Exclude
    public String getKey() {
        return keyProperty().get();
    }

    @Exclude
    public void setKey(String val) {
        keyProperty().set(val);
    }

    /**
     * The stored "timeStamp": null when the record has none; otherwise the time it was first
     * written, taken now if it is not set yet.
     */
    public Object getTimeStamp() {
        if (!shouldIncludeTimestamp()) {
            return null;
        }
        if (timeStamp == 0) {
            timeStamp = System.currentTimeMillis();
        }
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Exclude
    public long getLongTimeStamp() {
        return timeStamp;
    }

    @Exclude
    public Fecha getDate() {
        getTimeStamp();
        return Fecha.fromTimestamp(timeStamp == 0 ? System.currentTimeMillis() : timeStamp);
    }

    @Exclude
    public Fecha.Hora getHour() {
        return getDate().getHora();
    }

    public void insertToFirebase() {
        insertToFirebase(null);
    }

    public void insertToFirebase(FirebaseInsertCallback<T> callback) {
        insertUnder(retrieveFirebaseReference(), callback);
    }

    public void insertToChild(String child, FirebaseInsertCallback<T> callback) {
        insertUnder(retrieveFirebaseReference().child(child), callback);
    }

    /**
     * Takes the next number of "<node>-counter" as the key, then writes the record under it. The
     * record is read when the write starts, once the key is taken, so every field is set before
     * this call: one set after it may or may not be stored.
     */
    private void insertUnder(DatabaseReference node, FirebaseInsertCallback<T> callback) {
        getTimeStamp();
        DatabaseReference counter = node.getParent().child(node.getKey() + "-counter");
        counter.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData data) {
                Long last = data.getValue(Long.class);
                data.setValue(last == null ? 1 : last + 1);
                return Transaction.success(data);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (error != null || !committed) {
                    System.err.println("Could not take a key for " + node.getPath() + ": " + error);
                    return;
                }
                String newKey = String.valueOf(snapshot.getValue(Long.class));
                write(node.child(newKey), newKey, callback);
            }
        });
    }

    public void insertToPath(String path, FirebaseInsertCallback<T> callback) {
        DatabaseReference ref = Firebase.getReference(path);
        write(ref, ref.getKey(), callback);
    }

    @SuppressWarnings("unchecked")
    private void write(DatabaseReference ref, String newKey, FirebaseInsertCallback<T> callback) {
        ref.setValue(this, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference written) {
                if (error != null) {
                    System.err.println("Could not write " + written.getPath() + ": " + error.getMessage());
                    return;
                }
                setKey(newKey);
                onObjectInserted(newKey, written);
                if (callback != null) {
                    callback.onObjectInserted(newKey, (T) FirebaseObject.this);
                }
            }
        });
    }

    /**
     * Queues one child, named as the property, for the next updateToFirebase().
     */
    public void putUpdate(Property<?> property) {
        updates.put(property.getName(), property.getValue());
    }

    public void updateToFirebase() {
        updateToFirebase((FirebaseUpdateCallback) null);
    }

    public void updateToFirebase(FirebaseUpdateCallback callback) {
        Map<String, Object> map = new HashMap<>(updates);
        updates.clear();
        retrieveFirebaseReference().child(getKey()).updateChildren(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error != null) {
                    System.err.println("Could not update " + ref.getPath() + ": " + error.getMessage());
                } else if (callback != null) {
                    callback.onUpdatedToFirebase(getKey(), FirebaseObject.this);
                }
            }
        });
    }

    public void updateToFirebase(String child, Object value) {
        retrieveFirebaseReference().child(getKey()).child(child).setValueAsync(value);
    }

    public void updateToFirebase(Property<?> property) {
        updateToFirebase(property.getName(), property.getValue());
    }

    public void deleteInFirebase() {
        retrieveFirebaseReference().child(getKey()).removeValueAsync();
    }

    /**
     * Copies the record to "<path>/<key>" and removes the original once the copy is written.
     */
    public void moveToPath(String path) {
        Firebase.getReference(path).child(getKey()).setValue(this, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    deleteInFirebase();
                } else {
                    System.err.println("Could not move " + getKey() + ": " + error.getMessage());
                }
            }
        });
    }
}
