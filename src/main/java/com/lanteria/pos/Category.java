/*
 * Models an article category stored in the database under article-category, with each field held
 * in a JavaFX property so views can bind to it. Properties are created on first access, so an
 * unset string field reads as null and medic reads as false. A shared sentinel category stands for
 * all categories. Updates from the database copy only id and name.
 */
package com.lanteria.pos;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Category extends FirebaseObject<Category> {

	/**
	 * Single sentinel shared by every caller, created on the first call to getTodas.
	 */
	private static Category todas;
	
	@Exclude
	public static Category getTodas()
	{
		if (todas == null)
		{
			todas = new Category();
			todas.setId("-1");
			todas.setKey("-1");
			todas.setName("Todas las categorías");
		}
		
		return todas;
	}

	/**
	 * Every accessor group below follows one pattern: the property is created on its first use by
	 * the getter, setter or property method, with this object registered as its bean.
	 */
	private StringProperty articleId;

	public StringProperty articleIdProperty() {
		if (this.articleId == null) {
			this.articleId = new SimpleStringProperty(this, "articleId");
		}
		return this.articleId;
	}

	public void setArticleId(String val) {
		articleIdProperty().set(val);
	}

	public String getArticleId() {
		return articleIdProperty().get();
	}

	private StringProperty id;

	public StringProperty idProperty() {
		if (this.id == null) {
			this.id = new SimpleStringProperty(this, "id");
		}
		return this.id;
	}

	public void setId(String val) {
		idProperty().set(val);
	}

	public String getId() {
		return idProperty().get();
	}

	private StringProperty image;

	public StringProperty imageProperty() {
		if (this.image == null) {
			this.image = new SimpleStringProperty(this, "image");
		}
		return this.image;
	}

	public void setImage(String val) {
		imageProperty().set(val);
	}

	public String getImage() {
		return imageProperty().get();
	}

	private StringProperty thumb;

	public StringProperty thumbProperty() {
		if (this.thumb == null) {
			this.thumb = new SimpleStringProperty(this, "thumb");
		}
		return this.thumb;
	}

	public void setThumb(String val) {
		thumbProperty().set(val);
	}

	public String getThumb() {
		return thumbProperty().get();
	}

	private StringProperty name;

	public StringProperty nameProperty() {
		if (this.name == null) {
			this.name = new SimpleStringProperty(this, "name");
		}
		return this.name;
	}

	public void setName(String val) {
		nameProperty().set(val);
	}

	public String getName() {
		return nameProperty().get();
	}
	
	/**
	 * List cells and any control that turns items into text show the name; a category without a
	 * name gives null.
	 */
	@Override
	@Exclude
	public String toString() {
		return getName();
	}
	
	private BooleanProperty medic;
	
	public BooleanProperty medicProperty()
	{
		if (medic == null)
		{
			medic = new SimpleBooleanProperty(this, "medic");
		}
		return medic;
	}
	
	public void setMedic (boolean val)
	{
		medicProperty().set(val);
	}
	
	public boolean getMedic()
	{
		return medicProperty().get();
	}
	
	/**
	 * This is the same database node that CategoryBar listens to for its entries.
	 */
	@Override
	public DatabaseReference retrieveFirebaseReference() {
		return Firebase.getReference("article-category");
	}

	/**
	 * Only id and name are copied from the incoming copy; image, thumb, article id and medic keep
	 * their current values.
	 */
	@Override
	protected void updateFromFirebase(Category u) {
		this.setId(u.getId());
		this.setName(u.getName());

	}

	@Override
	public void onObjectInserted(String id, DatabaseReference ref) {
		
	}
	
}
