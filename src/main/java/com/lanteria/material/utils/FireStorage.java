/*
 * Moves bytes between local files and a Firebase Storage bucket over HTTP. Uploads POST the data
 * to the bucket's object list with the object name as a query parameter, and downloads GET the
 * object's media URL. Both directions build their URLs through objectsUrl(), so the emulator
 * switch and the bucket name apply to each. Callbacks run synchronously on the calling thread, and
 * every network call blocks it.
 */
package com.lanteria.material.utils;

import com.lanteria.material.MaterialDesign;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.stage.FileChooser;

/**
 * Uploads and downloads files of the app's Firebase Storage bucket through its REST endpoint. The
 * host is FIREBASE_STORAGE_EMULATOR_HOST when that variable is set. A type list holds a content
 * type followed by the file extensions offered by the file chooser.
 */
public class FireStorage {

    /**
     * Index 0 is the content type sent with the upload; the remaining entries become the chooser's
     * filter patterns.
     */
    public static final String[] TYPE_IMAGE_JPEG = new String[]{"image/jpeg", "*.jpg", "*.jpeg"};

    public interface UploadCallback {

        void onUploadSuccess(String downloadURL, File file);

        void onUploadError(String reason);
    }

    public interface DownloadCallback {

        void onDownloadSuccess(File downloaded);

        void onDownloadError();
    }

    /**
     * An empty emulator variable counts as unset; the emulator is reached over plain http, the
     * public endpoint over https.
     */
    private static String objectsUrl() {
        String emulator = System.getenv("FIREBASE_STORAGE_EMULATOR_HOST");
        String host = emulator != null && !emulator.isEmpty() ? "http://" + emulator : "https://firebasestorage.googleapis.com";
        return host + "/v0/b/" + Firebase.getStorageBucket() + "/o";
    }

    /**
     * Encodes the whole cleaned path as one segment, so "/img/a.jpg" becomes "img%2Fa.jpg", then
     * asks for the raw content with alt=media; a successful upload reports this same URL.
     */
    private static String objectUrl(String storagePath) {
        return objectsUrl() + "/" + URLEncoder.encode(clean(storagePath), StandardCharsets.UTF_8) + "?alt=media";
    }

    /**
     * Drops only leading slashes: "//a/b" gives "a/b", while inner and trailing slashes stay.
     */
    private static String clean(String storagePath) {
        return storagePath.replaceAll("^/+", "");
    }

    /**
     * Asks for a file on the JavaFX thread and waits for the answer, so it must be called from
     * another thread. Nothing is uploaded when the user cancels.
     */
    public static void uploadFileFromChooser(String title, String storagePath, String[] types, UploadCallback callback) {
        // The one-slot array carries the choice out of the JavaFX lambda, and the latch holds this
        // thread until the dialog closes; countDown sits in finally so an exception there cannot
        // leave the caller waiting forever.
        File[] chosen = new File[1];
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                FileChooser chooser = new FileChooser();
                chooser.setTitle(title);
                List<String> extensions = new ArrayList<>();
                for (int i = 1; i < types.length; i++) {
                    extensions.add(types[i]);
                }
                // A list with a content type but no patterns adds no filter, so the chooser shows
                // every file.
                if (!extensions.isEmpty()) {
                    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(types[0], extensions));
                }
                chosen[0] = chooser.showOpenDialog(MaterialDesign.primary);
            } finally {
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (chosen[0] == null) {
            callback.onUploadError("No file chosen");
            return;
        }
        uploadFile(chosen[0], storagePath, types, callback);
    }

    public static void uploadFile(File file, String storagePath, String[] types, UploadCallback callback) {
        try {
            upload(Files.readAllBytes(file.toPath()), file, storagePath, types, callback);
        } catch (IOException ex) {
            callback.onUploadError(ex.getMessage());
        }
    }

    public static void uploadBytes(byte[] data, String storagePath, String[] types, UploadCallback callback) {
        upload(data, null, storagePath, types, callback);
    }

    private static void upload(byte[] data, File file, String storagePath, String[] types, UploadCallback callback) {
        if (data == null) {
            callback.onUploadError("Nothing to upload");
            return;
        }
        try {
            String name = URLEncoder.encode(clean(storagePath), StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(objectsUrl() + "?name=" + name).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // An empty type list falls back to a generic binary content type.
            connection.setRequestProperty("Content-Type", types.length > 0 ? types[0] : "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx status counts as success: 201 / 100 gives 2, while 404 gives 4 and is
            // reported with its code. The file passed on is null for uploadBytes.
            if (status / 100 == 2) {
                callback.onUploadSuccess(objectUrl(storagePath), file);
            } else {
                callback.onUploadError("Storage answered " + status);
            }
        } catch (IOException ex) {
            callback.onUploadError(ex.getMessage());
        }
    }

    /**
     * Returns the file's bytes, or null when it cannot be had.
     */
    public static byte[] downloadImage(String storagePath) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(objectUrl(storagePath)).openConnection();
            // Only exactly 200 is accepted here; any other status, like an I/O failure, yields
            // null.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } catch (IOException ex) {
            return null;
        }
    }

    public static void downloadFile(String localPath, String storagePath, DownloadCallback callback) {
        byte[] data = downloadImage(storagePath);
        if (data == null) {
            callback.onDownloadError();
            return;
        }
        try {
            File file = new File(localPath);
            // Creates missing parent folders first; a bare file name has no parent and is written
            // in the working directory.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), data);
            callback.onDownloadSuccess(file);
        } catch (IOException ex) {
            callback.onDownloadError();
        }
    }
}
