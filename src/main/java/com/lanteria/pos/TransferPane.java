/*
 * Builds a transfers tab where the user picks articles into a TransferCart shown on the right.
 * Articles reach the cart in three ways: typing a code in the search field and pressing enter,
 * clicking a grid tile to open a calculator, or the grid's add-with-quantity callback. The search
 * field also feeds the grid, whose constructor receives the field's text property and the category
 * bar's selected-category property. Every path adds to the single cart created in the constructor.
 */
package com.lanteria.pos;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCalculator;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.utilities.Focus;

public class TransferPane extends MaterialTabPane {
    private TransferCart cart;
    public TransferPane(){
        super();
        setTitle("Transferencias");
        setIcon("/icons/available_updates-48.png");
        cart = new TransferCart();
        MaterialTextField searchField = new MaterialTextField("Búsqueda de artículo");
        searchField.allowEverything();
        searchField.textField().setPrefWidth(500);
        searchField.setOnAction(new EventHandler<ActionEvent>(){
            @Override public void handle(ActionEvent event) {
                // Looks up the trimmed text as an article code; a null result leaves the field and
                // the cart untouched.
                final Producto prod = FirebaseGlobal.findArticleByCode(searchField.getTrimmedText());
                if(prod!=null){
                    // Piece articles go in through the one-argument addArticle, with no quantity
                    // asked; any other sale type asks for kilos first.
                    if(prod.getTipoVenta().equals(Producto.TIPO_PIEZA)){
                        cart.addArticle(prod);
                        searchField.setText("");
                    }else{
                        // The field is cleared before the kilos menu opens, so the next code
                        // starts from an empty field whatever the user does with the menu.
                        searchField.setText("");
                        final MaterialDropdownMenu menu = new MaterialDropdownMenu(searchField);
                        final MaterialDisplayText nombreText = new MaterialDisplayText(prod.getDescription());
                        nombreText.setFontSize(16);
                        nombreText.setColorCode(MaterialColor.material.INDIGO);
                        nombreText.setFontWeight(FontWeight.MEDIUM);
                        final MoneyTextField field = new MoneyTextField("Kilos por comprar");
                        field.setFocusFormat(Focus.generico);
                        nombreText.setWrapText(true);
                        menu.addNodeAsItem(nombreText);
                        menu.addNodeAsItem(field);
                        nombreText.setPadding(new Insets(6,12,4,12));
                        field.setPadding(new Insets(2,12,12,12));
                        field.setOnAction(new EventHandler<ActionEvent>(){
                            @Override public void handle(ActionEvent event) {
                                // Only a positive weight is added, and only then does the menu
                                // close; zero or a negative value shows a toast and keeps the menu
                                // open for another try.
                                if(field.getValue()>0.0){
                                    cart.addArticle(prod, field.getValue());
                                    menu.hideMenu();
                                }else{
                                    new MaterialToast("No puedes agregar un peso de 0 kg").unhide();
                                }
                            }
                        });
                        menu.unhide();
                    }
                }
            }
        });
        CategoryBar catBar = new CategoryBar();
        // The grid receives the live text property of the search field, not a copy of its text,
        // together with the selected-category property.
        ProductoGrid grid = new ProductoGrid(searchField.textField().textProperty(),catBar.selectedCategoryProperty(),false){
            // A tile click opens a calculator at the pointer to choose the quantity before
            // anything is added.
            @Override public void onItemClicked(Producto article, MouseEvent event) {
                addItemToList(article,event);
            }

            @Override public void onItemInfoPressed(Producto article) {
                new ExistenciaDialog(article).unhide();
            }

            // Passes the grid's quantity to the cart unchanged.
            public void onItemAddPressed(Producto article, double quantity) {
                cart.addArticle(article,quantity);
            }

            @Override public void onItemAddPressed(Producto article) {
                
            }

            @Override public void onItemEditInfoPressed(Producto article) {
                
            }
        };
        grid.setPadding(new Insets(0));
        RaisedButton addButton = new RaisedButton("Agregar artículo");
        addButton.setColorCode(MaterialColor.material.GREEN);
        addButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override public void handle(ActionEvent event) {
                
            }
        });
        HBox addBox = new HBox(addButton);
        searchField.setPadding(new Insets(8));
        addBox.setPadding(new Insets(8));
        addBox.setAlignment(Pos.CENTER_RIGHT);
        HBox searchBox = new HBox(searchField);
        VBox rootComponent = new VBox(searchBox,grid);
        searchBox.setPadding(new Insets(5));
        // The translucent white background and green border frame only the search box, added after
        // whatever style the root VBox already has.
        searchBox.setStyle(rootComponent.getStyle()+" -fx-background-color: rgba(255,255,255,0.95); -fx-border-radius: 2; -fx-background-radius: 2; "
                    + "-fx-border-color: #4CAF50; -fx-border-width: 1;");
        rootComponent.setPadding(new Insets(0));
        // Category bar on the left, search and grid in the centre, cart on the right; this layout
        // becomes the tab's root.
        final BorderPane layout = new BorderPane();
        layout.setLeft(catBar);
        layout.setCenter(rootComponent);
        layout.setRight(cart);
        setRootComponent(layout);
    }
    @Override public void onPaneShown() {
        
    }
    /**
     * The menu opens at the click's screen coordinates, and only the equals key adds to the cart,
     * hiding the menu first; a zero or negative result is refused.
     */
    public void addItemToList(final Producto item,MouseEvent event){
        final MaterialDropdownMenu calculatorMenu = new MaterialDropdownMenu(event.getScreenX(),event.getScreenY());
        MaterialCalculator calc = new MaterialCalculator(){
            @Override public void onResultChanged(String result) {
                
            }

            @Override public void onEqualPressed(double number) {
                if(number<=0){
                    new MaterialToast("La cantidad debe ser mayor que 0").unhide();
                    return;
                }
                calculatorMenu.hideMenu();
                cart.addArticle(item,number);
            }      
        };
        // The calculator's title shows the article name, and the card padding is removed so the
        // calculator fills the menu.
        calc.setTitle(item.getDescription());
        calculatorMenu.addNodeAsItem(calc);
        calculatorMenu.getMaterialContainer().setCardPadding(new Insets(0));
        calculatorMenu.unhide();
    }  
}
