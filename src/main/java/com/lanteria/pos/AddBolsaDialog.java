/*
 * Builds a derived bag Producto from an existing product prod and stores it. The user enters a
 * sale price. With fixed utilidad, costo is price minus the entered utilidad. With proportional
 * utilidad, costo scales prod's costo by the ratio of the new price to prod's price. From the
 * costo it derives a weight in grams, a codigo and a description, then inserts the product. After
 * insert it creates a zero inventory entry under each almacén and writes the new key back as
 * ident.
 */
package com.lanteria.pos;

import com.google.firebase.database.ServerValue;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseInsertCallback;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class AddBolsaDialog extends MaterialConfirmDialog {

    private MaterialDisplayText nameText;
    private MoneyTextField precioField;
    private MoneyTextField utilidadField;
    private MaterialRadioButton kgButton;
    private MaterialRadioButton pzButton;
    private MaterialRadioButton propButton;
    private MaterialRadioButton utilButton;
    private Producto prod;

    public AddBolsaDialog(Producto prod){
        super("Agregar bolsa",
                "Ingresa el precio de la bolsa para el artículo seleccionado:",
                "Agregar",
                "Cancelar");
        this.prod = prod;
        nameText = new MaterialDisplayText("Bolsa de "+prod.getDescription());
        nameText.setWrapText(true);
        nameText.setMinHeight(60);
        nameText.setColorCode(MaterialColor.material.INDIGO);
        nameText.setFontSize(16);

        precioField = new MoneyTextField("Precio");
        precioField.setFocusFormat(Focus.moneda);

        utilidadField = new MoneyTextField("Utilidad");
        utilidadField.setFocusFormat(Focus.moneda);
        // utilGroup makes propButton and utilButton exclusive, and group does the same for
        // kgButton and pzButton; a button belongs to only one group.
        ToggleGroup utilGroup = new ToggleGroup();

        ToggleGroup group = new ToggleGroup();
        kgButton = new MaterialRadioButton("Peso fijo");
        pzButton = new MaterialRadioButton("Precio fijo");
        propButton = new MaterialRadioButton("Utilidad proporcional");
        // The utilidad field starts at zero money text, so submitting without typing stores a
        // utilidad of 0.
        utilidadField.setText("$ 0.00");
        // In proportional mode the utilidad is computed from the price, so the field is disabled
        // while propButton is selected.
        propButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                utilidadField.setDisable(newValue);
            }
        });
        utilButton = new MaterialRadioButton("Utilidad fija");
        utilButton.setSelected(true);

        // Proportional utilidad is price − price/prod.precio × prod.costo. Example: prod precio
        // 100 and costo 60; typing 25 gives 25 − 25/100×60 = 25 − 15 = 10.
        precioField.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if(propButton.isSelected()){
                    utilidadField.setText(Focus.moneda.format(newValue.doubleValue()-newValue.doubleValue()/prod.getPrecio()*prod.getCosto()));
                }
            }
        });

        propButton.setToggleGroup(utilGroup);
        utilButton.setToggleGroup(utilGroup);

        kgButton.setToggleGroup(group);
        pzButton.setToggleGroup(group);

        pzButton.setPadding(new Insets(12));
        kgButton.setPadding(new Insets(12));
        // Defaults are fixed price together with fixed utilidad, which was selected above.
        pzButton.setSelected(true);

        setHideOnClick(false);

        setCustomContent(new VBox(nameText,
                new VBox(utilButton),
                utilidadField,
                new HBox(precioField),
                new VBox(pzButton)
                ));
        setDialogWidth(400-20);
    }

    @Override
    public void onPositiveButton() {

        // A zero price is refused and the dialog stays open, because the positive button returns
        // before dismiss.
        if(precioField.getValue()==0){
            new MaterialToast("No puedes dejar el precio de venta en cero").unhide();
            return;
        }
        Producto article = new Producto();
        article.setTipoVenta(Producto.TIPO_BOLSA);
        article.setCategory(prod.getCategory());
        article.setPrecio(precioField.getValue());
        article.setArticleSource(prod.getCodigo());
        article.setArticleSourceId(prod.getKey());
        // Both mayorista values are set to the same sale price as precio.
        article.setMayorista(precioField.getValue());
        article.setMayorista2(precioField.getValue());

        if(kgButton.isSelected()){
            article.setFijo(Producto.FIJO_PESO);
        } else {
            article.setFijo(Producto.FIJO_PRECIO);
        }

        // Only fixed mode stores the typed utilidad; proportional mode stores 0, even though the
        // field showed a computed value.
        if(utilButton.isSelected()) {
            article.setUtilidad(utilidadField.getValue());
        } else {
            article.setUtilidad(0);
        }

        String peso = "";

        // Both modes give a costo. Example: fixed with precio 25 and utilidad 10 gives 15.
        // Proportional with prod 100/60 and precio 25 gives 25/100×60 = 15.
        if(propButton.isSelected()){
            double costo = precioField.getValue()/prod.getPrecio()*prod.getCosto();
            article.setCosto(costo);
        } else if(utilButton.isSelected()){
            double costo = article.getPrecio() - article.getUtilidad();
            article.setCosto(costo);
        }

        // Treats prod's costo as the cost of 1000 g. Example: 15 / 60 × 1000 = 250 → "250g". A prod
        // with no costo gives "0g".
        peso = Focus.entero.format(prod.getCosto() == 0 ? 0 : article.getCosto()/prod.getCosto()*1000)+"g";

        // The formatted weight is parsed back by removing "g" and any commas, so a grouped text
        // such as "1,250g" becomes 1250.0.
        article.setPeso(Double.parseDouble(peso.replace("g", "").replace(",","").trim()));

        // The codigo suffix depends on the fixed type. Fixed weight uses the gram text with dots
        // as underscores, e.g. "-bolsa-250g". Fixed price uses the price with a trailing ".0"
        // removed, so 25.0 gives "-bolsa-25" and 12.5 gives "-bolsa-12_5".
        if(article.getFijo()==Producto.FIJO_PESO){
            article.setCodigo(prod.getCodigo()+"-bolsa-"+peso.replace(".", "_"));
        } else if(article.getFijo()==Producto.FIJO_PRECIO){
            article.setCodigo(prod.getCodigo()+"-bolsa-"
                    +(precioField.getValue()+"").replaceAll("\\.0$","").replace(".","_"));
        }

        article.setDescription("Bolsa de "+prod.getDescription()+" "+peso);


        article.insertToFirebase(new FirebaseInsertCallback() {
            @Override
            public void onObjectInserted(String key, Object object) {

                // One map with cantidad 0 and a server timestamp is reused for every write. Each
                // almacén now in the loaded query list gets
                // article-inventory/<newKey>/<almacenKey>; almacenes missing from that list get no
                // entry.
                Map<String, Object> mapa = new HashMap<String, Object>();
                mapa.put("cantidad", 0);
                mapa.put("timestamp", ServerValue.TIMESTAMP);

                for(Almacen al: FirebaseGlobal.getAlmacenQuery().getQueryList()){
                    Firebase.getReference("article-inventory/" +
                            key + "/"+al.getKey()).setValueAsync(mapa);
                }

                // The insert key is written back as ident in a second update, so until it lands
                // the stored product has no ident.
                article.setIdent(key);
                article.putUpdate(article.identProperty());
                article.updateToFirebase();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("¡Bolsa con código " + article.getCodigo() +
                                "  agregada con éxito! Escribe en la barra "
                                + "de búsqueda para encontrarlo.",
                                9000).unhide();
                    }
                });

            }
        });
        // The dialog closes right after the insert starts; inventory seeding and the 9000 toast
        // happen later in the callback.
        dismiss();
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
