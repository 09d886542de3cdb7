/*
 * Shows a dialog that asks for an amount and a concept, then adds that amount to a bank account's
 * capital in Firebase. The add runs inside a database transaction. Once the transaction commits,
 * it records an inflow movement of injection origin with the previous and new balance. Validation
 * happens before the transaction starts, and a flag stops a second submission from the same
 * dialog. The dialog closes as soon as the transaction is started, so a failure shows up only as a
 * later toast.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class DepositDialog extends MaterialConfirmDialog {

    private MoneyTextField deposito;
    private MaterialTextField concepto;
    private Almacen banco;
    private DoubleProperty balance;

    public DepositDialog(Almacen banco) {
        super("Entrada de efectivo", "Escribe la cantidad a ingresar a la cuenta " + banco.getName() + " y el concepto:", "Ingresar", "Cancelar");
        this.banco = banco;
        // Capital as seen when the dialog opened, until the transaction sets the value it commits
        // on; the movement's previous and new balances are derived from it.
        this.balance = new SimpleDoubleProperty();
        balance.set(banco.getCapital());
        deposito = new MoneyTextField("Cantidad");
        concepto = new MaterialTextField("Concepto");
        concepto.allowEverything();
        concepto.setLimite(200);
        deposito.setFocusFormat(Focus.moneda);
        deposito.setAlignment(Pos.CENTER_LEFT);
        VBox box = new VBox(deposito, concepto);
        deposito.setPrefWidth(700);
        concepto.setPrefWidth(700);
        setDialogWidth(500);
        setCustomContent(box);
    }

    public void onDialogShown() {

    }

    /**
     * Set on the first valid submission and never cleared here, so this dialog instance starts at
     * most one transaction.
     */
    private boolean saving = false;

    public void onPositiveButton() {
        final double depositoValue = deposito.getValue();
        // Checks are made in order: a zero amount, then a blank concept after trimming, then an
        // earlier submission; each returns without touching the database.
        if (depositoValue == 0) {
            new MaterialToast("No puedes depositar $ 0.00").unhide();
            return;
        }
        if (concepto.getText().trim().equals("")) {
            new MaterialToast("Debes escribir un concepto").unhide();
            return;
        }
        if (saving) {
            return;
        }
        saving = true;
        // Targets the capital node of this bank only, so the transaction contends only with other
        // writes to that node.
        DatabaseReference capitalRef = Firebase.getReference("almacenes/" + banco.getKey() + "/capital");

        capitalRef.runTransaction(new Transaction.Handler() {

            // Firebase may run this several times with fresher data when another client writes at
            // the same moment, so the balance is overwritten on each run and keeps the value the
            // committed run saw.
            public Transaction.Result doTransaction(MutableData mutableData) {

                // Obtenemos el valor actual del nodo con el id especificado
                Double currentValue = mutableData.getValue(Double.class);
                // A missing capital node is created holding just the deposit, and the recorded
                // previous balance becomes 0.
                if (currentValue == null) { //No existe, creamos
                    balance.set(0);
                    mutableData.setValue(deposito.getValue()); //Establecemos la cantidad como primer dato
                    return Transaction.success(mutableData); //Retornamos que la operación fue satisfactoria
                }
                //El valor ya existe, le sumamos la cantidad
                balance.set(currentValue);
                // With a stored 100.00 and a deposit of 50.00, this writes 150.00 and leaves the
                // balance at 100.00.
                mutableData.setValue(currentValue + deposito.getValue()); //Hacerlo así evita perder valores si hay concurrencia
                return Transaction.success(mutableData); //Retornamos que la operación se hizo satisfactoriamente
            }

            // Called on a Firebase thread, so the error toast is handed to the JavaFX thread
            // through runLater.
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (!committed || databaseError != null) {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            new MaterialToast("Hubo un error al depositar. Reinténtalo más tarde.").unhide();
                        }
                    });

                }
                if (committed) {
                    Movimiento movi = new Movimiento();
                    movi.setBalanceAnterior(balance.get());
                    // The new balance is rebuilt from the captured amount, giving 150.00 in the
                    // example above.
                    movi.setBalanceNuevo(balance.get() + depositoValue);
                    movi.setTipo(Movimiento.ENTRADA);
                    movi.setTipoOrigen(Movimiento.INYECCION);
                    movi.setConcepto(concepto.getTrimmedText());
                    movi.setBanco(banco);
                    movi.insertToFirebase();
                }
            }

        });

        // Runs right after the transaction is started, without waiting for onComplete.
        this.dismiss();
    }

    public void onDialogHidden() {

    }

    public void onDialogKeyReleased(KeyEvent k) {

    }

    public void onDialogKeyPressed(KeyEvent k) {
    }

}
