package com.lanteria.material.utils;

/**
 * Told once the queued changes of an object have been written. Runs on a Firebase thread.
 */
public interface FirebaseUpdateCallback {

    void onUpdatedToFirebase(String key, Object object);
}
