package com.lanteria.pos;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ExistenciaDialogTest {

    @Test
    void correctsStockOfOneWarehouseInWholePieces() {
        Fixture.universe();
        Fixture.write("almacenes/1", Map.of("name", "Bodega", "id", "1"));
        Fixture.write("almacenes/2", Map.of("name", "Tienda", "id", "2"));
        Fixture.write("productos/1", Map.of("codigo", "J-1", "description", "Jabon", "tipoVenta", Producto.TIPO_PIEZA));
        Fixture.write("article-inventory/1", Map.of("1", Map.of("cantidad", 3), "2", Map.of("cantidad", 4)));
        Fixture.await("stock", () -> FirebaseGlobal.getAlmacenQuery().getQueryList().size() == 2
                && FirebaseGlobal.findArticle("1") != null && FirebaseGlobal.findArticle("1").getExistenciaData().size() == 2);

        ExistenciaDialog dialog = Fixture.fx(() -> new ExistenciaDialog(FirebaseGlobal.findArticle("1")));
        Fixture.fx(dialog::unhide);
        Parent root = Fixture.window("Existencias");
        Node row = Fixture.fx(() -> root.lookupAll(".table-row-cell").iterator().next());
        Fixture.fx(() -> row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null)));
        Parent menu = Fixture.window(null);
        TextField field = (TextField) Fixture.fx(() -> menu.lookup(".text-field"));
        Fixture.fx(() -> {
            field.setText("7.8");
            field.fireEvent(new ActionEvent());
        });

        Fixture.await("stock written", () -> Double.valueOf(7).equals(Fixture.read("article-inventory/1/1/cantidad").getValue(Double.class)));
        assertEquals(4L, Fixture.read("article-inventory/1/2/cantidad").getValue());
        Fixture.await("table shows it", () -> FirebaseGlobal.findArticle("1").getExistenciaData().get("1").getCantidad() == 7);
    }
}
