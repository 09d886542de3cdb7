/*
 * Bundles a sale with three flags for done, error and success. The flag properties are the ones
 * the caller passed in, so changes made through this object reach the caller directly.
 */
package com.lanteria.pos;

import javafx.beans.property.BooleanProperty;

public class ProductoUpdater {
	
	private BooleanProperty done, error, success;
	private ProductoSale sale;
	
	public ProductoUpdater(ProductoSale sale, BooleanProperty done, BooleanProperty error, BooleanProperty success){
		this.done = done;
		this.error = error;
		this.success = success;
		this.sale = sale;
	}
	
	public ProductoSale getSale(){
		return sale;
	}
	
	public BooleanProperty successProperty(){
		return success;
	}
	
	public BooleanProperty errorProperty(){
		return error;
	}
	
	public BooleanProperty doneProperty(){
		return done;
	}
	
}
