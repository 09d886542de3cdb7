/*
 * Applies a sale's line quantities to per-warehouse stock counts in the Firebase Realtime
 * Database, with one transaction per line, and reports the outcome of the whole batch.
 * incrementInventory and decrementInventory build one ProductoUpdater per line through
 * actualIncrement or actualDecrement. Each updater holds done, success and error flags, which the
 * instance methods increment and decrement set when their transaction completes. The static
 * methods fold those flags into JavaFX bindings. Once every line is done they call onSuccess, or
 * they reverse the committed lines with refixInventory and call onError. set writes an absolute
 * count without a transaction.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.utils.Firebase;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class InventoryUpdater {
    /**
     * The article whose count changes. increment and decrement read its source id or key, while
     * set reads only its key.
     */
    private Producto article;
    /**
     * Warehouse key. It is lowercased and trimmed before it becomes a path segment, so "Centro "
     * and "centro" reach the same node.
     */
    private String bodega;
    
    public static final int SUCCESS = 2;
    public static final int UNDONE = 1;
    public static final int ERROR = -1;
   
    public InventoryUpdater(Producto article, String bodega) {
        this.article = article;
        this.bodega = bodega;
    }
    

    
    /**
     * Replaces the stored count outright, with no transaction, and hands Firebase's completion for
     * that write to the listener. The path uses the article's own key even when it has a source
     * id, unlike increment and decrement.
     */
    public void set(int quantity, DatabaseReference.CompletionListener listener) {
        DatabaseReference inventoryRef = Firebase.getReference(
                "article-inventory/" + article.getKey() +"/" + bodega.toLowerCase().trim() + "/cantidad");
        inventoryRef.setValue(quantity, listener);
    }
    
    /**
     * Adds each line's quantity to the warehouse stock and calls callb once the batch ends. It
     * calls onSuccess if every line committed, otherwise it subtracts the committed lines again
     * and calls onError. callb may be null.
     */
    public static void incrementInventory(List<ProductoSale> lista, Almacen bodega, 
        InventoryUpdateCallback callb) {
        // Aggregate flags: donePeacful turns true once every line has finished, success once all
        // lines committed, and error as soon as any line failed.
        final BooleanProperty donePeacful = new SimpleBooleanProperty();
        final BooleanProperty error = new SimpleBooleanProperty();
        final BooleanProperty success = new SimpleBooleanProperty();
        
        // These three listeners only log to the console; none of them reaches callb.
        error.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Platform.runLater(new Runnable() {                     
                        @Override
                        public void run() {
                        }
                    });
                    System.err.println("Error while updating inventory!!!");
                }
            }
        });
        success.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Platform.runLater(new Runnable() {                     
                        @Override
                        public void run() {
                         }
                     });
                    
                    System.err.println("Every inventory was saved!!!");
                }
            }
        });                
        donePeacful.addListener(new ChangeListener<Boolean>() {                        
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Platform.runLater(new Runnable() {                     
                        @Override
                        public void run() {
                        }
                    });
                    
                }
            }
        });        
        try {
            // Starts every line's transaction before any binding exists. A zero-quantity line
            // comes back already done and successful.
            ObservableList<ProductoUpdater> list = actualIncrement(lista, bodega);
            BooleanBinding bind = null;
            BooleanBinding success_ = null;
            BooleanBinding error_ = null;            
            // An empty list leaves all three bindings null. Nothing is bound, donePeacful stays
            // false, and callb is never called.
            if (list.size() > 0) {
                // Seeding with a constant true (false for the OR chain) lets the loop treat every
                // element alike. With two lines this is true AND done0 AND done1, which turns true
                // only after both transactions complete.
                bind = new SimpleBooleanProperty(true).and(list.get(0).doneProperty());
                for (int i=1; i<list.size(); i++) {
                    bind = bind.and(list.get(i).doneProperty());
                }
                
                BooleanBinding succ = new SimpleBooleanProperty(true).and(list.get(0).successProperty());
                for (int i=1; i<list.size(); i++) {
                    succ = succ.and(list.get(i).successProperty());
                }
                success_ = succ;
                
                // error_ is true as soon as one line fails, even while others are still running.
                // The checkers below also wait for donePeacful.
                BooleanBinding or = new SimpleBooleanProperty(false).or(list.get(0).errorProperty());
                for (int i=1; i< list.size(); i++) {
                    or = or.or(list.get(i).errorProperty());
                }
                error_ = or;
            }            
            
            // Each line sets either error or success before done, so for a finished batch exactly
            // one of successChecker and errorChecker turns true.
            BooleanBinding successChecker = donePeacful.and(success);
            // The listener runs on any change of the checker and does not read the new value. The
            // flags in this class are only ever set to true after creation, so the change seen is
            // to true.
            successChecker.addListener(new ChangeListener<Boolean>(){
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, 
                    Boolean t, Boolean t1) {
                    if (callb != null)
                        callb.onSuccess();
                }    
            });
                
            BooleanBinding errorChecker = donePeacful.and(error);
            errorChecker.addListener(new ChangeListener<Boolean>(){
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, 
                    Boolean t, Boolean t1) {
                    // Passing false reverses with decrement: lines that committed their increment
                    // lose that quantity again, and lines whose own transaction failed are left
                    // alone.
                    refixInventory(list, bodega, false);
                    System.err.println("Refixing cancel the VENTA");                    
                    if (callb != null)
                        callb.onError();
                }    
            });
                
            if (error_ != null)
                error.bind(error_);
            if (success_ != null)
                success.bind(success_);
            // donePeacful is bound last so that error and success already carry their bound values
            // when it turns true. This matters when every line had zero quantity and finished
            // before the bindings existed.
            if (bind != null)
                donePeacful.bind(bind);
            // Bindings listen weakly. Each line's done flag, held by its running transaction,
            // holds both checkers until it is set, so a garbage collection cannot drop them first.
            for (ProductoUpdater p : list)
                p.doneProperty().addListener(o -> { successChecker.get(); errorChecker.get(); });
        } catch (NullPointerException ex) {
            // Reached if, for example, FirebaseGlobal.findArticle returns null for a sale key and
            // increment reads through it. callb is not called in that case.
            System.out.println("EXCEPTION: " +  ex.getMessage());
        }
    }
    
    /**
     * Subtracts each line's quantity from the warehouse stock. With strict inventory, a line that
     * would go below zero aborts, which makes the batch add back the committed lines through
     * refixInventory and then call onError.
     */
    public static void decrementInventory(List<ProductoSale> lista, Almacen bodega, 
        InventoryUpdateCallback callb) {
        final BooleanProperty donePeacful = new SimpleBooleanProperty();
        final BooleanProperty error = new SimpleBooleanProperty();
        final BooleanProperty success = new SimpleBooleanProperty();
        
        error.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Platform.runLater(new Runnable() {                     
                        @Override
                        public void run() {
                        }
                    });
                    System.err.println("Error while updating inventory!!!");
                }
            }
        });
        success.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Platform.runLater(new Runnable() {                     
                        @Override
                        public void run() {
                         }
                     });
                    
                    System.err.println("Every inventory was saved!!!");
                }
            }
        });                
        donePeacful.addListener(new ChangeListener<Boolean>() {                        
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    Platform.runLater(new Runnable() {                     
                        @Override
                        public void run() {
                        }
                    });
                    
                }
            }
        });        
        try {
            ObservableList<ProductoUpdater> list = actualDecrement(lista, bodega);
            BooleanBinding bind = null;
            BooleanBinding success_ = null;
            BooleanBinding error_ = null;            
            if (list.size() > 0) {
                bind = new SimpleBooleanProperty(true).and(list.get(0).doneProperty());
                for (int i=1; i<list.size(); i++) {
                    bind = bind.and(list.get(i).doneProperty());
                }
                
                BooleanBinding succ = new SimpleBooleanProperty(true).and(list.get(0).successProperty());
                for (int i=1; i<list.size(); i++) {
                    succ = succ.and(list.get(i).successProperty());
                }
                success_ = succ;
                
                BooleanBinding or = new SimpleBooleanProperty(false).or(list.get(0).errorProperty());
                for (int i=1; i< list.size(); i++) {
                    or = or.or(list.get(i).errorProperty());
                }
                error_ = or;
            }            
            
            BooleanBinding successChecker = donePeacful.and(success);
            successChecker.addListener(new ChangeListener<Boolean>(){
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, 
                    Boolean t, Boolean t1) {
                    if (callb != null)
                        callb.onSuccess();
                }    
            });
                
            BooleanBinding errorChecker = donePeacful.and(error);
            errorChecker.addListener(new ChangeListener<Boolean>(){
                @Override
                public void changed(ObservableValue<? extends Boolean> ov, 
                    Boolean t, Boolean t1) {
                    // Passing true reverses with increment. Example: line A of 2 commits and line
                    // B of 3 aborts for low stock. A gets 2 added back, and B is skipped because
                    // its error flag is set.
                    refixInventory(list, bodega, true);
                    if (callb != null)
                        callb.onError();
                }    
            });
                
            if (error_ != null)
                error.bind(error_);
            if (success_ != null)
                success.bind(success_);
            if (bind != null)
                donePeacful.bind(bind);
            // Bindings listen weakly. Each line's done flag, held by its running transaction,
            // holds both checkers until it is set, so a garbage collection cannot drop them first.
            for (ProductoUpdater p : list)
                p.doneProperty().addListener(o -> { successChecker.get(); errorChecker.get(); });
        } catch (NullPointerException ex) {
            System.out.println("EXCEPTION: " +  ex.getMessage());
        }
        
    }    
    /**
     * Builds one ProductoUpdater per sale line, in list order, each with its own error and success
     * flags. Each line's increment starts as the loop reaches it, so transactions are already
     * running when the list returns.
     */
    private static ObservableList<ProductoUpdater> actualIncrement(List<ProductoSale> list, Almacen bodega) {        
        ObservableList<ProductoUpdater> updaters = FXCollections.observableArrayList();
        
        for (int i=0; i<list.size(); i++) {
            final BooleanProperty error = new SimpleBooleanProperty();
            final BooleanProperty success = new SimpleBooleanProperty();
            
            final ProductoSale sale = list.get(i);            
            // The sale's key is looked up to get the full article, whose source id, key and
            // description increment uses.
            Producto original = FirebaseGlobal.findArticle(sale.getKey());
            
            BooleanProperty done =
                    new InventoryUpdater(original, bodega.getKey()).
                      increment(error, success, sale.getCantidad(), new TransactionSuccessCallback<Producto>() {
                @Override
                public void onTransactionComplete(Producto object, boolean success) {
                     if (!success) {
                         Platform.runLater(new Runnable() {
                             @Override
                             public void run() {
                                 System.err.println("Null exception when saving inventory!");                               
                             }
                         });
                         
                     } else {
                         System.err.println("INVENTORY SUCCESS: " + object.getKey());
                     }
                }
            });
            updaters.add(new ProductoUpdater(sale, done, error, success));
        }
        
        return updaters;
    }
    
    /**
     * Mirrors actualIncrement but starts a decrement for each line.
     */
    private static ObservableList<ProductoUpdater> actualDecrement(List<ProductoSale> list, Almacen bodega) {
        ObservableList<ProductoUpdater> updaters = FXCollections.observableArrayList();
        
        for (int i=0; i<list.size(); i++) {
            final BooleanProperty error = new SimpleBooleanProperty();
            final BooleanProperty success = new SimpleBooleanProperty();
            
            final ProductoSale sale = list.get(i);            
            Producto original = FirebaseGlobal.findArticle(sale.getKey());
            
            
            BooleanProperty done =
                    new InventoryUpdater(original, bodega.getKey()).
                      decrement(error, success, sale.getCantidad(), new TransactionSuccessCallback<Producto>() {
                @Override
                public void onTransactionComplete(Producto object, boolean success) {
                     if (!success) {
                         Platform.runLater(new Runnable() {
                             @Override
                             public void run() {
                                 System.err.println("Null exception when saving inventory!");                               
                             }
                         });
                         
                     } else {
                         System.err.println("INVENTORY SUCCESS: " + object.getKey());
                     }
                }
            });
            updaters.add(new ProductoUpdater(sale, done, error, success));
        }
        
        return updaters;
    }
    
    
    public BooleanProperty decrement(
            final BooleanProperty error, final BooleanProperty success,            
            final double quantity,
            final TransactionSuccessCallback callback) {
        // Stock is kept under the source article id when one is set, otherwise under the article's
        // own key.
        final String artId = (article.getArticleSourceId() != null) ? 
                article.getArticleSourceId() : article.getKey();
        
        final BooleanProperty doneProperty = new SimpleBooleanProperty();
        doneProperty.set(false);
        
        // A zero quantity touches no data. done and success are set before return, so the line
        // counts as committed.
        if (quantity != 0) {
            DatabaseReference inventoryRef = Firebase.getReference(
                "article-inventory/" + artId +"/" + bodega.toLowerCase().trim() + "/cantidad");
        

            System.out.println("REF: " + inventoryRef.toString());

            inventoryRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    System.err.println("Transaction: " + artId);
                    // A missing node reads as null. Firebase may call this handler more than once
                    // while committing the transaction.
                    Double currentValue = mutableData.getValue(Double.class);
                    if (currentValue == null) {
                        // In strict mode a missing node aborts. Otherwise the node is created at
                        // minus the quantity, for example -3 for 3 sold.
                        if (FirebaseGlobal.getStrictInventory()) {
                            return Transaction.abort();
                        } else {
                            mutableData.setValue(-quantity);
                            System.err.println("Mutable: " + mutableData.getValue().toString());                        
                            return Transaction.success(mutableData);
                        }
                    } else {
                        if (FirebaseGlobal.getStrictInventory()) {
                            // Example: stock 5 and quantity 3 gives 2. Quantity 7 aborts in strict
                            // mode and writes -2 otherwise.
                            if ((currentValue-quantity) >= 0) {
                                mutableData.setValue(currentValue-quantity);

                                System.err.println("Mutable: " + mutableData.getValue().toString());
                                return Transaction.success(mutableData);
                            } else {
                                // NOT ENOUGH INVENTORY!!
                                return Transaction.abort();
                            }
                        } else {
                            mutableData.setValue(currentValue-quantity);
                            System.err.println("Mutable: " + mutableData.getValue().toString());                        
                            return Transaction.success(mutableData);
                        }
                    }         
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // The flags are set on the FX thread, where the caller builds the bindings
                    // that watch them, so no change is missed. Done is set after error or success,
                    // so a batch that ends sees this line's outcome.
                    Platform.runLater(() -> {
                    System.err.println("Commited: " + committed);
                    if (!committed) {
                        if (callback != null)
                            callback.onTransactionComplete(article, false);
                        if (error != null)
                            error.set(true);
                    } else {
                        if (success != null)
                            success.set(true);
                        if (callback != null)
                            callback.onTransactionComplete(article, true);
                    }
                    doneProperty.set(true);
                    });
                }
            });
        } else {
            doneProperty.set(true);
            if (success != null)
                success.set(true);
        }
        return doneProperty;
    }
    
    /**
     * Undoes the committed lines of a finished batch. Each line whose error flag is false gets the
     * opposite change: adding when increment is true, subtracting when it is false. The reversals
     * pass null flags and callback, so their own outcome is not reported, and in strict mode a
     * reversing decrement may itself abort.
     */
    private static void refixInventory(ObservableList<ProductoUpdater> list, Almacen bodega, boolean increment) {
        for (ProductoUpdater up : list) {
            if (!up.errorProperty().get()) {
                ProductoSale sale = up.getSale();
                if (increment)
                    new InventoryUpdater(sale, bodega.getKey()).
                        increment(null, null, sale.getCantidad(), null);
                else
                    new InventoryUpdater(sale, bodega.getKey()).
                        decrement(null, null, sale.getCantidad(), null);
            }
        }
    }
    
    /**
     * Adds the quantity in one transaction and returns a done flag for the caller to watch. error
     * and success may each be null and are set on completion. Strict inventory plays no part here,
     * so an error comes only from a failed commit.
     */
    public BooleanProperty increment(final BooleanProperty error, final BooleanProperty success,            
        final double quantity, final TransactionSuccessCallback callback) {
        final String artId = (article.getArticleSourceId() != null) ? 
                article.getArticleSourceId() : article.getKey();
        
       final BooleanProperty doneProperty = new SimpleBooleanProperty();
        doneProperty.set(false);
        if (quantity != 0) {
            DatabaseReference inventoryRef = Firebase.getReference(
                "article-inventory/" + artId +"/" + bodega.toLowerCase().trim() + "/cantidad");
            

            System.out.println("Increment REF: " + inventoryRef.toString());
            inventoryRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    System.err.println("Transaction: " + artId);
                    Double currentValue = mutableData.getValue(Double.class);
                    // A missing node starts at the quantity. An existing one is added to, for
                    // example 4 plus 2.5 gives 6.5.
                    if (currentValue == null) {
                        mutableData.setValue(quantity);
                        System.err.println("Set value " + quantity + " to " + article.getDescription());
                        return Transaction.success(mutableData);
                    } else {
                        mutableData.setValue(currentValue + quantity);
                        System.err.println("Incremented value " + quantity + " to " + article.getDescription());
                        System.err.println("Mutable: " + mutableData.getValue().toString());                        
                        return Transaction.success(mutableData);
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    Platform.runLater(() -> {
                    System.err.println("Commited: " + committed);
                    // On failure the callback runs before error is set; on success, success is set
                    // before the callback runs. done follows in both cases.
                    if (!committed) {
                        if (callback != null)
                            callback.onTransactionComplete(article, false);
                        if (error != null)
                            error.set(true);
                    } else {
                        if (success != null)
                            success.set(true);
                        if (callback != null)
                            callback.onTransactionComplete(article, true);
                    }
                    doneProperty.set(true);
                    });
                }
            });
        } else {
            // Zero quantity is handled as in decrement: no transaction, and already done and
            // successful on return.
            doneProperty.set(true);
            if (success != null)
                success.set(true);
        }
        return doneProperty;
    }
}
