/*
 * Shows products as a scrolling grid of cards, each with an image, description, code, prices and,
 * optionally, action buttons that hand off to abstract hooks a subclass implements. Items flow
 * from getItemList, optionally fed by the shared article query, through a FilteredList driven by
 * the description and category properties, then a SortedList by description, into the ControlsFX
 * GridView. Each card reads its current product from its pane's userData, which updateItem sets,
 * so handlers built once per cell follow cell reuse. Inline price edits write back through each
 * product's putUpdate and updateToFirebase, and a cost edit also recomputes the bags derived from
 * that product.
 */
package com.lanteria.pos;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import impl.org.controlsfx.skin.GridViewSkin;

import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;
import org.utilities.Focus;
import org.utilities.StringTrimmer;

/**
 * Subclasses supply the four abstract hooks and may override onCodigoClicked; the grid sets the
 * selected article before calling any of the four hooks, so listeners on selectedArticleProperty
 * already see the new product when a hook runs.
 */
public abstract class ProductoGrid extends BorderPane {


    /**
     * Loaded once when the class loads, from a classpath resource, and shared by every card's bag
     * overlay; each cell wraps it in its own ImageView because a node can have only one parent.
     */
    public static Image POUCH_IMAGE = new Image("/com/lanteria/pos/resources/images/mini-pouch.png");

    /**
     * Backing list of every product the grid may show; created lazily by getItemList and wrapped
     * by the FilteredList in the constructor, so the same instance is used for the grid's whole
     * life.
     */
    private ObservableList<Producto> itemList;
    /**
     * Created lazily in selectedArticleProperty; set by card clicks and by the button handlers
     * before they call a hook.
     */
    private ObjectProperty<Producto> selectedArticle;
    /**
     * Fed from sortedList; its requestFocus is overridden to do nothing.
     */
    private GridView<Producto> grid;

    /**
     * Called by the bag button after the selection is set, only for products sold by weight
     * (TIPO_PESO).
     */
    public abstract void onItemAddPressed(Producto producto);

    /**
     * Called by the search-icon info button for any product on the card, bags included.
     */
    public abstract void onItemInfoPressed(Producto producto);

    /**
     * Called by the edit-info button only for products that are neither TIPO_BOLSA nor derived
     * from another article (articleSourceId null); bags get a toast instead.
     */
    public abstract void onItemEditInfoPressed(Producto producto);

    /**
     * Called on each click on a card, after the selection is set; the product comes from the
     * card's userData and is null if the card has none yet.
     */
    public abstract void onItemClicked(Producto producto, MouseEvent event);


    private Bounds screen;

    /**
     * Lazily creates the backing list and returns that same instance on every call, so callers can
     * fill it directly when the grid was built with bindedArticles false.
     */
    public ObservableList<Producto> getItemList() {

        if (itemList == null) {
            itemList = FXCollections.observableArrayList();
        }

        return itemList;
    }

    /**
     * Builds the action buttons for one card. artPane is that card, and every handler reads its
     * current product from the card's userData.
     */
    private VBox getDefaultButtons(Pane artPane) {


        // Bag button: shown by updateItem only for weight products. It reads the card's product at
        // click time rather than capturing it, because the same cell and its buttons are reused
        // for other products as the grid scrolls.
        MaterialFloatingButton bolsaButton = new MaterialFloatingButton("ic_plus_box");
        bolsaButton.setColorCode(MaterialColor.material.ORANGE);
        bolsaButton.setId("bolsa_button");
        bolsaButton.setMini(true);
        bolsaButton.getStyleClass().add("action-button");
        bolsaButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Guards cards whose userData has not been set yet; every handler in this method
                // repeats this pattern.
                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;
                if (item != null) {

                    // Only products sold by weight can produce bags; any other type gets a toast
                    // and no hook call.
                    if (item.getTipoVenta().equals(Producto.TIPO_PESO)) {
                        setSelectedArticle(item);
                        onItemAddPressed(item);
                    } else {
                        new MaterialToast("No puedes sacar bolsas del artículo seleccionado").unhide();
                    }

                }
            }
        });

        // Edit-info (blue), delete (red), edit (green) and info (indigo) buttons; the ids set here
        // let updateItem find the delete and edit buttons by lookup and restyle them per product.
        MaterialFloatingButton editInfoButton = new MaterialFloatingButton("ic_edit");
        editInfoButton.setColorCode(MaterialColor.material.BLUE);
        editInfoButton.setId("edit_info_button");
        editInfoButton.setMini(true);

        MaterialFloatingButton deleteButton = new MaterialFloatingButton("ic_close");
        deleteButton.setColorCode(MaterialColor.material.RED);
        deleteButton.setId("delete_button");


        MaterialFloatingButton editButton = new MaterialFloatingButton("ic_color_edit");
        editButton.setColorCode(MaterialColor.material.GREEN);
        editButton.setId("edit_button");

        MaterialFloatingButton infoButton = new MaterialFloatingButton("ic_search");
        infoButton.setColorCode(MaterialColor.material.INDIGO);
        editButton.setMini(true);
        infoButton.setMini(true);

        editInfoButton.getStyleClass().add("action-button");
        deleteButton.setMini(true);
        deleteButton.getStyleClass().add("action-button");
        deleteButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;
                if (item != null) {

                    // A product counts as a bag when its tipoVenta is TIPO_BOLSA or it has an
                    // articleSourceId; only non-bag products can be deleted here, while bags are
                    // removed through the edit button's red mode.
                    if (!item.getTipoVenta().equals(Producto.TIPO_BOLSA) && item.getArticleSourceId() == null) {

                        MaterialConfirmDialog confirmDelete = new MaterialConfirmDialog("Eliminar artículo",
                                "¿Estás seguro de eliminar el artículo? Esta acción no se podrá recuperar.", "Eliminar", "Cancelar") {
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
                                // Hands the product to moveToPath with "deleted-articles" rather
                                // than deleting it, before the filter text is cycled below.
                                item.moveToPath("deleted-articles");
                                // changing the text forces the filter to be evaluated again
                                descriptionProperty.set("aksdmaksmdadkmas");
                                // Setting an empty string, rather than the previous text, also
                                // clears whatever the user had typed in the search.
                                descriptionProperty.set("");
                                new MaterialToast("El artículo se ha eliminado").unhide();
                                // Closes the dialog only after the move, the filter refresh and
                                // the toast have run.
                                dismiss();
                            }
                        };


                        confirmDelete.unhide();

                    }


                }
            }
        });

        editInfoButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;
                if (item != null) {

                    if (!item.getTipoVenta().equals(Producto.TIPO_BOLSA) && item.getArticleSourceId() == null) {
                        setSelectedArticle(item);
                        onItemEditInfoPressed(item);
                    } else {
                        new MaterialToast("No puedes editar un artículo de bolsa").unhide();
                    }

                }
            }
        });

        infoButton.getStyleClass().add("action-button");
        infoButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;
                // Info is allowed for every product, bags included.
                if (item != null) {
                    setSelectedArticle(item);
                    onItemInfoPressed(item);
                }

            }
        });
        // Edit button has two roles chosen per click: for regular products it passes the product
        // to R.articles.uploadPhoto; for bags, which updateItem shows as a red close icon, it asks
        // to delete the bag.
        editButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;

                if (item != null) {
                    if (!item.getTipoVenta().equals(Producto.TIPO_BOLSA) && item.getArticleSourceId() == null) {
                        R.articles.uploadPhoto(item);
                    } else {

                        MaterialConfirmDialog confirmDelete = new MaterialConfirmDialog("Eliminar bolsa",
                                "¿Estás seguro de eliminar la bolsa? Esta acción no se podrá recuperar.", "Eliminar", "Cancelar") {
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
                                // Bags are deleted outright with deleteInFirebase, unlike regular
                                // products, which are moved to deleted-articles.
                                item.deleteInFirebase();
                                // changing the text forces the filter to be evaluated again
                                descriptionProperty.set("aksdmaksmdadkmas");
                                // As in the delete dialog, the search text ends up empty
                                // afterwards.
                                descriptionProperty.set("");
                                new MaterialToast("La bolsa se ha eliminado").unhide();
                                dismiss();
                            }
                        };


                        confirmDelete.unhide();

                    }
                }
            }
        });

        editButton.getStyleClass().add("action-button");
        // Button order in the flow pane: info, edit-info, edit, bag, delete; buttons that
        // updateItem hides are also unmanaged, so they leave no gap.
        FlowPane infoBox = new FlowPane(infoButton, editInfoButton, editButton, bolsaButton,deleteButton);
        infoBox.setPadding(new Insets(6, 0, 6, 0));
        // The padded VBox is stacked over the card as its top layer; the cell code turns off
        // pick-on-bounds on it so clicks on its empty area reach the card.
        VBox defaultButtons = new VBox(infoBox);
        defaultButtons.setPadding(new Insets(12, 8, 12, 8));
        return defaultButtons;
    }

    /**
     * Created on first use with this grid as its bean and "selectedArticle" as its name.
     */
    public ObjectProperty<Producto> selectedArticleProperty() {
        if (selectedArticle == null) {
            selectedArticle = new SimpleObjectProperty<Producto>(this, "selectedArticle");
        }
        return selectedArticle;
    }

    public void setSelectedArticle(Producto val) {
        selectedArticleProperty().set(val);
    }

    public Producto getSelectedArticle() {
        return selectedArticleProperty().get();
    }

    /**
     * Listeners fire only when the selected product changes; setting an equal product again does
     * not notify them.
     */
    public void addSelectedItemChangeListener(ChangeListener<Producto> listener) {
        selectedArticleProperty().addListener(listener);
    }

    /**
     * Does nothing by default; the code label on each card calls it with the card's product, or
     * null, and subclasses can override it.
     */
    public void onCodigoClicked(Producto prod) {

    }

    /**
     * Set once in the constructor; chooses the tall card layout with code, price table and
     * buttons, or the short one with only a price overlay.
     */
    private boolean showButtons = false;
    /**
     * Shared search text; read by the filter predicate and reset to empty after a delete.
     */
    private StringProperty descriptionProperty;


    private double xOffset = 0;
    private double yOffset = 0;
    private double actualV = 0;
    /**
     * When true, the constructor binds the shared article query into getItemList; when false, the
     * list is left for the caller to fill.
     */
    private boolean bindedArticles;


    /**
     * Same as the four-argument constructor with bindedArticles true.
     */
    public ProductoGrid(StringProperty descriptionProperty, ObjectProperty<Category> categoryProperty,
                        boolean showButtons) {
        this(descriptionProperty, categoryProperty, showButtons, true);
    }

    /**
     * Builds the grid, its cell factory and the filter-sort chain, then starts image saving and
     * listens for the query to load. descriptionProperty may be null, which leaves the filter
     * without a predicate; categoryProperty is read whenever a predicate exists.
     */
    public ProductoGrid(StringProperty descriptionProperty,
                        ObjectProperty<Category> categoryProperty,
                        boolean showButtons,
                        boolean bindedArticles) {

        this.bindedArticles = bindedArticles;
        this.showButtons = showButtons;
        this.descriptionProperty = descriptionProperty;

        // With requestFocus doing nothing, attempts to focus the grid leave keyboard focus where
        // it was.
        grid = new GridView<Producto>() {

            @Override
            public void requestFocus() {

            }
        };

        grid.getStyleClass().add("article-grid-view");
        grid.setPadding(new Insets(0, 0, 0, 0));
        grid.setVerticalCellSpacing(0);
        grid.setHorizontalCellSpacing(0);
        // 340 px fits image, code, label, price table and buttons; 210 px fits image and label
        // only. The 160 px cell width matches the image and label widths set in the cells.
        if (showButtons) {
            grid.setCellHeight(340);
        } else {
            grid.setCellHeight(210);
        }
        grid.setCellWidth(160);


        setPrefHeight(1080);
        grid.setPrefHeight(1080);
        grid.setCellFactory(new Callback<GridView<Producto>, GridCell<Producto>>() {
            @Override
            public GridCell<Producto> call(GridView<Producto> param) {

                // Each cell builds its card once in the initializer below and afterwards only
                // swaps bindings and userData as its product changes.
                return new GridCell<Producto>() {

                    private MaterialDisplayText label;
                    private MaterialDisplayText codigo;
                    private StackPane artPane;
                    private ImageView articleImage;
                    private MaterialDisplayText tipoLabel;
                    private StackPane imagePane;
                    private ProgressBar bar;
                    private GridPane gridPane;
                    private MaterialDisplayText fijoLabel;
                    private Label precioLabel;
                    private MaterialDisplayText precioText;
                    private MaterialDisplayText pvText;
                    private MaterialDisplayText extraText;
                    private MaterialDisplayText mayoText;
                    private MaterialDisplayText mayoText2;
                    private StackPane pouchPane;
                    private MaterialDisplayText costoText;
                    private MaterialDisplayText finalText;

                    // Attached to the shown product's precio and costo, so any change to either
                    // rebuilds the grid's cells through refreshGrid.
                    private ChangeListener genericListener = new ChangeListener() {

                        @Override
                        public void changed(ObservableValue observable, Object oldValue, Object newValue) {

                            refreshGrid();

                        }
                    };


                    {

                        // Weight label drawn over the pouch image; updateItem replaces its initial
                        // text with the bag's peso.
                        fijoLabel = new MaterialDisplayText("500 g");
                        fijoLabel.setFontSize(12);
                        fijoLabel.setWrapText(true);
                        fijoLabel.setPadding(new Insets(20, 0, 0, 0));
                        fijoLabel.setColorCode(MaterialColor.material.WHITE);
                        fijoLabel.setFontWeight(FontWeight.MEDIUM);

                        costoText = new MaterialDisplayText("");
                        precioText = new MaterialDisplayText("");
                        finalText = new MaterialDisplayText("");
                        mayoText = new MaterialDisplayText("");

                        mayoText2 = new MaterialDisplayText("");
                        pvText = new MaterialDisplayText("");
                        extraText = new MaterialDisplayText("");

                        finalText.setColorCode(MaterialColor.material.BLACK_54);
                        finalText.setPadding(new Insets(0, 16, 0, 16));
                        precioText.setColorCode(MaterialColor.material.GREEN);
                        precioText.setPadding(new Insets(0, 16, 0, 16));
                        mayoText.setColorCode(MaterialColor.material.PURPLE);
                        mayoText2.setColorCode(MaterialColor.material.DEEP_PURPLE);
                        pvText.setColorCode(MaterialColor.material.INDIGO);
                        pvText.setFontSize(14);
                        extraText.setColorCode(MaterialColor.material.TEAL);
                        extraText.setFontSize(13);
                        extraText.setFontWeight(FontWeight.MEDIUM);
                        extraText.setPadding(new Insets(0, 4, 0, 0));
                        mayoText.setFontSize(14);
                        mayoText2.setFontSize(14);
                        precioText.setFontSize(14);
                        tipoLabel = new MaterialDisplayText("");
                        finalText.setFontSize(18);
                        finalText.getStyleClass().add("striked");
                        precioText.setFontWeight(FontWeight.MEDIUM);
                        costoText.setFontSize(14);
                        label = new MaterialDisplayText("");
                        precioLabel = new Label("Precios");
                        gridPane = new GridPane();


                        // Runs whenever the cell switches product: it detaches the old product's
                        // bindings and listeners, then binds the card's texts and image to the new
                        // one, so the values shown stay live while the cell shows that product.
                        itemProperty().addListener((observable, oldItem, newItem) -> {


                            // Without these unbinds and listener removals a reused cell would keep
                            // following the old product, and genericListener would keep calling
                            // refreshGrid for it.
                            if (oldItem != null) {
                                mayoText.textProperty().unbind();
                                mayoText2.textProperty().unbind();
                                pvText.textProperty().unbind();
                                extraText.textProperty().unbind();
                                label.textProperty().unbind();
                                precioText.textProperty().unbind();
                                finalText.visibleProperty().unbind();
                                finalText.textProperty().unbind();
                                articleImage.imageProperty().unbind();
                                oldItem.precioProperty().removeListener(genericListener);
                                oldItem.costoProperty().removeListener(genericListener);
                            }

                            // pouchPane visibility and costoText are rebound without an unbind
                            // above; JavaFX's bind drops any previous binding of the same
                            // property.
                            if (newItem != null) {

                                // The pouch overlay shows for bags, meaning tipoVenta TIPO_BOLSA
                                // or a non-null articleSourceId, and is re-evaluated when either
                                // of them changes.
                                pouchPane.visibleProperty().bind(new BooleanBinding() {

                                    {
                                        super.bind(newItem.tipoVentaProperty(), newItem.articleSourceIdProperty());
                                    }

                                    @Override
                                    protected boolean computeValue() {
                                        return newItem.tipoVentaProperty().get().equals(Producto.TIPO_BOLSA)
                                                || newItem.articleSourceIdProperty().get() != null;
                                    }
                                });

                                label.textProperty().bind(newItem.descriptionProperty());
                                // The image follows the ImageView returned by
                                // retrieveDownloadedThumbView, so any later change of that view's
                                // image shows on the card.
                                articleImage.imageProperty().bind(newItem.retrieveDownloadedThumbView().imageProperty());
                                // Each price text is a StringBinding over one property, formatted
                                // with Focus.moneda, so it recomputes only when that property
                                // changes.
                                costoText.textProperty().bind(new StringBinding() {
                                    {
                                        super.bind(newItem.costoProperty());
                                    }

                                    @Override
                                    protected String computeValue() {
                                        return Focus.moneda.format(newItem.getCosto());

                                    }
                                });
                                pvText.textProperty().bind(new StringBinding() {
                                    {
                                        super.bind(newItem.precioProperty());
                                    }

                                    @Override
                                    protected String computeValue() {
                                        return Focus.moneda.format(newItem.getPrecio());
                                    }
                                });

                                // extraText mirrors pvText, so the short layout's overlay shows
                                // the same formatted price.
                                extraText.textProperty().bind(pvText.textProperty());
                                mayoText.textProperty().bind(new StringBinding() {
                                    {
                                        super.bind(newItem.mayoristaProperty());
                                    }

                                    @Override
                                    protected String computeValue() {
                                        return Focus.moneda.format(newItem.getMayorista());
                                    }
                                });
                                mayoText2.textProperty().bind(new StringBinding() {
                                    {
                                        super.bind(newItem.mayorista2Property());
                                    }

                                    @Override
                                    protected String computeValue() {
                                        return Focus.moneda.format(newItem.getMayorista2());
                                    }
                                });
                                precioText.textProperty().bind(new StringBinding() {
                                    {
                                        super.bind(newItem.precioProperty());
                                    }

                                    @Override
                                    protected String computeValue() {
                                        return Focus.moneda.format(newItem.getPrecio());
                                    }
                                });

                                // These listeners are removed in the oldItem branch when the cell
                                // moves on to another product.
                                newItem.precioProperty().addListener(genericListener);
                                newItem.costoProperty().addListener(genericListener);


                            }
                        });


                        // Two fixed columns, 60 px for labels and 70 px for values. Rows: 0 cost,
                        // 1 price (pvText, added only with buttons), 2 wholesale 1, 3 wholesale 2,
                        // 4 sale type in the value column.
                        ColumnConstraints column = new ColumnConstraints(60);
                        gridPane.getColumnConstraints().add(column);
                        ColumnConstraints column2 = new ColumnConstraints(70);
                        gridPane.getColumnConstraints().add(column2);
                        MaterialDisplayText costoLabel = new MaterialDisplayText("Costo");
                        costoLabel.setFontSize(10);
                        costoLabel.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText MLabel = new MaterialDisplayText("Mayoreo 1");
                        MLabel.setFontSize(10);
                        MLabel.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText MLabel2 = new MaterialDisplayText("Mayoreo 2");
                        MLabel2.setFontSize(10);
                        MLabel2.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText DLabel = new MaterialDisplayText("Precio");
                        DLabel.setFontSize(10);
                        DLabel.setColorCode(MaterialColor.material.BLACK_87);
                        MaterialDisplayText PVLabel = new MaterialDisplayText("P.V.");
                        PVLabel.setFontSize(10);
                        PVLabel.setColorCode(MaterialColor.material.BLACK_87);
                        gridPane.setPadding(new Insets(0, 12, 12, 12));
                        gridPane.add(costoLabel, 0, 0);
                        gridPane.add(costoText, 1, 0);
                        gridPane.add(DLabel, 0, 1);
                        gridPane.add(tipoLabel, 1, 4);
                        gridPane.add(MLabel, 0, 2);
                        gridPane.add(mayoText, 1, 2);
                        gridPane.add(MLabel2, 0, 3);
                        gridPane.add(mayoText2, 1, 3);
                        // Clicking a wholesale value opens a dropdown with a money field prefilled
                        // from the product; pressing Enter stores the value, passes the property
                        // to putUpdate, pushes it with updateToFirebase and closes the menu.
                        // Unlike price and cost, this edit is also allowed for bags.
                        mayoText.setOnMouseClicked(new EventHandler<MouseEvent>() {


                            @Override
                            public void handle(MouseEvent event) {
                                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;


                                if (item != null) {
                                    MaterialDropdownMenu menu = new MaterialDropdownMenu(mayoText);
                                    MoneyTextField editField = new MoneyTextField("Precio al mayoreo 1");
                                    editField.setPadding(new Insets(12));
                                    // The prefill concatenates the double with an empty string, so
                                    // a value of 12.5 shows as "12.5".
                                    editField.setText(item.getMayorista() + "");
                                    editField.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            item.setMayorista(editField.getValue());
                                            // The changed property is passed to putUpdate before
                                            // updateToFirebase is called, the same order every
                                            // edit in this cell follows.
                                            item.putUpdate(item.mayoristaProperty());
                                            item.updateToFirebase(new FirebaseUpdateCallback() {
                                                @Override
                                                public void onUpdatedToFirebase(String key, Object object) {
                                                    // The toast is posted through runLater so it appears
                                                    // on the JavaFX application thread, whichever thread
                                                    // delivers the callback.
                                                    Platform.runLater(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new MaterialToast("¡El precio al mayoreo 1 se actualizó!").unhide();
                                                        }
                                                    });
                                                }
                                            });
                                            menu.hideMenu();
                                        }
                                    });

                                    menu.addNodeAsItem(editField);
                                    menu.unhide();


                                }


                            }
                        });
                        // Same flow as wholesale 1, applied to mayorista2.
                        mayoText2.setOnMouseClicked(new EventHandler<MouseEvent>() {


                            @Override
                            public void handle(MouseEvent event) {
                                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;


                                if (item != null) {
                                    MaterialDropdownMenu menu = new MaterialDropdownMenu(mayoText2);
                                    MoneyTextField editField = new MoneyTextField("Precio al mayoreo 2");
                                    editField.setPadding(new Insets(12));
                                    editField.setText(item.getMayorista2() + "");
                                    editField.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            item.setMayorista2(editField.getValue());
                                            item.putUpdate(item.mayorista2Property());
                                            item.updateToFirebase(new FirebaseUpdateCallback() {
                                                @Override
                                                public void onUpdatedToFirebase(String key, Object object) {
                                                    Platform.runLater(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new MaterialToast("¡El precio al mayoreo 2 se actualizó!").unhide();
                                                        }
                                                    });
                                                }
                                            });
                                            menu.hideMenu();
                                        }
                                    });

                                    menu.addNodeAsItem(editField);
                                    menu.unhide();


                                }


                            }
                        });

                        // Sale price edit: refused for bags with a toast; it has no update
                        // callback, so no confirmation toast follows.
                        pvText.setOnMouseClicked(new EventHandler<MouseEvent>() {


                            @Override
                            public void handle(MouseEvent event) {
                                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;


                                if (item != null) {
                                    if (item.getTipoVenta().equals(Producto.TIPO_BOLSA) || item.getArticleSourceId() != null) {
                                        new MaterialToast("No puedes cambiar el costo de una bolsa").unhide();
                                        return;
                                    }
                                    MaterialDropdownMenu menu = new MaterialDropdownMenu(pvText);
                                    MoneyTextField editField = new MoneyTextField("Precio nuevo");
                                    editField.setPadding(new Insets(12));
                                    editField.setText(item.getPrecio() + "");
                                    editField.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {
                                            item.setPrecio(editField.getValue());
                                            item.putUpdate(item.precioProperty());
                                            item.updateToFirebase();
                                            menu.hideMenu();
                                        }
                                    });

                                    menu.addNodeAsItem(editField);
                                    menu.unhide();


                                }


                            }
                        });
                        // Cost edit: refused for bags; after the update callback it also
                        // recomputes every bag derived from this product.
                        costoText.setOnMouseClicked(new EventHandler<MouseEvent>() {


                            @Override
                            public void handle(MouseEvent event) {
                                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;


                                if (item != null) {
                                    if (item.getTipoVenta().equals(Producto.TIPO_BOLSA)  || item.getArticleSourceId() != null) {
                                        new MaterialToast("No puedes cambiar el costo de una bolsa").unhide();
                                        return;
                                    }
                                    MaterialDropdownMenu menu = new MaterialDropdownMenu(costoText);
                                    MoneyTextField editField = new MoneyTextField("Costo nuevo");
                                    editField.setPadding(new Insets(12));
                                    editField.setText(item.getCosto() + "");
                                    editField.setOnAction(new EventHandler<ActionEvent>() {
                                        @Override
                                        public void handle(ActionEvent event) {

                                                item.setCosto(editField.getValue());
                                                item.putUpdate(item.costoProperty());

                                                item.updateToFirebase(new FirebaseUpdateCallback() {
                                                    @Override
                                                    public void onUpdatedToFirebase(String key, Object object) {
                                                        // update the bags that come from this article, on
                                                        // the FX thread, as their properties feed the cells
                                                        Platform.runLater(() -> {
                                                        // Scans the whole shared query list for bags whose
                                                        // articleSourceId equals this product's key; entries
                                                        // without a source id are skipped.
                                                        for (Producto bolsa : FirebaseGlobal.getArticleQuery().getQueryList()) {
                                                                if(bolsa.getArticleSourceId() != null && bolsa.getArticleSourceId().equals(item.getKey())){

                                                                    if(bolsa.getFijo() == Producto.FIJO_PRECIO){
                                                                        // Recomputes a fixed-price bag's weight from its
                                                                        // cost at the new cost per kilo. For example, a bag
                                                                        // costing 25 at a new cost of 50 per kilo gives 25 /
                                                                        // 50 * 1000 = 500, which is shown as "500g"; a new
                                                                        // cost of 0 gives "0g". The
                                                                        // string is kept for the description and then parsed
                                                                        // back into peso, so the figure in the text and the
                                                                        // stored weight always agree.
                                                                        String peso = Focus.entero.format(editField.getValue() == 0 ? 0 : bolsa.getCosto() / editField.getValue()* 1000) +"g";
                                                                        bolsa.setDescription("Bolsa de "+item.getDescription()+" "+ peso);
                                                                        bolsa.putUpdate(bolsa.descriptionProperty());
                                                                        // Parsing strips the "g" and any comma before
                                                                        // reading the number, so a text of "1,250g" would
                                                                        // give 1250.
                                                                        bolsa.setPeso( Double.parseDouble(peso.replace("g", "").replace(",","").trim()));
                                                                        bolsa.putUpdate(bolsa.pesoProperty());
                                                                        // With no utilidad set, the bag's cost keeps the
                                                                        // product's cost-to-price ratio: a bag price of 30,
                                                                        // product price 60 and new cost 50 give 30 / 60 * 50
                                                                        // = 25.
                                                                        if (bolsa.getUtilidad() == 0) {
                                                                            bolsa.setCosto(bolsa.getPrecio() / item.getPrecio() * item.getCosto());
                                                                            bolsa.putUpdate(bolsa.costoProperty());
                                                                        }
                                                                    }else if( bolsa.getFijo() == Producto.FIJO_PESO){
                                                                        double cost = editField.getValue()*(bolsa.getPeso()/1000);
                                                                        bolsa.setCosto(cost);
                                                                        bolsa.putUpdate(bolsa.costoProperty());
                                                                        if (bolsa.getUtilidad() == 0) {
                                                                            // The price keeps the product's markup ratio: with
                                                                            // product price 120 and cost 80, a bag cost of 40
                                                                            // gives 40 * 1.5 = 60.
                                                                            bolsa.setPrecio(bolsa.getCosto() * (item.getPrecio()/item.getCosto()));
                                                                            bolsa.putUpdate(bolsa.precioProperty());
                                                                        }  else {
                                                                            // Otherwise utilidad is a fixed amount added to the
                                                                            // cost: 40 + 10 = 50.
                                                                            bolsa.setPrecio(bolsa.getCosto() + bolsa.getUtilidad());
                                                                            bolsa.putUpdate(bolsa.precioProperty());
                                                                        }
                                                                    }


                                                                    // Each matching bag is pushed on its own; a bag
                                                                    // whose fijo is neither mode is still pushed, with
                                                                    // no field changed.
                                                                    bolsa.updateToFirebase();
                                                            }
                                                        }
                                                        });

                                                        Platform.runLater(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                new MaterialToast("¡El precio se actualizó!").unhide();
                                                            }
                                                        });
                                                    }
                                                });

                                            // The menu closes as soon as updateToFirebase returns.
                                            menu.hideMenu();
                                        }
                                    });

                                    menu.addNodeAsItem(editField);
                                    menu.unhide();


                                }


                            }
                        });

                        // Product code label that calls onCodigoClicked when clicked; it is shown
                        // only in the tall layout.
                        codigo = new MaterialDisplayText("");
                        codigo.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                onCodigoClicked(artPane.getUserData() != null ? (Producto) artPane.getUserData() : null);
                            }
                        });

                        codigo.setFontSize(13);
                        codigo.setColorCode(MaterialColor.material.BLACK_54);
                        tipoLabel.setFontSize(13);
                        tipoLabel.setColorCode(MaterialColor.material.BLACK_54);
                        label.setFontSize(13);
                        label.setWrapText(true);
                        label.setColorCode(MaterialColor.material.INDIGO);
                        label.setFontWeight(FontWeight.MEDIUM);
                        bar = new ProgressBar();
                        codigo.setPadding(new Insets(6));
                        label.setWrapText(true);
                        label.setPrefHeight(50);
                        label.setMinHeight(50);
                        label.setMaxHeight(50);
                        label.setPrefWidth(160);
                        articleImage = new ImageView();
                        articleImage.setFitWidth(160);
                        articleImage.setFitHeight(160);
                        articleImage.setPreserveRatio(true);

                        ImageView pouchImageView = new ImageView(POUCH_IMAGE);

                        pouchPane = new StackPane(pouchImageView);
                        pouchPane.setAlignment(Pos.CENTER);
                        pouchPane.setMaxWidth(50);
                        // The pouch overlay is capped at 50 by 63.75 and sits in the image's
                        // bottom-right corner, with the weight label centered on it.
                        pouchPane.setMaxHeight(63.75);
                        pouchPane.getChildren().add(fijoLabel);
                        imagePane = new StackPane();
                        imagePane.setPrefWidth(160);
                        imagePane.setPrefHeight(160);
                        imagePane.setMinWidth(160);
                        imagePane.setAlignment(Pos.BOTTOM_RIGHT);
                        imagePane.setMinHeight(160);
                        imagePane.getChildren().add(articleImage);
                        imagePane.getChildren().add(pouchPane);
                        label.setAlignment(Pos.CENTER);
                        label.setPadding(new Insets(8));

                        HBox precios = new HBox(finalText, precioText);
                        HBox.setHgrow(precios, Priority.ALWAYS);
                        precios.setAlignment(Pos.CENTER_RIGHT);

                        // Hidden and unmanaged together, so in the short layout the code label and
                        // price table take no space.
                        codigo.setManaged(showButtons);
                        gridPane.setManaged(showButtons);
                        codigo.setVisible(showButtons);
                        gridPane.setVisible(showButtons);

                        artPane = new StackPane(new VBox(imagePane, codigo, label, gridPane));

                        // In the tall layout the price goes into the table; otherwise it is drawn
                        // at the bottom right over the card.
                        if (showButtons) {
                            gridPane.add(pvText, 1, 1);
                        } else {

                            StackPane p = new StackPane(extraText);
                            p.setAlignment(Pos.BOTTOM_RIGHT);
                            artPane.getChildren().add(p);
                        }


                        if (showButtons) {
                            artPane.getChildren().add(getDefaultButtons(artPane));
                        }


                        // The last child is the top overlay, either the button box or the price
                        // overlay; turning off pick-on-bounds lets clicks on its empty area reach
                        // the card beneath and its click handler.
                        artPane.getChildren().get(artPane.getChildren().size() - 1).setPickOnBounds(false);

                        // A click anywhere on the card selects its product and calls
                        // onItemClicked, with null if the card has no product yet.
                        artPane.setOnMouseClicked(new EventHandler<MouseEvent>() {
                            @Override
                            public void handle(MouseEvent event) {
                                Producto item = artPane.getUserData() != null ? (Producto) artPane.getUserData() : null;

                                setSelectedArticle(item);
                                onItemClicked(item, event);
                            }
                        });

                        artPane.getStyleClass().add("punto-venta-grid-item");


                    }

                    // Handles the per-product setup that bindings do not cover: button visibility,
                    // edit-button style, sale-type text and bag weight, then the userData that
                    // every handler reads. Empty cells show no graphic.
                    @Override
                    protected void updateItem(Producto item, boolean empty) {
                        super.updateItem(item, empty);

                        setText(null);

                        if (!empty && item != null) {

                            // The bag button starts hidden for every product and is shown again
                            // only for weight products below; resetting it first matters because
                            // the cell may have shown a weight product before.
                            MaterialIconButton bolsa = (MaterialIconButton) artPane.lookup("#bolsa_button");
                            if (bolsa != null) {
                                bolsa.setVisible(false);
                                bolsa.setManaged(false);
                            }

                            codigo.setText(item.getCodigo());

                            MaterialFloatingButton deleteButton = (MaterialFloatingButton) artPane.lookup("#delete_button");
                            MaterialFloatingButton edB = (MaterialFloatingButton) artPane.lookup("#edit_button");

                            // Restores the green edit style, since a bag shown earlier on this
                            // cell may have left it red.
                            if (edB != null) {
                                edB.setColorCode(MaterialColor.material.GREEN);
                                edB.setMaterialIcon("ic_color_edit");
                            }


                            // Three cases: sold by weight (TIPO_PESO), other non-bag products, and
                            // bags. A piece product shows "por pieza"; any other non-bag type
                            // shows "-".
                            if (item.getTipoVenta().equals(Producto.TIPO_PESO)) {
                                tipoLabel.setText("por kilo");
                                if (deleteButton != null) {
                                    deleteButton.setVisible(true);
                                    deleteButton.setManaged(true);
                                }
                                if (bolsa != null) {
                                    bolsa.setVisible(true);
                                    bolsa.setManaged(true);
                                }
                            } else if (!item.getTipoVenta().equals(Producto.TIPO_BOLSA) && item.getArticleSourceId() == null) {
                                if (item.getTipoVenta().equals(Producto.TIPO_PIEZA)) {
                                    tipoLabel.setText("por pieza");
                                    if (deleteButton != null) {
                                        deleteButton.setVisible(true);
                                        deleteButton.setManaged(true);
                                    }
                                } else {
                                    tipoLabel.setText("-");
                                }
                            } else {

                                // Bags: delete is hidden, the weight is shown on the pouch, and
                                // the edit button becomes the red close button that deletes the
                                // bag.
                                if (deleteButton != null) {
                                    deleteButton.setVisible(false);
                                    deleteButton.setManaged(false);
                                }

                                tipoLabel.setText("por bolsa");
                                fijoLabel.setText(Focus.entero.format(item.getPeso()) + " g");

                                if (edB != null) {
                                    edB.setColorCode(MaterialColor.material.RED);
                                    edB.setMaterialIcon("ic_close");
                                }
                            }

                            bar.setProgress(1);

                            if (bar.getProgress() == 1) {
                                bar.setManaged(false);
                                bar.setVisible(false);
                            } else {
                                bar.setManaged(true);
                                bar.setVisible(true);
                            }

                            // Set last, after the styling; every button and click handler reads
                            // the product from here.
                            artPane.setUserData(item);
                            setGraphic(artPane);
                        } else {
                            setGraphic(null);
                        }


                    }
                };
            }
        });


        // Starts one thread per article in the shared query list at construction time, each
        // running an ImageSaver for that article; articles added later are not covered by this
        // loop.
        setCenter(grid);
        for (Producto art : FirebaseGlobal.getArticleQuery().getQueryList()) {
            Thread thread = new Thread(new ImageSaver(art));
            thread.start();
        }

        // The filter wraps the backing list; without a description property its predicate stays
        // null, so every item passes.
        FilteredList<Producto> filteredList = new FilteredList<Producto>(getItemList());


        if (descriptionProperty != null) {
            // The predicate binding depends on both properties, so changing the text or the
            // category builds a new predicate and re-filters the list.
            filteredList.predicateProperty().bind(Bindings.createObjectBinding(
                    () -> item -> filtrarArticulos(item, descriptionProperty.get(), categoryProperty.get()), descriptionProperty,categoryProperty));
        }


        // Ordered by description with String.compareTo, which is case-sensitive: "Zanahoria" sorts
        // before "arroz". setComparator can replace this order.
        sortedList = new SortedList<Producto>(filteredList, (o1, o2) -> {
            return o1.getDescription().compareTo(o2.getDescription());
        });

        sortedList.addListener(new ListChangeListener<Producto>() {
            @Override
            public void onChanged(Change<? extends Producto> c) {
                if (c.next()) {
                    if (c.wasAdded() || c.wasRemoved()) {
                        if (!sortedList.contains(getSelectedArticle())) {
                            if (sortedList.size() > 0) {
                            }
                        }
                    }
                }
            }
        });
        grid.setItems(sortedList);
        // Keeps filterCounter equal to the number of visible items whenever the first sub-change
        // of an event adds or removes items.
        sortedList.addListener(new ListChangeListener<Producto>() {
            @Override
            public void onChanged(Change<? extends Producto> c) {
                if (c.next()) {
                    if (c.wasRemoved() || c.wasAdded()) {
                        updateCounter(sortedList.size());
                    }
                }
            }
        });

        // Every change of queryLoaded, true or false, schedules activate two seconds later. The
        // Timer thread hands the call back to the JavaFX application thread and then ends; it is a
        // daemon, so it never holds the program open.
        FirebaseGlobal.getArticleQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                Timer timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                activate();
                            }
                        });

                    }
                },2000);

            }
        });

        // The query fills the backing list through bindObservableListUI.
        if(bindedArticles) {
            FirebaseGlobal.getArticleQuery().bindObservableListUI(getItemList());
        }
        // The initial count uses the backing list's size, before any filtering.
        updateCounter(getItemList().size());


    }

    private void updateCounter(int counter) {
        setFilterCounter(counter);
    }


    /**
     * Number of items counted for display; set from sortedList on changes and from the backing
     * list in the constructor and in activate.
     */
    private IntegerProperty filterCounter;

    public IntegerProperty filterCounterProperty() {
        if (filterCounter == null) {
            filterCounter = new SimpleIntegerProperty(this, "filterCounter");
        }
        return filterCounter;
    }

    public void setFilterCounter(int val) {
        filterCounterProperty().set(val);
    }

    public int getFilterCounter() {
        return filterCounterProperty().get();
    }

    /**
     * Returns the filtered and sorted list the grid displays; it is set in the constructor, so it
     * exists once construction ends.
     */
    public SortedList<Producto> getPublicList() {
        return sortedList;
    }

    /**
     * Exact lowercase words; isIgnored matches only identical strings.
     */
    private static String[] ignoredWords = {"para", "me", "duele", "dolor", "la", "el", "de", "y", "calmar", "curar", "tengo", "soy", "ejemplo", "algo"};
    private SortedList<Producto> sortedList;

    /**
     * Linear, case-sensitive comparison against ignoredWords: "para" is ignored, "Para" is not.
     */
    private boolean isIgnored(String word) {
        for (String string : ignoredWords) {
            if (string.equals(word)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A null search text passes every product, whatever the category. Otherwise the text must
     * appear in the description or the code, after lowercasing and removeDiacritics on both sides,
     * and the category must be the catch-all id "-1" or the product's own. For example, with
     * category id 7 selected, a matching product in category 7 is kept and one in category 3 is
     * dropped; a product with no category passes only under "-1".
     */
    private boolean filtrarArticulos(Producto art, String desc, Category cat) {
        if (desc != null) {
            if(art.getCategory() != null) {

                return (StringTrimmer.removeDiacritics(art.getDescription().toLowerCase()).contains(StringTrimmer.removeDiacritics(desc.toLowerCase())) ||
                        StringTrimmer.removeDiacritics(art.getCodigo().toLowerCase()).contains(StringTrimmer.removeDiacritics(desc.toLowerCase()))) && (cat.getId().equals("-1") ||cat.getId().equals(art.getCategory().getId()));
            } else{
                return (StringTrimmer.removeDiacritics(art.getDescription().toLowerCase()).contains(StringTrimmer.removeDiacritics(desc.toLowerCase())) ||
                        StringTrimmer.removeDiacritics(art.getCodigo().toLowerCase()).contains(StringTrimmer.removeDiacritics(desc.toLowerCase()))) && (cat.getId().equals("-1") );
            }

        } else {
            return true;
        }

    }

    /**
     * Replaces the description ordering; the grid re-sorts at once because it shows this list.
     */
    public void setComparator(Comparator<Producto> comparator) {
        sortedList.setComparator(comparator);
    }

    /**
     * Runs on the FX thread two seconds after queryLoaded changes: it marks the grid activated,
     * makes it visible and managed, and resets the counter to the backing list's size.
     */
    public void activate() {

        setActivated(true);
        setVisible(true);
        setManaged(true);
        updateCounter(getItemList().size());

        for (Producto producto : getItemList()) {

        }
    }

    /**
     * Starts false; only activate sets it to true.
     */
    private BooleanProperty activated;

    public BooleanProperty activatedProperty() {
        if (activated == null) {
            activated = new SimpleBooleanProperty(this, "activated");
            activated.set(false);
        }
        return activated;
    }

    public void setActivated(boolean val) {
        activatedProperty().set(val);
    }

    public boolean getActivated() {
        return activatedProperty().get();
    }

    /**
     * Rebuilds all cells through the ControlsFX skin; the grid's skin must be a GridViewSkin, so
     * this only works once the grid has a skin.
     */
    private void refreshGrid() {
        ((GridViewSkin) grid.getSkin()).updateGridViewItems();
    }


}
