/*
 * Shared test plumbing around the JavaFX toolkit and the Firebase database. universe() must come
 * first: it starts the toolkit once per JVM, sets a new random super path and stores an admin user
 * under it. write and read block on the database, and fx runs work on the FX thread and hands back
 * its result or failure. await polls a condition through fx until it holds or 15 seconds pass.
 * window, toast, press and click build on these to reach into what is showing. Native file dialogs
 * are driven from outside through xdotool, and cells reads back a saved workbook.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helpers: a fresh universe on the database stand-in, the JavaFX toolkit, waits and reads.
 */
public class Fixture {

    /**
     * Platform.startup may run only once per JVM, so this flag keeps later universe calls from
     * repeating it.
     */
    private static boolean fxStarted;

    /**
     * Starts the toolkit and Firebase under a new universe holding the seed's Admin user.
     */
    public static String universe() {
        if (!fxStarted) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            // Keeps the toolkit running after tests close their last window, since it cannot be
            // started again.
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
        // Eight characters of a random UUID, e.g. test-1a2b3c4d; CorteControllerTest relies on the
        // five-character test- prefix.
        String name = "test-" + UUID.randomUUID().toString().substring(0, 8);
        Firebase.setSuperPath(name);
        R.setUniversoActual(name);
        new Firebase("/com/lanteria/pos/cm-pos.json", "https://your-project-id.firebaseio.com/", "your-project-id.appspot.com").initApp();
        Usuario admin = new Usuario();
        admin.setAdmin(true);
        admin.setUsername("Admin");
        admin.setPassword("12345678");
        admin.setAccessList(UserAccess.getFullAccessList());
        // The admin record is in the database by the time this returns.
        write("usuarios/Admin", admin);
        return name;
    }

    public static void write(String path, Object value) {
        try {
            // Blocks for at most 10 seconds. A failure or timeout comes back unchecked as
            // IllegalStateException, failing the test at the call.
            Firebase.getReference(path).setValueAsync(value).get(10, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static DataSnapshot read(String path) {
        CompletableFuture<DataSnapshot> result = new CompletableFuture<>();
        // A single-value listener delivers one snapshot, so each read sees the data as it stands
        // at that moment.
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
        // On the FX thread the work runs directly, because posting it with runLater and waiting
        // would block the very thread that must run it.
        if (Platform.isFxApplicationThread()) {
            return work.get();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        // Any throwable from the work is carried to the caller through the future instead of being
        // lost on the FX thread.
        Platform.runLater(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // Waits up to 20 seconds; timeouts and the work's own exceptions are rethrown wrapped
            // in IllegalStateException.
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static void fx(Runnable work) {
        // Runs the Runnable as a Supplier returning null, so both overloads share the thread
        // handling above.
        fx(() -> {
            work.run();
            return null;
        });
    }

    public static void await(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 15 seconds. The condition is evaluated on the FX thread, so
        // it can read scene nodes, which JavaFX expects to be touched there.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Fails the test, naming what was awaited, once the deadline passes.
        fail("Timed out waiting for " + what);
    }

    /**
     * Shows the node in a window, as the program would, so that toasts and dialogs have an owner.
     */
    public static <T extends Parent> T show(T node) {
        fx(() -> {
            Stage stage = new Stage();
            // Each call opens a new 1200 × 800 stage holding the node.
            stage.setScene(new Scene(node, 1200, 800));
            stage.show();
        });
        return node;
    }

    /**
     * Answers the next file dialog with this title by typing the file's path into it, as a user
     * would (through xdotool on the test's display).
     */
    public static void answerFileDialog(String title, File file) {
        // Runs on its own thread so the caller can go on to trigger the dialog. It looks for a
        // visible window with this title up to 300 times, each xdotool call taking at least 100
        // ms.
        new Thread(() -> {
            String window = "";
            for (int i = 0; i < 300 && window.isEmpty(); i++) {
                window = xdotool("search", "--onlyvisible", "--name", title);
            }
            xdotool("windowfocus", "--sync", window);
            // Selecting all first makes the typed path replace whatever name the dialog prefilled.
            xdotool("key", "--window", window, "ctrl+a");
            xdotool("type", "--window", window, file.getAbsolutePath());
            xdotool("key", "--window", window, "Return");
        }).start();
    }

    private static String xdotool(String... args) {
        try {
            List<String> command = new ArrayList<>(List.of("xdotool"));
            command.addAll(List.of(args));
            Process process = new ProcessBuilder(command).start();
            // Reads all output before waitFor, so the process cannot stall on a full pipe. It
            // returns the first whitespace-separated token, e.g. the first window id when several
            // match, or an empty string when none do.
            String out = new String(process.getInputStream().readAllBytes()).trim();
            process.waitFor();
            // Every xdotool call is followed by a 100 ms pause, which also paces the search loops.
            Thread.sleep(100);
            return out.isEmpty() ? "" : out.split("\\s+")[0];
        } catch (IOException | InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The cells of a workbook's first sheet as text, row by row.
     */
    public static List<List<String>> cells(File file) {
        // Waits until the file has content, since the program may write it after the triggering
        // call returns. A missing file has length 0 and keeps the wait going.
        await(file + " written", () -> file.length() > 0);
        List<List<String>> rows = new ArrayList<>();
        try (Workbook book = WorkbookFactory.create(file)) {
            DataFormatter format = new DataFormatter();
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                // DataFormatter gives each cell's text as displayed. Row iteration yields only
                // cells that exist, so cells never created add no entry.
                row.forEach(cell -> cells.add(format.formatCellValue(cell)));
                rows.add(cells);
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return rows;
    }

    /**
     * The text of the toast on screen, or null.
     */
    public static String toast() {
        return fx(() -> {
            // Any showing PopupWindow counts, and the text of the first label in the first such
            // window is returned.
            for (Window w : Window.getWindows()) {
                if (w instanceof PopupWindow && w.isShowing()) {
                    for (Node n : w.getScene().getRoot().lookupAll(".label")) {
                        return ((Label) n).getText();
                    }
                }
            }
            return null;
        });
    }

    /**
     * The content of the newest showing window with this title, e.g. a dialog the program opened;
     * null matches untitled windows, such as popup menus.
     */
    public static Parent window(String title) {
        Parent[] root = new Parent[1];
        await("window " + title, () -> {
            for (Window w : Window.getWindows()) {
                // Each showing match overwrites the previous one, so the last in
                // Window.getWindows() order wins. A null title matches popups and stages that have
                // no title.
                if (w.isShowing() && Objects.equals(title, w instanceof Stage ? ((Stage) w).getTitle() : null)) {
                    root[0] = w.getScene().getRoot();
                }
            }
            // Through await this waits up to 15 seconds and fails the test if no such window
            // shows.
            return root[0] != null;
        });
        return root[0];
    }

    /**
     * A primary-button click on the node, for nodes that react to the mouse rather than to fire().
     */
    public static void click(Node node) {
        // Dispatched straight to the node as a primary single click at 0, 0, with no press or
        // release events before it.
        fx(() -> Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
    }

    /** Fires the button with this text inside the node. */
    public static void press(Parent root, String text) {
        // orElseThrow makes a missing button fail the call, wrapped by fx in
        // IllegalStateException.
        fx(() -> root.lookupAll(".button").stream().map(Button.class::cast).filter(b -> text.equals(b.getText()))
                .findFirst().orElseThrow().fire());
    }

    /** Cancels the next file dialog with this title through its Cancel button, and waits until it is gone. */
    public static void cancelFileDialog(String title) {
        // Unlike answerFileDialog, this runs on the caller's thread, so the dialog must already be
        // opening without the caller waiting on it.
        String window = "";
        for (int i = 0; i < 300 && window.isEmpty(); i++) {
            window = xdotool("search", "--onlyvisible", "--name", title);
        }
        xdotool("windowfocus", "--sync", window);
        // alt+c reaches the dialog's Cancel button through its mnemonic. The loop after it polls
        // up to 100 times until no visible window has the title.
        xdotool("key", "--window", window, "alt+c");
        for (int i = 0; i < 100 && !xdotool("search", "--onlyvisible", "--name", title).isEmpty(); i++) {
        }
    }
}
