/*
 * Shows a web page in a WebView and exposes this object to the page's script as "java", so the
 * page calls back into the public methods such as clickedArticle, deleteItem or searchEnter. Most
 * of those calls pass an article id, resolve it with FirebaseGlobal.findArticle and hand the
 * article to an overridable hook; subclasses must supply onItemClicked and onSearchEnter, the rest
 * have defaults. The constructor adds the load listener before starting the load, so the bridge
 * and login data are set once the page has finished loading. The mode string picks the page path.
 */
package com.lanteria.pos;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.pos.barcode.BarcodeController;
import com.sun.javafx.webkit.Accessor;
import com.sun.javafx.webkit.WebConsoleListener;
import com.sun.webkit.WebPage;

import java.io.FileNotFoundException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public abstract class WebProductoGrid extends BorderPane
{
	/**
	 * Path segments passed to the constructor to choose which page the grid loads.
	 */
	public static String VENTA = "venta";
	public static String COMPRA = "compra";
	public static JSObject WINDOW = null;
	public static String DEFAULT = "default";

	public abstract
	void onItemClicked( Producto article, double clientX, double clientY );

	public abstract
	void onSearchEnter( String word );

	public
	void onItemInfoPressed( Producto article )
	{
	}

	public
	void onItemEditInfoPressed( Producto article )
	{
	}

	/**
	 * Default hook: queues the article for the barcode list and confirms with a toast; a null
	 * article is ignored.
	 */
	public
	void onCodigoClicked( Producto prod )
	{
		if(prod == null) return;
		BarcodeController.addProducto(prod);

		new MaterialToast("Artículo agregado a lista de códigos: "+prod.getDescription()).unhide();
	}

	/**
	 * The bridge and login data are sent again on every finished load while this stays false.
	 */
	public boolean LOGGED_IN = false;
	public
	void notifyLogin()
	{
	}

	public
	void message(String value)
	{
		System.out.println(value);
	}

	/**
	 * Entry point for the page's search; the word is passed on unchanged, so overrides must cope
	 * with null.
	 */
	public
	void searchEnter(String word)
	{
		onSearchEnter(word);
	}

	public
	void clickedArticle(String idArticle, double clientX, double clientY)
	{
		// Ids not found, e.g. of an article deleted meanwhile, are ignored here and below.
		Producto article = FirebaseGlobal.findArticle(idArticle);
		if(article != null) onItemClicked(article, clientX, clientY);
	}

	public
	void lookExistencias(String articleId)
	{
		Producto article = FirebaseGlobal.findArticle(articleId);
		if(article != null) onItemInfoPressed(article);
	}

	public
	void addBolsa(String articleId)
	{
		Producto article = FirebaseGlobal.findArticle(articleId);
		if(article != null) onItemAddPressed(article);
	}

	public
	void editItem(String articleId)
	{
		Producto article = FirebaseGlobal.findArticle(articleId);
		if(article != null) onItemEditInfoPressed(article);
	}

	public
	void clickedCodigo(String articleId)
	{
		// Unlike the other entry points, a missing article is passed on as null, and
		// onCodigoClicked's null check handles it.
		Producto article = FirebaseGlobal.findArticle(articleId);
		onCodigoClicked(article);
	}

	public
	void deleteItem(String articleId)
	{
		Producto item = FirebaseGlobal.findArticle(articleId);
		if(item != null)
		{
			// Nothing is changed until the positive button; that moves the record to the
			// "deleted-articles" path instead of dropping it.
			MaterialConfirmDialog confirmDelete = new MaterialConfirmDialog("Eliminar artículo", "¿Estás seguro de eliminar el artículo '" + item.getDescription() + "'? Esta acción no se podrá recuperar.", "Eliminar", "Cancelar")
			{
				@Override
				public
				void onDialogShown()
				{

				}

				@Override
				public
				void onDialogHidden()
				{

				}

				@Override
				public
				void onDialogKeyReleased( KeyEvent event )
				{

				}

				@Override
				public
				void onDialogKeyPressed( KeyEvent event )
				{

				}

				@Override
				public
				void onPositiveButton()
				{
					item.moveToPath("deleted-articles");
					new MaterialToast("El artículo se ha eliminado").unhide();
					dismiss();
				}
			};
			confirmDelete.unhide();
		}
	}

	public
	void editPhoto(String articleId)
	{
		Producto item = FirebaseGlobal.findArticle(articleId);
		// Photo upload is skipped for bags and for articles derived from another article.
		if(item != null && !item.getTipoVenta().equals(Producto.TIPO_BOLSA) && item.getArticleSourceId() == null)
		{
			R.articles.uploadPhoto(item);
		}
	}

	public WebProductoGrid()
	{
		// No mode loads the page at the server root.
		this(null);
	}
	public WebProductoGrid(String modo)
	{
		WebView browser = new WebView();
		WebEngine webEngine = browser.getEngine();
		browser.setPrefHeight(1080);
		webEngine.setJavaScriptEnabled(true);
		WebPage webPage = Accessor.getPageFor(webEngine);
		webPage.setBackgroundColor(0);

		WebConsoleListener.setDefaultListener(
				(webView, message, lineNumber, sourceId) -> {
					// Keeps only what follows the last "%2" in the source id, e.g.
					// "a%2Fb%2Fgrid.js" prints as "Fgrid.js". The listener is process-wide, so
					// each new grid replaces it.
					System.err.println("Console: [" + sourceId.split("%2")[sourceId.split("%2").length-1] + ":" + lineNumber + "] " + message);
				});

		// Expose this object to the page as "java" and pass the login data
		webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {

				// Only a finished load has the page's script and the window that stays.
				if(!LOGGED_IN && newState == Worker.State.SUCCEEDED) {
					JSObject win = (JSObject) webEngine.executeScript("window");
					System.err.println("Setting javaApp!");
					// The bridge is set before setJavaData is called, so the page can already call
					// back into Java while handling the login.
					win.setMember("java", WebProductoGrid.this);
					try {
						// The page's login, kept in the station's settings
						FieldsFile settings = new FieldsFile(".settings");
						// Login values come from the station's settings file with fallbacks; if
						// the file is missing only the error is logged and the bridge stays set.
						win.call("setJavaData", settings.getValue("gridUser", "pos-user@mail.example"), settings.getValue("gridPassword", "PASSWORD_PLACEHOLDER"));
					} catch (FileNotFoundException ex) {
						System.err.println(ex.getMessage());
					}
				}
			}
		});


		if (modo != null)
		{
			// The mode is appended as the page path, e.g. VENTA loads the "venta" page.
			webEngine.load("http://127.0.0.1:8081/" + modo);
		}
		else
		{
			webEngine.load("http://127.0.0.1:8081/");
		}
		this.setCenter(browser);
	}

	/**
	 * Default for the page's add-bag call: opens the bag dialog for the article.
	 */
	public void onItemAddPressed(Producto article) {
		new AddBolsaDialog(article).unhide();

	}

}
