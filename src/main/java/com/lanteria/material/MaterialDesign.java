package com.lanteria.material;

import com.lanteria.material.constants.MaterialColor;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Static settings of the component library and the program's main window: the primary stage,
 * the screen bounds, the primary colour and a few switches set once at start-up.
 */
public final class MaterialDesign {

    /** The main window, set by getMaterialSizableScene. Dialogs use it as their owner. */
    public static Stage primary;

    /** Visual bounds of the primary screen (empty if no screen can be read). */
    public static Rectangle2D screen_bounds = readScreenBounds();

    private static boolean exitOnClose;
    private static boolean toggleFullScreen;
    private static boolean shadowsOn = true;
    private static boolean tooltipsOn = true;
    private static boolean animated = true;
    private static String customPath = "";
    private static MaterialColor primaryColor = MaterialColor.material.BLUE;

    private MaterialDesign() {
    }

    private static Rectangle2D readScreenBounds() {
        try {
            return Screen.getPrimary().getVisualBounds();
        } catch (RuntimeException | Error e) {
            return Rectangle2D.EMPTY;
        }
    }

    /**
     * Sets the rendering properties the library expects (grey-scale text antialiasing).
     */
    public static void initSystemProperties() {
        System.setProperty("prism.lcdtext", "false");
    }

    /**
     * Builds the main scene of the given stage with the given size and makes that stage the
     * primary one. The stage stays resizable; F11 toggles full screen when enabled.
     */
    public static Scene getMaterialSizableScene(Stage stage, Parent root, int width, int height) {
        primary = stage;
        stage.setResizable(true);
        Scene scene = new Scene(root, width, height);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (toggleFullScreen && e.getCode() == KeyCode.F11) {
                stage.setFullScreen(!stage.isFullScreen());
                e.consume();
            }
        });
        stage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, e -> {
            if (exitOnClose) {
                Platform.exit();
                System.exit(0);
            }
        });
        return scene;
    }

    /** When true, closing the primary stage ends the program. */
    public static void setExitOnClose(boolean exit) {
        exitOnClose = exit;
    }

    /** When true, F11 toggles full screen on the primary stage. */
    public static void setToggleFullScreen(boolean toggle) {
        toggleFullScreen = toggle;
    }

    public static void setShadowsOn(boolean on) {
        shadowsOn = on;
    }

    public static void setTooltipsOn(boolean on) {
        tooltipsOn = on;
    }

    public static void setAnimated(boolean on) {
        animated = on;
    }

    /** Stores the classpath base of the program's own resources. */
    public static void setCustomPath(String path) {
        customPath = path;
    }

    public static void setPrimaryColorCode(MaterialColor color) {
        primaryColor = color;
    }

    public static MaterialColor getPrimaryColorCode() {
        return primaryColor;
    }
}
