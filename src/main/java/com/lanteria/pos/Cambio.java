package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A price or weight change record, stored under "cambios-precios" in the database.
 */
public class Cambio extends FirebaseObject<Cambio> {

	/**
	 * These are compared with getTipo() using equals. Any other tipo counts as a price change in
	 * the notification.
	 */
	public static String TIPO_PESO = "peso";
	public static String TIPO_PRECIO = "precio";

	private StringProperty idProducto;

	public StringProperty idProductoProperty() {
		if(idProducto == null) {
			idProducto = new SimpleStringProperty(this, "idProducto");
		}
		return idProducto;
	}

	public void setIdProducto(String val) {
		idProductoProperty().set(val);
	}

	public String getIdProducto() {
		return idProductoProperty().get();
	}

	/**
	 * Excluded from the Firebase mapping on the field and its accessors, so the reviewed flag is
	 * neither written to the database nor read back. It lives only in memory.
	 */
	@Exclude
	private BooleanProperty revisado;

	@Exclude
	public BooleanProperty revisadoProperty() {
		if(revisado == null) {
			revisado = new SimpleBooleanProperty(this, "revisado");
		}
		return revisado;
	}

	@Exclude
	public void setRevisado(boolean val) {
		revisadoProperty().set(val);
	}

	@Exclude
	public boolean getRevisado() {
		return revisadoProperty().get();
	}

	private StringProperty tipoProducto;

	public StringProperty tipoProductoProperty() {
		if(tipoProducto == null) {
			tipoProducto = new SimpleStringProperty(this, "tipoProducto");
		}
		return tipoProducto;
	}

	public void setTipoProducto(String val) {
		tipoProductoProperty().set(val);
	}

	public String getTipoProducto() {
		return tipoProductoProperty().get();
	}

	private StringProperty descripcionProducto;

	public StringProperty descripcionProductoProperty() {
		if(descripcionProducto == null) {
			descripcionProducto = new SimpleStringProperty(this, "descripcionProducto");
		}
		return descripcionProducto;
	}

	public void setDescripcionProducto(String val) {
		descripcionProductoProperty().set(val);
	}

	public String getDescripcionProducto() {
		return descripcionProductoProperty().get();
	}

	private StringProperty tipo;

	public StringProperty tipoProperty() {
		if(tipo == null) {
			tipo = new SimpleStringProperty(this, "tipo");
		}
		return tipo;
	}

	public void setTipo(String val) {
		tipoProperty().set(val);
	}

	public String getTipo() {
		return tipoProperty().get();
	}

	/**
	 * The new and previous values are kept as strings, whether the change is of weight or of
	 * price.
	 */
	private StringProperty nuevo;

	public StringProperty nuevoProperty() {
		if(nuevo == null) {
			nuevo = new SimpleStringProperty(this, "nuevo");
		}
		return nuevo;
	}

	public void setNuevo(String val) {
		nuevoProperty().set(val);
	}

	public String getNuevo() {
		return nuevoProperty().get();
	}

	private StringProperty anterior;

	public StringProperty anteriorProperty() {
		if(anterior == null) {
			anterior = new SimpleStringProperty(this, "anterior");
		}
		return anterior;
	}

	public void setAnterior(String val) {
		anteriorProperty().set(val);
	}

	public String getAnterior() {
		return anteriorProperty().get();
	}

	@Override
	public DatabaseReference retrieveFirebaseReference() {
		return Firebase.getReference("cambios-precios");
	}

	@Override
	public void onObjectInserted(String id, DatabaseReference ref) {

	}

	@Override
	protected void updateFromFirebase(Cambio u) {

	}

}
