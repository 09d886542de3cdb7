/*
 * Shows a tab listing price and weight changes as rows of a Material table whose contents come
 * from a database query. The constructor sets the tab's title and icon, builds the table with an
 * inline row renderer and binds the query's results to the table's item list. getLayout creates
 * one row's empty text nodes tagged with ids, and fillGraphic finds them again by those ids to
 * write each change's values, so both methods must use the same ids. Showing the pane marks every
 * listed change as reviewed.
 */
package com.lanteria.pos;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.utilities.Dates;

public class CambiosPreciosPane extends MaterialTabPane
{

	private MaterialDesignTable<Cambio> cambiosTable;

	public CambiosPreciosPane()
	{
		setTitle("Aviso de cambios");
		setIcon("/icons/available_updates-48.png");
		// The anonymous subclass supplies the row template and the per-row filling; its add and
		// remove hooks do nothing.
		cambiosTable = new MaterialDesignTable<Cambio>()
		{

			@Override
			public Property[] getObservedProperties(Cambio t)
			{
				return null;
			}

			@Override
			public Node getLayout()
			{
				MaterialDisplayText tipo = new MaterialDisplayText("");
				tipo.setFontSize(17);
				// A fixed minimum width keeps the type column equally wide on every row, so the
				// product columns line up.
				tipo.setMinWidth(150);
				tipo.setColorCode(MaterialColor.material.RED);
				tipo.setId("tipo_text");
				
				MaterialDisplayText producto = new MaterialDisplayText("");
				producto.setFontSize(20);
				producto.setColorCode(MaterialColor.material.BLACK_87);
				producto.setId("producto_text");
				
				MaterialDisplayText idProducto = new MaterialDisplayText("");
				idProducto.setFontSize(16);
				idProducto.setColorCode(MaterialColor.material.BLACK_54);
				idProducto.setId("id_producto_text");
				
				MaterialDisplayText anterior = new MaterialDisplayText("");
				anterior.setFontSize(16);
				anterior.setColorCode(MaterialColor.material.BLACK_54);
				anterior.setId("anterior_text");
				
				MaterialDisplayText nuevo = new MaterialDisplayText("");
				nuevo.setFontSize(19);
				nuevo.setFontWeight(FontWeight.MEDIUM);
				nuevo.setColorCode(MaterialColor.material.INDIGO);
				nuevo.setId("nuevo_text");
				
				// This empty box grows to take all spare width, pushing the old and new values to
				// the row's right edge.
				HBox span = new HBox();
				HBox.setHgrow(span, Priority.ALWAYS);
				
				
				return new HBox(tipo, new VBox(idProducto,producto), span, new VBox(anterior,nuevo));
			}

			@Override
			public void fillGraphic(Node graphic, Cambio value)
			{
				((MaterialDisplayText) graphic.lookup("#tipo_text")).setText(value.getTipo());
				((MaterialDisplayText) graphic.lookup("#producto_text")).setText(value.getDescripcionProducto());
				((MaterialDisplayText) graphic.lookup("#id_producto_text")).setText(value.getIdProducto());
			
				// Bag products show the values as weights and every other product type as prices.
				// getTipoProducto must not be null here, since equals is called on it. The
				// previous value line is only written when a previous value exists.
				if (value.getTipoProducto().equals(Producto.TIPO_BOLSA))
				{
					if (value.getAnterior() != null)
					((MaterialDisplayText) graphic.lookup("#anterior_text")).setText("Peso anterior: " + value.getAnterior());
					
					((MaterialDisplayText) graphic.lookup("#nuevo_text")).setText("Peso nuevo: " + value.getNuevo());
				}
				else
				{
					if (value.getAnterior() != null)
					((MaterialDisplayText) graphic.lookup("#anterior_text")).setText("Precio anterior: " + value.getAnterior());
					
					((MaterialDisplayText) graphic.lookup("#nuevo_text")).setText("Precio nuevo: " + value.getNuevo());
				}
			}

			@Override
			public void onRowAdded(ListChangeListener.Change c, Object addedObject)
			{
				
			}

			@Override
			public void onRowRemoved(ListChangeListener.Change c, Object removedObject)
			{
				
			}
		};
		
		cambiosTable.setPrefHeight(1080);
		
		BorderPane pane = new BorderPane();
		
		pane.setCenter(cambiosTable);
		
		setRootComponent(pane);
		
		// Bound after the table is built. The query is built from today's date and its results
		// feed the table's item list, so rows arrive through this binding rather than by direct
		// adds.
		FirebaseGlobal.getCambiosQuery(Dates.getToday()).bindObservableReversedList(cambiosTable.getItemList());
	}
	
	@Override
	public void onPaneShown()
	{
		// Runs every time the pane is shown and flags each change currently in the list as
		// reviewed; an empty list does nothing.
		for (Cambio c : cambiosTable.getItemList())
		{
			c.setRevisado(true);
			System.err.println("Cambio revisado!");
		}
	}
	
}
