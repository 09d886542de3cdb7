package com.lanteria.material.components;

import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.VBox;

/**
 * A multi-line text input with a small caption above it. Like MaterialTextField, it accepts
 * only letters and digits until allowSpace() also lets spaces and line breaks in.
 */
public class MaterialTextArea extends VBox {
    private final TextArea area = new TextArea();
    private boolean spaces;

    public MaterialTextArea(String label) {
        Label caption = new Label(label);
        caption.setStyle("-fx-font-size: 12px; -fx-text-fill: rgba(0,0,0,0.54);");
        area.setWrapText(true);
        area.setPrefRowCount(3);
        area.setStyle("-fx-font-size: 14px;");
        area.setTextFormatter(new TextFormatter<String>(change -> accepts(change.getText()) ? change : null));
        setSpacing(2);
        getChildren().addAll(caption, area);
    }

    public void allowSpace() {
        spaces = true;
    }

    private boolean accepts(String typed) {
        for (char c : typed.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && !(spaces && Character.isWhitespace(c))) {
                return false;
            }
        }
        return true;
    }
}
