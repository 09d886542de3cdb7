/*
 * Shows products as a scrollable grid of cards for a point of sale, each card with image, code,
 * description, unit type and price, plus add and info buttons. The shared item list flows through
 * a FilteredList, whose predicate follows the description and category properties given to the
 * constructor, then through a SortedList ordered by description, and finally into the GridView.
 * Cells are reused: each cell builds its node tree once, rebinds it when its item changes, and
 * stores the current Producto as the card's user data so its button and click handlers act on the
 * card's present item. Subclasses supply what happens on add, info and click. The grid is
 * activated two seconds after the article query's loaded flag changes.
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
import javafx.beans.Observable;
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
import javafx.scene.Node;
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

public abstract class VentaGrid extends BorderPane {

	/**
	 * The second constructor argument asks JavaFX to load the image in the background. The field
	 * is static, so every instance shares one image.
	 */
	private static Image PLACEHOLDER_IMAGE = new Image(
			"/com/lanteria/pos/resources/images/default-placeholder.png",
			true);

	/**
	 * Holds every product before filtering and is created on first call to getItemList. The
	 * filtered and sorted views are built on top of it.
	 */
	private ObservableList<Producto> itemList;
	private ObjectProperty<Producto> selectedArticle; // property
	/**
	 * The empty override means calls to requestFocus on the grid do nothing, so focus stays where
	 * it was when cards are clicked.
	 */
	private GridView<Producto> grid = new GridView<Producto>() {
		@Override
		public void requestFocus() {
		}
	};

	/**
	 * Receives the amount taken from the add menu. For weight items the amount can be fractional,
	 * such as 0.25; for other types it is already rounded down to a whole number of at least 1.
	 */
	public abstract void onItemAddPressed(Producto item, double value); // item
																// add logic

	public abstract void onItemInfoPressed(Producto item); // item
																// info logic

	public abstract void onItemClicked(Producto producto, MouseEvent event);


	public ObservableList<Producto> getItemList() {
		if (itemList == null) {
			itemList = FXCollections.observableArrayList();
		}

		return itemList;
	}

	/**
	 * Builds the two mini floating buttons for one card. The handlers are created once per cell
	 * and read the product from artPane's user data at event time, so they follow the cell as it
	 * is reused for other items.
	 */
	private VBox getDefaultButtons(Pane artPane) {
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

				Producto item = artPane.getUserData() != null ? (Producto) artPane
						.getUserData() : null;

				if (item != null) {
					// Selection is set before the callback so the subclass can read
					// getSelectedArticle inside onItemInfoPressed.
					setSelectedArticle(item);

					onItemInfoPressed(item);
				}
			}
		});

		addButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				Producto item = artPane.getUserData() != null ? (Producto) artPane
						.getUserData() : null;

				if (item != null) {
					setSelectedArticle(item);
					MaterialDropdownMenu addMenu = new MaterialDropdownMenu(addButton);
					
					// The prompt defaults to kilos, which covers the weight type and any type not
					// matched below.
					String val = "Kilos por agregar";
					
					if (item.getTipoVenta().equals(Producto.TIPO_PIEZA))
						val = "Piezas por agregar";
					else if (item.getTipoVenta().equals(Producto.TIPO_BOLSA))
						val = "Bolsas por agregar";

					MoneyTextField piezasField = new MoneyTextField(val);
					piezasField.setPrefWidth(400);
					piezasField.setPadding(new Insets(8, 16, 8, 16));
					piezasField.setText("1");
					piezasField.setFocusFormat(Focus.entero);
					piezasField.setOnAction(new EventHandler<ActionEvent>() {
						
						@Override
						public void handle(ActionEvent event) {
							// Weight items accept any amount above zero unchanged. For example,
							// 0.35 is passed as 0.35, while 0 or a negative value shows a toast
							// and keeps the menu open.
							if (item.getTipoVenta().equals(Producto.TIPO_PESO)) {
								if (piezasField.getValue() > 0) {
									onItemAddPressed(item, piezasField.getValue());
									addMenu.hideMenu();
								}
								
								else {
									new MaterialToast("Agrega más de 0 kg de peso")
										.unhide();
								}
							}
							
							else {
								// Piece and bag items need at least 1 and are floored. For
								// example, 2.7 becomes 2, while 0.9 is rejected with a toast.
								if (piezasField.getValue() >= 1) {
									onItemAddPressed(item, Math.floor(piezasField.getValue()));
									addMenu.hideMenu();
								}
								
								else {
									new MaterialToast("Agrega al menos una pieza")
										.unhide();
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
		infoBox.setPadding(new Insets(12, 0, 12, 0));
		
		// Only this box, holding the info box, is returned and placed on the card.
		VBox defaultButtons = new VBox(addButton, infoBox);
		defaultButtons.setPadding(new Insets(12, 8, 12, 8));

		return defaultButtons;
	}

	/**
	 * Created lazily, so the getter, the setter and addSelectedItemChangeListener all share one
	 * property however they are first reached.
	 */
	public ObjectProperty<Producto> selectedArticleProperty() {
		if (selectedArticle == null)
			selectedArticle = new SimpleObjectProperty<>(this,
					"selectedArticle");

		return selectedArticle;
	}

	public void setSelectedArticle(Producto val) {
		selectedArticleProperty().set(val);
	}

	public Producto getSelectedArticle() {
		return selectedArticleProperty().get();
	}

	public void addSelectedItemChangeListener(
			ChangeListener<Producto> listener) {
		selectedArticleProperty().addListener(listener);
	}

	public VentaGrid(StringProperty descriptionProperty,
			ObjectProperty<Category> categoryProperty) {

		grid.getStyleClass().add("article-grid-view");
		grid.setPadding(new Insets(0, 0, 0, 8));
		grid.setVerticalCellSpacing(8);
		grid.setHorizontalCellSpacing(8);
		grid.setCellHeight(320);
		grid.setCellWidth(216);
		setPrefHeight(1080);
		grid.setPrefHeight(1080);
		// Each cell's instance initializer builds its card nodes once. updateItem then only
		// refills text and user data, and the item listener moves bindings from the old product to
		// the new one.
		grid.setCellFactory(new Callback<GridView<Producto>, GridCell<Producto>>() {
			@Override
			public GridCell<Producto> call(GridView<Producto> gridView) {
				return new GridCell<Producto>() {

					private MaterialDisplayText label;
					private MaterialDisplayText codigo;
					private MaterialDisplayText tipoLabel;

					private StackPane artPane;

					private ImageView articleImage;
					private StackPane imagePane;

					private ProgressBar bar;
					private GridPane gridPane;
					private Label precioLabel;
					private MaterialDisplayText precioText;
					private MaterialDisplayText pvText;
					private MaterialDisplayText fijoLabel;
					private MoneyDisplayText mayoText;
					private StackPane pouchPane;
					private MaterialDisplayText costoText;
					private MaterialDisplayText finalText;

					// Any price or cost change on the bound product rebuilds the grid's cells
					// through refreshGrid.
					private ChangeListener genericListener = new ChangeListener() {

						@Override
						public void changed(ObservableValue observable, Object oldValue, Object newValue) {
							refreshGrid();
						}
					};

					{
						fijoLabel = new MaterialDisplayText("500 g");
						fijoLabel.setFontSize(15);
						fijoLabel.setWrapText(true);
						fijoLabel.setPadding(new Insets(30, 0, 0, 0));
						fijoLabel.setColorCode(MaterialColor.material.WHITE);
						fijoLabel.setFontWeight(FontWeight.MEDIUM);

						costoText = new MaterialDisplayText("");
						precioText = new MaterialDisplayText("");
						finalText = new MaterialDisplayText("");
						mayoText = new MoneyDisplayText(0);
						pvText = new MaterialDisplayText("");

						finalText.setColorCode(MaterialColor.material.BLACK_54);
						finalText.setPadding(new Insets(0, 16, 0, 16));

						precioText.setColorCode(MaterialColor.material.GREEN);
						precioText.setPadding(new Insets(0, 16, 0, 16));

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

						// This listener refers to pouchPane and articleImage, which are created
						// further down this initializer. That works because a cell's item can only
						// change after construction has finished.
						itemProperty().addListener(
								(observable, oldValue, newValue) -> {
									// The old product's bindings and listeners are dropped first,
									// so edits to a product the cell no longer shows stop driving
									// this card and stop refreshing the grid.
									if (oldValue != null) {
										// Si el elemento anterior no es nulo

										// Remove bindings
										mayoText.valueProperty().unbind();
										pouchPane.visibleProperty().unbind();
										pvText.textProperty().unbind();
										precioText.textProperty().unbind();
										finalText.visibleProperty().unbind();
										finalText.textProperty().unbind();
										label.textProperty().unbind();

										articleImage.imageProperty().unbind();

										oldValue.precioProperty()
												.removeListener(
														genericListener);
										oldValue.costoProperty()
												.removeListener(
														genericListener);
									}

									if (newValue != null) {

										// Recomputed whenever the sale type changes. The bag badge
										// is shown only when the type is non-null and equals the
										// bag type.
										pouchPane
												.visibleProperty()
												.bind(new BooleanBinding() {
													{
														bind(newValue
																.tipoVentaProperty());
													}

													@Override
													protected boolean computeValue() {
														return newValue
																.getTipoVenta() != null
																&& newValue
																.getTipoVenta()
																.equals(Producto.TIPO_BOLSA);
													}
												});

										label.textProperty().bind(
												newValue
														.descriptionProperty());

										// Binds to the image property of the product's thumbnail
										// view, so a later change to that image appears on the
										// card without rebinding.
										articleImage
												.imageProperty()
												.bind(newValue
														.retrieveDownloadedThumbView()
														.imageProperty());

										costoText
												.textProperty()
												.bind(new StringBinding() {
													{
														bind(newValue
																.costoProperty());
													}

													@Override
													protected String computeValue() {
														return Focus.moneda
																.format(newValue
																		.getCosto());
													}
												});

										// pvText and precioText both show the current price in the
										// currency format. Each has its own binding on
										// precioProperty.
										pvText.textProperty().bind(
												new StringBinding() {
													{
														bind(newValue
																.precioProperty());
													}

													@Override
													protected String computeValue() {
														return Focus.moneda
																.format(newValue
																		.getPrecio());
													}
												});

										precioText
												.textProperty()
												.bind(new StringBinding() {
													{
														bind(newValue
																.precioProperty());
													}

													@Override
													protected String computeValue() {
														return Focus.moneda
																.format(newValue
																		.getPrecio());
													}
												});

										newValue.precioProperty()
												.addListener(genericListener);
										newValue.costoProperty()
												.addListener(genericListener);
									}
								});

						// Two fixed columns of 77 px each hold the price label and its value.
						for (int i = 0; i < 2; i++) {
							final ColumnConstraints column = new ColumnConstraints(
									77);
							gridPane.getColumnConstraints().add(column);
						}

						MaterialDisplayText costoLabel = new MaterialDisplayText(
								"Costo");
						costoLabel.setFontSize(14);
						costoLabel.setColorCode(MaterialColor.material.BLACK_87);

						MaterialDisplayText MLabel = new MaterialDisplayText(
								"Mayoreo");
						MLabel.setFontSize(12);
						MLabel.setColorCode(MaterialColor.material.BLACK_87);

						MaterialDisplayText DLabel = new MaterialDisplayText(
								"Precio");
						DLabel.setFontSize(14);
						DLabel.setColorCode(MaterialColor.material.BLACK_87);

						MaterialDisplayText PVLabel = new MaterialDisplayText(
								"P.V.");
						PVLabel.setFontSize(12);
						PVLabel.setColorCode(MaterialColor.material.BLACK_87);

						gridPane.setPadding(new Insets(0, 12, 12, 12));

						// Column 0 row 0 holds the "Precio" caption and column 1 row 0 holds the
						// price. The unit type ("por kilo" and so on) sits under the price in
						// column 1 row 1.
						gridPane.add(DLabel, 0, 0);
						gridPane.add(tipoLabel, 1, 1);

						gridPane.add(pvText, 1, 0);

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

						// The pouch badge is stacked over the bottom right of the product image;
						// its visibility is bound per item above.
						pouchPane = new StackPane(new ImageView(
								ProductoGrid.POUCH_IMAGE));
						pouchPane.setAlignment(Pos.CENTER);
						pouchPane.setMaxWidth(80);
						pouchPane.setMaxHeight(102);

						pouchPane.getChildren().add(fijoLabel);

						imagePane = new StackPane();
						imagePane.setAlignment(Pos.BOTTOM_RIGHT);
						imagePane.getChildren().add(articleImage);
						imagePane.getChildren().add(pouchPane);
						imagePane.setPrefWidth(216);
						imagePane.setPrefHeight(162);
						imagePane.setMinWidth(216);
						imagePane.setMinHeight(162);

						label.setAlignment(Pos.CENTER);
						label.setPadding(new Insets(8));

						HBox precios = new HBox(finalText, precioText);
						HBox.setHgrow(precios, Priority.ALWAYS);
						precios.setAlignment(Pos.CENTER_RIGHT);

						artPane = new StackPane(new VBox(imagePane, codigo,
								label, gridPane));
						artPane.getChildren().add(
								getDefaultButtons(artPane)
								);
						// The button box is the last child, on top of the card. Turning off
						// pick-on-bounds lets clicks on its empty area fall through to artPane, so
						// the card's click handler still fires.
						artPane.getChildren()
								.get(artPane.getChildren().size() - 1)
								.setPickOnBounds(false);

						artPane.setOnMouseClicked(new EventHandler<MouseEvent>() {

							@Override
							public void handle(MouseEvent event) {
								// If the card has no user data, the selection is cleared and the click passes on null.
								Producto item = artPane.getUserData() != null ? (Producto) artPane
										.getUserData() : null;
								
								setSelectedArticle(item);
								onItemClicked(item, event);
							}
						});
						artPane.getStyleClass().add("punto-venta-grid-item");
					}

					@Override
					protected void updateItem(Producto item, boolean empty) {
						super.updateItem(item, empty);

						setText(null);

						// Empty or null items clear the graphic, so a reused cell does not keep
						// showing the previous product's card.
						if (empty || item == null) {
							setGraphic(null);
						} else {
							codigo.setText(item.getCodigo());

							if (item.getTipoVenta().equals(
									Producto.TIPO_PESO))
								tipoLabel.setText("por kilo");

							else if (item.getTipoVenta().equals(
									Producto.TIPO_PIEZA))
								tipoLabel.setText("por pieza");

							else if (item.getTipoVenta().equals(
									Producto.TIPO_BOLSA)) {
								tipoLabel.setText("por bolsa");

								// For bags, the badge shows either the fixed weight as whole
								// grams, such as 500 giving "500 g", or the fixed price in
								// currency format. For any other fixed mode the badge keeps its
								// previous text.
								if (item.getFijo() == Producto.FIJO_PESO)
									fijoLabel.setText(Focus.entero.format(item
											.getPeso()) + " g");
								else if (item.getFijo() == Producto.FIJO_PRECIO) {
									fijoLabel.setText(Focus.moneda.format(item
											.getPrecio()));

								}

							} else
								tipoLabel.setText("-");

							bar.setProgress(1);
							if (bar.getProgress() == 1) {
								bar.setManaged(false);
								bar.setVisible(false);
							} else {
								bar.setManaged(true);
								bar.setVisible(true);
							}

							// Stored so the button and click handlers, which live as long as the
							// cell, act on the product the cell shows now.
							artPane.setUserData(item);

							setGraphic(artPane);
						}
					}
				};
			}

		});

		setCenter(grid);

		FilteredList<Producto> filteredList = new FilteredList(
				getItemList());

		// With no description property the predicate stays null, so the FilteredList passes every
		// item. Otherwise a new predicate is built whenever the description or category changes,
		// and it reads both current values.
		if (descriptionProperty != null)
			filteredList
					.predicateProperty()
					.bind(Bindings
							.createObjectBinding(
									() -> (item -> filtrarArticulos(item,
											descriptionProperty.get(),
											categoryProperty.get())),
									descriptionProperty,
									categoryProperty));

		// Uses String.compareTo on descriptions, which is case-sensitive. For example, "Zanahoria"
		// sorts before "arroz" because uppercase letters come first.
		sortedList = new SortedList<Producto>(filteredList,
				(o1, o2) -> o1.getDescription().compareTo(o2.getDescription())
		);

		sortedList.addListener(new ListChangeListener<Producto>() {

			@Override
			public void onChanged(
					javafx.collections.ListChangeListener.Change<? extends Producto> c) {
				if (c.next())
					if (c.wasAdded() || c.wasRemoved())
						if (!sortedList.contains(getSelectedArticle()))
							if (sortedList.size() > 0) {

							}
			}
		});

		grid.setItems(sortedList);
		// Reads only the first sub-change of each notification. The counter takes the size of the
		// whole filtered and sorted list, so it always shows how many cards are visible.
		sortedList.addListener(new ListChangeListener<Producto>() {

			@Override
			public void onChanged(
					javafx.collections.ListChangeListener.Change<? extends Producto> c) {

				if (c.next())
					if (c.wasRemoved() || c.wasAdded()) {
						updateCounter(sortedList.size());
					}
			}
		});

		// Reacts to any change of the loaded flag, true or false. A Timer waits 2000 ms on its own
		// thread, then Platform.runLater moves activate() onto the JavaFX thread, where UI changes
		// must happen.
		FirebaseGlobal.getArticleQuery().queryLoadedProperty()
				.addListener(new ChangeListener<Boolean>() {

					@Override
					public void changed(
							ObservableValue<? extends Boolean> observable,
							Boolean oldValue, Boolean newValue) {
						new Timer().schedule(new TimerTask() {

							@Override
							public void run() {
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

		// Passes the shared item list to the article query. The filtered and sorted views above
		// follow whatever that call places in the list.
		FirebaseGlobal.getArticleQuery().bindObservableList(getItemList());
		// Update counter
		updateCounter(getItemList().size());
	}

	private void updateCounter(int counter) {
		setFilterCounter(counter);
	}

	private IntegerProperty filterCounter;

	public IntegerProperty filterCounterProperty() {
		if (filterCounter == null)
			filterCounter = new SimpleIntegerProperty(this, "filterCounter");

		return filterCounter;
	}

	public void setFilterCounter(int val) {
		filterCounterProperty().set(val);
	}

	public int getFilterCounter() {
		return filterCounterProperty().get();
	}

	/**
	 * Returns the sorted and filtered view that the grid displays. It is null until the
	 * constructor has assigned it.
	 */
	public SortedList<Producto> getPublicList() {
		return sortedList;
	}

	private static String[] ignoredWords = { "para", "me", "duele", "dolor",
			"la", "el", "de", "y", "calmar", "curar", "tengo", "soy",
			"ejemplo", "algo" };

	private SortedList<Producto> sortedList;

	/**
	 * Matches whole words exactly and case-sensitively. For example, "para" is ignored but "Para"
	 * is not.
	 */
	private boolean isIgnored(String word) {
		for (String string : ignoredWords) {
			if (string.equals(word))
				return true;
		}

		return false;
	}

	/**
	 * A product passes when its description or code contains the search text, compared in
	 * lowercase with diacritics removed, and when the category matches. A category id of "-1"
	 * accepts every product, including ones with no category. For example, searching "cafe"
	 * matches "Café Molido". A null search text accepts every product.
	 */
	private boolean filtrarArticulos(Producto art, String desc,
			Category cat) {
		if (desc != null) {
			if (art.getCategory() != null)
				return ((StringTrimmer.removeDiacritics(
						art.getDescription().toLowerCase()).contains(
						StringTrimmer.removeDiacritics(desc.toLowerCase())) || StringTrimmer
						.removeDiacritics(art.getCodigo().toLowerCase())
						.contains(
								StringTrimmer.removeDiacritics(desc
										.toLowerCase())))
						&& (cat.getId().equals("-1") || cat.getId().equals(
								art.getCategory().getId())));

			else
				return ((StringTrimmer.removeDiacritics(
						art.getDescription().toLowerCase()).contains(
						StringTrimmer.removeDiacritics(desc.toLowerCase())) || StringTrimmer
						.removeDiacritics(art.getCodigo().toLowerCase())
						.contains(
								StringTrimmer.removeDiacritics(desc
										.toLowerCase())))
						&& cat.getId().equals("-1"));
		}
		return true;
	}

	/**
	 * Replaces the default description ordering. The grid re-sorts through the SortedList it
	 * already shows.
	 */
	public void setComparator(Comparator<Producto> comparator) {
		// Set the comparator
		sortedList.setComparator(comparator);
	}

	/**
	 * Makes the grid visible and part of layout, and sets the counter to the size of the full,
	 * unfiltered item list.
	 */
	public void activate() {

		setActivated(true);
		setVisible(true);
		setManaged(true);

		updateCounter(getItemList().size());

		for (Producto producto : getItemList()) {

		}
	}

	private BooleanProperty activated;

	/**
	 * Created lazily and explicitly started at false until activate runs.
	 */
	public BooleanProperty activatedProperty() {
		if (activated == null) {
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

	/**
	 * The cast requires the grid's skin to be a GridViewSkin. updateGridViewItems rebuilds the
	 * cells so price and cost changes are shown.
	 */
	private void refreshGrid() {
		((GridViewSkin) grid.getSkin()).updateGridViewItems();
	}
}
