/*
 * Extends a product into a sale line with a cancel flag, two quantities (q and cantidad) and a
 * mayoSet flag, each in a lazily created JavaFX property. The Importe methods multiply one of the
 * two quantities by precio or costo and are excluded from Firebase serialization.
 */
package com.lanteria.pos;

import com.google.firebase.database.Exclude;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class ProductoSale extends Producto{
	
	private BooleanProperty cancelada;
	private DoubleProperty q;
	private BooleanProperty mayoSet;
	
	public BooleanProperty canceladaProperty() {
	    if(cancelada == null){
	      cancelada = new SimpleBooleanProperty(this, "cancelada");
	    }
	    return cancelada;
	  }
	 
	  public void setCancelada(boolean val){
	    canceladaProperty().set(val);
	  }
	  
	  public boolean getCancelada(){
	    return canceladaProperty().get();
	  }

	  public DoubleProperty qProperty() {
		    if(q == null){
		      q = new SimpleDoubleProperty(this, "q");
		    }
		    return q;
		  }
		 
		  public void setQ(double val){
		    qProperty().set(val);
		  }
		  
		  public double getQ(){
		    return qProperty().get();
		  }
		  
		  @Exclude
		  public double getImporteCompraQ(){
			  return this.getQ() * this.getCosto();
		  }
		  
		  @Exclude
		  public double getImporteVentaQ(){
			  return this.getQ() * this.getPrecio();
		  }
		  
		  @Exclude
		  public double getImporteVenta(){
			  
			  if(this.getTipoVenta().equals(Producto.TIPO_BOLSA) || this.getArticleSourceId() != null)
				  return this.getQ() * this.getPrecio();
			  else
				  return this.getCantidad() * this.getPrecio();
		  }
		  
		  @Exclude
		  public double getImporteVariableVenta(){
			  if(this.getArticleSourceId() != null)
				  return this.getImporteVentaQ();
			  else
				  return this.getCantidad() * this.getPrecio();
		  }
		  
		  @Exclude
		  public double getImporteCompra(){
			  return this.getCantidad() * this.getCosto();
		  }
	  
	  public BooleanProperty mayoSetProperty() {
	    if(mayoSet == null){
	      mayoSet = new SimpleBooleanProperty(this, "mayoSet");
	    }
	    return mayoSet;
	  }
	 
	  public void setMayoSet(boolean val){
	    mayoSetProperty().set(val);
	  }
	  
	  public boolean getMayoSet(){
	    return mayoSetProperty().get();
	  }

	  private DoubleProperty cantidad;
	 
	  public DoubleProperty cantidadProperty() {
	    if(cantidad == null){
	      cantidad = new SimpleDoubleProperty(this, "cantidad");
	    }
	    return cantidad;
	  }
	 
	  public void setCantidad(double val){
	    cantidadProperty().set(val);
	  }
	  
	  public double getCantidad(){
	    return cantidadProperty().get();
	  }
	
}
