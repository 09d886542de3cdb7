package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.utils.Firebase;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helpers: a fresh universe on the database stand-in, the JavaFX toolkit, waits and reads.
 */
public class Fixture {

    private static boolean fxStarted;

    /**
     * Starts the toolkit and Firebase under a new universe holding the seed's Admin user.
     */
    public static String universe() {
        if (!fxStarted) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
        String name = "test-" + UUID.randomUUID().toString().substring(0, 8);
        Firebase.setSuperPath(name);
        R.setUniversoActual(name);
        new Firebase("/com/lanteria/pos/cm-pos.json", "https://your-project-id.firebaseio.com/", "your-project-id.appspot.com").initApp();
        Usuario admin = new Usuario();
        admin.setAdmin(true);
        admin.setUsername("Admin");
        admin.setPassword("12345678");
        admin.setAccessList(UserAccess.getFullAccessList());
        write("usuarios/Admin", admin);
        return name;
    }

    public static void write(String path, Object value) {
        try {
            Firebase.getReference(path).setValueAsync(value).get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static DataSnapshot read(String path) {
        CompletableFuture<DataSnapshot> result = new CompletableFuture<>();
        Firebase.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                result.complete(ds);
            }

            @Override
            public void onCancelled(DatabaseError de) {
                result.completeExceptionally(de.toException());
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static <T> T fx(Supplier<T> work) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void fx(Runnable work) {
        fx(() -> {
            work.run();
            return null;
        });
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Shows the node in a window, as the program would, so that toasts and dialogs have an owner.
     */
    public static <T extends Parent> T show(T node) {
        fx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(node, 1200, 800));
            stage.show();
        });
        return node;
    }

    /**
     * The root of the newest showing window with this title; null matches untitled windows, such
     * as popup menus.
     */
    public static Parent window(String title) {
        return fx(() -> {
            Parent root = null;
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && Objects.equals(title, w instanceof Stage ? ((Stage) w).getTitle() : null)) {
                    root = w.getScene().getRoot();
                }
            }
            return root;
        });
    }

    /**
     * The text of the toast on screen, or null.
     */
    public static String toast() {
        return fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof PopupWindow && w.isShowing()) {
                    for (Node n : ((PopupWindow) w).getScene().getRoot().lookupAll(".label")) {
                        return ((Label) n).getText();
                    }
                }
            }
            return null;
        });
    }
}
