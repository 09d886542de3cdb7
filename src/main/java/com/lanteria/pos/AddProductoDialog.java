/*
 * Collects a product's code, description, cost, retail and wholesale prices, sale unit and
 * category, then writes it to Firebase as a new Producto or onto the product passed in for
 * editing. The constructor builds the form, binds the category selector to FirebaseGlobal's
 * category query and, in edit mode, copies the product's values into the fields. onPositiveButton
 * validates the fields. It then either inserts a new product and seeds a zero inventory record for
 * each loaded warehouse, or updates the existing one and, when its cost changed, recomputes the
 * derived products that point at it. Both paths reset searchProperty on the FX thread once
 * Firebase confirms the write.
 */
package com.lanteria.pos;

import com.google.firebase.database.ServerValue;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseInsertCallback;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class AddProductoDialog extends MaterialConfirmDialog {

    private MaterialTextField idField;
    private MaterialTextField descriptionField;
    private MoneyTextField costoField;
    private MoneyTextField precioField;
    private MoneyTextField mayoField;
    private MaterialRadioButton kgButton;
    private MaterialRadioButton pzButton;
    /**
     * Optional search text owned by the caller; when non-null it is cycled after a successful save
     * so the caller's list refreshes, and when null no refresh is attempted.
     */
    private StringProperty searchProperty = null;
    /**
     * Null when creating; otherwise the product being edited, which is mutated in place and
     * selects the update branch in onPositiveButton.
     */
    private Producto editProducto;
    private MaterialFullSelector<Category> catSelector;

    public AddProductoDialog(StringProperty searchProperty) {
        this(searchProperty, null);
    }

    public AddProductoDialog(Producto editProducto) {
        this(null, editProducto);
    }

    /**
     * Both public constructors funnel here with one of the two arguments null; the default title
     * and message describe creation and are replaced when a product is supplied.
     */
    public AddProductoDialog(StringProperty searchProperty, Producto editProducto) {
        
        super("Agregar producto", "Ingresa los datos necesarios para dar de alta un nuevo producto:", "Guardar", "Cancelar");
        this.editProducto = editProducto;
        
        if (editProducto != null) {
            setTitle("Editar producto");
            setMessage("Cambia los datos que consideres necesarios");
        }

        idField = new MaterialTextField("ID / C\u00f3digo");
        this.searchProperty = searchProperty;
        idField.setLimite(30);
        idField.allowMiddleLine();

        descriptionField = new MaterialTextField("Descripci\u00f3n");
        descriptionField.allowEverything();
        descriptionField.setLimite(300);

        costoField = new MoneyTextField("Costo");
        costoField.setFocusFormat(Focus.moneda);

        precioField = new MoneyTextField("Precio");
        precioField.setFocusFormat(Focus.moneda);

        mayoField = new MoneyTextField("Mayorista");
        mayoField.setFocusFormat(Focus.moneda);

        ToggleGroup group = new ToggleGroup();

        kgButton = new MaterialRadioButton("kilos");
        pzButton = new MaterialRadioButton("piezas");

        kgButton.setToggleGroup(group);
        pzButton.setToggleGroup(group);

        // Weight sale is the default for a new product; edit mode overrides it below from the
        // stored sale type.
        kgButton.setSelected(true);

        pzButton.setPadding(new Insets(12));
        kgButton.setPadding(new Insets(12));

        setHideOnClick(false);
        setDialogWidth(400);

        RaisedButton addCatButton = new RaisedButton("Nueva categoría");
        addCatButton.setColorCode(MaterialColor.material.GREEN);

        // getItemList returns an empty list; the selectable categories come from the query binding
        // further down instead.
        catSelector = new MaterialFullSelector<Category>("Categoría") {

            @Override
            public String getItemString(Category val) {
                return val.getName();
            }

            @Override
            public void onItemSelectedChange(Category val) {
            }

            @Override
            public ArrayList<Category> getItemList() {

                return new ArrayList<>();

            }
        };

        addCatButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {

                // Each click builds a fresh text field and dropdown; pressing Enter in the field
                // closes the menu and saves the category.
                MaterialTextField catText = new MaterialTextField("Nombre de categoría");

                MaterialDropdownMenu menu = new MaterialDropdownMenu(addCatButton);
                menu.addNodeAsItem(catText);
                catText.setPadding(new Insets(8));
                catText.setOnAction(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle(ActionEvent event) {

                        menu.hideMenu();

                        new MaterialToast("Guardando categoría...");

                        Category cat = new Category();
                        cat.setName(catText.getTrimmedText());

                        cat.insertToFirebase(new FirebaseInsertCallback() {

                            @Override
                            public void onObjectInserted(String key, Object object) {

                                // Firebase generates the key on insert, so the id is copied onto
                                // the category afterwards and pushed with a second update.
                                cat.setId(key);
                                cat.putUpdate(cat.idProperty());
                                cat.updateToFirebase();

                                Platform.runLater(new Runnable() {

                                    @Override
                                    public void run() {
                                        new MaterialToast("Categoría insertada con éxito").unhide();
                                    }
                                });
                            }
                        });
                    }
                });

                menu.unhide();

            }
        });

        // The binding keeps the selector's items in step with the category query, so a category
        // saved with the button above can appear without reopening the dialog.
        FirebaseGlobal.getCategoryQuery().bindObservableList(catSelector.getSelector().getItems());

        catSelector.getSelector().setPrefWidth(250);
        HBox catBox = new HBox(catSelector, addCatButton);
        catBox.setPadding(new Insets(8));
        
        if (editProducto != null) {
            
            if (editProducto.getCodigo() != null)
                idField.setText(editProducto.getCodigo());
            
            if (editProducto.getDescription() != null) {
                descriptionField.setText(editProducto.getDescription());
            }
            
            // Amounts are formatted with the same money format the fields use on focus.
            costoField.setText(Focus.moneda.format(editProducto.getCosto()));
            precioField.setText(Focus.moneda.format(editProducto.getPrecio()));
            mayoField.setText(Focus.moneda.format(editProducto.getMayorista()));
            
            if (editProducto.getTipoVenta().equals(Producto.TIPO_PESO)) {
                kgButton.setSelected(true);
            } else {
                pzButton.setSelected(true);
            }
            
            // Matching is by id rather than by object, and only sees categories already in the
            // bound list when the constructor runs; if none matches, nothing is preselected and
            // saving will ask for a category.
            if (editProducto.getCategory() != null) {
                
                for (Category ca : catSelector.getSelector().getItems()) {
                    
                    if (ca.getId().equals(editProducto.getCategory().getId())) {
                        catSelector.getSelector().getSelectionModel().select(ca);
                        break;
                    }
                    
                }
                
            }
            
        }
        
        setCustomContent(new VBox(
                idField,
                descriptionField,
                new HBox(costoField, precioField, mayoField),
                new HBox(pzButton, kgButton),
                catBox
        ));
    }

    @Override
    public void onDialogShown() {
    }

    @Override
    public void onDialogHidden() {
    }

    @Override
    public void onPositiveButton() {

        // Each check shows a toast and returns without dismissing, so the user can correct the
        // field; cost is not checked and may be zero.
        if (idField.getTrimmedText().equals("")) {
            new MaterialToast("Debes agregar un código para identificar el artículo").unhide();
            return;
        }

        if (descriptionField.getTrimmedText().equals("")) {
            new MaterialToast("Debes agregar una descripción para el artículo").unhide();
            return;
        }
        
        if (precioField.getValue() == 0) {
            new MaterialToast("No puedes dejar el precio de venta en cero").unhide();
            return;
        }
        
        if (mayoField.getValue() == 0) {
            new MaterialToast("No puedes dejar el precio de mayoreo en cero").unhide();
            return;
        }
        
        if (catSelector.getSelector().getSelectionModel().getSelectedItem() == null) {
            new MaterialToast("Debes seleccionar una categoría").unhide();
            return;
        }

        if (editProducto != null) {
        
            // A property object gives the anonymous callback a final holder for the flag.
            BooleanProperty costoUpdated = new SimpleBooleanProperty();
            
            editProducto.setCodigo(idField.getTrimmedText());
            editProducto.setDescription(descriptionField.getTrimmedText());
            editProducto.setTipoVenta(kgButton.isSelected() ? Producto.TIPO_PESO : Producto.TIPO_PIEZA);
            // Must be computed before setCosto below; afterwards the comparison would be against
            // the new value and derived products would never be recalculated.
            costoUpdated.set(costoField.getValue() != editProducto.getCosto());
            editProducto.setCosto(costoField.getValue());
            editProducto.setPrecio(precioField.getValue());
            editProducto.setMayorista(mayoField.getValue());
            editProducto.setCategory(catSelector.getSelector().getSelectionModel().getSelectedItem());
            
            // Each edited property is queued with putUpdate ahead of the single updateToFirebase
            // call.
            editProducto.putUpdate(editProducto.codigoProperty());
            editProducto.putUpdate(editProducto.descriptionProperty());
            editProducto.putUpdate(editProducto.tipoVentaProperty());
            editProducto.putUpdate(editProducto.costoProperty());
            editProducto.putUpdate(editProducto.precioProperty());
            editProducto.putUpdate(editProducto.mayoristaProperty());
            editProducto.putUpdate(editProducto.categoryProperty());
        
            editProducto.updateToFirebase(new FirebaseUpdateCallback() {

                @Override
                public void onUpdatedToFirebase(String key, Object object) {
                    
                    // Derived products are only touched when the cost changed; a price-only edit
                    // leaves them alone.
                    if (costoUpdated.get()) {
                        
                        // Recalculate the products derived from this one, on the FX thread, as their
                        // properties may be shown
                        Platform.runLater(() -> {
                        for (Producto bolsa : FirebaseGlobal.getArticleQuery().getQueryList()) {
                        
                            // A derived product points at this one through its article source id,
                            // compared with this product's key.
                            if (bolsa.getArticleSourceId() != null && bolsa.getArticleSourceId().equals(editProducto.getKey())) {
                                
                                if (bolsa.getFijo() == Producto.FIJO_PRECIO) {
                                    // With a fixed price the bag's weight follows the cost ratio:
                                    // bag cost 25 against a parent cost of 100 gives 0.25 × 1000 =
                                    // 250, so "250g". A zero parent cost yields "0g" instead of
                                    // dividing by zero.
                                    String peso = Focus.entero.format(editProducto.getCosto() == 0 ? 0 : (bolsa.getCosto() / editProducto.getCosto()) * 1000) + "g";
                                    bolsa.setDescription("Bolsa de " + editProducto.getDescription() + " " + peso);
                                    bolsa.putUpdate(bolsa.descriptionProperty());
                                    
                                    // The formatted weight is parsed back by stripping the unit
                                    // and any grouping commas, so "1,200g" becomes 1200.
                                    bolsa.setPeso(Double.parseDouble(peso.replace("g", "").replace(",", "").trim()));
                                    bolsa.putUpdate(bolsa.pesoProperty());
                                    
                                    // A bag with no utilidad has its cost rescaled from its own
                                    // price by the parent's cost-to-price ratio. For example, a
                                    // bag price of 30 with a parent price of 120 and cost of 80
                                    // gives 30 / 120 × 80 = 20.
                                    if (bolsa.getUtilidad() == 0) {
                                        bolsa.setCosto(bolsa.getPrecio()/editProducto.getPrecio()*editProducto.getCosto());
                                        bolsa.putUpdate(bolsa.costoProperty());
                                    }
                                    
                                } else if (bolsa.getFijo() == Producto.FIJO_PESO) {
                                    
                                    // With a fixed weight the cost is the parent's per-kilogram
                                    // cost times the weight in kilograms: 250 g of a product
                                    // costing 80 gives 20.
                                    double cost = editProducto.getCosto() * (bolsa.getPeso()/1000);
                                    bolsa.setCosto(cost);
                                    bolsa.putUpdate(bolsa.costoProperty());
                                    
                                    if (bolsa.getUtilidad() == 0) {
                                    
                                        // Without utilidad the price keeps the parent's markup:
                                        // parent price 120 over cost 80 is 1.5, so a cost of 20
                                        // gives a price of 30.
                                        bolsa.setPrecio(bolsa.getCosto() * (editProducto.getPrecio()/editProducto.getCosto()));
                                        bolsa.putUpdate(bolsa.precioProperty());

                                    } else {

                                        // With a utilidad set, the margin is a fixed amount added
                                        // to the new cost rather than a ratio.
                                        bolsa.setPrecio(bolsa.getCosto() + bolsa.getUtilidad());
                                        bolsa.putUpdate(bolsa.precioProperty());

                                    }
                                    
                                }
                                
                                // Every matched bag is written, even when its fijo value matches
                                // neither branch.
                                bolsa.updateToFirebase();
                            }
                            
                        }
                        });
                        
                    }

                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {

                            // Changing the search text forces the list to refresh
                            if (searchProperty != null) {
                                searchProperty.set("amsdkamsdkamsdk");
                                searchProperty.set("");
                            }

                            new MaterialToast("¡Artículo con código " + editProducto.getCodigo() + "  actualizado con éxito! Escribe en la barra de búsqueda para encontrarlo.", 9000)
                                    .unhide();
                        }
                    });

                }
            });
            
        } else {
        
            // New product path; ident is unknown until Firebase assigns a key.
            Producto article = new Producto();

            article.setCodigo(idField.getTrimmedText());
            article.setDescription(descriptionField.getTrimmedText());
            article.setTipoVenta(kgButton.isSelected() ? Producto.TIPO_PESO : Producto.TIPO_PIEZA);
            article.setCosto(costoField.getValue());
            article.setPrecio(precioField.getValue());
            article.setMayorista(mayoField.getValue());
            article.setCategory(catSelector.getSelector().getSelectionModel().getSelectedItem());

            article.insertToFirebase(new FirebaseInsertCallback() {

                @Override
                public void onObjectInserted(String key, Object object) {

                    // One shared map is written for each warehouse; ServerValue.TIMESTAMP is
                    // replaced by the server's time when stored.
                    Map<String, Object> mapa = new HashMap();
                    mapa.put("cantidad", 0);
                    mapa.put("timestamp", ServerValue.TIMESTAMP);

                    // Inventory rows are keyed by product key, then warehouse key, covering the
                    // warehouses currently held by the warehouse query.
                    for (Almacen al : FirebaseGlobal.getAlmacenQuery().getQueryList()) {
                        Firebase.getReference("article-inventory/" + key + "/" + al.getKey())
                                .setValueAsync(mapa);
                    }

                    // The generated key becomes the product's ident through a second update after
                    // the insert.
                    article.setIdent(key);
                    article.putUpdate(article.identProperty());
                    article.updateToFirebase();

                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {

                            // Changing the search text forces the list to refresh
                            if (searchProperty != null) {
                                searchProperty.set("amsdkamsdkamsdk");
                                searchProperty.set("");
                            }

                            new MaterialToast("¡Artículo con código " + article.getCodigo() + "  agregado con éxito! Escribe en la barra de búsqueda para encontrarlo.", 9000)
                                    .unhide();
                        }
                    });

                }
            });
        
        }

        // Reached only after validation passes; the dialog closes at once while the insert or
        // update finishes in the background, and the toasts report completion later.
        dismiss();

    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {
    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {
    }

}
