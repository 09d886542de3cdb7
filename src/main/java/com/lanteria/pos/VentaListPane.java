/*
 * Builds the sales screen: a date selector, a Consultar button with a progress circle, a status
 * line and a VentaList. Pressing Consultar clears the shown sales and kills any earlier query. It
 * then starts a FirebaseQuery on the "mostrador" node for the chosen day, bound to masterList. The
 * list shows masterList through a SortedList, so the order holds however the results arrive. When
 * the query reports it has loaded, the circle is hidden and the status shows how many sales were
 * found.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.Comparator;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.utilities.Fecha;

public class VentaListPane extends BorderPane {

    private VentaList ventaList;
    private MaterialDateSelector dateSelector;

    /**
     * Holds the running query so the next Consultar press can kill it before starting a new one.
     */
    private FirebaseQuery<VentaMostrador> query;

    public VentaListPane(){
        ventaList = new VentaList();
        // Filled only by the bound query; the table never receives it directly, only the sorted
        // view over it.
        final ObservableList<VentaMostrador> masterList = FXCollections.observableArrayList();
        // Newest sales first
        SortedList<VentaMostrador> sortedList = new SortedList<VentaMostrador>(masterList, new Comparator<VentaMostrador>() {
            @Override
            public int compare(VentaMostrador o1, VentaMostrador o2) {
                // Descending by timestamp: a sale stamped 200 sorts before one stamped 100, and
                // equal stamps return 0.
                if(o1.getLongTimeStamp() > o2.getLongTimeStamp()){
                    return -1;
                } else if(o1.getLongTimeStamp() < o2.getLongTimeStamp()){
                    return 1;
                }

                return 0;
            }
        });
        ventaList.setItemList(sortedList);

        // Changing the date does nothing by itself; sales load only when Consultar is pressed.
        dateSelector = new MaterialDateSelector() {
            @Override
            public void onDateChanged(Fecha fecha) {

            }
        };
        final MaterialDisplayText fechaQuery = new MaterialDisplayText("Sin consultar");
        setStyle(getStyle() + "-fx-background-color: #EEEEEE;");


        RaisedButton consultar = new RaisedButton("Consultar");
        consultar.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // circle is a field initializer, and those run before this constructor body, so it
                // is already set here.
                circle.setVisible(true);
                fechaQuery.setColorCode(MaterialColor.material.BLACK_54);
                fechaQuery.setText("Consultando ventas del " + dateSelector.getActual().getFullSpanishDate() + "...");
                // Sales from the previous day are removed before the new query is bound to the
                // same list.
                masterList.clear();
                if(query != null)
                    query.kill();
                query = new FirebaseQuery<VentaMostrador>(VentaMostrador.class) {
                    @Override
                    public DatabaseReference getFirebaseReference() {
                        return Firebase.getReference("mostrador");
                    }

                    @Override
                    public Query getQueryFilters() {
                        // Range on timeStamp from the chosen day's timestamp to just before the
                        // next day's. startAt and endAt are both inclusive, so a sale stamped
                        // exactly at the next day's start belongs to that day only.
                        return Firebase.getReference("mostrador")
                                .orderByChild("timeStamp")
                                .startAt(dateSelector.getActual().getTimestamp())
                                .endAt(dateSelector.getActual().getTomorrow().getTimestamp() - 1);
                    }
                };
                // The UI changes are posted through Platform.runLater so they run on the JavaFX
                // application thread.
                query.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                circle.setVisible(false);
                                fechaQuery.setColorCode(MaterialColor.material.BLACK_87);
                                // The count comes from the query's own list, not from masterList.
                                fechaQuery.setText(query.getQueryList().size() + " ventas del " + dateSelector.getActual().getFullSpanishDate());
                            }
                        });
                    }
                });
                // The list is bound before query() is called, so the first results already reach
                // masterList.
                query.bindObservableList(masterList);
                query.query();
            }
        });
        // The circle stays hidden until the first Consultar press.
        circle.setVisible(false);

        HBox topBox = new HBox(dateSelector, consultar, circle);
        topBox.setAlignment(Pos.BOTTOM_LEFT);
        setPadding(new Insets(24));
        setTop(topBox);

        fechaQuery.setColorCode(MaterialColor.material.INDIGO);
        fechaQuery.setFontSize(16);
        fechaQuery.setPadding(new Insets(12));
        fechaQuery.setFontWeight(FontWeight.MEDIUM);

        VBox divisorPane = new VBox(fechaQuery, ventaList);
        setCenter(divisorPane);
    }

    private ProgressCircle circle = new ProgressCircle();
}
