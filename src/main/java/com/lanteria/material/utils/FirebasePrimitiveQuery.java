/*
 * Attaches a value listener to a fixed path and passes each non-null value, converted to the given
 * class, to onObjectChanged on every change.
 */
package com.lanteria.material.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Listens to one plain value at a full database path (the universe already included).
 */
public abstract class FirebasePrimitiveQuery<T> {

    private final Class<T> type;

    public FirebasePrimitiveQuery(Class<T> type) {
        this.type = type;
    }

    public abstract String getFirebaseReference();

    public abstract void onObjectChanged(T value);

    public void query() {
        // The listener is never removed, so each call to query adds another one and values then
        // arrive once per call.
        FirebaseDatabase.getInstance().getReference(getFirebaseReference()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                T value = ds.getValue(type);
                // A missing or deleted node gives null and is skipped.
                if (value != null) {
                    onObjectChanged(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError de) {
                System.err.println("The firebase read failed: " + de.getMessage());
            }
        });
    }
}
