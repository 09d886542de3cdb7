package com.lanteria.pos;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

import org.utilities.Dates;

public class CambiosPendientesItem extends HBox {

	private MaterialDisplayText number;

	public CambiosPendientesItem() {
		// Each style change appends a new background colour, and the last one appended takes
		// effect.
		setStyle(getStyle()+"-fx-background-color: #F44336 !important;");
		number = new MaterialDisplayText("");
		number.setFontSize(18);
		number.setFontWeight(FontWeight.MEDIUM);
		number.setColorCode(MaterialColor.material.WHITE);
		setAlignment(Pos.CENTER);
		getChildren().add(number);
		number.setPadding(new Insets(4));
		final MaterialTooltip tip = new MaterialTooltip("", this);
		number.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, final String newValue) {
				if(newValue != null) {
					// The text "0" or null turns the badge blue with a nothing-to-review tooltip.
					// Any other count turns it red.
					if(newValue.trim().equals("0")) {
						setStyle(getStyle()+"-fx-background-color: #1E88E5 !important;");
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								tip.setText("¡Sin cambios por revisar!");
							}
						});
					} else {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								tip.setText("¡Hay " + newValue + " cambios por revisar!");
							}
						});
						setStyle(getStyle()+"-fx-background-color: #F44336 !important;");
					}
				} else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							tip.setText("¡Sin cambios por revisar!");
						}
					});
					setStyle(getStyle()+"-fx-background-color: #1E88E5 !important;");
				}
			}
		});
		// Set after the listener is registered, so the change from "" to "0" applies the initial
		// blue style and tooltip.
		number.setText("0");
		setMinHeight(24);
		initData();
	}

	private ChangeListener<Boolean> revisadoListener = new ChangeListener<Boolean>() {
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			recountList();
		}
	};
	
	/**
	 * Counts unreviewed changes on the JavaFX thread. For example, three changes with one reviewed
	 * show 2.
	 */
	private void recountList() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				int suma = 0;
				for(Cambio cambio : datos) {
					if(!cambio.getRevisado()) {
						suma++;
					}
				}
				number.setText(suma+"");
			}
		});
	}

	private ObservableList<Cambio> datos;

	private void initData() {
		datos = FXCollections.observableArrayList();
		datos.addListener(new ListChangeListener() {
			@Override
			public void onChanged(final Change c) {
				// Only the first sub-change is examined, and the toast describes only the first
				// added item.
				if(c.next()) {
					if(c.wasAdded() || c.wasRemoved()) {
						if(c.wasAdded()) {
							// Read now: the change is only valid while this listener runs.
							final Cambio added = ((Cambio)c.getAddedSubList().get(0));
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									if(added.getTipo().equals(Cambio.TIPO_PESO)) {
										new MaterialToast("¡Nuevo cambio de peso! Revisa la sección de Avisos de Cambios.", MaterialToast.LENGTH_LONG).unhide();
									} else {
										new MaterialToast("¡Nuevo cambio de precio! Revisa la sección de Avisos de Cambios.", MaterialToast.LENGTH_LONG).unhide();
									}
								}
							});
						}
						// Re-register so each item carries the listener exactly once
						for(Cambio cambio : datos) {
							// Removing a listener that is not registered does nothing, so newly
							// added items go through the same path.
							cambio.revisadoProperty().removeListener(revisadoListener);
							cambio.revisadoProperty().addListener(revisadoListener);
						}
						recountList();
					}
				}
			}
		});
		// Loads today's changes in reversed order into the list that drives the counter.
		FirebaseGlobal.getCambiosQuery(Dates.getToday()).bindObservableReversedList(datos);
	}
}
