/*
 * Builds a confirmation dialog for registering a contract, stacking a printed-folio field, a
 * client field, a stored-address checkbox, a payment-term selector and an observations area in a
 * VBox as its custom content. All work happens in the constructor; the shown and hidden hooks and
 * both key handlers do nothing.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialTextArea;
import com.lanteria.material.components.MaterialTextField;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class AltaContratoDialog extends MaterialConfirmDialog {

    public AltaContratoDialog(){
        super(
                "Alta de contrato",
                "Ingresa los datos correspondientes al nuevo contrato para darlo de alta: ",
                "Registrar",
                "Cancelar");

        MaterialTextField folioImpreso = new MaterialTextField("Folio impreso");
        folioImpreso.setPadding(new Insets(6));

        MaterialTextField cliente = new MaterialTextField("Cliente");
        cliente.setPadding(new Insets(6));
        cliente.allowEverything();

        //Selector de usar direccion almacenada
        MaterialCheckBox sameAddress = new MaterialCheckBox("Usar dirección almacenada");
        sameAddress.setPadding(new Insets(8));


        //Plazo de pago del contrato
        MaterialFullSelector<String> selector = new MaterialFullSelector<String>("Plazo de pago") {
            @Override
            public String getItemString(String val) {
                return val;
            }

            @Override
            public void onItemSelectedChange(String val) {

            }

            @Override
            public ArrayList<String> getItemList() {
                ArrayList<String> li = new ArrayList<String>();
                li.add("1 año");
                return li;
            }
        };
        selector.setPadding(new Insets(6));

        MaterialTextArea obs = new MaterialTextArea("Observaciones");
        obs.allowSpace();

        // The order of the VBox children fixes the top-to-bottom order of the form.
        setCustomContent(new VBox(folioImpreso, cliente, sameAddress, selector, obs));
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
}
