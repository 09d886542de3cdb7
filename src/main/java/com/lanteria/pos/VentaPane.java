/*
 * Builds the sales screen: a product grid loaded in sale mode fills the centre, and a right column
 * holds the action buttons above the shared SaleCart, with a second tab listing sales. Articles
 * reach the cart by three paths: a code typed in the search field, a code entered in the grid's
 * own search, and a click on a grid item, which goes through addItemToList. Weighed articles take
 * their quantity from the scale, or from a calculator menu when reading the scale fails. The
 * withdrawal, payment and cut dialogs need the current warehouse from R; without one a toast is
 * shown instead.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialCalculator;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public
class VentaPane extends MaterialTabPane
{
	/**
	 * The one cart every add path writes into; it is also placed in the right column, so adds show
	 * up there.
	 */
	SaleCart cart;

	public VentaPane()
	{
		setTitle("Ventas");
		setIcon("/icons/shoping_cart_filled-48.png");

		this.cart = new SaleCart();
		final MaterialTextField searchField = new MaterialTextField("Búsqueda de artículo");
		searchField.allowEverything();
		searchField.textField().setPrefWidth(1000);
		// Holds the last code that was not added directly; both search handlers write it and reset
		// it to "" after a direct add.
		StringProperty busqueda = new SimpleStringProperty();
		searchField.setOnAction( new EventHandler< ActionEvent >(){
			@Override
			public
			void handle( ActionEvent event )
			{
				// Looks the article up by its trimmed code; null means no article has that code.
				Producto prod = FirebaseGlobal.findArticleByCode(searchField.getTrimmedText());
				if(prod != null)
				{
					//It's a prod, add it
					if(prod.getArticleSourceId() == null && (prod.getTipoVenta().equals(Producto.TIPO_PIEZA) || prod.getTipoVenta().equals(Producto.TIPO_BOLSA)))
					{
						// Only pieces or bags with no source article are added directly, one unit
						// each. Weighed or derived articles leave the text in busqueda, as an unmatched
						// code does.
						VentaPane.this.cart.addArticulo(prod);
						searchField.setText("");
						busqueda.set("");
					}
					else
					{
						busqueda.set (searchField.getTrimmedText());
					}
				}
				else
				{
					busqueda.set (searchField.getTrimmedText());
				}
			}
		});
		// Grid clicks go to addItemToList with the click position, and codes entered in the grid's
		// search follow the same rules as the text field.
		VBox rootComponent = new VBox(new WebProductoGrid(WebProductoGrid.VENTA) {
			@Override
			public
			void onItemClicked( Producto article, double x, double y )
			{
				VentaPane.this.addItemToList(article, x, y);
			}
			@Override
			public void onSearchEnter( String word )
			{
				// A null word becomes "" so the trim calls below cannot throw.
				if(word == null) word = "";
				Producto prod = FirebaseGlobal.findArticleByCode(word.trim());
				if(prod != null)
				{
					//It's a prod, add it
					if(prod.getArticleSourceId() == null && (prod.getTipoVenta().equals(Producto.TIPO_PIEZA) || prod.getTipoVenta().equals(Producto.TIPO_BOLSA)))
					{
						VentaPane.this.cart.addArticulo(prod);
						// Clears this pane's search field, not the grid's own search input, after
						// a successful add.
						searchField.setText("");
						busqueda.set("");
					}
					else
					{
						busqueda.set (word.trim());
					}
				}
				else
				{
					busqueda.set (word.trim());
				}
			}
		});
		rootComponent.setPadding(new Insets(0));
		BorderPane layout = new BorderPane();
		layout.setCenter(rootComponent);

		RaisedButton addButton = new RaisedButton("Agregar artículo");
		addButton.setColorCode(MaterialColor.material.GREEN);
		addButton.setOnAction( new EventHandler< ActionEvent >(){
			@Override
			public
			void handle( ActionEvent event )
			{
			}
		});
		HBox addBox = new HBox(addButton);
		searchField.setPadding(new Insets(8));
		addBox.setPadding(new Insets(8));
		addBox.setAlignment(Pos.CENTER_RIGHT);

		RaisedButton corteButton = new RaisedButton("Corte");
		corteButton.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public
			void handle( ActionEvent event )
			{
				// The warehouse is read at click time, so one set after this pane was built is
				// still used.
				if(R.getAlmacenActual() != null) new CorteDialog(R.getAlmacenActual()).unhide();
				else new MaterialToast("No se ha definido un almacén para las ventas").unhide();
			}
		} );
		corteButton.setPrefWidth(100);

		MaterialIconButton retirarButton = new MaterialIconButton("");
		retirarButton.setIcon("/icons/ic_exit_48.png");
		retirarButton.setColorCode(MaterialColor.material.INDIGO);
		retirarButton.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public
			void handle( ActionEvent event )
			{
				if(R.getAlmacenActual() != null) new RetirementDialog(R.getAlmacenActual()).unhide();
				else new MaterialToast("No se ha definido ningún aún").unhide();
			}
		} );

		MaterialIconButton abonoButton = new MaterialIconButton("");
		abonoButton.setIcon("/icons/ic_attach_money_white_48dp.png");
		abonoButton.setColorCode(MaterialColor.material.INDIGO);
		abonoButton.setOnAction( new EventHandler< ActionEvent >() {
			@Override
			public
			void handle( ActionEvent event )
			{
				if(R.getAlmacenActual() != null) new PreAbonoDialog(R.getAlmacenActual()).unhide();
				else new MaterialToast("No se ha definido ningún almacén aún").unhide();
			}
		} );

		HBox buttonBox = new HBox(retirarButton, abonoButton, corteButton);
		HBox searchBox = new HBox(buttonBox);

		new MaterialTooltip("Regitrar salida", retirarButton);
		new MaterialTooltip("Abonar a proveedor", abonoButton);

		searchBox.setPadding(new Insets(5));
		// Appends to the grid container's inline style rather than replacing it, then adds the
		// white background and green border.
		searchBox.setStyle(rootComponent.getStyle() + " -fx-background-color: rgba(255,255,255,0.95); -fx-border-radius: 2; -fx-background-radius: 2; -fx-border-color: #4CAF50; -fx-border-width: 1;");
		searchBox.setPrefWidth(500);
		// The button box sits above the cart, both in the right column of the first tab.
		layout.setRight(new VBox(searchBox, cart));

		addTab("Venta", layout);
		addTab("Lista de ventas", new VentaListPane());
	}

	@Override
	public
	void onPaneShown()
	{

	}

	/**
	 * Articles sold by weight get their quantity from the scale; any other type is added with
	 * quantity 1.0. x and y only position the fallback calculator menu at the click.
	 */
	public void addItemToList(Producto item, double x, double y)
	{
		if(item.getTipoVenta().equals(Producto.TIPO_PESO))
		{
			try {
				// Any exception from reading the scale, not only a connection failure, leads to
				// manual entry.
				cart.addArticulo(item, R.devices.bascula.getPeso());
			}
			catch(Exception ex)
			{
				new MaterialToast("Hubo un error al leer de la báscula. Revisa tu conexión USB o tu configuración y reinténtalo.").unhide();

				// Scale unavailable: let the user type the weight manually
				MaterialDropdownMenu calculatorMenu = new MaterialDropdownMenu(x,y);
				// onResultChanged is left empty, so only the equals key commits a quantity.
				MaterialCalculator calc = new MaterialCalculator() {
					@Override
					public
					void onResultChanged( String result )
					{
					}

					@Override
					public
					void onEqualPressed( double number )
					{
						calculatorMenu.hideMenu();
						loseFocus();
						// The typed number is used as the quantity as is, e.g. entering 0.75 adds
						// 0.75 of the article; the menu is hidden before the add.
						VentaPane.this.cart.addArticulo(item, number);
					}
				};
				calc.setTitle(item.getDescription());
				calculatorMenu.addNodeAsItem(calc);
				calculatorMenu.getMaterialContainer().setCardPadding(new Insets(0));
				calculatorMenu.unhide();

			}
		}
		else
		{
			cart.addArticulo(item, 1.0);
		}
	}
}
