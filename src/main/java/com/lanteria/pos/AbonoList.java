/*
 * Shows Abono records in a table with two columns. The first reads cantidadAbonada and shows it as
 * indigo money text. The second takes the whole Abono and stacks its full date above its hour in a
 * reused VBox. The row add and remove hooks do nothing, so the table only displays whatever list
 * the MaterialTable base holds.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class AbonoList extends MaterialTable<Abono> {

    public AbonoList(){

        setBlue();
        MaterialTableColumn cantidadColumn = new MaterialTableColumn<Abono, Double>("Abonos");
        cantidadColumn.setMinWidth(100);
        // PropertyValueFactory finds the value by reflection through Abono's
        // cantidadAbonadaProperty() accessor. If that accessor is renamed, the column shows blank
        // cells and the compiler does not catch it.
        cantidadColumn.setCellValueFactory(new PropertyValueFactory<Abono, Double>(
                "cantidadAbonada"));
        cantidadColumn.setCellFactory(column -> {
            return new TableCell<Abono, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);

                    // Null or empty cells clear their text. The style set in the other branch
                    // stays on a recycled cell, but with no text it shows nothing.
                    if (item == null || empty) {
                        setText(null);
                    } else {
                        setStyle("-fx-text-fill: " + MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:18px;");
                        // The amount is formatted with the shared Focus.moneda format. For
                        // example, 150.5 is shown as that format writes it, not as the raw double.
                        setText(Focus.moneda.format(item));
                    }
                }
            };
        });


        TableColumn<Abono, Abono> fechaColumn = new TableColumn<>("Fecha");
        fechaColumn.setPrefWidth(300);
        // The cell value is the whole Abono wrapped read-only, so one cell can read both its date
        // and its hour.
        fechaColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        fechaColumn.setCellFactory(param -> new TableCell<Abono, Abono>() {
            // The VBox and both labels are built once per cell and reused on every updateItem
            // call; only their text changes as rows scroll.
            private VBox graphic = new VBox();
            private MaterialDisplayText fechaLabel = new MaterialDisplayText("");
            private MaterialDisplayText horaLabel;

            {
                fechaLabel.setFontSize(16);
                fechaLabel.setColorCode(MaterialColor.material.BLACK_87);
                horaLabel = new MaterialDisplayText("");
                horaLabel.setFontSize(16);
                horaLabel.setColorCode(MaterialColor.material.BLUE);
                graphic.getChildren().addAll(fechaLabel, horaLabel);
                // GRAPHIC_ONLY makes the cell show just the VBox and ignore any text set on it.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            private final Label createLabel(String color) {
                Label result = new Label();
                VBox.setVgrow(result, Priority.ALWAYS);
                result.setMaxWidth(Double.MAX_VALUE);
                result.setAlignment(Pos.CENTER);
                return result;
            }

            @Override
            public void updateItem(Abono abono, boolean empty) {
                super.updateItem(abono, empty);
                // A null abono (empty or recycled row) drops the graphic so the row renders
                // blank.
                if (abono == null) {
                    setGraphic(null);
                    return;
                } else {
                        // getDate() and getHour() are inherited from the FirebaseObject base;
                        // Abono itself declares neither.
                        fechaLabel.setText(abono.getDate().getFullSpanishDate());
                        horaLabel.setText(abono.getHour().getAndroidLikeFormat());
                }
                this.setGraphic(graphic);
            }
        });


        // Columns appear in the order added: amount first, then date.
        getTable().getColumns().addAll(cantidadColumn, fechaColumn);
    }

    /**
     * Both row hooks are empty, so adding or removing rows triggers no side work.
     */
    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

    }
}
