package com.lanteria.material.components;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A display text that shows a money amount, such as "$1,234.50". The text follows its value
 * property, which may be bound.
 */
public class MoneyDisplayText extends MaterialDisplayText {
    private static final DecimalFormat FORMAT = new DecimalFormat("$#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private final DoubleProperty value = new SimpleDoubleProperty();

    public MoneyDisplayText(double value) {
        super(FORMAT.format(value));
        this.value.addListener((observable, oldValue, newValue) -> setText(FORMAT.format(newValue.doubleValue())));
        this.value.set(value);
    }

    public DoubleProperty valueProperty() {
        return value;
    }
}
