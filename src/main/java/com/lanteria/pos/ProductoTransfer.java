/*
 * Records a stock transfer between two warehouses, saved under "article-transfers" with a
 * timestamp. addArticle puts each ProductoSale into articles and the stock record it was taken
 * against into existencias, both keyed by the sale's id, so the two maps stay aligned.
 * getArticlesImporteCosto totals the cost of the moved quantities.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.HashMap;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ProductoTransfer extends FirebaseObject<ProductoTransfer> {

	private ObjectProperty<Almacen> 
		almacenOrigen,
		almacenDestino;
	
	private HashMap<String, AlmacenExist> existencias;
	
	private HashMap<String, ProductoSale> articles;
	
	public ObjectProperty<Almacen> almacenOrigenProperty(){
		if(almacenOrigen == null)
			almacenOrigen = new SimpleObjectProperty(this, "almacenOrigen");
		return almacenOrigen;
	}
	
	public void setAlmacenOrigen(Almacen ao){
		almacenOrigenProperty().set(ao);
	}
	
	public Almacen getAlmacenOrigen(){
		return almacenOrigenProperty().get();
	}
	
	public ObjectProperty<Almacen> almacenDestinoProperty(){
		if(almacenDestino == null)
			almacenDestino = new SimpleObjectProperty(this, "almacenDestino");
		return almacenDestino;
	}
	
	public void setAlmacenDestino(Almacen ao){
		almacenDestinoProperty().set(ao);
	}
	
	public Almacen getAlmacenDestino(){
		return almacenDestinoProperty().get();
	}
	
	/**
	 * Stores the given map itself, so later changes made by the caller show up here.
	 */
	public void setExistencias(HashMap<String, AlmacenExist> existencias){
		this.existencias = existencias;
	}
	
	public HashMap<String, AlmacenExist> getExistencias(){
		return this.existencias;
	}

	public void setArticles(HashMap<String, ProductoSale> articles){
		this.articles = articles;
	}
	
	@Exclude
	public double getArticlesImporteCosto(){
		if(this.getArticles() == null)
			return 0;
		double suma = 0;
		Set<String> keys = this.getArticles().keySet();
		for(String key : keys)
			suma += this.getArticles().get(key).getCantidad() * this.getArticles().get(key).getCosto();
		return suma;
	}
	
	public HashMap<String, ProductoSale> getArticles(){
		return this.articles;
	}
	
	public void addArticle(ProductoSale sale, AlmacenExist current){
		// Both maps are created on first use; adding a sale whose id is already present replaces
		// both its article and its stock entry.
		if(articles == null){
			articles = new HashMap<>();
		}
		if(existencias == null){
			existencias = new HashMap<>();
		}
		this.articles.put(sale.getId(), sale);
		this.existencias.put(sale.getId(), current);
	}
	
	@Override
	public boolean shouldIncludeTimestamp() {
		return true;
	}
	
	@Override
	public DatabaseReference retrieveFirebaseReference() {
		return Firebase.getReference("article-transfers");
	}

	@Override
	protected void updateFromFirebase(ProductoTransfer u) {
		
	}

	@Override
	public void onObjectInserted(String id, DatabaseReference ref) {
		
	}
	
}
