/*
 * Shows a filterable, sorted grid of product cards and hands user actions on them to subclass
 * hooks. The constructor binds the item list to the shared article query. A FilteredList narrows
 * it by the description and category properties, and a SortedList orders the result and feeds a
 * ControlsFX GridView. Each cell builds its card once and rebinds its views whenever it is given
 * another product; the card's add button asks for a quantity before calling onItemAddPressed. The
 * selected product and the count of visible items are exposed as properties, and activate runs on
 * the FX thread two seconds after each change of the query's loaded flag.
 */
package com.lanteria.pos;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyDisplayText;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;

import impl.org.controlsfx.skin.GridViewSkin;

import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;
import org.utilities.Focus;
import org.utilities.StringTrimmer;

/**
 * Subclasses supply the three hooks; this class only decides when onItemAddPressed and
 * onItemInfoPressed are called and with which product and amount.
 */
public abstract class CompraGrid extends BorderPane {

	/**
	 * The second constructor argument true asks JavaFX to load the image in the background instead
	 * of blocking class initialisation.
	 */
	private static Image PLACEHOLDER_IMAGE = new Image("/com/lanteria/pos/resources/images/default-placeholder.png", true);

	/**
	 * Created lazily by getItemList. The constructor binds it to the article query, and the
	 * filtered and sorted views are built on top of it, so code should edit this list, not those
	 * views.
	 */
	private ObservableList<Producto> itemList;
	private ObjectProperty<Producto> selectedArticle;
	/**
	 * The empty requestFocus override means focus requests made through this method never move
	 * focus onto the grid.
	 */
	private GridView<Producto> grid = new GridView<Producto>(){
		@Override
		public void requestFocus() {
			// focus requests are ignored
		}

	};

	/**
	 * Holds the size of sortedList, which is the number of products passing the current filter. It
	 * is refreshed on additions and removals and by activate.
	 */
	private IntegerProperty filterCounter;

	/**
	 * For TIPO_PESO products the amount is the kilos typed, always above 0. For the other types it
	 * is a whole number, floored, that is at least 1.
	 */
	public abstract void onItemAddPressed(Producto item, double amount);

	public abstract void onItemInfoPressed(Producto item);

	public abstract void onItemClicked(Producto item, MouseEvent event);

	public ObservableList<Producto> getItemList() {
		if(itemList == null){
			itemList = FXCollections.observableArrayList();
		}
		return itemList;
	}

	/**
	 * Builds the button box for one card. The handlers read the product from artPane's user data
	 * at click time, so the same buttons keep working when a recycled cell shows another product.
	 * Only the add button goes into the returned box.
	 */
	private VBox getDefaultButtons(final Pane artPane) {
		MaterialFloatingButton addButton = new MaterialFloatingButton("ic_plus");
		addButton.setColorCode(MaterialColor.material.GREEN);
		MaterialFloatingButton infoButton = new MaterialFloatingButton("ic_search");
		infoButton.setColorCode(MaterialColor.material.INDIGO);

		addButton.setMini(true);

		infoButton.setMini(true);
		infoButton.getStyleClass().add("action-button");


		infoButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// updateItem stores the product as user data. A null value means no product is
				// shown, and the press then does nothing.
				Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;
				if(item != null){
					setSelectedArticle(item);
					onItemInfoPressed(item);
				}
			}
		});


		addButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				final Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;
				if(item != null){

					setSelectedArticle(item);
					// A new dropdown anchored to the add button is built on each press, so the
					// quantity always starts fresh.
					final MaterialDropdownMenu addMenu = new MaterialDropdownMenu(addButton);
					// The prompt defaults to kilos, which covers TIPO_PESO and any unrecognised
					// sale type.
					String val = "Kilos por agregar";
					if(item.getTipoVenta().equals(Producto.TIPO_PIEZA)){
						val = "Piezas por agregar";
					}
					else if(item.getTipoVenta().equals(Producto.TIPO_BOLSA)){
						val = "Bolsas por agregar";
					}
					final MoneyTextField piezasField = new MoneyTextField(val);
					piezasField.setPrefWidth(400);
					piezasField.setPadding(new Insets(8,16,8,16));
					// The field starts at one unit, so pressing Enter at once adds a single piece
					// or one kilo.
					piezasField.setText("1");
					piezasField.setFocusFormat(Focus.entero);

					piezasField.setOnAction(new EventHandler<ActionEvent>() {

						@Override
						public void handle(ActionEvent event) {
							// Weight sales accept fractions: 0.25 is passed on as 0.25. Other
							// types need at least 1 and are floored, so 2.7 becomes 2.0 and 0.5
							// shows the toast. On rejection the menu stays open for another try.
							if(item.getTipoVenta().equals(Producto.TIPO_PESO)){
								if(piezasField.getValue() > 0){
									onItemAddPressed(item, piezasField.getValue());
									addMenu.hideMenu();
								}else {
									new MaterialToast("Agrega más de 0 kg de peso").unhide();
								}
							}
							else {
								if(piezasField.getValue() >= 1){
									onItemAddPressed(item, Math.floor(piezasField.getValue()));
									addMenu.hideMenu();
								}else {
									new MaterialToast("Agrega al menos una pieza").unhide();
								}
							}
						}
					});

					addMenu.addNodeAsItem(piezasField);
					addMenu.unhide();
				}
			}
		});
		addButton.getStyleClass().add("action-button");
		VBox infoBox = new VBox(infoButton);

		infoBox.setPadding(new Insets(12,0,12,0));

		VBox defaultButtons = new VBox(addButton);

		defaultButtons.setPadding(new Insets(12,8,12,8));
		return defaultButtons;
	}

	//===================
	// ! Selected Item
	//===================

	public ObjectProperty<Producto> selectedArticleProperty() {
		// Created on first use with this grid as bean and "selectedArticle" as name. The setter
		// and getter go through this method, so it never returns null.
		if (selectedArticle == null) {
			selectedArticle = new SimpleObjectProperty<Producto>(this, "selectedArticle");
		}
		return selectedArticle;
	}

	public void setSelectedArticle(Producto val) {
		selectedArticleProperty().set(val);
	}

	public Producto getSelectedArticle() {
		return selectedArticleProperty().get();
	}

	/**
	 * Standard property semantics apply: setting the product that is already selected fires no
	 * change event.
	 */
	public void addSelectedItemChangeListener(ChangeListener<Producto> listener){
		selectedArticleProperty().addListener(listener);
	}

	/**
	 * When descriptionProperty is null no predicate is bound and every item shows;
	 * categoryProperty is read only when descriptionProperty is non-null.
	 */
	public CompraGrid(StringProperty descriptionProperty,ObjectProperty<Category> categoryProperty) {
		grid.getStyleClass().add("article-grid-view");
		grid.setPadding(new Insets(0,0,0,8));
		grid.setVerticalCellSpacing(6);
		grid.setHorizontalCellSpacing(8);
		// The 216-pixel cell width matches the image fit width and the image pane's minimum width
		// set further down.
		grid.setCellHeight(320);
		grid.setCellWidth(216);
		this.setPrefHeight(1080);
		grid.setPrefHeight(1080);
		grid.setCellFactory(new Callback<GridView<Producto>, GridCell<Producto>>() {

			@Override
			public GridCell<Producto> call(GridView<Producto> gridView) {

				// Each cell builds its views once in its initializer blocks and keeps them,
				// changing only bindings and texts as the grid reuses the cell for other products.
				return new GridCell<Producto>() {

					private MaterialDisplayText label,codigo, tipoLabel;
					private StackPane artPane;
					private ImageView articleImage;
					private StackPane imagePane;
					private StackPane pouchPane;
					private ProgressBar bar;
					private GridPane gridPane;
					private Label precioLabel;
					private MaterialDisplayText precioText;
					private MaterialDisplayText pvText;
					private MaterialDisplayText fijoLabel;
					private MoneyDisplayText mayoText;
					private MaterialDisplayText costoText;
					private MaterialDisplayText finalText;

					// Raw listener hung on the shown product's price and cost. Any change asks the
					// skin to rebuild the grid's cells so every card shows the new figures.
					private ChangeListener genericListener = new ChangeListener(){

						@Override
						public void changed(ObservableValue observable, Object oldValue, Object newValue) {
							refreshGrid();
						}

					};
					{
						// The "500 g" text is replaced only in updateItem for bag products whose
						// fijo is FIJO_PESO or FIJO_PRECIO.
						fijoLabel = new MaterialDisplayText("500 g");
						fijoLabel.setFontSize(15);
						fijoLabel.setWrapText(true);
						fijoLabel.setPadding(new Insets(30,0,0,0));
						fijoLabel.setColorCode(MaterialColor.material.WHITE);
						fijoLabel.setFontWeight(FontWeight.MEDIUM);
						costoText = new MaterialDisplayText("");

						precioText = new MaterialDisplayText("");
						finalText = new MaterialDisplayText("");
						mayoText = new MoneyDisplayText(0.0);
						pvText = new MaterialDisplayText("");
						finalText.setColorCode(MaterialColor.material.BLACK_54);
						finalText.setPadding(new Insets(0,16,0,16));

						precioText.setColorCode(MaterialColor.material.GREEN);
						precioText.setPadding(new Insets(0,16,0,16));
						mayoText.setColorCode(MaterialColor.material.PURPLE);
						pvText.setColorCode(MaterialColor.material.INDIGO);
						pvText.setFontSize(18);
						mayoText.setFontSize(14);
						precioText.setFontSize(20);
						finalText.setFontSize(18);
						finalText.getStyleClass().add("striked");
						precioText.setFontWeight(FontWeight.MEDIUM);
						costoText.setFontSize(16);

						tipoLabel = new MaterialDisplayText("");
						label = new MaterialDisplayText("");
						precioLabel = new Label("Precios");
						gridPane = new GridPane();

						// rebind the cell's views whenever it is given another product
						itemProperty().addListener((observable, oldValue, newValue) -> {
							// Old bindings are released and the price and cost listeners removed,
							// so a product no longer shown in this cell cannot trigger refreshGrid
							// or overwrite its views.
							if(oldValue != null){
								mayoText.valueProperty().unbind();
								pouchPane.visibleProperty().unbind();
								pvText.textProperty().unbind();
								precioText.textProperty().unbind();
								articleImage.imageProperty().unbind();
								finalText.visibleProperty().unbind();
								label.textProperty().unbind();
								finalText.textProperty().unbind();
								oldValue.precioProperty().removeListener(genericListener);
								oldValue.costoProperty().removeListener(genericListener);
							}
							if(newValue != null){

								// The bag overlay is visible only for TIPO_BOLSA. The binding
								// recomputes when the product's sale type changes.
								pouchPane.visibleProperty().bind(
										new BooleanBinding(){
											{ super.bind(newValue.tipoVentaProperty()); }
											@Override
											protected boolean computeValue() {
												return Producto.TIPO_BOLSA.equals(newValue.getTipoVenta());
											}
										}
										);
								label.textProperty().bind(
										newValue.descriptionProperty());
								// Binding to the thumbnail view's image property makes the card
								// show the picture once its download completes, without a new
								// updateItem call.
								articleImage.imageProperty().bind(newValue.retrieveDownloadedThumbView().imageProperty());

								costoText.textProperty().bind(new StringBinding(){
									{ super.bind(newValue.costoProperty()); }
									@Override
									protected String computeValue() {
										return Focus.moneda.format(newValue.getCosto());
									}
								});
								// pvText and precioText both show the price through Focus.moneda
								// and stay bound to precioProperty.
								pvText.textProperty().bind(new StringBinding(){
									{ super.bind(newValue.precioProperty()); }
									@Override
									protected String computeValue() {
										return Focus.moneda.format(newValue.getPrecio());
									}
								});
								precioText.textProperty().bind(new StringBinding(){
									{ super.bind(newValue.precioProperty()); }
									@Override
									protected String computeValue() {
										return Focus.moneda.format(newValue.getPrecio());
									}
								});
								// Registered after the bindings, so the rebinding step above can
								// remove exactly these listeners when the cell moves on.
								newValue.precioProperty().addListener(genericListener);
								newValue.costoProperty().addListener(genericListener);
							}
						});
					};

					@Override
					protected void updateItem(Producto item, boolean empty) {
						// The super call must run first, since it records the item and the empty
						// flag the rest of the method depends on.
						super.updateItem(item, empty);
						setText(null);

						if(!empty && item != null){
							codigo.setText(item.getCodigo());
							if(item.getTipoVenta().equals(Producto.TIPO_PESO)){
								tipoLabel.setText("por kilo");
							}
							else if(item.getTipoVenta().equals(Producto.TIPO_PIEZA)){
								tipoLabel.setText("por pieza");
							}
							else if(item.getTipoVenta().equals(Producto.TIPO_BOLSA)){
								tipoLabel.setText("por bolsa");
								if (item.getFijo() == Producto.FIJO_PESO){
									// With getPeso at 500 the bag overlay reads "500 g"; with
									// FIJO_PRECIO it shows the price formatted as money instead.
									fijoLabel.setText(Focus.entero.format(item.getPeso()) + " g");
								}
								else 	if (item.getFijo() == Producto.FIJO_PRECIO){
									fijoLabel.setText(Focus.moneda.format(item.getPrecio()) );
								}
							}
							else {
								tipoLabel.setText("-");
							}

							// Progress is set to 1.0 just before the check, so in this branch the
							// bar ends hidden and unmanaged and takes no layout space.
							bar.setProgress(1.0);
							if(bar.getProgress() == 1.0){
								bar.setManaged(false);
								bar.setVisible(false);
							}
							else {
								bar.setManaged(true);
								bar.setVisible(true);
							}
							// The buttons and the click handler find the product through this user
							// data.
							artPane.setUserData(item);
							setGraphic(artPane);
						}
						else {
							setGraphic(null);
						}
					}

					{
						// Two fixed 77-pixel columns hold the label column and the value column of
						// the price table.
						for (int i = 0; i < 2; i++) {
							ColumnConstraints column = new ColumnConstraints(77);
							gridPane.getColumnConstraints().add(column);
						}

						MaterialDisplayText costoLabel = new MaterialDisplayText("Costo");
						costoLabel.setFontSize(14);
						costoLabel.setColorCode(MaterialColor.material.BLACK_87);
						MaterialDisplayText MLabel = new MaterialDisplayText("Mayoreo");
						MLabel.setFontSize(12);
						MLabel.setColorCode(MaterialColor.material.BLACK_87);

						MaterialDisplayText DLabel = new MaterialDisplayText("Precio");
						DLabel.setFontSize(14);
						DLabel.setColorCode(MaterialColor.material.BLACK_87);

						MaterialDisplayText PVLabel = new MaterialDisplayText("P.V.");
						PVLabel.setFontSize(12);
						PVLabel.setColorCode(MaterialColor.material.BLACK_87);

						gridPane.setPadding(new Insets(0,12,12,12));

						// The cost caption sits at column 0, row 0, its value at column 1, row 0,
						// and the sale type text under the value at column 1, row 1.
						gridPane.add(costoLabel, 0, 0);

						gridPane.add(tipoLabel, 1, 1);
						gridPane.add(costoText, 1, 0);

					}


					{
						tipoLabel.setFontSize(13);
						tipoLabel.setColorCode(MaterialColor.material.BLACK_54);
						codigo = new MaterialDisplayText("");
						codigo.setFontSize(13);
						codigo.setColorCode(MaterialColor.material.BLACK_54);

						label.setFontSize(16);
						label.setMinHeight(60);
						label.setWrapText(true);
						label.setColorCode(MaterialColor.material.INDIGO);
						label.setFontWeight(FontWeight.MEDIUM);
						bar = new ProgressBar();
						codigo.setPadding(new Insets(6));
						label.setWrapText(true);
						label.setPrefHeight(96);
						label.setPrefWidth(320);
						articleImage = new ImageView();

						articleImage.setFitWidth(216);
						articleImage.setFitHeight(162);

						articleImage.setPreserveRatio(true);

						// The bag overlay stacks fijoLabel on top of the pouch image and is capped
						// at 80 by 102 so it stays a badge.
						pouchPane = new StackPane(new ImageView(ProductoGrid.POUCH_IMAGE));
						pouchPane.setAlignment(Pos.CENTER);
						pouchPane.setMaxWidth(80);
						pouchPane.setMaxHeight(102);
						pouchPane.getChildren().add(fijoLabel);

						imagePane = new StackPane();
						// BOTTOM_RIGHT alignment puts the pouch overlay in the lower right corner
						// over the product image.
						imagePane.setAlignment(Pos.BOTTOM_RIGHT);
						imagePane.getChildren().add(articleImage);
						imagePane.getChildren().add(pouchPane);
						imagePane.setPrefWidth(216);
						imagePane.setPrefHeight(162);
						imagePane.setMinWidth(216);
						imagePane.setMinHeight(162);
						label.setAlignment(Pos.CENTER);
						label.setPadding(new Insets(8));
						HBox precios = new HBox(finalText,precioText);
						HBox.setHgrow(precios, Priority.ALWAYS);
						precios.setAlignment(Pos.CENTER_RIGHT);

						// The card stacks, top to bottom, the image, code, description and price
						// table, with the button box layered over all of it.
						artPane = new StackPane(new VBox(imagePane,codigo,label, gridPane));
						artPane.getChildren().add(getDefaultButtons(artPane));
						// The last child is the button box. Turning off pick-on-bounds lets clicks
						// on its empty area reach the card underneath, so only the buttons
						// themselves take clicks.
						artPane.getChildren().get(artPane.getChildren().size()-1).setPickOnBounds(false);

						// A click anywhere else on the card selects its product, or null when the
						// cell holds none.
						artPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
							@Override
							public void handle(MouseEvent event) {
								Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;
								setSelectedArticle(item);
							}
						});
						artPane.getStyleClass().add("punto-venta-grid-item");
					}
				};
			}
		});

		setCenter(grid);

		// With no predicate bound, the FilteredList passes every item.
		FilteredList<Producto> filteredList = new FilteredList<Producto>(getItemList());

		if(descriptionProperty != null){
			// A new predicate is built each time the description or category changes, and it reads
			// both properties' current values as it runs.
			filteredList.predicateProperty().bind(Bindings.createObjectBinding(
					() -> {
						return item -> {
							return filtrarArticulos(item, descriptionProperty.get(), categoryProperty.get());
						};
					},
					descriptionProperty,
					categoryProperty)
					);
		}


		// String.compareTo orders by character code, so upper case sorts before lower case:
		// "Zanahoria" comes before "ajo".
		sortedList = new SortedList<Producto> (filteredList,
				(o1, o2) -> o1.getDescription().compareTo(o2.getDescription())
				);

		sortedList.addListener(new ListChangeListener<Producto>() {

			@Override
			public void onChanged(Change<? extends Producto> c) {
				if(c.next()){
					if (c.wasAdded() || c.wasRemoved()) {

						if (!sortedList.contains(getSelectedArticle()) && sortedList.size() > 0) {
						}

					}
				}
			}
		});

		// The grid shows the filtered, sorted view, never itemList directly.
		grid.setItems(sortedList);

		sortedList.addListener(new ListChangeListener<Producto>() {

			@Override
			public void onChanged(Change<? extends Producto> c) {
				if(c.next()){
					// A re-sort reports a permutation, not additions or removals. It leaves the
					// count alone, which is correct because the size is unchanged.
					if (c.wasRemoved() || c.wasAdded()) {
						updateCounter(sortedList.size());
					}
				}
			}

		});

		// Every change of the loaded flag, to true or to false, schedules activation 2000 ms
		// later. The timer thread hands the call to the FX thread because activate changes the
		// scene graph, and ends after its one task.
		FirebaseGlobal.getArticleQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>(){

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Daemon timer, so a pending activation does not keep the JVM running at exit.
				final Timer timer = new Timer(true);
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								activate();
							}
						});
					}
				}, 2000);
			}

		});

		// Filling the list makes the filtered and sorted views and the counter follow the query.
		// The count set right after is the size of the unfiltered list at that moment.
		FirebaseGlobal.getArticleQuery().bindObservableList(getItemList());
		updateCounter(getItemList().size());
	}


	/**
	 * isIgnored compares whole words with exact, case-sensitive equality.
	 */
	private static String[] ignoredWords = {"para","me",
		"duele","dolor",
		"la","el",
		"de","y",
		"calmar", "curar",
		"tengo","soy",
		"ejemplo","algo"
	};

	private SortedList<Producto> sortedList;

	/**
	 * Linear scan over ignoredWords: "para" matches but "Para" does not.
	 */
	private boolean isIgnored(String word){
		for (String string : ignoredWords) {
			if(string.equals(word)){
				return true;
			}
		}
		return false;
	}

	/**
	 * A null desc passes everything. Otherwise desc, lowercased and run through
	 * StringTrimmer.removeDiacritics, must occur in the description or the code treated the same
	 * way. Category id "-1" accepts all categories, so "PAN" finds code "pan-02" under "-1". A
	 * product with no category passes only under "-1".
	 */
	private boolean filtrarArticulos(Producto art, String desc, Category cat){
		if (desc != null) {
			if(art.getCategory() != null){

				return	
				(StringTrimmer.removeDiacritics(art.getDescription().toLowerCase()).contains(StringTrimmer.removeDiacritics(desc.toLowerCase()))||
						StringTrimmer.removeDiacritics(art.getCodigo().toLowerCase()).contains(StringTrimmer.removeDiacritics(desc.toLowerCase())))
				&&
				((cat.getId().equals("-1") || cat.getId().equals(art.getCategory().getId())))
				;
			}else {
				return 
				(StringTrimmer.removeDiacritics(art.getDescription().toLowerCase()).contains(StringTrimmer.removeDiacritics(desc.toLowerCase()))||
						StringTrimmer.removeDiacritics(art.getCodigo().toLowerCase()).contains(StringTrimmer.removeDiacritics(desc.toLowerCase())))
				&&
				((cat.getId().equals("-1")))
				;
			}
		}
		return true;
	}


	/**
	 * Replaces the description order. sortedList then reports a permutation, which leaves the
	 * counter untouched.
	 */
	public void setComparator(Comparator<Producto> comparator) {
		sortedList.setComparator(comparator);
	}


	/**
	 * Marks the grid active, shows it, lets it take layout space and recounts the items that pass
	 * the current filter.
	 */
	public void activate() {
		setActivated(true);
		setVisible(true);
		setManaged(true);
		// Counts the items that pass the current filter.
		updateCounter(sortedList.size());
		for (Producto producto : getItemList()) {
		}
	}


	//==================================
	// ! Update Counter
	//==================================

	private void updateCounter(final int counter) {

		// Every count update goes through the filterCounter property, so its listeners see each
		// new value.
		setFilterCounter(counter);
	}

	private BooleanProperty activated;

	//==================================
	// ! Activated
	//==================================

	public BooleanProperty activatedProperty() {
		if(activated == null){
			// Created on first use and set to false, so the grid reads as inactive until activate
			// runs.
			activated = new SimpleBooleanProperty(this, "activated");
			activated.set(false);
		}
		return activated;
	}

	public void setActivated(boolean val) {
		activatedProperty().set(val);
	}

	public boolean getActivated() {
		return activatedProperty().get();
	}

	//=================
	// ! Dinamic Cells
	//=================

	private void refreshGrid() {
		((GridViewSkin)grid.getSkin()).updateGridViewItems();
	}



	public IntegerProperty filterCounterProperty() {
		// Created on first use with this grid as bean, so both the setter and the getter always
		// have a property to use.
		if(filterCounter == null){
			filterCounter = new SimpleIntegerProperty(this, "filterCounter");
		}
		return filterCounter;
	}
	public void setFilterCounter(int val) {
		filterCounterProperty().set(val);
	}

	public int getFilterCounter() {
		return filterCounterProperty().get();
	}

}
