package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebasePrimitiveQuery;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.utilities.Fecha;

/**
 * Esta clase determina que queries de la base de datos seran globales al programa.
 */
public class FirebaseGlobal
{
    /**
     * Set only by a successful matchUser and never cleared here; it stays null until someone logs
     * in.
     */
    private static Usuario current;
    
    public static Usuario getCurrent()
    {
        return current;
    }
    
    public static boolean existsUser(String u)
    {
        // Searches the loaded user list; the first call also creates and starts the user query,
        // and until it loads the list may still be empty.
        for(Usuario q: getUsuarioQuery().getQueryList())
        {
            // A renamed user keeps its record under its first name, so that name is taken too.
            if(q.getUsername().equals(u) || u.equals(q.getKey()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Whether the name is another user's than the one being edited, whose own name and first
     * name stay free for it; a null user is a new one.
     */
    public static boolean existsUser(String u, Usuario editing)
    {
        // && binds tighter than ||, so this reads "editing is null, or u is neither the edited
        // user's name nor its key", and then u must exist. Example: while editing a user with key
        // "ana" renamed to "anita", both "ana" and "anita" return false, while another existing
        // name returns true.
        return (editing == null || !u.equals(editing.getUsername()) && !u.equals(editing.getKey())) && existsUser(u);
    }
    
    /**
     * Compares username and password by plain equality. As a side effect, the first match becomes
     * the current user; a failed match returns null and leaves the previous current user in place.
     */
    public static Usuario matchUser(String u, String p)
    {
        for(Usuario q: getUsuarioQuery().getQueryList())
        {
            if(q.getUsername().equals(u) && q.getPassword().equals(p))
            {
                current = q;
                return q;
            }
        }
        return null;
    }
    
    
    /**
     * Each query field follows the same pattern: it is null until its getter first runs, and is
     * then reused for the life of the program.
     */
    private static FirebaseQuery<Category> categoryQuery;

    public static FirebaseQuery<Category> getCategoryQuery()
    {
        if(categoryQuery == null)
        {
            categoryQuery = new FirebaseQuery<Category>(Category.class)
            {
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    return Firebase.getReference("article-category");
                }

                @Override
                public Query getQueryFilters()
                {
                    return null;
                }
            };
            // query() starts listening as soon as the query is built, so callers receive a query
            // that is already loading.
            categoryQuery.query();
        }
        
        return categoryQuery;
    }
    
    private static FirebaseQuery<Usuario> usuarioQuery;

    public static FirebaseQuery<Usuario> getUsuarioQuery()
    {
        if(usuarioQuery == null)
        {
            usuarioQuery = new FirebaseQuery<Usuario>(Usuario.class)
            {
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    return Firebase.getReference("usuarios");
                }

                @Override
                public Query getQueryFilters()
                {
                    return null;
                }
            };
            usuarioQuery.query();
        }
        
        return usuarioQuery;
    }
    
    /**
     * Linear search by database key over the loaded products. It returns null when no product has
     * that key, including while the product query has not loaded yet.
     */
    public static Producto findArticle(String id)
    {
        for(Producto a: getArticleQuery().getQueryList())
        {
            if(a.getKey().equals(id))
            {
                return a;
            }
        }
        return null;
    }
    
    public static Producto findArticleByCode(String codigo)
    {
        // Apostrophes are turned into hyphens before a case-insensitive comparison, so "ab'12"
        // matches a stored code "AB-12".
        codigo = codigo.replace("'", "-");
        for(Producto a: getArticleQuery().getQueryList())
        {
            if(a.getCodigo().equalsIgnoreCase(codigo))
            {
                return a;
            }
        }
        return null;
    }
    
    private static FirebaseQuery<Cambio> cambiosQuery;
    /**
     * Only the first call builds the query, so its start date is the fecha passed then; later
     * calls return the same query whatever date they pass.
     */
    public static FirebaseQuery<Cambio> getCambiosQuery(Fecha fecha)
    {
        if(cambiosQuery == null)
        {
            cambiosQuery =  new FirebaseQuery<Cambio>(Cambio.class)
            {
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    return Firebase.getReference("cambios-precios");
                }

                @Override
                public Query getQueryFilters()
                {
                    // Orders price changes by their timeStamp child and keeps those at or after
                    // the given date's timestamp.
                    return Firebase.getReference("cambios-precios").orderByChild("timeStamp").startAt(fecha.getTimestamp());
                }
            };
            
            cambiosQuery.query();
        }
        
        return cambiosQuery;
    }
    /**
     * Esto es indispensable, pues tiene que ver con el control de las
     * existencias de todos los productos.
     */
    private static FirebaseQuery<Almacen> almacenQuery;

    /**
     * Warehouses are needed to show stock: warehouse keys are the keys of every product's
     * existencia map.
     */
    public static FirebaseQuery<Almacen> getAlmacenQuery()
    {
        if(almacenQuery == null)
        {
            almacenQuery = new FirebaseQuery<Almacen>(Almacen.class)
            {
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    return Firebase.getReference("almacenes");
                }

                @Override
                public Query getQueryFilters()
                {
                    return null;
                }
            };
            
            almacenQuery.query();
        }
        
        return almacenQuery;
    }
    /**
     * Se encuentra almacén por su id
     */
    public static Almacen findAlmacen(String id)
    {
        // Linear search by key over the loaded warehouses; it returns null for an unknown key or
        // before the warehouse query has loaded.
        for(Almacen a : getAlmacenQuery().getQueryList())
        {
            if(a.getKey().equals(id)) // compare IDs
            {
                return a;
            }
        }
        return null;
    }
    
    /**
     * Created lazily with the SimpleBooleanProperty default of false until the database value
     * arrives.
     */
    private static BooleanProperty strictInventory;
    public static BooleanProperty strictInventoryProperty()
    {
        if(strictInventory == null)
        {
            strictInventory = new SimpleBooleanProperty(FirebaseGlobal.class, "strictInventory");
            // Every actual change of the value is written back asynchronously; setting the value
            // it already holds fires no change and causes no write.
            strictInventory.addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable
                        , Boolean oldValue
                        , Boolean newValue)
                {
                    Firebase.getReference("strict-inventory").setValueAsync(newValue);
                }
            });
        }
        return strictInventory;
    }
    
    public static void setStrictInventory(boolean val)
    {
        strictInventoryProperty().set(val);
    }
    
    public static boolean getStrictInventory()
    {
        return strictInventoryProperty().get();
    }
    
    /**
     * Cuando no queremos la clase de deserializacion, o simplemente no la necesitamos,
     * entonces podemos hacer ciertos querys primitivos como este.
     */
    public static void initSettings()
    {
        // Reads a single Boolean with no model class and pushes each new value into the property.
        // A value that differs from the current one is therefore also written back through the
        // property's listener.
        FirebasePrimitiveQuery<Boolean> query = new FirebasePrimitiveQuery<Boolean>(Boolean.class)
        {
            @Override
            public void onObjectChanged(Boolean newObject)
            {
                setStrictInventory(newObject);
            }

            @Override
            public String getFirebaseReference()
            {
                // The path is built from the current universe name in lower case, with the setting
                // stored under it.
                return R.getUniversoActual().toLowerCase() + "/strict-inventory";
            }
        };
        
        query.query();
    }
    
    /**
     * Starts the warehouse, product, provider, environment and category queries plus the settings
     * listener. The user and price-change queries are not started here; they start on first use.
     */
    public static void initAll()
    {
        getAlmacenQuery();
        getArticleQuery();
        getProviderQuery();
        getEnvironmentQuery();
        getCategoryQuery();
        
        // auxiliares
        initSettings();
    }
    
    private static FirebaseQuery<Provider> providerQuery;
    
    public static FirebaseQuery<Provider> getProviderQuery()
    {
        if(providerQuery == null)
        {
            providerQuery = new FirebaseQuery<Provider>(Provider.class)
            {
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    return Firebase.getReference("providers");
                }

                @Override
                public Query getQueryFilters()
                {
                    return null;
                }
            };
            
            providerQuery.query();
        }
        return providerQuery;
    }
    
    private static FirebaseQuery<Environment> envQuery;
    public static FirebaseQuery<Environment> getEnvironmentQuery()
    {
        if(envQuery == null)
        {
            envQuery = new FirebaseQuery<Environment>(Environment.class)
            {
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    // Builds the reference directly from the default FirebaseDatabase instance
                    // instead of through the Firebase helper used by the other queries.
                    return FirebaseDatabase.getInstance().getReference("environments");
                }

                @Override
                public Query getQueryFilters()
                {
                    return null;
                }
            };
            
            envQuery.query();
        }
        
        return envQuery;
    }
    
    private static FirebaseQuery<Producto> articleQuery;    
    public static FirebaseQuery<Producto> getArticleQuery()
    {
        if(articleQuery == null)
        {
            articleQuery = new FirebaseQuery<Producto>(Producto.class)
            {
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    return Firebase.getReference("productos");
                }

                @Override
                public Query getQueryFilters()
                {
                    return null;
                }
                
                // Each newly inserted product gets its own listener on its inventory node. Every
                // snapshot clears the product's existencia map and refills it from the children,
                // so warehouses removed from the database disappear too. A missing node leaves the
                // map empty.
                @Override
                public void onItemsInserted(ArrayList<Producto> list)
                {
                    for(Producto art: list)
                    {
                        // escucha las existencias de cada articulo insertado
                        DatabaseReference ref = Firebase.getReference("article-inventory/"+art.getKey());
                        ref.addValueEventListener(new ValueEventListener()
                        {
                            @Override
                            public void onDataChange(DataSnapshot ds)
                            {
                                if(ds.exists())
                                {
                                    // Clearing first means the map always mirrors the latest
                                    // snapshot exactly, at the cost of one change event per
                                    // removal and per put for anyone observing it.
                                    art.getExistenciaData().clear(); // Limpiamos existencia vieja
                                    for(DataSnapshot child: ds.getChildren())
                                    {
                                        ExistenciaData value = child.getValue(ExistenciaData.class);
                                        // The child key is the warehouse id; the deserialized
                                        // value does not hold it, which is why readers copy it
                                        // into the name themselves.
                                        art.getExistenciaData().put(child.getKey(), value);
                                    }

                                }
                                else
                                {
                                    art.getExistenciaData().clear(); // Limpiamos existencia vieja
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError de)
                            {
                                System.err.println("Error when querying existencia for article "+art.getKey()
                                            +". "+de.getMessage());
                            }
                        });
                    }
                }
            };
            
            articleQuery.queryLoadedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable
                        , Boolean oldValue
                        , Boolean newValue)
                {
                    
                }
            });
            
            // Started only after the insertion hook and the loaded-listener are in place.
            articleQuery.query();
        }
        return articleQuery;
    }
    
    /**
     * Asegurarse de que el query está cargado! para que de ahi se sacen
     * los articulos.
     */
    public static void queryExistencias()
    {
        // Runs the same clear-and-refill logic for every product currently in the list. As its
        // javadoc says, it has to run after the product query has loaded, or it covers only the
        // products present so far.
        for(Producto art : getArticleQuery().getQueryList())
        {
            DatabaseReference ref = Firebase.getReference("article-inventory/"+art.getKey());
            ref.addValueEventListener(new ValueEventListener()
            {
                @Override
                public void onDataChange(DataSnapshot ds)
                {
                    if(ds.exists())
                    {
                        art.getExistenciaData().clear(); // Limpiamos existencia vieja
                        for(DataSnapshot child: ds.getChildren())
                        {
                            ExistenciaData value = child.getValue(ExistenciaData.class);
                            art.getExistenciaData().put(child.getKey(), value);
                        }
                        
                    }
                    else
                    {
                        art.getExistenciaData().clear(); // Limpiamos existencia vieja
                    }
                }

                @Override
                public void onCancelled(DatabaseError de)
                {
                    System.err.println("Error when querying existencia for article "+art.getKey()
                                +". "+de.getMessage());
                }
            });
        }
    }
}
