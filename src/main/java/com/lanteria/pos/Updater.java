/*
 * Reads the running version from a bundled properties file, and on request fetches the global
 * updates node once to compare it with the published version. When the published version is newer,
 * it announces the download, fetches the published file through FireStorage under its bare file
 * name, and reports where the file landed or that the download failed. Every message goes through
 * tell, so it reaches the JavaFX thread. verbose only gates the "already up to date" and "lookup
 * failed" messages; download messages always show.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.FireStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javafx.application.Platform;

/**
 * Compares the running version with the newest one published in the global "updates" node
 * ({version, file}); when that one is newer it downloads the published file from Storage into the
 * program's folder.
 */
public class Updater {

    public static String getVersion() {
        Properties properties = new Properties();
        try (InputStream in = Updater.class.getResourceAsStream("/com/lanteria/pos/version.properties")) {
            properties.load(in);
        } catch (IOException | NullPointerException ex) {
            // A missing resource gives a null stream, which load rejects with a
            // NullPointerException. Both that case and a read error count as version 0, so any
            // published version above 0 is treated as newer.
            return "0";
        }
        return properties.getProperty("version", "0");
    }

    /**
     * True when version a is above version b, comparing the numbers between the dots.
     */
    public static boolean isNewer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Each non-digit character is replaced by 0 before parsing, so "2a" reads as 20. A
            // part that is missing counts as 0, so 1.2 and 1.2.0 are equal.
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                // The first differing part decides. For example, "1.10" against "1.9" compares 10
                // with 9, so 1.10 is newer.
                return p > q;
            }
        }
        return false;
    }

    public static void checkForUpdates(boolean verbose) {
        FirebaseDatabase.getInstance().getReference("updates").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                String published = ds.child("version").getValue(String.class);
                String file = ds.child("file").getValue(String.class);
                // Missing fields, or a published version that is not above the running one, end
                // the check here. Equal versions count as not newer.
                if (published == null || file == null || !isNewer(published, getVersion())) {
                    if (verbose) {
                        tell("Ya tienes la versión más reciente (" + getVersion() + ")");
                    }
                    return;
                }
                tell("Descargando la versión " + published + "...");
                // Only the last segment of the published path becomes the local name, so
                // "builds/pos.jar" is saved as "pos.jar".
                String local = new File(file).getName();
                FireStorage.downloadFile(local, file, new FireStorage.DownloadCallback() {
                    @Override
                    public void onDownloadSuccess(File downloaded) {
                        tell("Versión " + published + " descargada en " + downloaded.getAbsolutePath() + ". Reinicia la aplicación.");
                    }

                    @Override
                    public void onDownloadError() {
                        tell("No se pudo descargar la versión " + published);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError de) {
                if (verbose) {
                    tell("No se pudo buscar actualizaciones");
                }
            }
        });
    }

    private static void tell(String text) {
        // Messages come from Firebase listener and download callbacks, so each toast is built
        // inside runLater.
        Platform.runLater(() -> new MaterialToast(text, MaterialToast.LENGTH_LONG).unhide());
    }
}
