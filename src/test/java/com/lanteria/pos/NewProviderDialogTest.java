/*
 * Checks that the new provider dialog rejects a blank name with a toast and writes nothing. Given
 * a padded name, it stores the trimmed name under providers/1, and the buy cart already on screen
 * then lists it in its provider combo box.
 */
package com.lanteria.pos;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class NewProviderDialogTest {

    @Test
    void refusesEmptyNameAndOffersNewProviderInCart() {
        Fixture.universe();
        BuyCart cart = Fixture.show(Fixture.fx(() -> new BuyCart()));
        // The selector is taken before any provider exists, so the final wait shows that the open
        // cart picks up the new provider.
        ComboBox<?> providers = Fixture.fx(() -> (ComboBox<?>) cart.lookup(".combo-box"));

        NewProviderDialog dialog = Fixture.fx(() -> new NewProviderDialog());
        Fixture.fx(dialog::unhide);
        // Captures the dialog's window so its name field can be filled after the first, empty
        // submission.
        Parent window = Fixture.window("Agregar proveedor");
        Fixture.fx(dialog::onPositiveButton);
        assertEquals("Debes agregar un nombre para identificar al proveedor", Fixture.toast());
        assertFalse(Fixture.read("providers").exists());

        Fixture.fx(() -> {
            ((TextField) window.lookup(".text-field")).setText(" Abarrotes del Norte ");
            dialog.onPositiveButton();
        });
        Fixture.await("provider stored", () -> Fixture.read("providers/1").exists());
        assertEquals("Abarrotes del Norte", Fixture.read("providers/1/name").getValue());
        Fixture.await("provider in the cart's selector", () -> providers.getItems().size() == 1
                && "Abarrotes del Norte".equals(((Provider) providers.getItems().get(0)).getName()));
    }
}
