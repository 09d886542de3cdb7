/*
 * Shows one article's stock in every warehouse in a table and lets the user edit a warehouse's
 * quantity in place. The constructor resolves the article id, builds a two-column table whose rows
 * are the ExistenciaData values of that article's existencia map, and registers existListener on
 * the map. Clicking a row opens a dropdown with a numeric field, and confirming it writes the new
 * quantity to the database. Database updates to the map reach existListener, which rebuilds the
 * whole table on the FX thread. onDialogHidden detaches the listener, so it lives only while the
 * dialog is open.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;

import java.util.Set;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

import org.utilities.Focus;

/**
 * As the title suggests, this class has the responsibility of showing the user
 * all the warehouses (almacenes), and the amount of existencia for each one,
 * not only the current warehouse!!!
 */
public class ExistenciaDialog extends MaterialConfirmDialog
{
    /**
     * Rows are the same ExistenciaData objects held in the article's existencia map, not copies
     * made here.
     */
    private MaterialTable<ExistenciaData> bodegaTable;
    private Producto producto;
    private String artId;
    
    
    public ExistenciaDialog(Producto producto)
    {
        // The message passed to super is replaced a few lines below with the description of the
        // article resolved through artId.
        super("Existencias", "Estas son las existencias del artículo "
                + producto.getDescription() 
                + " para los distintos almacenes. Haz clic sobre ellos para editarlos:" , 
                "Cerrar");
        this.producto = producto;
        // A consigned product points to a source article, and stock is read and written under that
        // source id, so both share one inventory record.
        this.artId = producto.getArticleSourceId() != null ? producto.getArticleSourceId() : producto.getKey(); // si es consignado, entonces buscamos el artSourceId
        
        // Resolved through artId rather than producto, so a consigned product shows the source
        // article's description.
        this.setMessage("Estas son las existencias del artículo "+FirebaseGlobal.findArticle(artId).getDescription()+
                " para los distintos almacenes. Haz clic sobre ellos para editarlos:");
        
        bodegaTable = new MaterialTable<ExistenciaData>()
        {
            @Override
            public void onItemClicked(
                    ExistenciaData e,
                    MouseEvent event
            )
            {
                MaterialDropdownMenu menu = new MaterialDropdownMenu((Region)event.getSource());
                // The row's name holds the warehouse key, so the field is labelled with the
                // warehouse's display name looked up from that key.
                MoneyTextField existenciaField = new MoneyTextField(FirebaseGlobal.findAlmacen(e.getName()).getName());
                existenciaField.setFocusFormat(Focus.entero);
                // Prefills the field with the current quantity formatted as a whole number.
                existenciaField.setText(Focus.entero.format(e.getCantidad()));
                existenciaField.setOnAction(new EventHandler<ActionEvent>()
                {
                    @Override
                    public void handle(ActionEvent event)
                    {
                        ExistenciaData exData = new ExistenciaData();
                        // Articles sold by weight keep fractional stock; all others are floored to
                        // whole pieces, e.g. an entry of 3.7 is stored as 3.0.
                        if(FirebaseGlobal.findArticle(artId).getTipoVenta().equals(Producto.TIPO_PESO))
                        {
                            exData.setCantidad(existenciaField.getValue());    
                        }
                        else
                        {
                            exData.setCantidad(Math.floor(existenciaField.getValue()));    
                        }
                        
                        // Overwrites the node for this article and warehouse with a fresh
                        // ExistenciaData that carries only the quantity. The row's name field is
                        // not set here, because the warehouse key is the node name.
                        Firebase.getReference("/article-inventory/"+artId+"/"+e.getName())
                        .setValue(exData, new DatabaseReference.CompletionListener()
                        {
                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref)
                            {
                                // The completion callback runs on the database thread, and the
                                // toast is shown through runLater so it is created on the FX
                                // thread.
                                Platform.runLater(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if(error==null)
                                        {
                                            (new MaterialToast("Existencia en '"+e.getName()+"' actualizada con éxito", 8000)).unhide();
                                        }
                                        else
                                        {
                                            (new MaterialToast("Hubo un error. Reinténtalo más tarde.", 7000)).unhide();
                                        }
                                    }
                                });
                            }
                        });
                        
                        // The menu closes right after the write is started, without waiting for
                        // the completion callback; success or failure is reported only by the
                        // toast.
                        menu.hideMenu();
                    }
                });
                menu.addNodeAsItem(existenciaField);
                existenciaField.setPadding(new Insets(12));
                menu.unhide();
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c
                                    , Object addedObject)
            {
                
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c
                                    , Object removedObject)
            {
                
            }
        };
        
        // Bound to the row's "name" property, which holds the warehouse key; the cell factory
        // below turns that key into the warehouse's display name.
        MaterialTableColumn<ExistenciaData, String> columna = new MaterialTableColumn<>("Almacén", 200, "name");
        columna.setCellFactory(column -> 
        {
            return new TableCell<ExistenciaData, String>()
            {
                @Override
                protected void updateItem(String item, boolean empty)
                {
                    super.updateItem(item, empty);
                    if(item != null && !empty)
                    {
                        System.err.println("kaka: "+item);
                        
                        // The key is looked up among the loaded warehouses, and the returned
                        // warehouse is used directly, so each inventory key is expected to match a
                        // loaded warehouse.
                        setText(FirebaseGlobal.findAlmacen(item).getName());
                        
                    }
                    else
                    {
                        setText(null);
                    }
                }
            };
        });
        MaterialTableColumn<ExistenciaData, Double> columnDouble = new MaterialTableColumn<>("Existencia", 160, "cantidad");
        columnDouble.setCellFactory(column ->
        {
            return new TableCell<ExistenciaData, Double>()
            {
                @Override
                protected void updateItem(Double item
                        , boolean empty)
                {
                    super.updateItem(item, empty);
                    if(item != null && !empty)
                    {
                        
                        // The unit suffix follows the article's sale type: "kg" for weight-sold
                        // articles and "piezas" otherwise, e.g. 2.5 renders as the generic format
                        // of 2.5 followed by " kg".
                        if(FirebaseGlobal.findArticle(artId).getTipoVenta().equals(Producto.TIPO_PESO))
                        {
                            setText(Focus.generico.format(item)+" kg");
                        }
                        else
                        {
                            setText(Focus.generico.format(item)+" piezas");
                        }
                    }
                    else
                    {
                        setText(null);
                    }
                }
            };
        });
        
        bodegaTable.getTable().getColumns().add(columna);
        bodegaTable.getTable().getColumns().add(columnDouble);
        
        bodegaTable.setBlue();
        
        // Keys of the existencia map are warehouse ids; the values are the deserialized
        // quantities.
        Set<String> existKeys = FirebaseGlobal.findArticle(artId).getExistenciaData().keySet();
        for(String k: existKeys)
        {
            // The deserialized value does not carry its own key, so the warehouse key is copied
            // into name for the "Almacén" column to read.
            FirebaseGlobal.findArticle(artId).getExistenciaData().get(k).setName(k); // set its name to make the table work
            bodegaTable.addItem(FirebaseGlobal.findArticle(artId).getExistenciaData().get(k));
        }
        
        setCustomContent(bodegaTable);
        
        setDialogWidth(600);
        setDialogHeight(600);
        
        // Registered only after the initial fill, so the first rows come from the loop above and
        // later database changes come through the listener.
        FirebaseGlobal.findArticle(artId).getExistenciaData().addListener(existListener);
    }
    
    /**
     * Any change to the map rebuilds every row rather than patching one entry. A refill in
     * FirebaseGlobal clears the map and then puts each warehouse, which fires several change
     * events in a row, each of which schedules its own rebuild.
     */
    private MapChangeListener existListener = new MapChangeListener()
    {
        @Override
        public void onChanged(MapChangeListener.Change change)
        {
            // The map is filled on the database's thread; the table is refilled on the FX thread
            Platform.runLater(() -> {
            // The null check guards against a change event that arrives while the table field is
            // still unassigned.
            if(bodegaTable != null)
            {
                bodegaTable.removeAllItems();
                Set<String> existKeys = FirebaseGlobal.findArticle(artId).getExistenciaData().keySet();
                for(String k: existKeys)
                {
                    // Same name fix-up as in the constructor, because values in the map are
                    // replaced with freshly deserialized objects on every refresh.
                    FirebaseGlobal.findArticle(artId).getExistenciaData().get(k).setName(k); // set its name to make the table work
                    bodegaTable.addItem(FirebaseGlobal.findArticle(artId).getExistenciaData().get(k));
                }
            }
            });
        }
    };

    @Override
    public void onPositiveButton()
    {
        // The single "Cerrar" button only closes the dialog; edits have already been written from
        // the row menu.
        this.dismiss();
    }

    @Override
    public void onDialogShown()
    {
        
    }

    @Override
    public void onDialogHidden()
    {
        // no necesito este listener ya no!!!
        FirebaseGlobal.findArticle(artId).getExistenciaData()
                .removeListener(existListener);
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event)
    {
        
    }

    @Override
    public void onDialogKeyPressed(KeyEvent event)
    {
        
    }
}
