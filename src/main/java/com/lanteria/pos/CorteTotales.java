/*
 * Holds the per-type totals of a cut as lazily created JavaFX double properties. There is one
 * amount and one count each for sales, purchases, expenses, withdrawals and injections. The
 * receipt printer reads them through the plain getters, and bindings can use the property
 * accessors.
 */
package com.lanteria.pos;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class CorteTotales {

    /**
     * All ten properties stay null until first touched through their accessor, setter or getter.
     */
    private DoubleProperty totalInyeccion;
    private DoubleProperty countInyeccion;
    private DoubleProperty countGastos;
    private DoubleProperty countRetiros;
    private DoubleProperty totalGastos;
    private DoubleProperty totalRetiros;

    private DoubleProperty countVentas;
    private DoubleProperty countCompras;

    private DoubleProperty totalVentas;
    private DoubleProperty totalCompras;

    /**
     * Creates the property on first call with this object as its bean and the field name as its
     * name, then returns that same instance on later calls, so listeners attached to it persist.
     */
    public DoubleProperty totalInyeccionProperty() {
        if (totalInyeccion == null) {
            totalInyeccion = new SimpleDoubleProperty(this, "totalInyeccion");
        }
        return totalInyeccion;
    }

    /**
     * Goes through the accessor, so setting a value before anything else has touched the property
     * still creates it first.
     */
    public void setTotalInyeccion(double val) {
        totalInyeccionProperty().set(val);
    }

    /**
     * Reads 0.0 when nothing has been set, which the receipt prints as a zero amount.
     */
    public double getTotalInyeccion() {
        return totalInyeccionProperty().get();
    }

    public DoubleProperty countInyeccionProperty() {
        if (countInyeccion == null) {
            countInyeccion = new SimpleDoubleProperty(this, "countInyeccion");
        }
        return countInyeccion;
    }

    public void setCountInyeccion(double val) {
        countInyeccionProperty().set(val);
    }

    /**
     * Counts are held as doubles like the amounts; the receipt formats them with the integer
     * formatter.
     */
    public double getCountInyeccion() {
        return countInyeccionProperty().get();
    }

    public DoubleProperty countGastosProperty() {
        if (countGastos == null) {
            countGastos = new SimpleDoubleProperty(this, "countGastos");
        }
        return countGastos;
    }

    public void setCountGastos(double val) {
        countGastosProperty().set(val);
    }

    public double getCountGastos() {
        return countGastosProperty().get();
    }

    public DoubleProperty countRetirosProperty() {
        if (countRetiros == null) {
            countRetiros = new SimpleDoubleProperty(this, "countRetiros");
        }
        return countRetiros;
    }

    public void setCountRetiros(double val) {
        countRetirosProperty().set(val);
    }

    public double getCountRetiros() {
        return countRetirosProperty().get();
    }

    public DoubleProperty totalGastosProperty() {
        if (totalGastos == null) {
            totalGastos = new SimpleDoubleProperty(this, "totalGastos");
        }
        return totalGastos;
    }

    public void setTotalGastos(double val) {
        totalGastosProperty().set(val);
    }

    public double getTotalGastos() {
        return totalGastosProperty().get();
    }

    public DoubleProperty totalRetirosProperty() {
        if (totalRetiros == null) {
            totalRetiros = new SimpleDoubleProperty(this, "totalRetiros");
        }
        return totalRetiros;
    }

    public void setTotalRetiros(double val) {
        totalRetirosProperty().set(val);
    }

    public double getTotalRetiros() {
        return totalRetirosProperty().get();
    }

    /**
     * Counts how many sales went into the total below; no code here links the count to the total.
     */
    public DoubleProperty countVentasProperty() {
        if (countVentas == null) {
            countVentas = new SimpleDoubleProperty(this, "countVentas");
        }
        return countVentas;
    }

    public void setCountVentas(double val) {
        countVentasProperty().set(val);
    }

    public double getCountVentas() {
        return countVentasProperty().get();
    }

    public DoubleProperty countComprasProperty() {
        if (countCompras == null) {
            countCompras = new SimpleDoubleProperty(this, "countCompras");
        }
        return countCompras;
    }

    public void setCountCompras(double val) {
        countComprasProperty().set(val);
    }

    public double getCountCompras() {
        return countComprasProperty().get();
    }

    /**
     * The sales amount is the first row the receipt prints.
     */
    public DoubleProperty totalVentasProperty() {
        if (totalVentas == null) {
            totalVentas = new SimpleDoubleProperty(this, "totalVentas");
        }
        return totalVentas;
    }

    public void setTotalVentas(double val) {
        totalVentasProperty().set(val);
    }

    public double getTotalVentas() {
        return totalVentasProperty().get();
    }

    /**
     * Stored independently of the other totals; nothing here combines them into a balance.
     */
    public DoubleProperty totalComprasProperty() {
        if (totalCompras == null) {
            totalCompras = new SimpleDoubleProperty(this, "totalCompras");
        }
        return totalCompras;
    }

    public void setTotalCompras(double val) {
        totalComprasProperty().set(val);
    }

    public double getTotalCompras() {
        return totalComprasProperty().get();
    }

}
