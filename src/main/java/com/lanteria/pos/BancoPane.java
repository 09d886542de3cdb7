package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCardTable;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.utilities.Dates;
import org.utilities.Fecha;
import org.utilities.Focus;

public class BancoPane extends MaterialTabPane {
	
	/**
	 * Orders by descending numeric key, so the higher key sorts first. Every key must parse as an
	 * int, or compare throws NumberFormatException.
	 */
	Comparator<Movimiento> movComparator = new Comparator<Movimiento>() {
		
		@Override
		public int compare(Movimiento o1, Movimiento o2) {
			return (Integer.parseInt(o2.getKey()) - Integer.parseInt(o1.getKey()));
		}
	};
	
	private MaterialEditableText capitalText;
	

	private FirebaseQuery<Movimiento> query;
	private MaterialDateSelector stDate;
	private MaterialDateSelector enDate;
	private MovimientosTable movimientosTable;
	private MaterialDisplayText bancoText;

	/**
	 * Rebuilds the movement query for the selected banco. The old query is killed first so its
	 * callbacks stop adding rows to the table. The table is cleared, and the new query starts only
	 * when a banco is set. The new query is stored in the field and also returned.
	 */
	private FirebaseQuery initQuery() {
		if(query != null) {
			query.kill();
		}
		movimientosTable.getItemList().clear();
		query = new FirebaseQuery<Movimiento>(Movimiento.class) {

			@Override
			public DatabaseReference getFirebaseReference() {
				return Firebase.getReference("movimientos");
			}

			@Override
			public void onItemsInserted(ArrayList<Movimiento> list) {
				// The selectors are read on every insert, so only rows arriving after a date
				// change see the new range. That is why a date change rebuilds the whole query.
				Fecha st = stDate.getActual();
				Fecha en = enDate.getActual();
				for(Movimiento mo : list) {
					// The date range is inclusive at both ends: a movement dated exactly on the
					// start or end date is kept.
					if((mo.getDate().isAfter(st) && mo.getDate().isBefore(en)) || mo.getDate().equals(st) || mo.getDate().equals(en)) {
						movimientosTable.addItem(mo);
					}
				}
			}
			@Override
			public void onItemsRemoved(ArrayList<Movimiento> list) {
				for(Movimiento mov : list) {
					// Matches on key rather than identity, so removal works even when the removed
					// object is a different instance from the one in the table. The break removes
					// only the first row with that key.
					for(Movimiento m : movimientosTable.getAllItems()) {
						if(mov.getKey().equals(m.getKey())) {
							movimientosTable.removeItem(m);
							break;
						}
					}
				}
			}

			@Override
			public Query getQueryFilters() {
				if(getBanco() != null) {
					return Firebase.getReference("movimientos").orderByChild("banco/id").equalTo(getBanco().getKey());
				} else {
					// With no banco there is no filter, but query() is then never called.
					return null;
				}
			}
		};
		if(getBanco() != null) {
			query.query();
		}
		return query;
	}

	private VBox getEstadoLayout() {
		VBox box = new VBox();
		box.setPadding(new Insets(16));
		bancoText = new MaterialDisplayText("");
		if(getBanco() != null) {
			bancoText.setText(getBanco().getName());
		}
		box.getChildren().add(bancoText);
		bancoText.setFontSize(20);
		bancoText.setFontWeight(FontWeight.MEDIUM);
		bancoText.setColorCode(MaterialColor.material.INDIGO);

		capitalText = new MaterialEditableText("Capital") {
			@Override
			public void onSave(String newValue) {
				if(getBanco() == null) {
					setText("");
					new MaterialToast("Selecciona una cuenta primero").unhide();
					return;
				}
				// A save that leaves the capital unchanged writes nothing and only shows a toast.
				// For example, capital 100 saved as 150 records an ENTRADA from 100 to 150. Saved
				// as 80, it records a SALIDA from 100 to 80.
				if(MoneyTextField.currencyToDouble(newValue) != getBanco().getCapital()) {
					Movimiento mov = new Movimiento();
					mov.setBalanceAnterior(getBanco().getCapital());
					mov.setBalanceNuevo(MoneyTextField.currencyToDouble(newValue));
					mov.setBanco(getBanco());
					if(mov.getBalanceNuevo() > mov.getBalanceAnterior()) {
						mov.setTipo(Movimiento.ENTRADA);
					} else {
						mov.setTipo(Movimiento.SALIDA);
					}
					mov.setTipoOrigen(Movimiento.AJUSTE_MANUAL);
					mov.insertToFirebase();
					// The movement already took the old capital at setBalanceAnterior. Updating
					// the capital before building the movement would make the previous and new
					// balances equal.
					getBanco().setCapital(MoneyTextField.currencyToDouble(newValue));
					getBanco().updateToFirebase(getBanco().capitalProperty());
				} else {
					new MaterialToast("No cambiaste la cantidad").unhide();
				}
			}
		};
		capitalText.onlyDecimals();
		capitalText.setTextFormat(Focus.moneda);
		if(getBanco() != null) {
			capitalText.setText(getBanco().getCapital() + "");
		}
		movimientosTable = new MovimientosTable();
		movimientosTable.getTable().setPrefHeight(1080);
		movimientosTable.getTable().setPadding(new Insets(12));
		// movimientosTable must exist before this call, because initQuery clears it. The date
		// selectors are created only below, so this call works only while no banco is set and the
		// query does not start.
		query = initQuery();
		box.getChildren().add(capitalText);
		box.getChildren().add(movimientosTable);
		RaisedButton button = new RaisedButton("Exportar a excel");
		// The start date defaults to the first day of the current month.
		stDate = new MaterialDateSelector(new Fecha(1, Dates.getToday().getMonth(), Dates.getToday().getYear())) {

			@Override
			public void onDateChanged(Fecha fecha) {
				initQuery();
			}
		};
		
		RaisedButton corteButton = new RaisedButton("Nuevo corte");
		corteButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if(getBanco() != null) {
					new CorteDialog(getBanco()).unhide();
				} else {
					new MaterialToast("Selecciona un almacén primero").unhide();
				}
			}
		});
		
		enDate = new MaterialDateSelector() {

			@Override
			public void onDateChanged(Fecha fecha) {
				initQuery();
			}
		};
		button.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if(getBanco() != null) {
					// Exports the query's full list, not the rows shown in the table, together
					// with the selected dates.
					R.reports.saveMovimientos(query.getQueryList(), stDate.getActual(), enDate.getActual(), getBanco());
				} else {
					new MaterialToast("Selecciona un banco primero").unhide();
				}
			}
		});
		
		RaisedButton depositarButton = new RaisedButton("Registrar entrada");
		depositarButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				if(getBanco() != null) {
					new DepositDialog(getBanco()).unhide();
				} else {
					new MaterialToast("Selecciona una cuenta primero").unhide();
				}
			}
		});
		depositarButton.setColorCode(MaterialColor.material.GREEN);
		
		RaisedButton retirarButton = new RaisedButton("Registrar salida");
		retirarButton.setColorCode(MaterialColor.material.ORANGE);
		retirarButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				if(getBanco() != null) {
					new RetirementDialog(getBanco()).unhide();
				} else {
					new MaterialToast("Selecciona una cuenta primero").unhide();
				}
			}
		});
		box.getChildren().add(new HBox(new VBox(stDate, enDate), new VBox(button, corteButton, depositarButton, retirarButton)));
		return box;
	}

	/**
	 * Created lazily, so the listener added in the constructor and every getter share one
	 * property.
	 */
	public ObjectProperty<Almacen> bancoProperty() {
		if(banco == null) {
			banco = new SimpleObjectProperty<Almacen>(this, "banco");
		}
		return banco;
	}

	public void setBanco(Almacen banco) {
		bancoProperty().set(banco);
	}

	public Almacen getBanco() {
		return bancoProperty().get();
	}

	private ObjectProperty<Almacen> banco;

	/**
	 * The text update is posted to the JavaFX application thread, so this listener may fire from
	 * any thread. The null check covers changes that arrive before the layout is built.
	 */
	private ChangeListener<Number> capitalListener = new ChangeListener<Number>() {
		public void changed(javafx.beans.value.ObservableValue<? extends Number> observable,
		Number oldValue, final Number newValue) {
			if(capitalText != null) {
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						capitalText.setText(newValue + "");
					}
				});
			}
		}
	};
	
	private MaterialCardTable<Almacen> bodegaTable;

	@Override
	public void onPaneShown() {
		
	}

	public BancoPane() {
		setTitle("Capital");
		setIcon("/icons/money_bag-48.png");
		MaterialStandardDrawer drawer = new MaterialStandardDrawer();
		drawer.setDrawerWidth(560);
		BorderPane drawerPane = new BorderPane();
		drawer.getChildren().add(drawerPane);
		// The layout must be built before the listener below is registered, because the listener
		// uses bancoText, movimientosTable and capitalText.
		drawerPane.setCenter(getEstadoLayout());
		bancoProperty().addListener(new ChangeListener<Almacen>() {
			
			@Override
			public void changed(ObservableValue<? extends Almacen> observable, Almacen oldValue, Almacen newValue) {
				// Detaches the previous banco so its name binding and capital changes no longer
				// reach this pane.
				if(oldValue != null) {
					bancoText.textProperty().unbind();
					movimientosTable.getItemList().clear();
					oldValue.capitalProperty().removeListener(capitalListener);
				}
				if(newValue != null) {
					initQuery();
					bancoText.textProperty().bind(newValue.nameProperty());
					System.out.println("Sam changed the bank! New bank is " + newValue.getName());
					// The capital listener reports only later changes, so the current value is
					// shown here once.
					capitalText.setText(""+newValue.getCapital());
					newValue.capitalProperty().addListener(capitalListener);
				} else {
					capitalText.setText("");
				}
			}
		});
		bodegaTable = new MaterialCardTable<Almacen>() {

			@Override
			public Property[] getObservedProperties(Almacen t) {
				return new Property[] {t.nameProperty()};
			}

			@Override
			public Node getLayout() {
				MaterialDisplayText nombreText = new MaterialDisplayText("");
				nombreText.setId("nombre_text");
				nombreText.setColorCode(MaterialColor.material.BLACK_87);
				nombreText.setFontSize(21);
				MaterialDisplayText addressText = new MaterialDisplayText("");
				addressText.setId("address_text");
				addressText.setFontSize(18);
				addressText.setColorCode(MaterialColor.material.GREEN);
				addressText.setPadding(new Insets(4, 0, 0, 0));
				MaterialDisplayText lockedText = new MaterialDisplayText("");
				lockedText.setId("locked_text");
				lockedText.setFontSize(14);
				lockedText.setColorCode(MaterialColor.material.RED);
				HBox spacer = new HBox();
				HBox.setHgrow(spacer, Priority.ALWAYS);
				RaisedButton retiroButton = new RaisedButton("Retirar");
				retiroButton.setId("retiro_button");
				retiroButton.setOnAction(new EventHandler<ActionEvent>() {
					
					@Override
					public void handle(ActionEvent event) {
						
					}
				});
				RaisedButton depositarButton = new RaisedButton("Depositar");
				depositarButton.setId("deposito_button");
				depositarButton.setOnAction(new EventHandler<ActionEvent>() {
					
					@Override
					public void handle(ActionEvent event) {
						
					}
				});
				return new HBox(
					new VBox(
						nombreText
					),spacer, lockedText
				);
			}

			@Override
			public void fillGraphic(Node graphic, Almacen value) {
				((MaterialDisplayText)graphic.lookup("#nombre_text")).setText(value.getName());
			}

			@Override
			public void onItemClicked(Almacen e, MouseEvent event) {
				// Clicking a row makes it the selected banco, which triggers the banco listener
				// above.
				setBanco(e);
			}

			@Override
			public void onRowAdded(javafx.collections.ListChangeListener.Change c, Object addedObject) {
				
			}

			@Override
			public void onRowRemoved(javafx.collections.ListChangeListener.Change c, Object removedObject) {
				
			}
		};
		bodegaTable.getTable().setPrefHeight(1080);
		// The left-hand list follows the shared almacen query.
		FirebaseGlobal.getAlmacenQuery().bindObservableList(bodegaTable.getItemList());
		BorderPane bPane = new BorderPane();
		bodegaTable.setTitle("Cuentas de capital");
		bPane.setCenter(bodegaTable);
		bPane.setPadding(new Insets(16));
		bPane.setRight(drawer);
		setRootComponent(bPane);
	}
}
