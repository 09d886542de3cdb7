/*
 * Initializes the default FirebaseApp once from a classpath credentials resource and builds
 * database paths under a shared static prefix. Call initApp before getReference, since
 * FirebaseDatabase.getInstance() needs the default app. The prefix is read at each getReference
 * call, so setSuperPath only affects references taken after it.
 */
package com.lanteria.material.utils;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the default FirebaseApp from a service-account resource, and gives references inside the
 * current universe (the super path): getReference("productos") is "<superPath>/productos".
 */
public class Firebase {

    private static String superPath = "";
    private static String storageBucket;

    private final String credentials;
    private final String databaseUrl;

    public Firebase(String credentials, String databaseUrl, String storageBucket) {
        this.credentials = credentials;
        this.databaseUrl = databaseUrl;
        // Static, so every constructor overwrites the bucket that getStorageBucket reports, even
        // when the app was already initialized.
        Firebase.storageBucket = storageBucket;
    }

    public void initApp() {
        // Returns when any app already exists, so later instances never change the running app's
        // settings.
        if (!FirebaseApp.getApps().isEmpty()) {
            return;
        }
        try (InputStream in = Firebase.class.getResourceAsStream(credentials)) {
            FirebaseOptions options = FirebaseOptions.builder()
                    .setCredentials(GoogleCredentials.fromStream(in))
                    .setDatabaseUrl(databaseUrl)
                    .setStorageBucket(storageBucket)
                    .build();
            FirebaseApp.initializeApp(options);
        } catch (IOException ex) {
            // The exception is only logged and no app is created, so later getReference calls have
            // no default app to use.
            Logger.getLogger(Firebase.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void setSuperPath(String universe) {
        superPath = universe == null ? "" : universe;
    }

    public static String getStorageBucket() {
        return storageBucket;
    }

    public static DatabaseReference getReference(String path) {
        // Joins the parts, collapses repeated slashes, then trims one slash at each end: superPath
        // "tienda/" with path "/productos/" gives "tienda/productos", and an empty superPath gives
        // "productos".
        String full = (superPath + "/" + path).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return FirebaseDatabase.getInstance().getReference(full);
    }
}
