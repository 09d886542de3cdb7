/*
 * Holds one point-of-sale cut as a Firebase object: the cash counted in the till, a debe/haber
 * amount, a totals object and the user who made the cut. Each getter and setter goes through its
 * property accessor, which creates the JavaFX property on first use. The object points at the
 * "cortes" reference and asks for a timestamp to be included, while the hooks for Firebase updates
 * and inserts do nothing.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Corte extends FirebaseObject<Corte> {

	/**
	 * Both start null and are created by their accessors, so read them only through
	 * debeHaberProperty() and enCajaProperty().
	 */
	private DoubleProperty debeHaber, enCaja;
	public DoubleProperty debeHaberProperty() {
		if(debeHaber == null)
			debeHaber = new SimpleDoubleProperty(this, "debeHaber");
		return debeHaber;
	}
	public void setDebeHaber(double val){
		debeHaberProperty().set(val);
	}
	public double getDebeHaber() {
		return debeHaberProperty().get();
	}

	
	/**
	 * Unlike the other properties, this one starts out holding a new CorteTotales, so getTotales()
	 * is non-null until a null is set.
	 */
	private ObjectProperty<CorteTotales> totales;
	public ObjectProperty<CorteTotales> totalesProperty() {
		if(totales == null){
			totales = new SimpleObjectProperty<>(this, "totales");
			totales.set(new CorteTotales());
		}
		return totales;
	}
	public void setTotales(CorteTotales val){
		totalesProperty().set(val);
	}
	public CorteTotales getTotales() {
		return totalesProperty().get();
	}

	public DoubleProperty enCajaProperty() {
		if(enCaja == null)
			enCaja = new SimpleDoubleProperty(this, "enCaja");
		return enCaja;
	}
	public void setEnCaja(double val){
		enCajaProperty().set(val);
	}
	public double getEnCaja() {
		return enCajaProperty().get();
	}

	private ObjectProperty<Usuario> usuario;
	public ObjectProperty<Usuario> usuarioProperty() {
		if(usuario == null)
			usuario = new SimpleObjectProperty<>(this, "usuario");
		return usuario;
	}
	public void setUsuario(Usuario val){
		usuarioProperty().set(val);
	}
	public Usuario getUsuario() {
		return usuarioProperty().get();
	}

	
	@Override
	public boolean shouldIncludeTimestamp() {return true;}
	
	@Override
	public DatabaseReference retrieveFirebaseReference() {
		return Firebase.getReference("cortes");
	}

	@Override
	protected void updateFromFirebase(Corte u) {
	}

	@Override
	public void onObjectInserted(String id, DatabaseReference ref) {
	}

}
