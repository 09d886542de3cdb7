/*
 * Builds the "Reportes" tab: a white flow pane holding two buttons, one that saves an inventory
 * report of all articles through R.reports, and one that loads every VentaMostrador record under
 * the "mostrador" reference and hands that list to R.reports.saveVentasReporte. The sales button
 * does its work asynchronously. It attaches a listener to the query's loaded flag, starts the
 * query, and only writes the report once the flag turns true.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.layout.FlowPane;

public class ReportePane extends MaterialTabPane {

    /**
     * Nothing is refreshed when the tab is shown, so reports reflect whatever is loaded at click
     * time.
     */
    @Override
    public void onPaneShown() {
        
    }

    public ReportePane() {
        setTitle("Reportes");
        setIcon("/icons/bar-48.png");
        
        RaisedButton articlesInventory = new RaisedButton("Inventario Total");
        articlesInventory.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                R.reports.saveAllArticlesInventory();
            }
        });
        
        RaisedButton ventas = new RaisedButton("Reporte de ventas");
        ventas.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Each click builds a fresh query bound to the "mostrador" reference, with null
                // returned as its filter query.
                final FirebaseQuery<VentaMostrador> ventasQuery = new FirebaseQuery<VentaMostrador>(VentaMostrador.class){
                    @Override
                    public DatabaseReference getFirebaseReference() {
                        return Firebase.getReference("mostrador");
                    }

                    @Override
                    public Query getQueryFilters() {
                        return null;
                    }
                };
                
                // The listener is attached before query() is called so the loaded transition
                // cannot happen unobserved; only a change to true triggers the save.
                ventasQuery.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        if(newValue){
                            // The save is deferred to the JavaFX application thread rather than
                            // run inside the property listener.
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        R.reports.saveVentasReporte(ventasQuery.getQueryList());
                                    } catch (IOException ex) {
                                        // A failed save is only logged; the user gets no message.
                                        Logger.getLogger(ReportePane.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            });
                        }
                    }
                });
                
                ventasQuery.query(); 
            }
        });
        ventas.setColorCode(MaterialColor.material.GREEN);
        
        FlowPane flow = new FlowPane();
        flow.setPadding(new Insets(24));
        // The white background is appended to whatever inline style the pane already has, not
        // replacing it.
        flow.setStyle(flow.getStyle() + "-fx-background-color: white !important;");
        
        flow.getChildren().add(articlesInventory);
        flow.getChildren().add(ventas);
        
        setRootComponent(flow);
    }
}
