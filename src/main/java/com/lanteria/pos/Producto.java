/*
 * Models a product stored under the Firebase "productos" node, with each field held in a lazily
 * created JavaFX property so views can bind to it. Values from Firebase are copied in on the
 * JavaFX thread by updateFromFirebase, which also triggers a thumbnail reload when thumbTime
 * changes. Thumbnails come from a cached ImageView that is filled from a local file, a background
 * ImageReader or a placeholder image. Stock per storage location lives in an observable map keyed
 * by lowercased, trimmed name, and getProductoSale copies the selling fields into a ProductoSale
 * line.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class Producto extends FirebaseObject<Producto> {

	/**
	 * String values for tipoVenta; ProductoSale compares against TIPO_BOLSA to choose which
	 * quantity prices a sale.
	 */
	public static String TIPO_PESO = "kilos";
	public static String TIPO_PIEZA = "piezas";
	public static String TIPO_BOLSA = "bolsas";
	
	public static int FIJO_PESO = 0;
	public static int FIJO_PRECIO = 1;
	
	/**
	 * Each property field starts null and is created on first access through its property method,
	 * so the getters and setters below always work on a real property.
	 */
	private ObjectProperty<Category> category;
	private StringProperty articleSource, articleSourceId;
	private DoubleProperty mayorista;
	private StringProperty thumbUrl;
	/**
	 * Untyped; updateFromFirebase compares it by toString to detect a new thumbnail.
	 */
	private ObjectProperty thumbTime;
	/**
	 * Cached view handed out by retrieveDownloadedThumbView and refreshed in place by
	 * forceThumbImageReload, so callers keep the same node across reloads.
	 */
	private ImageView thumbView;
	
	/**
	 * Excluded from Firebase serialization; it only mirrors the key.
	 */
	@Exclude
	private StringProperty id;
	
	public ObjectProperty<Category> categoryProperty() {
	    if(category == null){
	      category = new SimpleObjectProperty(this, "category");
	    }
	    return category;
	  }
	 
	  public void setCategory(Category val){
	    categoryProperty().set(val);
	  }
	  
	  public Category getCategory(){
	    return categoryProperty().get();
	  }
	
	public StringProperty articleSourceProperty() {
	    if(articleSource == null){
	      articleSource = new SimpleStringProperty(this, "articleSource");
	    }
	    return articleSource;
	  }
	 
	  public void setArticleSource(String val){
	    articleSourceProperty().set(val);
	  }
	  
	  public String getArticleSource(){
	    return articleSourceProperty().get();
	  }
	  
	  public StringProperty articleSourceIdProperty() {
		    if(articleSourceId == null){
		      articleSourceId = new SimpleStringProperty(this, "articleSourceId");
		    }
		    return articleSourceId;
		  }
		 
		  public void setArticleSourceId(String val){
		    articleSourceIdProperty().set(val);
		  }
		  
		  public String getArticleSourceId(){
		    return articleSourceIdProperty().get();
		  }
	  
	  public DoubleProperty mayoristaProperty() {
	    if(mayorista == null){
	      mayorista = new SimpleDoubleProperty(this, "mayorista");
	    }
	    return mayorista;
	  }
	 
	  public void setMayorista(double val){
	    mayoristaProperty().set(val);
	  }
	  
	  public double getMayorista(){
	    return mayoristaProperty().get();
	  }
	  
	  public StringProperty thumbUrlProperty() {
		    if(thumbUrl == null){
		      thumbUrl = new SimpleStringProperty(this, "thumbUrl");
		    }
		    return thumbUrl;
		  }
		 
		  public void setThumbUrl(String val){
		    thumbUrlProperty().set(val);
		  }
		  
		  public String getThumbUrl(){
		    return thumbUrlProperty().get();
		  }
		  
		  public ObjectProperty thumbTimeProperty() {
			    if(thumbTime == null){
			      thumbTime = new SimpleObjectProperty(this, "thumbTime");
			    }
			    return thumbTime;
			  }
			 
			  public void setThumbTime(Object val){
			    thumbTimeProperty().set(val);
			  }
			  
			  public Object getThumbTime(){
			    return thumbTimeProperty().get();
			  }
			  
			  @Exclude
			  public void forceThumbImageReload(){
					if(thumbView != null){
						final ImageReader reader = new ImageReader(this, true){
							public void onImageRead(final byte[] image){
								Platform.runLater(new Runnable(){
									public void run(){
										if(image != null)
											thumbView.setImage(new Image(new ByteArrayInputStream(image)));
										else
											thumbView.setImage(R.articles.PLACEHOLDER_IMAGE);
									}
								});
							}
						};
						Thread t = new Thread(reader);
						t.start();
						Thread saver = new Thread(new ImageSaver(this, true));
						saver.start();
					}
				}
			  
			  @Exclude
				public ImageView retrieveDownloadedThumbView(){
					
					if(thumbView == null){
						
						String key = this.getKey();
						
						// A product with an article source uses that source's id in the file name
						// instead of its own key.
						if(this.getArticleSourceId() != null)
							key = this.getArticleSourceId();
						
						File file = new File("./articles/"+R.getUniversoActual()+"/"+key+".jpg");
						
						if(file.exists()){
							thumbView = new ImageView(new Image(file.toURI().toString()));
						} else if(this.getThumbUrl() != null){
							
							// Created empty so it can be returned at once; the reader fills it
							// later on the JavaFX thread.
							thumbView = new ImageView();
							
							final ImageReader reader = new ImageReader(this){
								public void onImageRead(final byte[] image){
									Platform.runLater(new Runnable(){
										public void run(){
											if(image != null)
												thumbView.setImage(new Image(new ByteArrayInputStream(image)));
											else
												thumbView.setImage(R.articles.PLACEHOLDER_IMAGE);
										}
									});
								}
							};
							Thread t = new Thread(reader);
							t.start();
						} else
							thumbView = new ImageView(R.articles.PLACEHOLDER_IMAGE);
					}
					
					// The size settings are applied on every call, including when the cached view
					// is returned.
					thumbView.setFitWidth(160);
					thumbView.setFitHeight(160);
					thumbView.setPreserveRatio(true);

					return thumbView;
				}
	  
	  @Exclude
	  public StringProperty idProperty() {
	    if(id == null){
	      id = new SimpleStringProperty(this, "id");
	      // The binding makes id follow the Firebase key at all times.
	      id.bind(keyProperty());
	    }
	    return id;
	  }
	 
	  @Exclude
	  public void setId(String val){
	    idProperty().set(val);
	  }
	  
	  @Exclude
	  public String getId(){
	    return idProperty().get();
	  }
	
	  /**
	   * Stock per location, created empty on first use.
	   */
	  private ObservableMap<String, ExistenciaData> eData;
	  
	  @Exclude
	  public ObservableMap<String, ExistenciaData> getExistenciaData(){
		  if(eData == null)
			  eData = FXCollections.observableHashMap();
		  return eData;
	  }
	  
	  /**
	   * Returns a new ProductoSale carrying codigo, description, tipoVenta, costo, both mayorista
	   * prices, the article source fields, key and precio; its sale-only values such as cantidad
	   * and q start at zero.
	   */
	  @Exclude
	  public ProductoSale getProductoSale(){
		  ProductoSale sale = new ProductoSale();
		  sale.setCodigo(this.getCodigo());
		  sale.setDescription(this.getDescription());
		  sale.setTipoVenta(this.getTipoVenta());
		  sale.setCosto(this.getCosto());
		  sale.setMayorista(this.getMayorista());
		  sale.setMayorista2(this.getMayorista2());
		  sale.setArticleSource(this.getArticleSource());
		  sale.setArticleSourceId(this.getArticleSourceId());
		  sale.setKey(this.getKey());
		  sale.setPrecio(this.getPrecio());
		  
		  return sale;
	  }
	  
	  @Exclude
	  public ExistenciaData getExistenciaBodega(String bodega){
		  if(this.getExistenciaData() != null)
			  return getExistenciaData().get(bodega.toLowerCase().trim());
		  return null;
	  }
	  
	  @Exclude
	  public double getExistenciaBodegaDouble(String bodega){
		  // A location with no entry counts as 0.
		  ExistenciaData data = getExistenciaBodega(bodega);
		  if(data != null)
			  return data.getCantidad();
		  return 0;
	  }
	  
	  @Exclude
	  public double getExistenciaBodegaDouble(){
		  double suma = 0;
		  Set<String> keys = getExistenciaData().keySet();
		  for(String key : keys){
			  ExistenciaData d = getExistenciaData().get(key);
			  if(d != null)
				  suma += d.getCantidad();			  
		  }
		  return suma;
	  }
	  
	  private StringProperty tipoVenta;
	 
	  public StringProperty tipoVentaProperty() {
	    if(tipoVenta == null){
	      tipoVenta = new SimpleStringProperty(this, "tipoVenta");
	    }
	    return tipoVenta;
	  }
	 
	  public void setTipoVenta(String val){
	    tipoVentaProperty().set(val);
	  }
	  
	  public String getTipoVenta(){
	    return tipoVentaProperty().get();
	  }
	  
	  private StringProperty description;
		 
	  public StringProperty descriptionProperty() {
	    if(description == null){
	      description = new SimpleStringProperty(this, "description");
	    }
	    return description;
	  }
	 
	  public void setDescription(String val){
	    descriptionProperty().set(val);
	  }
	  
	  public String getDescription(){
	    return descriptionProperty().get();
	  }
	  
	  private DoubleProperty precio;
		 
	  public DoubleProperty precioProperty() {
	    if(precio == null){
	      precio = new SimpleDoubleProperty(this, "precio");
	    }
	    return precio;
	  }
	 
	  public void setPrecio(double val){
	    precioProperty().set(val);
	  }
	  
	  public double getPrecio(){
	    return precioProperty().get();
	  }
	  
	  private DoubleProperty costo;
		 
	  public DoubleProperty costoProperty() {
	    if(costo == null){
	      costo = new SimpleDoubleProperty(this, "costo");
	    }
	    return costo;
	  }
	 
	  public void setCosto(double val){
	    costoProperty().set(val);
	  }
	  
	  public double getCosto(){
	    return costoProperty().get();
	  }
	  
	  
	  private StringProperty codigo;
		 
	  public StringProperty codigoProperty() {
	    if(codigo == null){
	      codigo = new SimpleStringProperty(this, "codigo");
	    }
	    return codigo;
	  }
	 
	  public void setCodigo(String val){
	    codigoProperty().set(val);
	  }
	  
	  public String getCodigo(){
	    return codigoProperty().get();
	  }
	
	@Override
	public DatabaseReference retrieveFirebaseReference() {
		// Returns the productos node as this type's Firebase location.
		return Firebase.getReference("productos");
	}
	@Override
	protected void updateFromFirebase(final Producto u) {
		
		// The copy runs on the JavaFX thread so that listeners bound to these properties fire
		// there.
		Platform.runLater(new Runnable(){

			@Override
			public void run() {
				
				setIdent(u.getIdent());
				setCodigo(u.getCodigo());
				setTipoVenta(u.getTipoVenta());
				setCosto(u.getCosto());
				setMayorista(u.getMayorista());
				setMayorista2(u.getMayorista2());
				setPeso(u.getPeso());
				setPrecio(u.getPrecio());
				setDescription(u.getDescription());
				setThumbUrl(u.getThumbUrl());
				// The old thumbTime is compared before it is overwritten below. A reload happens
				// when exactly one side is null, or when both are set but differ as strings;
				// example: "100" to "101" reloads, while "100" to "100" and null to null do not.
				if((getThumbTime() == null && u.getThumbTime() != getThumbTime()) 
						|| (getThumbTime() != null && (u.getThumbTime() == null || !getThumbTime().toString().equals(u.getThumbTime().toString()))))
					forceThumbImageReload();
				// Must come after the comparison above, or the change would no longer be detected.
				setThumbTime(u.getThumbTime());
				setCategory(u.getCategory());
				
			}
			
		});
		
	}
	@Override
	public void onObjectInserted(String id, DatabaseReference ref) {
		
	}
	
	private StringProperty ident;
	 
	  public StringProperty identProperty() {
	    if(ident == null){
	      ident = new SimpleStringProperty(this, "ident");
	    }
	    return ident;
	  }
	 
	  public void setIdent(String val){
	    identProperty().set(val);
	  }
	  
	  public String getIdent(){
	    return identProperty().get();
	  }
	  
	  private DoubleProperty mayorista2;
		 
	  public DoubleProperty mayorista2Property() {
	    if(mayorista2 == null){
	      mayorista2 = new SimpleDoubleProperty(this, "mayorista2");
	    }
	    return mayorista2;
	  }
	 
	  public void setMayorista2(double val){
	    mayorista2Property().set(val);
	  }
	  
	  public double getMayorista2(){
	    return mayorista2Property().get();
	  }
	  
	  private IntegerProperty fijo;
		 
	  public IntegerProperty fijoProperty() {
	    if(fijo == null){
	      fijo = new SimpleIntegerProperty(this, "fijo");
	    }
	    return fijo;
	  }
	 
	  public void setFijo(int val){
	    fijoProperty().set(val);
	  }
	  
	  public int getFijo(){
	    return fijoProperty().get();
	  }
	  
	  private DoubleProperty utilidad;
		 
	  public DoubleProperty utilidadProperty() {
	    if(utilidad == null){
	      utilidad = new SimpleDoubleProperty(this, "utilidad");
	    }
	    return utilidad;
	  }
	 
	  public void setUtilidad(double val){
	    utilidadProperty().set(val);
	  }
	  
	  public double getUtilidad(){
	    return utilidadProperty().get();
	  }
	  
	  private DoubleProperty peso;
		 
	  public DoubleProperty pesoProperty() {
	    if(peso == null){
	      peso = new SimpleDoubleProperty(this, "peso");
	    }
	    return peso;
	  }
	 
	  public void setPeso(double val){
	    pesoProperty().set(val);
	  }
	  
	  public double getPeso(){
	    return pesoProperty().get();
	  }
	
}
