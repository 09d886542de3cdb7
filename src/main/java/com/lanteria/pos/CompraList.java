/*
 * Shows purchases as table rows: getLayout builds one row template whose text nodes and bar carry
 * ids, and fillGraphic finds those nodes by id to write each purchase's number, provider, total,
 * hour and paid share. The paid share drives both a percentage text, colored by threshold, and the
 * progress bar. The abonos property is the one named to watch on each item. Clicks go through
 * onItemClicked to the abstract onCompraClicked, which each subclass supplies.
 */
package com.lanteria.pos;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.utilities.Fecha;
import org.utilities.Focus;

public abstract class CompraList extends MaterialDesignTable<CompraMostrador>
{

	public CompraList()
	{
		getTable().setPrefHeight(1080);
	}

	@Override
	public void onRowAdded(ListChangeListener.Change change, Object addedObject)
	{
	}

	@Override
	public void onRowRemoved(ListChangeListener.Change change, Object removedObject)
	{
	}

	public void query(Fecha fecha)
	{

	}

	public abstract void onCompraClicked(CompraMostrador compra, MouseEvent event);

	@Override
	public void onItemClicked(CompraMostrador item, MouseEvent event)
	{
		onCompraClicked(item, event);
	}

	/**
	 * Names abonos as the only property to watch on each item; it is the property that setAbonos
	 * replaces when Firebase sends new payments.
	 */
	@Override
	public Property[] getObservedProperties(CompraMostrador item)
	{
		return new Property[]{item.abonosProperty()};
	}

	@Override
	public javafx.scene.Node getLayout()
	{

		// Every node that fillGraphic touches gets an id here. Since lookup returns null for a
		// missing id, renaming one without changing the matching selector in fillGraphic ends in a
		// NullPointerException.
		MaterialDisplayText horaText = new MaterialDisplayText("");
		HBox horaSpacer = new HBox();
        horaText.setId("hora_text");

		// Growing spacers push the hour and percentage texts to the right edge of their rows.
		HBox.setHgrow(horaSpacer, Priority.ALWAYS);

		HBox porcentajeSpacer = new HBox();
		HBox.setHgrow(porcentajeSpacer, Priority.ALWAYS);

		horaText.setFontSize(14);
		horaText.setColorCode(MaterialColor.material.BLACK_54);

		MaterialDisplayText idCompra = new MaterialDisplayText("");
		idCompra.setId("id_venta");

		MaterialDisplayText totalCompra = new MaterialDisplayText("");
		totalCompra.setColorCode(MaterialColor.material.GREEN);
		totalCompra.setId("total_venta");

		MaterialDisplayText porcentajeText = new MaterialDisplayText("");
		porcentajeText.setId("porcentaje");

		porcentajeText.setFontSize(25);
		porcentajeText.setFontWeight(FontWeight.BOLD);
		porcentajeText.setColorCode(MaterialColor.material.INDIGO);

        MaterialProgressBar bar = new MaterialProgressBar();
        bar.setColor(MaterialColor.BLUE);
        bar.setId("bar");
        bar.setPrefHeight(20);
        bar.setDeter();

		return new VBox(
				new HBox(idCompra, porcentajeSpacer, porcentajeText),
				new HBox(totalCompra, horaSpacer, horaText),
                bar
		);

	}

	/**
	 * Fills one row template from a purchase: the hour text is trimmed, the title joins the key
	 * and the provider name, and the total uses the shared money format.
	 */
	@Override
	public void fillGraphic(Node graphic, CompraMostrador value)
	{
		((MaterialDisplayText)graphic.lookup("#hora_text")).setText(value.getHour().getAndroidLikeFormat().trim());
		((MaterialDisplayText)graphic.lookup("#id_venta")).setText("Compra " + value.getKey() + " - " + value.getProvider().getName());
		((MaterialDisplayText)graphic.lookup("#total_venta")).setText(Focus.moneda.format(value.getTotal()));

		// Share paid, floored to whole percent and worked out on whole cents, so 10.20 of 102.00
		// gives 10: 250 paid of 1000 gives 25; 849.99 of 1000 gives 84, not 85. A purchase with
		// no articles has total 0, so the ratio is NaN, or infinite if payments exist.
		double porcentaje = Math.floor(Math.round(value.getTotalAbonado() * 100) * 100.0 / Math.round(value.getTotal() * 100));

		MaterialDisplayText porcentajeText = (MaterialDisplayText)graphic.lookup("#porcentaje");

		porcentajeText.setText("Pagado: " + Focus.porcentaje.format(porcentaje));

		((MaterialProgressBar)graphic.lookup("#bar")).setProgress(porcentaje / 100.0);

		// Color bands: 20 or less is red, 85 or more is green and amber lies between, so 20 is
		// red, 21 amber and 85 green. A NaN share fails both tests and is amber; an infinite one
		// is green.
		if (porcentaje <= 20)
		{
			porcentajeText.setColorCode(MaterialColor.material.RED);
		}
		else if (porcentaje >= 85)
		{
			porcentajeText.setColorCode(MaterialColor.material.GREEN);
		}
		else
		{
			porcentajeText.setColorCode(MaterialColor.material.AMBER);
		}
	}

}
