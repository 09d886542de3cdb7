/*
 * Builds the Compras section as four tabs: three CompraListPane views (unpaid, paid and by date)
 * and a Nueva compra tab with a product grid beside a BuyCart. Articles reach the cart in three
 * ways: entering a code in the search field, entering a word in the grid's search, or clicking a
 * grid item to open a calculator for the quantity. Code lookups add piece articles at once and ask
 * for kilos in a dropdown for the rest. Every handler adds to the one cart created in the
 * constructor.
 */
package com.lanteria.pos;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCalculator;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class CompraPane extends MaterialTabPane
{

	/**
	 * The single cart that every handler adds to; it is also the right side of the Nueva compra
	 * tab.
	 */
	private BuyCart cart;

	public CompraPane()
	{
		setTitle("Compras");
		setIcon("/icons/shoping_bag-48.png");

		cart = new BuyCart();

		MaterialTextField searchField = new MaterialTextField("Búsqueda de artículo");
		searchField.textField().setPrefWidth(500);
		searchField.allowEverything();

		searchField.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Looks up the trimmed text as an article code; when nothing matches, nothing
				// happens and the text stays in the field.
				final Producto prod = FirebaseGlobal.findArticleByCode(searchField.getTrimmedText());

				if (prod != null)
				{
					// Piece articles go in through the one-argument addArticulo; any other sale
					// type is asked for kilos first.
					if (prod.getTipoVenta().equals(Producto.TIPO_PIEZA))
					{
						cart.addArticulo(prod);
						searchField.setText("");
					}
					else
					{
						searchField.setText("");

						// Weighed articles ask for the amount of kilos first
						final MaterialDropdownMenu menu = new MaterialDropdownMenu(searchField);

						MaterialDisplayText nombreText = new MaterialDisplayText(prod.getDescription());
						nombreText.setFontSize(16);
						nombreText.setColorCode(MaterialColor.material.INDIGO);
						nombreText.setFontWeight(FontWeight.MEDIUM);

						final MoneyTextField field = new MoneyTextField("Kilos por comprar");
						field.setFocusFormat(Focus.generico);

						nombreText.setWrapText(true);
						menu.addNodeAsItem(nombreText);
						menu.addNodeAsItem(field);

						nombreText.setPadding(new Insets(6, 12, 4, 12));
						field.setPadding(new Insets(2, 12, 12, 12));

						field.setOnAction(new EventHandler<ActionEvent>()
						{
							@Override
							public void handle(ActionEvent event)
							{
								// Only a positive weight is added, and it closes the menu, so 0.5
								// adds half a kilo. A weight of 0 or less shows a toast and leaves
								// the menu open for another try.
								if (field.getValue() > 0)
								{
									cart.addArticulo(prod, field.getValue());
									menu.hideMenu();
								}
								else
								{
									new MaterialToast("No puedes agregar un peso de 0 kg").unhide();
								}
							}
						});

						menu.unhide();

					}
				}


			}
		});


		RaisedButton addButton = new RaisedButton("Agregar artículo");
		addButton.setColorCode(MaterialColor.material.GREEN);
		addButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
			}
		});

		HBox addBox = new HBox(addButton);

		searchField.setPadding(new Insets(8));
		addBox.setPadding(new Insets(8));
		addBox.setAlignment(Pos.CENTER_RIGHT);

		HBox searchBox = new HBox(searchField);

		// The grid in COMPRA mode. Item clicks open the calculator, and its search runs the same
		// code lookup as the search field, with the kilos menu anchored to that field.
		WebProductoGrid component = new WebProductoGrid(WebProductoGrid.COMPRA)
		{
			@Override
			public void onItemClicked(Producto article, double x, double y)
			{
				addItemToList(article, x, y);
			}

			@Override
			public void onSearchEnter(String word)
			{

                // A null word is treated as empty so that trim does not throw.
                if (word == null) word = "";

				final Producto prod = FirebaseGlobal.findArticleByCode(word.trim());

				if (prod != null)
				{

					if (prod.getTipoVenta().equals(Producto.TIPO_PIEZA))
					{
						cart.addArticulo(prod);
						searchField.setText("");
					}
					else
					{
						searchField.setText("");

						final MaterialDropdownMenu menu = new MaterialDropdownMenu(searchField);

						MaterialDisplayText nombreText = new MaterialDisplayText(prod.getDescription());
						nombreText.setFontSize(16);
						nombreText.setColorCode(MaterialColor.material.INDIGO);
						nombreText.setFontWeight(FontWeight.MEDIUM);

						final MoneyTextField field = new MoneyTextField("Kilos por comprar");
						field.setFocusFormat(Focus.generico);

						nombreText.setWrapText(true);
						menu.addNodeAsItem(nombreText);
						menu.addNodeAsItem(field);

						nombreText.setPadding(new Insets(6, 12, 4, 12));
						field.setPadding(new Insets(2, 12, 12, 12));

						field.setOnAction(new EventHandler<ActionEvent>()
						{
							@Override
							public void handle(ActionEvent event)
							{
								if (field.getValue() > 0)
								{
									cart.addArticulo(prod, field.getValue());
									menu.hideMenu();
								}
								else
								{
									new MaterialToast("No puedes agregar un peso de 0 kg").unhide();
								}
							}
						});

						menu.unhide();

					}
				}


			}
		};

		VBox rootComponent = new VBox(component);

		searchBox.setPadding(new Insets(5));

		searchBox.setStyle(rootComponent.getStyle() + " -fx-background-color: rgba(255,255,255,0.95); -fx-border-radius: 2; -fx-background-radius: 2; -fx-border-color: #4CAF50; -fx-border-width: 1;");
		rootComponent.setPadding(new Insets(0));

		BorderPane layout = new BorderPane();
				layout.setCenter(rootComponent);
				layout.setRight(cart);

		// Tabs are added in this order, with the two all-records views first and the new purchase
		// last.
		addTab("Compras por pagar", new CompraListPane("faltantes"));
		addTab("Compras liquidadas", new CompraListPane("liquidadas"));
		addTab("Compras por fecha", new CompraListPane());
		addTab("Nueva compra", layout);
	}


	@Override
	public void onPaneShown()
	{

	}

	/**
	 * Opens a calculator at the click point; pressing equals on a positive result closes it and adds
	 * the result as the quantity of that article.
	 */
	public void addItemToList(final Producto item, double x, double y)
	{
		// The menu opens at the click coordinates passed in from the grid.
		final MaterialDropdownMenu calculatorMenu = new MaterialDropdownMenu(x, y);
		MaterialCalculator calc = new MaterialCalculator()
		{
			@Override
			public void onResultChanged(String result)
			{

			}

			@Override
			public void onEqualPressed(double number)
			{
				// Zero or negative results show a toast and keep the calculator open; for example,
				// 3 adds three of the article and -1 adds nothing.
				if (number <= 0)
				{
					new MaterialToast("La cantidad debe ser mayor que 0").unhide();
					return;
				}
				calculatorMenu.hideMenu();
				this.loseFocus();
				cart.addArticulo(item, number);
			}
		};
		calc.setTitle(item.getDescription());

		calculatorMenu.addNodeAsItem(calc);
		// Zero card padding lets the calculator fill its card.
		calculatorMenu.getMaterialContainer().setCardPadding(new Insets(0));
		calculatorMenu.unhide();
	}

}
