/*
 * Pairs a quantity before and after a change as two lazily created JavaFX double properties, each
 * reading 0.0 until set.
 */
package com.lanteria.pos;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class Exist {

    private DoubleProperty before;
    private DoubleProperty after;

    /**
     * Creates the property on first use and returns that same instance afterwards, so listeners
     * stay attached.
     */
    public DoubleProperty beforeProperty() {
        if (before == null) {
            before = new SimpleDoubleProperty(this, "before");
        }
        return before;
    }

    public void setBefore(double val) {
        beforeProperty().set(val);
    }

    public double getBefore() {
        return beforeProperty().get();
    }

    public DoubleProperty afterProperty() {
        if (after == null) {
            after = new SimpleDoubleProperty(this, "after");
        }
        return after;
    }

    public void setAfter(double val) {
        afterProperty().set(val);
    }

    public double getAfter() {
        return afterProperty().get();
    }

}
