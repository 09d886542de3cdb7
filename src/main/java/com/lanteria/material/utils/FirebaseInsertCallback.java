package com.lanteria.material.utils;

/**
 * Told once an object has been written under its new key. Runs on a Firebase thread.
 */
public interface FirebaseInsertCallback<T> {

    void onObjectInserted(String key, T object);
}
