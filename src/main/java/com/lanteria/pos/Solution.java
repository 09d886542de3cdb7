/*
 * Starts the point-of-sale desktop app. It sets up the material UI defaults, points Firebase at
 * the universe name saved in the local "universe" file, then creates the window and shows a login
 * pane. After a successful login, initFullApp waits until both the article and warehouse queries
 * report loaded and only then replaces the login pane with MainPane. The order in start matters,
 * because the universe path must be set before Firebase is initialized.
 */
package com.lanteria.pos;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.utils.Firebase;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Solution extends Application {
    
    /**
     * The login pane and MainPane take turns as the center of this window root.
     */
    private BorderPane root;
    
    /***************************************************************************
     *
     *                              Initialization
     *
     **************************************************************************/

    private void initSystemProperties(){
        
        MaterialDesign.initSystemProperties();
        MaterialDesign.setToggleFullScreen(false);
        MaterialDesign.setShadowsOn(true);
        MaterialDesign.setCustomPath("/com/lanteria/pos/resources");
        MaterialDesign.setTooltipsOn(true);
        MaterialDesign.setPrimaryColorCode(MaterialColor.material.CYAN);
        
    }
    
    private void initFirebase(){
        
        // Initializes Firebase with a bundled credentials resource, a database URL and a storage
        // bucket name.
        Firebase fire = new Firebase("/com/lanteria/pos/cm-pos.json", "https://your-project-id.firebaseio.com/", "your-project-id.appspot.com");
        fire.initApp();
        
    }
    
    private void initRoot(Stage primaryStage){
        
        primaryStage.setTitle(Strings.appName);
        
        root = new BorderPane();
        
        root.setStyle("-fx-background-image:url('/com/lanteria/pos/resources/images/logo.jpg'); -fx-background-size: cover;");
        
        // Sizes the scene to the screen bounds minus 50 pixels of width and 100 of height,
        // although the window is maximized once it is shown.
        Scene scene = MaterialDesign.getMaterialSizableScene(primaryStage, root, (int) MaterialDesign.screen_bounds.getWidth()-50, (int) MaterialDesign.screen_bounds.getHeight()-100);
        scene.getStylesheets().add("/com/lanteria/pos/estilos.css");
        MaterialDesign.setExitOnClose(true);
        primaryStage.setScene(scene);
        
        primaryStage.setOnShown(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Maximizes only after the stage is shown, and the startup update check runs at
                // that point.
                primaryStage.setMaximized(true);
                Updater.checkForUpdates(false);
            }
        });
        
        
    }
    
    
    @Override
    public void start(Stage primaryStage) {
        
        initSystemProperties();
        MaterialDesign.setAnimated(false);
        
        try {
            
            // Falls back to "principal" when the "name" key is absent. If the file cannot be
            // opened, the error is logged and setSuperPath is never called.
            Firebase.setSuperPath((new FieldsFile("universe")).getValue("name","principal"));
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(Solution.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        initFirebase();
        initRoot(primaryStage);
        
        R.printer.initPrinter();
        
        
        // After login the pane returns null instead of a follow-up pane; initFullApp takes over
        // the window.
        LoginPane login = new LoginPane() {
            @Override
            public Pane onLoggedIn(Usuario user) {
                
                initFullApp();
                return null;
                
            }
        };
        
        root.setCenter(login);
        
        primaryStage.show();
        
    }
    
    /**
     * Shows MainPane once both queries report loaded, whichever finishes last. Both paths check
     * the window's center on the JavaFX thread before placing MainPane, so it is placed only once.
     */
    private void initFullApp(){
        
        BooleanProperty articlesLoadedProperty = FirebaseGlobal.getArticleQuery().queryLoadedProperty();
        BooleanProperty almacenesLoadedProperty = FirebaseGlobal.getAlmacenQuery().queryLoadedProperty();
        
        ChangeListener<Boolean> articlesLoaded = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                
                // When warehouses are already loaded, only the articles value matters. Otherwise
                // the decision waits on a warehouse listener.
                if (almacenesLoadedProperty.get()){
                    
                    System.out.println("Changed almacenLoaded: "+newValue);
                    
                    if (newValue){

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                if (!(root.getCenter() instanceof MainPane)) {
                                    root.setCenter(new MainPane());
                                }

                            }
                        });

                    }
                    
                }
                else {
                    
                    // Each time the articles flag changes while warehouses are still loading,
                    // another listener is attached. The instanceof check keeps MainPane from being
                    // set twice.
                    ChangeListener<Boolean> almacenesLoaded = new ChangeListener<Boolean>() {
                        @Override
                        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                            
                            System.out.println("Changed almacenLoaded: "+newValue);
                            
                            if (newValue){

                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!(root.getCenter() instanceof MainPane)) {
                                            root.setCenter(new MainPane());
                                        }

                                    }
                                });
                                
                            }
                            
                        }
                    };
                    almacenesLoadedProperty.addListener(almacenesLoaded);
                    // Covers a warehouse load that finished before this listener was attached.
                    if (almacenesLoadedProperty.get()) {
                        almacenesLoaded.changed(almacenesLoadedProperty, false, true);
                    }
                    
                }
                
            }
        };
        articlesLoadedProperty.addListener(articlesLoaded);
        // getArticleQuery() and getAlmacenQuery() above already started both queries, so a load may
        // have ended before a listener was attached: then it is run by hand, and MainPane is
        // placed only once.
        if (articlesLoadedProperty.get()) {
            articlesLoaded.changed(articlesLoadedProperty, false, true);
        }
        
        // Called after every listener is in place.
        FirebaseGlobal.initAll();
        
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        
        // A standard JDK networking property that lets HttpURLConnection send headers it normally
        // blocks.
        System.setProperty("sun.net.http.allowRestrictedHeaders","true");
        
        launch(args);
        
    }
    
}
