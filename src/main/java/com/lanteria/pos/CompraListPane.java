/*
 * Lists purchases in one of three modes chosen by the constructor string: null queries the day
 * picked in the date selector, "faltantes" queries those whose liquidada child is false, and
 * "liquidadas" those where it is true. Pressing Consultar kills the previous FirebaseQuery, clears
 * the master list and starts a new query bound to it. The table shows that list newest first
 * through a SortedList. A listener on the query's loaded flag hides the progress circle and writes
 * a count. Clicking a row hands the purchase to the drawer on the right.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.Comparator;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.utilities.Fecha;

public class CompraListPane extends BorderPane
{

	private CompraList compraList;
	private MaterialDateSelector dateSelector;
	/**
	 * The running query, kept so that the next press of Consultar can kill it before a new one
	 * takes its place.
	 */
	private FirebaseQuery<CompraMostrador> query;
	private ProgressCircle circle = new ProgressCircle();
	private CompraDrawer drawer = new CompraDrawer();

	public CompraListPane()
	{
		this(null);
	}

	public CompraListPane(String porLiquidar)
	{
		compraList = new CompraList()
		{
			@Override
			public void onCompraClicked(CompraMostrador compra, MouseEvent event)
			{
				drawer.setCompra(compra);
			}
		};

		// Filled only by the bound query; the table is given the sorted view over it rather than
		// this list.
		ObservableList<CompraMostrador> masterList = FXCollections.observableArrayList();
		// Newest purchases first
		SortedList<CompraMostrador> sList =  new SortedList<CompraMostrador>(masterList, new Comparator<CompraMostrador>()
		{
			@Override
			public int compare(CompraMostrador o1, CompraMostrador o2)
			{
				// Uses explicit tests because the difference of two long timestamps need not fit
				// in an int; equal stamps compare as 0.
				if (o1.getLongTimeStamp() > o2.getLongTimeStamp())return -1;
				if (o1.getLongTimeStamp() < o2.getLongTimeStamp())return 1;
				return 0;
			}
		});

		compraList.setItemList(sList);

		dateSelector = new MaterialDateSelector()
		{
			@Override
			public void onDateChanged(Fecha fecha)
			{

			}
		};

		MaterialDisplayText fechaQuery = new MaterialDisplayText("Sin consultar");
		setStyle(getStyle() + "-fx-background-color: #EEEEEE;");

		RaisedButton consultar = new RaisedButton("Consultar");
		consultar.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{

				circle.setVisible(true);
				fechaQuery.setColorCode(MaterialColor.material.BLACK_54);
				if (porLiquidar == null)
				{
					fechaQuery.setText("Consultando compras del " + dateSelector.getActual().getFullSpanishDate() + "...");
				}
				else if (porLiquidar.equals("faltantes"))
				{
					fechaQuery.setText("Consultando todas las compras por liquidar...");
				}
				else if (porLiquidar.equals("liquidadas"))
				{
					fechaQuery.setText("Consultando todas las compras ya liquidadas...");
				}
				// Cleared before the new query binds to it, so rows from the previous day or mode
				// do not stay mixed in.
				masterList.clear();

				if (query != null)
				{
					query.kill();
				}

				query = new FirebaseQuery<CompraMostrador>(CompraMostrador.class)
				{
					@Override
					public DatabaseReference getFirebaseReference()
					{
						return Firebase.getReference("compras");
					}

					@Override
					public Query getQueryFilters()
					{
						if (porLiquidar == null)
						{
							// Day window from the selected date's timestamp to the next day's;
							// Firebase treats both startAt and endAt as inclusive.
							return Firebase.getReference("compras").orderByChild("timeStamp")
								.startAt(dateSelector.getActual().getTimestamp())
								.endAt(dateSelector.getActual().getTomorrow().getTimestamp());
						}
						else if (porLiquidar.equals("faltantes"))
						{
							return Firebase.getReference("compras").orderByChild("liquidada").equalTo(false);
						}
						else if (porLiquidar.equals("liquidadas"))
						{
							return Firebase.getReference("compras").orderByChild("liquidada").equalTo(true);
						}
						// Any other mode string gives no filter.
						return null;
					}
				};
				query.queryLoadedProperty().addListener(new ChangeListener<Boolean>()
				{
					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
					{
						// Label and circle changes are posted to the JavaFX thread, whatever
						// thread changes the loaded flag.
						Platform.runLater(new Runnable()
						{
							@Override
							public void run()
							{
								circle.setVisible(false);
								fechaQuery.setColorCode(MaterialColor.material.BLACK_87);
								if (porLiquidar == null)
								{
									fechaQuery.setText(query.getQueryList().size() + " compras del " + dateSelector.getActual().getFullSpanishDate());
								}
								else if (porLiquidar.equals("faltantes"))
								{
									fechaQuery.setText(query.getQueryList().size() + " compras por liquidar");
								}
								else if (porLiquidar.equals("liquidadas"))
								{
									fechaQuery.setText(query.getQueryList().size() + " compras liquidadas");
								}
							}
						});

					}
				});
				// The list is bound before query() starts, so results have a target from the first
				// one on.
				query.bindObservableList(masterList);
				query.query();

			}
		});
		circle.setVisible(false);

		// The all-records modes get a caption and the button, with no date selector or circle. The
		// date mode gets the selector, the button and the circle on one bottom-aligned row.
		if (porLiquidar != null && (porLiquidar.equals("faltantes") || porLiquidar.equals("liquidadas")))
		{
			MaterialDisplayText t = new MaterialDisplayText("Se consultarán todas las compras por pagar");
			if (porLiquidar.equals("liquidadas"))
			{
				t.setText("Se consultarán todas las compras liquidadas");
			}
			t.setFontSize(20);
			t.setColorCode(MaterialColor.material.BLACK_87);
			setTop(new VBox(
				t,
				consultar
			));
		}
		else
		{
			HBox topBox = new HBox(dateSelector, consultar, circle);
			topBox.setAlignment(Pos.BOTTOM_LEFT);
			setTop(topBox);
		}
		setPadding(new Insets(24));

		fechaQuery.setColorCode(MaterialColor.material.INDIGO);
		fechaQuery.setFontSize(16);
		fechaQuery.setPadding(new Insets(12));

		fechaQuery.setFontWeight(FontWeight.MEDIUM);

		setCenter(new VBox(fechaQuery, compraList));

		setRight(drawer);
	}

}
