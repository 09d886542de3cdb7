/*
 * Shows a confirm dialog for paying a supplier out of a warehouse's capital: the user picks a
 * Provider from the global provider query and types an amount. On the positive button the amount
 * and selection are checked, then a Firebase transaction subtracts the amount from
 * almacenes/<key>/capital, but only if the result stays at or above zero. When the transaction
 * commits, a SALIDA Movimiento with origin PRE_COMPRA is built from the capital the transaction
 * saw, written to Firebase and printed. The balance property carries that capital from the
 * transaction handler to its completion callback.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class PreAbonoDialog extends MaterialConfirmDialog {
	
	private MoneyTextField retiro;
	private MaterialTextField concepto;
	
	private Almacen banco;
	
	/**
	 * Holds a capital value. It starts at the warehouse's capital and is overwritten by each
	 * transaction attempt with the value that attempt read.
	 */
	private DoubleProperty balance;
	
	private ArrayList<Provider> providerList;
	
	private MaterialFullSelector<Provider> providerSelector;
	
	public PreAbonoDialog(Almacen banco){
		
		super("Pago a Proveedor", "Escribe la cantidad que se pagará y selecciona el proveedor:", "Pagar", "Cancelar");

		this.banco = banco;
		
		
		balance = new SimpleDoubleProperty();
		
		balance.set(banco.getCapital());
		
		retiro = new MoneyTextField("Cantidad");
		concepto = new MaterialTextField("Concepto");
		concepto.allowEverything();
		concepto.setLimite(200);
		retiro.setFocusFormat(Focus.moneda);
		retiro.setAlignment(Pos.CENTER_LEFT);
		
		
		providerSelector = new MaterialFullSelector<Provider>("Proveedor"){
			@Override
			public String getItemString(Provider val) {
				return val.getName();
			}

			@Override
			public void onItemSelectedChange(Provider val) {
				
			}

			@Override
			public ArrayList getItemList() {
				// Rebuilds the list on every call from the current provider query, so the selector
				// also shows providers loaded after the dialog was created.
				ArrayList<Provider> lista = new ArrayList<>();
				for(Provider p : FirebaseGlobal.getProviderQuery().getQueryList())
					lista.add(p);
				return lista;
			}
			
		};
		providerSelector.getSelector().setPrefWidth(250);
		
		VBox box = new VBox(providerSelector, retiro);
		
		
		retiro.setPrefWidth(700);
		concepto.setPrefWidth(700);
		
		this.setDialogWidth(400);
		
		this.setCustomContent(box);
	}
	
	@Override
	public void onDialogKeyReleased(KeyEvent event) {
		
	}

	@Override
	public void onDialogShown() {
		
	}

	@Override
	public void onDialogHidden() {
		
	}

	@Override
	public void onDialogKeyPressed(KeyEvent event) {
		
	}

	/**
	 * Set once a payment has been started; later presses of the positive button return here before
	 * another transaction is run.
	 */
	private boolean saving = false;
	
	@Override
	public void onPositiveButton() {
		
		final double retiroValue = retiro.getValue();
		
		// An amount of exactly zero is rejected first, then a missing provider; both toasts leave
		// the dialog open.
		if(retiroValue == 0){
			new MaterialToast("No puedes pagar $ 0.00").unhide();
			return;
		}
		
		if(providerSelector.getSelector().getSelectionModel().getSelectedItem() == null){
			new MaterialToast("Selecciona un proveedor").unhide();
			return;
		}
		
		if(saving) return;
		
		saving = true;
		
		// The reference targets only this warehouse's capital value, so the transaction competes
		// only with other writers of that one value.
		DatabaseReference capitalRef = Firebase.getReference("almacenes/"+banco.getKey()+"/capital");
		   
		capitalRef.runTransaction(new Transaction.Handler() {
		    @Override
		    public Transaction.Result doTransaction(MutableData mutableData) {
		        
		       
		    	// Firebase may run this handler more than once, each time with the latest value it
		    	// holds; a missing value aborts the transaction rather than being treated as zero.
		    	Double currentValue = mutableData.getValue(Double.class);
		        
		            if (currentValue == null) {
		                return Transaction.abort();
		            }
		            
		        // Example: capital 500 and amount 120 gives 380, which is written; capital 100 and
		        // amount 120 would go to -20, so the transaction aborts and the capital is left
		        // unchanged.
		        if((currentValue - retiro.getValue()) >= 0){
		            balance.set(currentValue);
		            mutableData.setValue(currentValue - retiro.getValue());
		            return Transaction.success(mutableData);
		        } else {
		        	return Transaction.abort();
		        }
		    }

		    @Override
		    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
		        // Transaction completed
		        if(committed == false || databaseError != null)
		        	Platform.runLater(new Runnable(){
		        		public void run(){
		        			new MaterialToast("Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo.").unhide();
		        		}
		        	});
		        
		        // No movement is recorded unless the capital was actually reduced.
		        if(committed != true)
		        	return;
		        
		    	Movimiento movi = new Movimiento();
				
				// The transaction set balance to the capital it committed on, whatever the capital
				// was when the dialog was built.
				movi.setBalanceAnterior(balance.get());
				
				// Continuing the example, balanceAnterior is 500 and balanceNuevo is 500 - 120 =
				// 380, matching what the transaction wrote.
				movi.setBalanceNuevo(balance.get() - retiroValue);
				
				movi.setTipo(Movimiento.SALIDA);
				
				movi.setTipoOrigen(Movimiento.PRE_COMPRA);
				
				// The provider is read from the selector again here, when the transaction
				// completes.
				movi.setConcepto("Pago a proveedor - "+providerSelector.getSelector().getSelectionModel().getSelectedItem().getName());
				
				movi.setIdOrigen(providerSelector.getSelector().getSelectionModel().getSelectedItem().getKey());
				
				movi.setBanco(banco);
				
				movi.insertToFirebase();
				
				R.printer.printSalida(movi);
		    }
		});
		
		// The dialog closes right after the transaction is started; its outcome arrives later
		// through onComplete.
		this.dismiss();
	}
	
}
