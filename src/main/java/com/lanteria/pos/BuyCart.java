/*
 * Builds a purchase cart panel for restocking from a provider: a provider picker on top, a list of
 * ProductoSale lines in the middle, and a bottom bar with the running total, a warehouse picker
 * and a button to complete the purchase. Lines enter through addArticulo, which merges repeats by
 * id. The list's extractor keeps the total binding, and with it totalFinal, current as quantities
 * or costs change. Completing runs showFinishDialog, then the dialog from finishCompra, then
 * saveArticulos. saveArticulos first increments inventory in the selected warehouse and, only on
 * success, calls registrarCompra to store the purchase, optionally link a prior payment movement,
 * and clear the cart.
 */
package com.lanteria.pos;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialStandardDialog;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseInsertCallback;
import com.lanteria.material.utils.StringUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class BuyCart extends BorderPane {
	
	Locale LOCALE = new Locale("en", "UK"); 
	DecimalFormat DF;
	
	/**
	 *	Proveedor
	 */
	private ObjectProperty<Provider> provider;
	/**
	 * Created on first access, so the provider stays null until a choice is made in the top
	 * selector.
	 */
	public ObjectProperty<Provider> providerProperty() {
		if (provider == null) {
			provider = new SimpleObjectProperty<Provider>(this, "provider");
		}
		return provider;
	}
	public void setProvider(Provider val) {
		providerProperty().set(val);
	}
	public Provider getProvider() {
		return providerProperty().get();
	}	


	/**
	 * Lista de articulos
	 */
	private ListView<ProductoSale> lista;
	
	/**
	 * Adds one unit. See the two-argument form for how repeats merge and what the true or false
	 * result means.
	 */
	public boolean addArticulo(Producto article) {
		return addArticulo(article, 1);
	}
	
	public boolean addArticulo(Producto article, double quantity) {
		ProductoSale sale = article.getProductoSale();
		
		double cantidad = quantity;
		sale.setQ(quantity);
		if(article.getArticleSourceId() != null) {
			// When the article comes from a source article, cantidad is expressed in units of the
			// source by scaling with the price ratio. A price of 50 against a source price of 200
			// gives 0.25, so quantity 2 becomes cantidad 0.5. findArticle must return the source
			// article here, and a source price of 0 makes the ratio infinite or NaN.
			double fraction = article.getPrecio()/FirebaseGlobal.findArticle(article.getArticleSourceId()).getPrecio();
			cantidad *= fraction;
		}
		
		sale.setCantidad(cantidad);
		
		String artId = article.getArticleSourceId() != null? 
				article.getArticleSourceId() : article.getKey();
		
		// Lines are matched by ProductoSale id. A match absorbs both the scaled cantidad and the
		// raw q, is selected, and the method returns false to tell the caller that no new line was
		// created.
		for(ProductoSale art : lista.getItems()) {
			if(art.getId().equals(sale.getId())) {
				art.setCantidad(art.getCantidad() + cantidad);
				art.setQ(art.getQ()+quantity);
				lista.getSelectionModel().select(art);
				return false;
			}
		}
		
		// A new id is appended and selected, and true tells the caller that a line was created.
		lista.getItems().add(sale);
		lista.getSelectionModel().select(sale);
		return true;
	}
	
	
	private DoubleProperty totalFinal;
	public BuyCart() {
		// The pattern sets grouping and a minus sign for negatives, but the calls after it
		// override its fraction digits to at least three and at most ten. Under this locale's
		// symbols, 1234.5 therefore formats as 1,234.500.
		String pattern = "###,###.##;-###,###.##";
		DF = (DecimalFormat) NumberFormat.getNumberInstance(LOCALE);
		DF.applyPattern(pattern);
		DF.setMinimumFractionDigits(3);
		DF.setMaximumFractionDigits(10);
		
		this.getStyleClass().add("white-background");
		this.setPrefWidth(446);
		this.setMinWidth(446);
		
		lista = new ListView<ProductoSale>();
		// The extractor makes the list report an update whenever a line's q or costo changes.
		// Bindings that depend on the item list, such as the total in getTotalPane, then recompute
		// on edits and not only on adds and removals.
		lista.setItems(FXCollections.observableArrayList((ProductoSale item) -> 
		new Observable[]{item.qProperty(), item.costoProperty()}));
		lista.getStyleClass().add("article-list");
		
		// Each cell builds its graphic once and reuses it. When the cell is given another item,
		// the listener on itemProperty rebinds the labels to that item instead of creating new
		// nodes.
		lista.setCellFactory(listView -> (new ListCell<ProductoSale>(){
			private MaterialDisplayText idLabel;
			private MaterialDisplayText nameLabel;
			private MaterialDisplayText importeLabel;
			private MaterialDisplayText precioLabel;
			private GridPane row;
			private BorderPane precioPane;
			private BorderPane importePane;
			private Separator separator;
			private VBox main;
			private StackPane upperStack;
			
			private ChangeListener cantidadListener, descriptionListener, contenidoListener, precioListener;

			{
				row = new GridPane();
				row.setHgap(8);
				row.setPrefHeight(66);
				row.setVgap(12);
				
				separator = new Separator();
				main = new VBox(row, separator);
				
				// The stack layers the close-button overlay over the row. Its userData holds the
				// cell's current item, so the button knows which line to remove.
				upperStack = new StackPane(main);
				upperStack.setPrefHeight(66);
				
				HBox overlay = new HBox();
				HBox.setHgrow(overlay, Priority.ALWAYS);
				overlay.setPrefHeight(66);
				overlay.setAlignment(Pos.CENTER_LEFT);
				
				MaterialFloatingButton closeButton = new MaterialFloatingButton("ic_close");
				MaterialTooltip tooltip = new MaterialTooltip("Quitar artículo", closeButton);
				closeButton.getStyleClass().add("close-button");
				closeButton.setMini(true);
				closeButton.setColorCode(MaterialColor.material.RED);
				overlay.getChildren().add(closeButton);
				
				// Removing the line from the list also drops its amount from the total through the
				// list binding. userData is null for an empty cell, and then nothing happens.
				closeButton.setOnAction(new EventHandler<ActionEvent>(){

					@Override
					public void handle(ActionEvent event) {
						if(upperStack.getUserData() != null) {
							ProductoSale sale = (ProductoSale)upperStack.getUserData();
							lista.getItems().remove(sale);
						}
					}
					
				});
				
				
				upperStack.getChildren().add(overlay);
				
				//Limitar el tamaño de las columnas
				row.getColumnConstraints().add(new ColumnConstraints(40));
				// Column widths of 40, 216, 54 and 84 plus three 8-pixel gaps add up to 418, which
				// fits inside the panel's 446 minimum width.
				row.getColumnConstraints().add(new ColumnConstraints(216));
				row.getColumnConstraints().add(new ColumnConstraints(54));
				row.getColumnConstraints().add(new ColumnConstraints(84));

				/**
				 * Adornos
				 */
				idLabel = new MaterialDisplayText("");
				nameLabel = new MaterialDisplayText("");
				nameLabel.setWrapText(true);
				precioLabel = new MaterialDisplayText("");
				importeLabel = new MaterialDisplayText("");
				
				//ID
				idLabel.setColorCode(MaterialColor.material.INDIGO);
				idLabel.setFontSize(13);
				
				//Nombre
				nameLabel.setColorCode(MaterialColor.material.INDIGO);
				nameLabel.setFontSize(16);
				
				//Precio
				precioLabel.setFontSize(12);
				precioLabel.setColorCode(MaterialColor.material.BLACK_54);

				//Importe
				importeLabel.setFontSize(16);
				importeLabel.setColorCode(MaterialColor.material.BLUE);
				
				/**
				 * Layout de los items de la lista
				 */
				
				precioPane = new BorderPane();
				importePane = new BorderPane();
				
				nameLabel.getStyleClass().add("bold");
				row.add(idLabel, 0, 0);
				row.setAlignment(Pos.CENTER);
				
				MaterialDisplayText l1 = new MaterialDisplayText("$");
				l1.setFontSize(12);
				l1.setColorCode(MaterialColor.material.BLACK_54);
				row.add(nameLabel, 1,0);
				precioPane.setLeft(l1);
				l1.setPrefHeight(66);
				precioLabel.setPrefHeight(66);
				l1.setAlignment(Pos.CENTER);
				precioLabel.setAlignment(Pos.CENTER);
				precioPane.setRight(precioLabel);
				
				MaterialDisplayText l2 = new MaterialDisplayText("$");
				l2.setFontSize(16);
				l2.setColorCode(MaterialColor.material.BLUE);
				importePane.setLeft(l2);
				importePane.setRight(importeLabel);
				l2.setPrefHeight(66);
				importeLabel.setPrefHeight(66);
				l2.setAlignment(Pos.CENTER);
				importeLabel.setAlignment(Pos.CENTER);
				
				row.add(precioPane, 2,0);
				row.add(importePane, 3,0);
				
				this.itemProperty().addListener(new ChangeListener<ProductoSale>(){

					@Override
					public void changed(ObservableValue<? extends ProductoSale> observable, ProductoSale oldValue, ProductoSale newValue) {
						// The old item's bindings are released first, so the labels stop following
						// a line that the cell no longer shows.
						if(oldValue != null){
							idLabel.textProperty().unbind();
							nameLabel.textProperty().unbind();
							precioLabel.textProperty().unbind();
							importeLabel.textProperty().unbind();
						}
						
						// Stored even when null, so an emptied cell's close button has no line to
						// remove.
						upperStack.setUserData(newValue);
						if(newValue != null) {

							// Lines sold by weight show q in the generic format followed by kg;
							// any other tipoVenta shows q as a whole number followed by pz. The
							// binding depends on both q and tipoVenta, so a change to either
							// refreshes the text.
							idLabel.textProperty().bind(new StringBinding() {
								{
									super.bind(newValue.qProperty(), newValue.tipoVentaProperty());
								}

								@Override
								protected String computeValue() {
									if(newValue.getTipoVenta().equals(Producto.TIPO_PESO))
										return Focus.generico.format(newValue.qProperty().get()) 
												+ " kg";
									else
										return Focus.entero.format(newValue.qProperty().get()) 
										+ " pz";
								
								}
								
							});

							
							nameLabel.textProperty().bind(Bindings.concat(newValue.descriptionProperty()));
							
							// The currency symbol is stripped because the price pane shows its own
							// $ label to the left.
							precioLabel.textProperty().bind(new StringBinding() {
								{
									super.bind(newValue.costoProperty());
								}

								@Override
								protected String computeValue() {
									return Focus.moneda.format(newValue
											.costoProperty().get()).replace("$", "").trim();
								}
								
							});
							
							// The amount is unit cost times q: costo 12.5 and q 4 give 50. It is
							// formatted as money without the symbol, for the same reason as the
							// price.
							importeLabel.textProperty().bind(new StringBinding() {
								{
									super.bind(newValue.costoProperty(), newValue.qProperty());
								}

								@Override
								protected String computeValue() {
									return Focus.moneda.format(newValue.costoProperty().get() * 
											newValue.qProperty().get()).replace("$", "").trim();
								}
								
							});
							
							
							
						}
					}
					
				});
			}

			@Override
			public void updateItem(ProductoSale sale, boolean empty){
				super.updateItem(sale, empty);

				// A cell with no item shows no graphic, so reused empty rows don't keep a previous
				// line's stack.
				if(sale == null){
					setGraphic(null);
				}else{
					setGraphic(upperStack);
				}
			}
		}));
		
		
		/**
		 * Selector de proveedor
		 */
		MaterialFullSelector<Provider> selector = new MaterialFullSelector<Provider>("Selecciona un proveedor") {

			@Override
			public String getItemString(Provider val) {
				return val.getName();
			}

			@Override
			public void onItemSelectedChange(Provider val) {
				setProvider(val);
			}

			@Override
			public ArrayList<Provider> getItemList() {
				return new ArrayList<>();
			}};
		
		// The selector's own item list starts empty and is filled from the provider query binding.
		// Picking an entry sets the provider property that the finish handlers require.
		FirebaseGlobal.getProviderQuery().bindObservableList(selector.getSelector().getItems());
		selector.getSelector().setPrefWidth(200);
		
		
		/**
		 * Botón para agregar un proveedor
		 */
		
		RaisedButton agregarProveedor = new RaisedButton("Agregar proveedor");
		
		/**
		 * Accion del botón
		 */
		agregarProveedor.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				new NewProviderDialog().unhide();
			}
			
		});
		
		HBox proveedorBox = new HBox(selector, agregarProveedor);
		proveedorBox.setPadding(new Insets(12));
		proveedorBox.setAlignment(Pos.CENTER);
		
		this.setTop(proveedorBox);
		
		
		
		
		this.setCenter(lista);
		// The bottom pane from getTotalPane binds totalFinal, so the total is live from
		// construction onward.
		this.setBottom(this.getTotalPane());

		lista.setPrefHeight(2000);
	}
	
	
	/**
	 * Created on first access. After construction it is bound to the sum of the line amounts, and
	 * both the finish gate and the payment checks read it.
	 */
	public DoubleProperty totalFinalProperty() {
		if (totalFinal == null) {
			totalFinal = new SimpleDoubleProperty(this, "totalFinal");
		}
		return totalFinal;
	}
	/**
	 * Once the constructor has bound totalFinal, calling this throws, because JavaFX refuses set
	 * on a bound property; the value follows the list instead.
	 */
	public void setTotalFinal(double val) {
		totalFinalProperty().set(val);
	}
	public double getTotalFinal() {
		return totalFinalProperty().get();
	}
	
	private Pane getTotalPane() {
		BorderPane	pane = new BorderPane();

		// Counts clicks on the TOTAL label to open a hidden ticket test menu.
		IntegerProperty test = new SimpleIntegerProperty();
		test.set(0);
		
		MaterialDisplayText total = new MaterialDisplayText("TOTAL");
		total.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				System.out.println("TEST: " + test.get());
				// The counter rises from 0 to 5 over the first five clicks, so the sixth click
				// opens the menu and resets the counter to 0.
				if(test.get() == 5) {
					MaterialDropdownMenu menu = new MaterialDropdownMenu(total);
					
					MaterialDisplayText label = new MaterialDisplayText("Prueba de ticket");
					label.setFontSize(14);
					
					MoneyTextField pagoField = new MoneyTextField("Pago");
					
					pagoField.setOnAction(new EventHandler<ActionEvent>() {

						@Override
						public void handle(ActionEvent event) {
							// Entering a payment in the menu builds a trial ticket from the
							// current lines through testTicket.
							testTicket(pagoField.getValue());
						}});
					
					menu.addNodeAsItem(label);
					menu.addNodeAsItem(pagoField);

					menu.unhide();
					
					test.set(0);
				} else {
					test.set(test.get()+1);
				}
			}
			
		});
		total.setColorCode(MaterialColor.material.BLUE);
		total.setFontSize(22);
		VBox totalBox = new VBox(total);
		pane.setLeft(totalBox);
		total.setPadding(new Insets(16));
		totalBox.setAlignment(Pos.CENTER_LEFT);
		VBox.setVgrow(totalBox, Priority.ALWAYS);
		
		MaterialDisplayText importe = new MaterialDisplayText("");
		importe.setColorCode(MaterialColor.material.BLUE);
		importe.setPadding(new Insets(16));
		importe.setFontSize(48);
		importe.setFontWeight(FontWeight.MEDIUM);
		// Sums getImporteCompraQ over all lines. Because it depends on the extractor-backed list,
		// it recomputes on adds, removals and q or costo changes. An empty list sums to 0.
		DoubleBinding binding = Bindings.createDoubleBinding(() -> 
		{
		    return lista.getItems().stream().collect(Collectors.summingDouble(ProductoSale::getImporteCompraQ));
		}, lista.getItems());
		
		this.totalFinalProperty().bind(binding);
		// Shows two decimals with grouping; under a comma-grouping locale, 1234.5 appears as
		// $1,234.50.
		importe.textProperty().bind(Bindings.format("$%,.2f", binding));
		
		pane.setRight(importe);
		
		ColorBox almacenBox = new ColorBox();
		almacenBox.setColor("#C8E6C9");
		HBox.setHgrow(almacenBox, Priority.ALWAYS);
		MaterialDisplayText almacenLabel = new MaterialDisplayText("");
		
		// Keeps the label in step with R's current warehouse and shows - when none is set. The
		// check just below sets the text for the state at construction, because this listener
		// fires only on later changes.
		R.almacenProperty().addListener(new ChangeListener<Almacen>(){

			@Override
			public void changed(ObservableValue<? extends Almacen> observable, Almacen oldValue, Almacen newValue) {
				if(newValue != null){
					almacenLabel.setText(StringUtils.firstLetterCapital(newValue.getName()));
				}else{
					almacenLabel.setText("-");
				}
			}
		});
		
		if(R.getAlmacenActual() != null) {
			almacenLabel.setText(StringUtils.firstLetterCapital(R.getAlmacenActual().getName()));
		} else {
			almacenLabel.setText("-");
		}
		
		MaterialTooltip tooltip = new MaterialTooltip("Esto indica el nombre del almacén "
			+ "actual, al que se sumará el inventario", almacenLabel);
		almacenLabel.setCursor(Cursor.HAND);
		almacenLabel.setColorCode(MaterialColor.material.WHITE);
		almacenLabel.setFontSize(24);
		
		/**
		 * Agregar el selector al almacén
		 */

		almacenSelector = new MaterialFullSelector<Almacen>("Almacén para compras") {

			@Override
			public String getItemString(Almacen val) {
				return val.getName();
			}

			@Override
			public void onItemSelectedChange(Almacen val) {

			}

			@Override
			public ArrayList<Almacen> getItemList() {
				return new ArrayList<>();
			}
		};
		
		almacenSelector.getSelector().setPrefWidth(180);
		almacenSelector.setPadding(new Insets(6));
		// When the first change in a batch is an addition, the first warehouse is selected, so a
		// warehouse is picked automatically once the query fills the list. Each later batch of
		// additions selects index 0 again, replacing any manual choice, and only the first
		// sub-change of a batch is inspected.
		almacenSelector.getSelector().getItems().addListener((ListChangeListener.Change<? extends Almacen> c) -> {
			if(c.next()) {
				if(c.wasAdded()) {
					almacenSelector.getSelector().getSelectionModel().select(0);;
				}
			}
		});
		
		// The warehouse selected here, not R's current one, is the one that saveArticulos adds
		// inventory to.
		FirebaseGlobal.getAlmacenQuery().bindObservableList(almacenSelector.getSelector().getItems());
		
		almacenBox.setAlignment(Pos.CENTER);
		almacenBox.setPrefHeight(50);
		almacenBox.getChildren().add(almacenSelector);
		
		SimpleIntegerProperty status = new SimpleIntegerProperty();
		almacenBox.setOnMouseClicked((e) -> {
		});
		
		ColorBox finalizar = new ColorBox();
		finalizar.setColor(MaterialColor.material.BLUE.getStandardWebCode());
		HBox.setHgrow(finalizar, Priority.ALWAYS);
		MaterialDisplayText finish = new MaterialDisplayText("Completar compra");
		finalizar.setCursor(Cursor.HAND);
		finalizar.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				// Passing the event lets showFinishDialog ignore clicks that don't use the primary
				// button.
				showFinishDialog(event);
			}
			});
		
		finish.setColorCode(MaterialColor.material.WHITE);
		finish.setFontSize(24);
		finalizar.getChildren().add(finish);
		finalizar.setAlignment(Pos.CENTER);
		finalizar.setPrefHeight(50);
	
		pane.setBottom(new HBox(almacenBox, finalizar));
		
		
		return pane;
	}
	
	public void showFinishDialog(MouseEvent event) {
		// A null event is accepted so the dialog can be opened from code; a mouse event must come
		// from the primary button.
		if(event == null || event.getButton().equals(MouseButton.PRIMARY))
		{
			// Requires a positive total. An empty cart, or lines whose amounts sum to zero or
			// less, only produces a toast.
			if(this.getTotalFinal() > 0) {

				finishCompra();
				
			} else {
				new MaterialToast("No has agregado artículos a la lista").unhide();
			}
		}
	}

	private MaterialFullSelector<Almacen> almacenSelector;
	
	ImageView progressView;
	RaisedButton listoButton;
	private void finishCompra() {
		
		// Lists unlinked prior supplier payments that may be attached to this purchase. It is
		// filled by the child listener below, not by getItemList.
		MaterialFullSelector<Movimiento> movSelector = 
				new MaterialFullSelector<Movimiento>("Abono") {

			@Override
			public String getItemString(Movimiento val) {
				// Shows the concept without its fixed prefix, plus the amount paid, which is the
				// drop in balance: a balance of 1500 before and 1000 after shows 500.
				return val.getConcepto().replace("Pago a proveedor - ", "") + " - " + Focus.moneda.format(val.getBalanceAnterior()-val.getBalanceNuevo());
			}

			@Override
			public void onItemSelectedChange(Movimiento val) {

			}

			@Override
			public ArrayList<Movimiento> getItemList() {
				return null;
			}
		};
		
		movSelector.getSelector().setPrefWidth(400);
		
		ChildEventListener movListener = new ChildEventListener(){

			@Override
			public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
				Map<String, Object> data = (Map<String, Object>) snapshot.getValue();
				
				// Movements that already carry a compraId are skipped. registrarCompra sets compraId
				// once a movement is linked to a purchase, so a payment can be offered for linking
				// only once.
				if(data.get("compraId") != null) {
					return;
				}
				
				Movimiento mov = snapshot.getValue(Movimiento.class);
				mov.setKey(snapshot.getKey());
				// Database events arrive off the JavaFX thread; the selector is changed on it.
				Platform.runLater(() -> movSelector.getSelector().getItems().add(mov));
			}
			
			@Override
			public void onChildChanged(DataSnapshot snapshot, String previousChildName) {}

			@Override
			public void onChildRemoved(DataSnapshot snapshot) {}

			@Override
			public void onChildMoved(DataSnapshot snapshot, String previousChildName) {}

			@Override
			public void onCancelled(DatabaseError error) {}
		
		};
		
		// Only movements whose tipoOrigen equals PRE_COMPRA are queried; the listener then
		// discards those that are already linked.
		Query ref = Firebase.getReference("movimientos").orderByChild("tipoOrigen").equalTo(Movimiento.PRE_COMPRA);
				
		// The listener is attached before the dialog opens and removed when it hides, so each
		// dialog fills its own selector and no listener outlives the dialog.
		ref.addChildEventListener(movListener);
		
		MaterialStandardDialog dialog = new MaterialStandardDialog() {

			@Override
			public void onPressedKey(KeyEvent event) {

			}

			@Override
			public void onReleasedKey(KeyEvent event) {

			}

			@Override
			public void onCreate(Pane pane) {
				HBox box = new HBox();
				HBox.setHgrow(box, Priority.ALWAYS);
				box.setPrefHeight(200);
				
				ColorBox totalBox = new ColorBox();
				totalBox.setColor(MaterialColor.material.TEAL.getStandardWebCode());
				totalBox.setPrefWidth(200);
				totalBox.setPadding(new Insets(24));
				totalBox.setAlignment(Pos.CENTER);
				totalBox.setPrefHeight(200);
				/**
				 * Pago
				 */
				
				ColorBox pagoBox = new ColorBox();
				pagoBox.setPrefWidth(400);
				pagoBox.setPrefHeight(200);
				pagoBox.setPadding(new Insets(24));
				pagoBox.setAlignment(Pos.CENTER);
				
				// The field flags an error while the entered payment is below the current total.
				// It starts at the total, so it begins valid.
				MoneyTextField pagoText = new MoneyTextField("Pago") {

					@Override
					public boolean hasError() {
						return this.getValue() < getTotalFinal();
					}
					
				};
				RaisedButton pagar = new RaisedButton("Finalizar");
				pagoText.setErrorText("Pago insuficiente");
				pagoText.setFocusFormat(Focus.moneda);
				pagoText.setValue(getTotalFinal());

				
				VBox fbox = new VBox(pagar);
				fbox.setPadding(new Insets(12));
				
				Image progress = new Image("/com/lanteria/pos/resources/images/progress.gif");
				progressView = new ImageView(progress);
				progressView.setFitWidth(38);
				progressView.setFitHeight(38);
				progressView.setVisible(false);
				progressView.setManaged(false);
				
				MaterialCheckBox showAbonos = new MaterialCheckBox("Ligar abono previamente registrado");
				showAbonos.setWrapText(true);
				movSelector.setPadding(new Insets(8));
				
				listoButton = new RaisedButton("¡Listo!");
				
				listoButton.setOnAction(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent event) {
						// A provider is required because registrarCompra stores it with the
						// purchase.
						if(getProvider() == null)
						{
							new MaterialToast("Debes seleccionar un proveedor primero").unhide();
							return;
						}
						
						Movimiento mov = movSelector.getSelector().getSelectionModel().getSelectedItem();
						
						// A selected movement is ignored unless the checkbox is ticked, so an
						// earlier selection is not linked after the box is unticked.
						if(!showAbonos.isSelected()) {
							mov = null;
						}
						
						saveArticulos(pagoText.getValue(), mov);
						
						pagoText.setManaged(false);
						pagoText.setVisible(false);
						pagar.setManaged(false);
						pagar.setVisible(false);
						progressView.setVisible(true);
						progressView.setManaged(true);
						// The dialog closes at once. The save goes on asynchronously, and its
						// result is reported by a toast from registrarCompra or saveArticulos.
						dismiss();
					}});
			
				// Ticking the checkbox reveals the movement selector, which starts hidden and
				// unmanaged so that it takes no space.
				showAbonos.selectedProperty().addListener(new ChangeListener<Boolean>(){

					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						movSelector.setVisible(newValue);
						movSelector.setManaged(newValue);
					}
				});
				
				movSelector.setVisible(false);
				movSelector.setManaged(false);
				
				pagoBox.getChildren().add(new VBox(showAbonos, movSelector, progressView, listoButton));
				pagoText.setAlignment(Pos.CENTER_LEFT);
				
				
				ColorBox restanteBox = new ColorBox();
				restanteBox.setColor(MaterialColor.material.TEAL.getStandardWebCode());
				restanteBox.setPrefWidth(200);
				restanteBox.setPadding(new Insets(24));
				restanteBox.setAlignment(Pos.CENTER);
				restanteBox.setPrefHeight(200);
				
				/**
				 * Accion de pago+enter del campo de texto
				 */
				pagoText.setOnAction(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent event) {
						// Enter saves only when the payment covers the total and a provider is
						// set, then swaps the field and button for the progress image. No movement
						// is linked on this path. When both checks fail, the provider toast is
						// shown.
						if(pagoText.getValue() >= getTotalFinal() && getProvider() != null) {
							saveArticulos(pagoText.getValue(), null);
							pagoText.setManaged(false);
							pagoText.setVisible(false);
							pagar.setManaged(false);
							pagar.setVisible(false);
							progressView.setVisible(true);
							progressView.setManaged(true);
						} else if(getProvider() == null) {
							new MaterialToast("Debes seleccionar un proveedor primero").unhide();
						} else {
							new MaterialToast("El pago no puede ser menor que el total").unhide();
						}
					}
					
				});
				
				
				/**
				 * Accion de pagar del botón
				 */
				pagar.setOnAction(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent event) {
						// Follows the same rule as the Enter action: the payment must be at least
						// the total, a provider must be set, and no movement is linked.
						if(pagoText.getValue() >= getTotalFinal() && getProvider() != null) {
							saveArticulos(pagoText.getValue(), null);
							pagoText.setManaged(false);
							pagoText.setVisible(false);
							pagar.setManaged(false);
							pagar.setVisible(false);
							progressView.setVisible(true);
							progressView.setManaged(true);
						} else if(getProvider() == null) {
							new MaterialToast("Debes seleccionar un proveedor primero").unhide();
						} else {
							new MaterialToast("El pago no puede ser menor que el total").unhide();
						}
					}
					
				});
				
				/**
				 * Add componentes
				 */
				box.getChildren().addAll(totalBox, pagoBox, restanteBox);
				
				/**
				 * Agregar texto del TOTAL
				 */
				MaterialDisplayText totalText = new MaterialDisplayText(Focus.moneda.format(getTotalFinal()));
				totalText.setColorCode(MaterialColor.material.WHITE);
				totalText.setFontSize(32);
				
				MaterialDisplayText totalLabel = new MaterialDisplayText("TOTAL");
				totalLabel.setFontSize(16);
				totalLabel.setColorCode(MaterialColor.material.WHITE);
				
				VBox totalV = new VBox(totalLabel, totalText);
				totalBox.getChildren().add(totalV);
				
				/**
				 * Agregar texto del RESTANTE
				 */
				MaterialDisplayText restanteText = new MaterialDisplayText(Focus.moneda.format(0));
				// Shows what is still owed after the selected payment: the total minus the
				// movement's amount, floored at zero. With a total of 800, a movement of 500 shows
				// 300 and a movement of 1000 shows 0. It recomputes only when the selection
				// changes.
				restanteText.textProperty().bind(new StringBinding() {
					{
						super.bind(movSelector.getSelector().getSelectionModel().selectedItemProperty());
					}

					@Override
					protected String computeValue() {
						Movimiento mov = movSelector.getSelector().getSelectionModel().getSelectedItem();
						if(mov != null){
							if(totalFinalProperty().get()-(mov.getBalanceAnterior()-mov.getBalanceNuevo()) > 0) {
								return Focus.moneda
										.format(totalFinalProperty().get()-(mov.getBalanceAnterior()-mov.getBalanceNuevo()))
										.trim();
							} else {
								return Focus.moneda.format(0);
							}
						}else{
							return Focus.moneda.format(0);
						}
					}
					
				});
				
				restanteText.setColorCode(MaterialColor.material.WHITE);
				restanteText.setFontSize(32);
				
				MaterialDisplayText restanteLabel = new MaterialDisplayText("RESTANTE");
				restanteLabel.setFontSize(16);
				restanteLabel.setColorCode(MaterialColor.material.WHITE);
				
				VBox restanteV = new VBox(restanteLabel, restanteText);
				restanteBox.getChildren().add(restanteV);
				
				pane.getChildren().add(box);
			}

			@Override
			public void onDialogShown() {
				
			}

			@Override
			public void onDialogHidden() {
				// Detaches the movement listener; without this, database events would keep adding
				// items to the selector of a closed dialog.
				ref.removeEventListener(movListener);
			}

			@Override
			public void onDialogKeyReleased(KeyEvent event) {
				
			}

			@Override
			public void onDialogKeyPressed(KeyEvent event) {
				
			}
			
		};
		dialog.setDialogWidth(800);
		dialog.unhide();
		
	}
	
	/**
	 * Assigns a four-character uppercase hex code from a random value below 0xffff, left-padded
	 * with zeros: 58 is 3A, which becomes 003A.
	 */
	private void generateRandom(CompraMostrador mostrador) {

		Random rand = new Random();

		int myRandomNumber = rand.nextInt(0xffff);
		String res = Integer.toHexString(myRandomNumber).toUpperCase().replace(" ", "");

		if (res.length() > 4) {
			res = res.substring(0,4);
		} else if (res.length() < 4) {
			while (res.length() < 4) {
				res = "0"+res;
			}
		}
		mostrador.setRandom(res);

	}
	
	/**
	 * Builds a trial ticket from the current lines and the given payment, then reads the counter
	 * once. Nothing is written to the database here, and the cart is left as it is.
	 */
	private void testTicket(double pago){
		
		CompraMostrador mostrador = new CompraMostrador();
		
		for(ProductoSale sale : lista.getItems()){
			mostrador.getArticles().add(sale);
		}
		
		mostrador.setPago(pago);
		generateRandom(mostrador);
		
		Firebase.getReference("mostrador-counter").addListenerForSingleValueEvent(new ValueEventListener(){

			@Override
			public void onDataChange(DataSnapshot snapshot) {
				Integer value = snapshot.getValue(Integer.class);
			}

			@Override
			public void onCancelled(DatabaseError error) {
				
			}
			
		});
		
	}
		
	/**
	 * Starts the save chain: it reads the selected warehouse, increments inventory for every line,
	 * and calls registrarCompra only on success. The pago and mov arguments pass through
	 * unchanged.
	 */
	final void saveArticulos(double pago, Movimiento mov) {
		
		Almacen bodega = almacenSelector.getSelector().getSelectionModel().getSelectedItem();
		
		// Without a selected warehouse nothing is saved and the cart is kept.
		if(bodega == null) {
			new MaterialToast("Entra a la pantalla de configuración para seleccionar el almacén de ests instancia del sistema").unhide();
			return;
		}

		// Inventory is updated first, so a failed increment leaves no purchase record; the cart
		// stays filled and the user can try again.
		InventoryUpdater.incrementInventory(lista.getItems(), bodega, new InventoryUpdateCallback() {
			@Override
			public void onSuccess() {
				registrarCompra(pago, bodega, mov);
			}

			@Override
			public void onError() {
				// The toast goes through runLater so it is created on the JavaFX thread, whichever
				// thread reports the error.
				Platform.runLater(new Runnable(){
					@Override
					public void run() {
						new MaterialToast("Hubo un problema al registrar la compra. Inténtalo de nuevo.")
							.unhide();
					}
				});
			}
		});
	}
	
	/**
	 * Builds the purchase record from the provider, every line, the payment, the warehouse id and
	 * name, and a random code, then inserts it. The database key it receives then identifies the
	 * purchase in the payment link and in the toast.
	 */
	private void registrarCompra(double pago, Almacen alm, Movimiento mov){
		
		CompraMostrador mostrador = new CompraMostrador();
		mostrador.setProvider(getProvider());
		for(ProductoSale sale : lista.getItems()){
			mostrador.getArticles().add(sale);
		}
		mostrador.setPago(pago);
		mostrador.setAlmacenId(alm.getKey());
		mostrador.setAlmacenName(alm.getName());
		generateRandom(mostrador);
		
		
		mostrador.insertToFirebase(new FirebaseInsertCallback() {
			
			@Override
			public void onObjectInserted(String key, Object object) {
								
				// With a linked movement, an Abono records that payment against the new purchase
				// key. It is appended to the purchase's abonos field with a second write.
				if(mov != null) {
				
					Abono abono = new Abono();
					abono.setBanco(FirebaseGlobal.findAlmacen(mov.getBanco().getId()));
					// The amount credited is the movement's drop in balance: going from 1500 to
					// 1000 credits 500, the same value that the selector and RESTANTE show.
					abono.setCantidadAbonada(mov.getBalanceAnterior() - mov.getBalanceNuevo());
					abono.setVentaId(key);
					abono.setUser(FirebaseGlobal.getCurrent());
					
					mostrador.getAbonos().add(abono);
					mostrador.updateToFirebase("abonos", mostrador.getAbonos());
					
					// The movement receives the purchase key and a suffixed concept. Only these
					// two properties are queued with putUpdate before updateToFirebase sends them.
					mov.setCompraId(key);
					mov.setConcepto(mov.getConcepto() + " - Compra: " + key);
					mov.putUpdate(mov.compraIdProperty());
					mov.putUpdate(mov.conceptoProperty());
					/**
					 * Poner key de la compra
					 */
					mov.updateToFirebase();
				}

				// The UI changes run on the JavaFX thread, as with the other database callbacks in
				// this class.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// Clearing the lines drives the total binding, and with it totalFinal,
						// back to 0.
						clearList();
						
						if(listoButton != null) {
							listoButton.setVisible(true);
							listoButton.setManaged(true);
						}
						
						if(progressView != null){
							progressView.setVisible(false);
							progressView.setManaged(false);
						}
						
						new MaterialToast("¡Compra #" + key + " registrada!").unhide();
						
					}
					
				});
			}
		});
		
	}
	
	private void clearList() {
		// Empties the cart: cells drop their graphics and the total recomputes to 0.
		lista.getItems().clear();
	}
}
