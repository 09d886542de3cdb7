package com.lanteria.material.utils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialProgressBar;

import java.util.ArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Obtiene los datos, en tiempo real/sincronizados desde una referencia específica de Firebase. Se tienen que implementar los métodos para obtener la referencia Firebase y
 * la query con sus filtros.
 *
 * <p>
 * Nota: <br>
 * El tipo T debe ser un FirebaseObject, ya que a cada objeto obtenido se le asigna la clave de su nodo en Firebase.
 * @param <T> Tipo de objeto al cual se mapean los datos obtenidos.
*/

public abstract class FirebaseQuery<T> {
	
	//PROGRESS BAR
	private MaterialProgressBar bar;
	private BooleanProperty queryLoaded;
	private ObservableList<T> queryList;
	private MaterialFlowList<T> bindedList;

	
	/**
	 * Returns a new list holding the query items the comparator accepts, kept in step with later
	 * additions and removals of the query list.
	 */
	public ObservableList getBindedConditionalObservableList(ItemComparator<T> comparator) {
		return ObservableMerge.bindConditional(FXCollections.observableArrayList(), getQueryList(), comparator);
	}

	public MaterialProgressBar getProgressBar() {
		if (bar == null) {
			bar = new MaterialProgressBar();
			bar.setVisible(true);
		}
		return bar;
	}

	/**
	 * Created on first use. It starts false, and every change shows the progress bar while not
	 * loaded and hides it once loaded.
	 */
	public BooleanProperty queryLoadedProperty() {
		if (queryLoaded == null) {
			queryLoaded = new SimpleBooleanProperty(this, "queryLoaded");
			queryLoaded.set(false);
			queryLoaded.addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// Building the progress bar can throw ExceptionInInitializerError. It is
					// ignored so the loaded flag still changes. The flag is set from the database
					// thread, so the bar is changed on the JavaFX thread when the toolkit runs.
					Runnable show = () -> {
						try {
							getProgressBar().setVisible(!newValue);
						} catch (ExceptionInInitializerError e) {
						}
					};
					try {
						Platform.runLater(show);
					} catch (IllegalStateException ex) {
						show.run();
					}
				}
			});
		}
		return queryLoaded;
	}

	public boolean getQueryLoaded() {
		return queryLoadedProperty().get();
	}
	
	private void setQueryLoaded(boolean loaded) {
		queryLoadedProperty().set(loaded);
	}

	/**
	 * Obtiene la lista de todos los datos obtenidos en la Query
	 * @return la lista observable con los datos
	 */
	public ObservableList<T> getQueryList() {
		if (queryList == null) {
			queryList = FXCollections.observableArrayList();
		}
		

		return queryList;
	}


	/**
	 * Each ArrayList added through bindArrayList receives a one-time copy of the current query
	 * items. Later changes to the query list are not passed on to it.
	 */
	private ListChangeListener<ArrayList<T>> bindedArrayListListener = new ListChangeListener<ArrayList<T>>() {
		@Override
		public void onChanged(Change<? extends ArrayList<T>> c) {
			if (c.next()) {
				if (c.wasAdded()) {
					
						for (ArrayList<T> added : c.getAddedSubList()) {
							for (int i = 0; i < getQueryList().size(); i++) {

								added.add(getQueryList().get(i));
							}
						}
				}
				if (c.wasRemoved()) {
				}
			}
		}

	};

	private ObservableList<ArrayList<T>> bindedArrayList;

	public ObservableList<ArrayList<T>> getBindedArrayList() {
		if (bindedArrayList == null) {
			bindedArrayList = FXCollections.observableArrayList();
			bindedArrayList.addListener(bindedArrayListListener);
		}
		
		return bindedArrayList;
	}

	public void bindArrayList(ArrayList<T> list) {
		getBindedArrayList().add(list);
	}

	public ObservableList bindConditionalObservableList(ObservableList<T> list, ItemComparator<T> comparator) {
		return ObservableMerge.bindConditional(list, getQueryList(), comparator);
	}

	public ObservableList bindObservableListUI(ObservableList<T> list) {
		return ObservableMerge.mergeUI(list, getQueryList());
	}

	public ObservableList bindObservableList(ObservableList<T> list) {
		return ObservableMerge.merge(list, getQueryList());
	}

	public ObservableList bindObservableReversedList(ObservableList<T> list) {
		return ObservableMerge.mergeReversed(list, getQueryList());
	}

	/**
	 * Copies the current items into the flow list. Later changes reach it through onItemsInserted
	 * and onItemsRemoved while mainListener is attached by query().
	 */
	public void bindMaterialFlowList(MaterialFlowList<T> lista) {
		bindedList = lista;
		for (int i = 0; i < getQueryList().size(); i++) {
			bindedList.addItem(getQueryList().get(i));
		}
	}
	
	
	/**
	 * Forwards additions and removals of the query list to the onItems hooks on the JavaFX thread.
	 */
	private ListChangeListener<T> mainListener = new ListChangeListener<T>() {
		@Override
		public void onChanged(Change<? extends T> c) {
			if (c.next()) {
				if (c.wasRemoved()) {
					// The items are copied before runLater because a Change is only valid while
					// its listener runs.
					final ArrayList<T> data = new ArrayList<>();
					for (T d : c.getRemoved()) {
						data.add(d);
					}
					
					try {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								onItemsRemoved(data);
							}
						});
					} catch (IllegalStateException ex) {
						// Sin toolkit de JavaFX se notifica en el mismo hilo
						onItemsRemoved(data);
					}

				}
				if (c.wasAdded()) {
					
					final ArrayList<T> data = new ArrayList<>();
					for (T d : c.getAddedSubList()) {
						data.add(d);
					}
					
					try {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								onItemsInserted(data);
							}
						});
					} catch (IllegalStateException ex) {
						
						onItemsInserted(data);
					}

				}
			}
		}
	};
	
	private Class<T> type;
	
	public FirebaseQuery(Class<T> type ) {
		this.type = type;

	}

	/**
	 * Runs on the JavaFX thread when the toolkit is available, otherwise on the thread that
	 * changed the list.
	 */
	public void onItemsInserted(ArrayList<T> list) {
		if (bindedList!=null) {
			for (T item : list) {
				bindedList.addItem(item);
			}
		}
	}

	public void onItemsRemoved(ArrayList<T> list) {
		
		if (bindedList!=null) {
	
			for (T item : list) {
				for (int i = 0; i < bindedList.getItemCount(); i++) {
					T existing = bindedList.getItem(i);
			
					// Items must be FirebaseObject instances. Matching is by Firebase key, not
					// identity, because every snapshot maps to a new instance. Only the first
					// match is removed for each item.
					if (((FirebaseObject)existing).getKey().equals(((FirebaseObject)item).getKey())) {
						bindedList.removeItem(existing);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Crea la query con un receptor de cambios sobre la lista de datos.<br>
	 * <br>
	 * Clase para obtener datos en tiempo real/sincronizados desde la referencia Firebase especificada en getFirebaseReference().<br>
	 * Aplica los filtros de la Query obtenida en getQueryFilters().
	 * 
	 * @param type Tipo de objeto al cual se mapearán los datos obtenidos.
	 * @param listener Receptor de cambios.
	 */
	public FirebaseQuery(Class<T> type, ListChangeListener<T> listener) {
		this.type = type;
		// This listener is not touched by kill(), so it also sees the clear() done by reload().
		getQueryList().addListener(listener);
	}
	
        public void onItemChanged(T item) {}
    
	public abstract DatabaseReference getFirebaseReference();

	/**
	 * The list is emptied while mainListener is still attached, so a bound flow list drops the old
	 * items too. kill() then detaches everything, and query() reattaches the listeners and loads
	 * the data again.
	 */
	public void reload() {
		getQueryList().clear();
		kill();
		query();
	}

	/**
	 * Can be called when nothing is attached: q and ref are null-checked, and removing a list
	 * listener that is not registered has no effect.
	 */
	public void kill() {
		getQueryList().removeListener(mainListener);
		getBindedArrayList().removeListener(bindedArrayListListener);
		if (q != null) {
			q.removeEventListener(queryChildListener);

		}
		
		if (ref != null) {
			ref.removeEventListener(referenceChildListener);

		}
		
	}

	/**
	 * Obtiene la query a la referencia Firebase.
	 * @return la query con filtros, o null para escuchar toda la referencia
	 */
	public abstract Query getQueryFilters();


	private ChildEventListener referenceChildListener = new ChildEventListener() {
		@Override
		public void onChildAdded(DataSnapshot ds, String previousChildName) {
			// Child events are ignored until the one-off load has set queryLoaded. Firebase also
			// reports existing children through onChildAdded, and onDataChange adds those, so each
			// child appears once.
			if (getQueryLoaded()) {
				// A child that cannot be mapped to T is logged and skipped instead of ending the
				// callback with an exception.
				try {
					T t = ds.getValue(type);
					((FirebaseObject)t).setKey(ds.getKey());
					getQueryList().add(t);
				} catch (IllegalArgumentException ex) {
					System.err.println("QUERYLOG "+type.getName());
					ex.printStackTrace();
				}
			}

		}

		@Override
		public void onChildChanged(DataSnapshot ds, String previousChildName) {
			if (getQueryLoaded()) {
				T t = ds.getValue(type);
				((FirebaseObject)t).setKey(ds.getKey());
				// The existing instance is updated in place, so the list itself fires no change
				// event. The first entry with the same key is the one updated.
				for (T i : getQueryList()) {
					if (((FirebaseObject)i).getKey().equals(((FirebaseObject)t).getKey())) {
						((FirebaseObject)i).updateFromFirebase(t);
						break;
					}
				}

			}
		}

		@Override
		public void onChildRemoved(DataSnapshot ds) {
			if (getQueryLoaded()) {
				T t = ds.getValue(type);
				((FirebaseObject)t).setKey(ds.getKey());
				for (T i : getQueryList()) {
					if (((FirebaseObject)i).getKey().equals(((FirebaseObject)t).getKey())) {
						getQueryList().remove(i);
						break;
					}
				}
			}
		}

		@Override
		public void onChildMoved(DataSnapshot ds, String previousChildName) {

		}

		@Override
		public void onCancelled(DatabaseError de) {
			System.out.println("The firebase read failed: " + de.getCode());
		}



	};
	
	
	private ChildEventListener queryChildListener = new ChildEventListener() {
           
		@Override
		public void onChildAdded(DataSnapshot ds, String previousChildName) {
			if (getQueryLoaded()) {
				T t = ds.getValue(type);

				((FirebaseObject)t).setKey(ds.getKey());

				getQueryList().add(t);
                                System.out.println(t.getClass().toString());
			}

		}

		@Override
		public void onChildChanged(DataSnapshot ds, String previousChildName) {
			if (getQueryLoaded()) {
				T t = ds.getValue(type);
				((FirebaseObject)t).setKey(ds.getKey());
				for (T i : getQueryList()) {
					if (((FirebaseObject)i).getKey().equals(((FirebaseObject)t).getKey())) {
						((FirebaseObject)i).updateFromFirebase(t);
						// Only the filtered listener reports updates through onItemChanged.
						onItemChanged(i);
						break;
					}
				}

			}
		}

		@Override
		public void onChildRemoved(DataSnapshot ds) {
			if (getQueryLoaded()) {
				T t = ds.getValue(type);
				((FirebaseObject)t).setKey(ds.getKey());
				for (T i : getQueryList()) {
					if (((FirebaseObject)i).getKey().equals(((FirebaseObject)t).getKey())) {
						getQueryList().remove(i);
						break;
					}
				}
			}
		}

		@Override
		public void onChildMoved(DataSnapshot ds, String previousChildName) {

		}

		@Override
		public void onCancelled(DatabaseError de) {
			System.out.println("The firebase read failed: " + de.getCode());
		}

	};
	private Query q;
	private DatabaseReference ref;
      
	/**
	 * Carga los datos de la Query y escucha sus cambios posteriores.
	 */
	public void query() {

		// Detaching first means calling query() again does not stack a second set of listeners.
		kill();
		// Resetting to false shows the progress bar and mutes the child listeners until the
		// initial snapshot has been copied.
		setQueryLoaded(false);
		getQueryList().addListener(mainListener);
		getBindedArrayList().addListener(bindedArrayListListener);
		// The load below brings every child again, so the items of an earlier query() go first.
		getQueryList().clear();
		// ref is stored even when a filtered query is used, so kill() can always detach
		// referenceChildListener from it.
		ref = getFirebaseReference();

		// A null filter listens on the whole reference with referenceChildListener. Otherwise
		// the filtered query uses queryChildListener.
		if (getQueryFilters()!=null){
			q = getQueryFilters();
			q.addChildEventListener(queryChildListener);
			// The one-off value read fills the list with the children present now. It then sets
			// queryLoaded so the child listener takes over live changes.
			q.addListenerForSingleValueEvent(new ValueEventListener() {
				

				@Override
				public void onDataChange(DataSnapshot ds) {


					Iterable<DataSnapshot> children = ds.getChildren();
					children.forEach(new Consumer<DataSnapshot>() {

						@Override
						public void accept(DataSnapshot ds) {
							T t = ds.getValue(type);
							((FirebaseObject)t).setKey(ds.getKey());
							getQueryList().add(t);
						}
					});
					long numChildren = ds.getChildrenCount();
					// Set only after every child is added, so the progress bar hides once the list
					// is complete.
					setQueryLoaded(true);

					System.out.println(numChildren + " loaded rows, in list: " + getQueryList().size());
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					// Only logged. queryLoaded stays false, so the progress bar stays visible and
					// child events stay muted.
					System.out.println("The firebase read failed: "
							+ databaseError.getCode());
				}
			});
		}else{
			ref.addChildEventListener(referenceChildListener);
			ref.addListenerForSingleValueEvent(new ValueEventListener() {

				@Override
				public void onDataChange(DataSnapshot ds) {

					Iterable<DataSnapshot> children = ds.getChildren();
					children.forEach(new Consumer<DataSnapshot>() {

						@Override
						public void accept(DataSnapshot ds) {
							// In the unfiltered load, a child that fails to map is logged with its
							// raw value and skipped.
							try{
								T t = ds.getValue(type);
								((FirebaseObject)t).setKey(ds.getKey());
								
								getQueryList().add(t);
							}catch(IllegalArgumentException ex){
								System.err.println("QUERYLOG "+type.getName());
								System.out.println(ds.getValue());
								ex.printStackTrace();
								
							}

						}
					});
					ds.getChildrenCount();
					setQueryLoaded(true);
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					System.out.println("The firebase read failed: "
							+ databaseError.getCode());
				}
			});
		}
		
		


	}

	

	public ObservableList reloadConditionalList(ObservableList<T> list, ItemComparator<T> comparator) {
		return ObservableMerge.reloadConditional(list, getQueryList(), comparator);
	}

}
