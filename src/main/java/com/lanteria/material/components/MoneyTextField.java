package com.lanteria.material.components;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A text field for amounts and quantities. It accepts digits and the characters of a formatted
 * amount ("$", ",", ".", "-", space); its value follows the text while the user types, and the
 * text can be reformatted when the field loses focus. A subclass may override hasError() to flag
 * a wrong value: the error text is shown while it returns true.
 */
public class MoneyTextField extends MaterialTextField {
    private final DoubleProperty value = new SimpleDoubleProperty();
    private DecimalFormat focusFormat;

    public MoneyTextField(String label) {
        super(label);
        lockLetters();
        allowCharacters(".,$- ");
        textField().textProperty().addListener((observable, oldValue, newValue) -> {
            value.set(currencyToDouble(newValue));
            setErrorShown(hasError());
        });
        textField().focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused && focusFormat != null && !getText().trim().isEmpty()) {
                setText(focusFormat.format(getValue()));
            }
        });
    }

    /** The amount in the text; 0 when the text is empty or not a number. */
    public double getValue() {
        return value.get();
    }

    /** Shows the value, formatted with the focus format if there is one, and takes it as is. */
    public void setValue(double newValue) {
        setText(focusFormat != null ? focusFormat.format(newValue) : plain(newValue));
        value.set(newValue);
        setErrorShown(hasError());
    }

    public DoubleProperty valueProperty() {
        return value;
    }

    /** The format applied to the text each time the field loses focus. */
    public void setFocusFormat(DecimalFormat format) {
        focusFormat = format;
    }

    /** Whether the current value is wrong; checked on every change. False unless overridden. */
    public boolean hasError() {
        return false;
    }

    /**
     * Reads an amount such as "$1,234.50", "$ 0.00" or "150.0", ignoring everything but digits,
     * the decimal point and the minus sign. Empty or unreadable text gives 0.
     */
    public static double currencyToDouble(String text) {
        if (text == null) {
            return 0;
        }
        String number = text.replaceAll("[^0-9.\\-]", "");
        try {
            return number.isEmpty() ? 0 : Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String plain(double number) {
        if (Double.isNaN(number) || Double.isInfinite(number)) {
            return "0";
        }
        return BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
    }
}
