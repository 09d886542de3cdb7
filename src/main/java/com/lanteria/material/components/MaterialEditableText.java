package com.lanteria.material.components;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * A captioned value with an edit button. Editing swaps the value for a text field; Enter or the
 * save button ends the edit and hands the typed text to onSave(), Escape cancels it. The value
 * can be shown through a number format while the field edits the plain number.
 */
public abstract class MaterialEditableText extends VBox {
    private final Label valueLabel = new Label();
    private final TextField editor = new TextField();
    private final MaterialIconButton button = new MaterialIconButton("ic_edit");
    private final HBox row;

    private String raw = "";
    private DecimalFormat format;
    private boolean decimalsOnly;
    private boolean editing;
    private boolean programmatic;

    public MaterialEditableText(String label) {
        Label caption = new Label(label);
        caption.setStyle("-fx-font-size: 12px; -fx-text-fill: rgba(0,0,0,0.54);");
        valueLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: rgba(0,0,0,0.87);");
        editor.setStyle("-fx-background-color: transparent; -fx-background-insets: 0; -fx-padding: 4 0 4 0; "
                + "-fx-font-size: 18px; -fx-border-width: 0 0 1 0; -fx-border-color: #3F51B5;");
        editor.setTextFormatter(new TextFormatter<String>(change -> accepts(change.getText()) ? change : null));
        editor.setOnAction(event -> save());
        editor.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                stopEditing();
                event.consume();
            }
        });
        button.setOnAction(event -> {
            if (editing) {
                save();
            } else {
                edit();
            }
        });
        row = new HBox(8, valueLabel, button);
        row.setAlignment(Pos.CENTER_LEFT);
        setSpacing(2);
        getChildren().addAll(caption, row);
    }

    /** Sets the value, shown through the text format when it is a number. */
    public void setText(String text) {
        raw = text == null ? "" : text;
        valueLabel.setText(display(raw));
    }

    /** Lets the editor accept only digits and the decimal point. */
    public void onlyDecimals() {
        decimalsOnly = true;
    }

    public void setTextFormat(DecimalFormat format) {
        this.format = format;
        valueLabel.setText(display(raw));
    }

    /** Runs when an edit is confirmed, with the text as typed. */
    public abstract void onSave(String newValue);

    private void edit() {
        editing = true;
        programmatic = true;
        try {
            editor.setText(plain(raw));
        } finally {
            programmatic = false;
        }
        row.getChildren().set(0, editor);
        button.setMaterialIcon("ic_save");
        editor.requestFocus();
        editor.selectAll();
    }

    private void save() {
        String newValue = editor.getText();
        stopEditing();
        setText(newValue);
        onSave(newValue);
    }

    private void stopEditing() {
        editing = false;
        row.getChildren().set(0, valueLabel);
        button.setMaterialIcon("ic_edit");
    }

    private boolean accepts(String typed) {
        if (programmatic || !decimalsOnly) {
            return true;
        }
        for (char c : typed.toCharArray()) {
            if (!Character.isDigit(c) && c != '.') {
                return false;
            }
        }
        return true;
    }

    private String display(String text) {
        if (format == null || text.isBlank()) {
            return text;
        }
        try {
            return format.format(Double.parseDouble(text.trim()));
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** A number written without exponent, such as "10000000" for "1.0E7"; other text as is. */
    private static String plain(String text) {
        try {
            return BigDecimal.valueOf(Double.parseDouble(text.trim())).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
