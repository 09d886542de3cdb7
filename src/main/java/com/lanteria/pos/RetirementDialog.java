/*
 * Dialog that takes money out of one Almacen. It collects an amount, an exit type and a concept,
 * and on confirmation validates them. It then runs a Firebase transaction that lowers that
 * Almacen's capital only if the result stays non-negative. When the transaction commits, it
 * records a SALIDA Movimiento with the before and after balances and sends it to the printer. The
 * dialog dismisses itself right after starting the transaction, so completion is handled in the
 * callback, not while the dialog is open.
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

public class RetirementDialog extends MaterialConfirmDialog {

    private MoneyTextField retiro;
    private MaterialTextField concepto;
    private Almacen banco;
    private DoubleProperty balance;
    private ArrayList<String[]> salidaList;
    private MaterialFullSelector<String[]> salidaSelector;

    public RetirementDialog(Almacen banco) {
        super("Salida de capital", "Escribe la cantidad que saldrá de la cuenta " + banco.getName() + " y el concepto de la salida:", "Retirar", "Cancelar");
        this.banco = banco;
        
        balance = new SimpleDoubleProperty();
        // Capital when the dialog is built, until the transaction sets the value it commits on;
        // the recorded balances derive from it.
        balance.set(banco.getCapital());
        
        retiro = new MoneyTextField("Cantidad");
        concepto = new MaterialTextField("Concepto");
        concepto.allowEverything();
        concepto.setLimite(200);
        
        retiro.setFocusFormat(Focus.moneda);
        retiro.setAlignment(Pos.CENTER_LEFT);
        
        // Items are two-element arrays: index 0 is the label shown in the selector and used in the
        // concept, index 1 is the Movimiento code stored as the origin type.
        salidaSelector = new MaterialFullSelector<String[]>("Tipo") {
            @Override
            public String getItemString(String[] val) {
                return val[0];
            }

            @Override
            public void onItemSelectedChange(String[] val) {
            }

            @Override
            public ArrayList getItemList() {
                return getSalidaList();
            }
        };
        
        salidaSelector.getSelector().setPrefWidth(250);

        VBox box = new VBox(retiro, salidaSelector, concepto);
        retiro.setPrefWidth(700);
        concepto.setPrefWidth(700);
        
        setDialogWidth(500);
        setCustomContent(box);
    }

    @Override
    public void onDialogShown() {

    }
    
    /**
     * Built lazily on first request and then reused, so the selector always receives the same
     * three entries.
     */
    private ArrayList<String[]> getSalidaList() {
        if(salidaList == null){
            salidaList = new ArrayList<String[]>();
            salidaList.add(new String[]{"Retiro", Movimiento.RETIRO});
            salidaList.add(new String[]{"Gasto", Movimiento.PAGO_GASTO});
            salidaList.add(new String[]{"Nómina", Movimiento.PAGO_NOMINA});
        }
        return salidaList;
    }
    
    /**
     * Once set, later presses of the positive button on this instance return before starting
     * another transaction.
     */
    private boolean saving = false;

    @Override
    public void onPositiveButton() {
        // Read once and used for the recorded new balance, independent of later edits to the
        // field.
        final double retiroValue = this.retiro.getValue();
        
        // Only zero is rejected here; an amount larger than the capital is rejected later by the
        // transaction.
        if (retiroValue == 0) {
            new MaterialToast("No puedes retirar $ 0.00").unhide();
            return;
        }
        
        if(salidaSelector.getSelector().getSelectionModel().getSelectedItem() == null){
            new MaterialToast("Selecciona un tipo de salida").unhide();
            return;
        }
        
        // A concept made only of whitespace counts as empty.
        if(concepto.getText().trim().equals("")){
            new MaterialToast("Debes escribir un concepto").unhide();
            return;
        }
        
        if(saving) return;
        saving = true;
        
        // Only the capital child of this Almacen's node is transacted, so concurrent withdrawals
        // on the same account are serialized by Firebase.
        final DatabaseReference capitalRef = Firebase.getReference("almacenes/"+banco.getKey()+"/capital");
        capitalRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Double currentValue = mutableData.getValue(Double.class);
                // A missing capital node yields null and aborts instead of treating it as zero.
                if (currentValue == null) {
                    return Transaction.abort();
                } else {
                    // Example: capital 500 and amount 150 writes 350 and keeps 500 as the previous
                    // balance; amount 600 would give -100 and aborts.
                    if ((currentValue - retiro.getValue()) >= 0) {
                        balance.set(currentValue);
                        mutableData.setValue(currentValue - retiro.getValue());
                        return Transaction.success(mutableData);
                    } else {
                        return Transaction.abort();
                    }
                }
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // The toast is posted to the JavaFX thread because this callback is invoked by the
                // Firebase client.
                if(!committed || error != null){
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo.").unhide();
                        }
                    });
                }
                // Example: with balance 500 and amount 150, the movement records 500 then 350.
                if(committed){
                    final Movimiento movi = new Movimiento();

                    movi.setBalanceAnterior(balance.get());
                    movi.setBalanceNuevo(balance.get() - retiroValue);
                    movi.setTipo(Movimiento.SALIDA);
                    movi.setTipoOrigen(salidaSelector.getSelector().getSelectionModel().getSelectedItem()[1]);
                    // The concept stored and printed is "<type label> - <trimmed concept>", e.g.
                    // "Gasto - luz".
                    movi.setConcepto(salidaSelector.getSelector().getSelectionModel().getSelectedItem()[0]+" - "+concepto.getTrimmedText());
                    movi.setBanco(banco);
                    movi.insertToFirebase();
                    
                    R.printer.printSalida(movi);
                }
            }
        });
        
        // Dismissing here does not cancel the transaction; onComplete still reads the selector's
        // selection afterwards.
        dismiss();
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

}
