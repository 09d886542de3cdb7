/*
 * Confirmation dialog that asks for the cash counted in the till. Pressing Enter in the field or
 * the positive button starts generateCorte for the given store with that amount and closes the
 * dialog, and the other dialog hooks do nothing.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MoneyTextField;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

public class CorteDialog extends MaterialConfirmDialog {

	private MoneyTextField enCajaField;
	private Almacen almacen;
	public CorteDialog(Almacen almacen) {
		super("Generar corte", "Ingresa el total en caja para realizar el corte:", "Generar", "Cancelar");
		this.almacen = almacen;
		enCajaField = new MoneyTextField("Dinero en caja");
		enCajaField.setOnAction(new EventHandler<ActionEvent>(){
			@Override
			public void handle(ActionEvent event) {
				onPositiveButton();
			}
		});
		setCustomContent(enCajaField);
	}

	@Override
	public void onDialogShown() {
	}

	@Override
	public void onDialogHidden() {
	}

	@Override
	public void onDialogKeyReleased(KeyEvent event) {
	}

	@Override
	public void onDialogKeyPressed(KeyEvent event) {
	}

	@Override
	public void onPositiveButton() {
		
		// generateCorte returns before its asynchronous chain finishes, so the dialog closes while
		// the cut is still being built.
		CorteController.generateCorte(almacen, enCajaField.getValue());
		dismiss();
		
	}

}
