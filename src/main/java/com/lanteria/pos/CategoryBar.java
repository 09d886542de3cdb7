/*
 * Shows the selectable category list: the all-categories sentinel first, then each non-medic
 * category as the database reports it. A child listener attached in the constructor receives
 * categories on the database's thread. It records each one in a static list shared by all bars and
 * queues the visible additions onto the FX thread. The selected item is exposed through a property
 * bound to the list selection. finish detaches the listener, and only added events are handled, so
 * changes and removals in the database do not reach the bar.
 */
package com.lanteria.pos;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class CategoryBar extends ListView<Category>
{

	/**
	 * Static list shared by every bar. It collects all added categories once each, including medic
	 * ones the bar hides, and nothing removes entries.
	 */
	private static ObservableList<Category> fullList;
	
	/**
	 * Created on the first call; every later call returns the same list.
	 */
	public static ObservableList<Category> getFullList()
	{
		if (fullList == null)
		{
			fullList = FXCollections.observableArrayList();
		}
		return fullList;
	}
	
	/**
	 * Left empty so calls to requestFocus do not move keyboard focus onto the bar.
	 */
	@Override
	public void requestFocus()
	{
		
	}
	
	public CategoryBar()
	{
		setId("category-drawer");
		setCellFactory(new Callback<ListView<Category>, ListCell<Category>>()
		{
			@Override
			public ListCell<Category> call(ListView<Category> param)
			{
				return new ListCell<Category>()
				{
					// Each cell keeps one label inside a padded, right-aligned box and reuses it
					// for whatever item it is given.
					Label text = new Label();
					HBox textBox = new HBox(text);
					
					{
						textBox.setPadding(new Insets(8)); // 8px padding
						textBox.setAlignment(Pos.CENTER_RIGHT);
					}
					
					@Override
					protected void updateItem(Category item, boolean empty) {
						super.updateItem(item, empty);

						// Empty or null cells clear the text but keep the graphic, so a reused
						// cell shows no stale name.
						text.setText((item != null) ? item.getName() : "");
						setGraphic(textBox);
					};
				};
			}
		});
		
		theItems = FXCollections.observableArrayList();
		setItems(theItems);
		setPrefHeight(2000);
		
		// The sentinel is added first so it stays at index 0, ahead of every database entry.
		theItems.add(Category.getTodas());
		
		catRef = Firebase.getReference("article-category");
		// Ordering by name makes the database report existing children in name order. Each one is
		// appended, so the list reads alphabetically after the sentinel, while categories arriving
		// later go to the end.
		catRef.orderByChild("name").addChildEventListener(categoryListener);
		
		// Selecting index 0 before binding makes the selected category start as the sentinel.
		getSelectionModel().select(0);
		selectedCategoryProperty().bind(getSelectionModel().selectedItemProperty());
	}
	
	private DatabaseReference catRef;
	private ObservableList<Category> theItems;
	
	private ChildEventListener categoryListener = new ChildEventListener() {
            
            // Adds categories as they arrive from Firebase; medic categories only go to the full list
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            	// Both key and id take the snapshot key, replacing any id stored in the record.
            	Category cat = snapshot.getValue(Category.class);
            	cat.setKey(snapshot.getKey());
            	cat.setId(snapshot.getKey());
            	
            	// Every bar receives every category, so the shared list takes each key once
            	if (getFullList().stream().noneMatch(c -> c.getKey().equals(cat.getKey())))
            		getFullList().add(cat);
            
            	// The bar's own items are on screen, so they change on the FX thread
            	if (!cat.getMedic())
            	{
            		Platform.runLater(() -> {
	            	theItems.add(cat);
	
	            	refresh();
            		});
            	}
           }

			@Override
			public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

			}

			@Override
			public void onChildRemoved(DataSnapshot snapshot) {

			}

			@Override
			public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

			}

			@Override
			public void onCancelled(DatabaseError error) {
				
			}
            
        };
        
        /**
         * Detaches the listener from the category node; without this call the bar keeps receiving
         * additions after it is discarded.
         */
        public void finish()
        {
        	System.out.println("Removing listener!");
        	catRef.removeEventListener(categoryListener);
        }
        
        private ObjectProperty<Category> selectedCategory;
        
        /**
         * The constructor binds this property to the selection model, so it follows whichever row
         * is selected.
         */
        public ObjectProperty<Category> selectedCategoryProperty() {
			if (this.selectedCategory == null) {
				this.selectedCategory = new SimpleObjectProperty(this,
						"selectedCategory");
			}
			return this.selectedCategory;
		}

		public void setSelectedCategory(Category val) {
			selectedCategoryProperty().set(val);
		}

		public Category getSelectedCategory() {
			return selectedCategoryProperty().get();
		}

}
