package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.utilities.Dates;
import org.utilities.Fecha;

public class GastosPane extends MaterialTabPane
{

    
    private MovimientosTable movimientosTable;
    private MaterialDateSelector stDate, enDate;
    private FirebaseQuery<Movimiento> query;
    
    public GastosPane()
    {
        super();
        this.setTitle("Gastos");
        this.setIcon("/icons/money_bag-48.png");
        
        BorderPane pane = new BorderPane();

        // Day 1 of today's month and year, so the range begins at the start of the current month.
        stDate = new MaterialDateSelector(new Fecha(1, Dates.getToday().getMonth(), Dates.getToday().getYear()))
        {
            @Override
            public void onDateChanged(Fecha fecha)
            {
                initQuery();
            }
        };
        enDate = new MaterialDateSelector()
        {
            @Override
            public void onDateChanged(Fecha fecha)
            {
                initQuery();
            }
        };
        
        movimientosTable = new MovimientosTable();
        
        ColorBox box = new ColorBox();
        box.getChildren().add(new HBox(stDate, enDate));
        box.setColor("#E8EAF6");
        box.setPadding(new Insets(16));
        pane.setTop(box);
        pane.setCenter(movimientosTable);
        
        movimientosTable.setPrefHeight(1080);
        
        setRootComponent(pane);
    }

    @Override
    public void onPaneShown()
    {
        initQuery();
    }
    
    /**
     * Kills the previous query before clearing the table, so its callbacks stop adding rows for
     * the old date range.
     */
    private FirebaseQuery initQuery()
    {
        if(query != null)
        {
            query.kill();
        }
        
        movimientosTable.getItemList().clear();
        
        query = new FirebaseQuery<Movimiento>(Movimiento.class)
        {
            @Override
            public DatabaseReference getFirebaseReference()
            {
                return Firebase.getReference("movimientos");
            }

            @Override
            public void onItemsInserted(ArrayList<Movimiento> list)
            {
                // The dates are read when each batch arrives, not when the query is built, so each
                // batch is filtered by the range the selectors show at that moment.
                Fecha st = stDate.getActual();
                Fecha en = enDate.getActual();
                for(Movimiento mo : list)
                {
                    // Both ends are inclusive, through the equals checks. With a start of the 1st
                    // and an end of the 15th, a movement on the 15th is shown and one on the 16th
                    // is not. The type test applies to the whole date test because of the outer
                    // parentheses.
                    if((mo.getDate().isAfter(st) && mo.getDate().isBefore(en)
                            || mo.getDate().equals(st)
                            || mo.getDate().equals(en))
                            && (mo.getTipoOrigen().equals(Movimiento.RETIRO)
                             || mo.getTipoOrigen().equals(Movimiento.PAGO_GASTO)
                             || mo.getTipoOrigen().equals(Movimiento.PAGO_NOMINA)
                            ))
                    {
                        movimientosTable.addItem(mo);
                    }
                }
            }

            @Override
            public void onItemsRemoved(ArrayList<Movimiento> list)
            {
                for(Movimiento mov: list)
                {
                    // Rows are matched by key, since the removed objects are not the instances
                    // held by the table; only the first matching row is removed.
                    for(Movimiento m : movimientosTable.getAllItems())
                    {
                        if(mov.getKey().equals(m.getKey()))
                        {
                            movimientosTable.removeItem(m);
                            break;

                        }
                    }
                }
            }

            @Override
            public Query getQueryFilters()
            {
                return Firebase.getReference("movimientos");
            }
        };
        
        query.query();
        return query;
    }
}
