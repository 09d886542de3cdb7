/*
 * Models one purchase stored under the Firebase compras node, keeping each field in a JavaFX
 * property that its accessor creates on first use. Totals and the paid amount are computed from
 * the articles and abonos lists and marked @Exclude, so Firebase leaves them out of the stored
 * data. When Firebase sends a newer copy, updateFromFirebase takes only its payments. Recording a
 * payment runs a transaction on the warehouse capital first. Only once that commits does it add
 * the payment, rewrite the abonos child and insert a Movimiento.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CompraMostrador extends FirebaseObject<CompraMostrador>
{

	/**
	 * Each property starts null and is created by its xxxProperty method, so code should go
	 * through those methods rather than the fields.
	 */
	private ObjectProperty<ArrayList<Abono>> abonos;
	private ObjectProperty<Provider> provider;
	private StringProperty random;
	private DoubleProperty pago;
	private BooleanProperty liquidada;
	private ObjectProperty<ArrayList<ProductoSale>> articles;
	private StringProperty almacenId;
	private StringProperty almacenName;

	@Override
	public DatabaseReference retrieveFirebaseReference()
	{
		return Firebase.getReference("compras");
	}

	@Override
	protected void updateFromFirebase(CompraMostrador compra)
	{
		// Only payments are copied; provider, articles and the other fields keep their local
		// values.
		setAbonos(compra.getAbonos());
	}

	@Override
	public void onObjectInserted(String id, DatabaseReference ref)
	{

	}

	public ObjectProperty<ArrayList<Abono>> abonosProperty()
	{

		// Created holding an empty list, so getTotalAbonado and the add after a committed payment
		// find a list unless setAbonos later sets null.
		if (abonos == null)
		{
			abonos = new SimpleObjectProperty<>();
			abonos.set(new ArrayList<Abono>());
		}
		return abonos;
	}

	public ArrayList<Abono> getAbonos()
	{
		return abonosProperty().get();
	}

	public void setAbonos(ArrayList<Abono> abonos)
	{
		abonosProperty().set(abonos);
	}

	@Exclude
	public double getTotalAbonado()
	{
		// Sum of every payment's amount, and 0 with none; for example, 100 and 50.5 give 150.5.
		double suma = 0;
		for (Abono a : getAbonos())
		{
			suma += a.getCantidadAbonada();
		}
		return suma;
	}

	/**
	 * Records a payment: lowers the warehouse capital and, once that is committed, appends the
	 * payment to the local list, rewrites the whole "abonos" child, logs an outgoing movement and
	 * runs onCommitted, all on the JavaFX thread.
	 */
	@Exclude
	public void insertAbonoDirectlyToFirebase(final Almacen alm, final Abono abono, final Runnable onCommitted)
	{
		// The movement's balances come from the Almacen object held here, not from the value the
		// transaction reads: a capital of 1000 and a payment of 250 record 1000 to 750.
		Movimiento mov = new Movimiento();
		mov.setBanco(alm);
		mov.setBalanceAnterior(alm.getCapital());
		mov.setBalanceNuevo(alm.getCapital() - abono.getCantidadAbonada());
		mov.setIdOrigen(getKey());
		mov.setTipo(Movimiento.SALIDA);
		mov.setTipoOrigen(Movimiento.COMPRA);
		mov.setConcepto("Abono a compra #" + getKey());

		DatabaseReference capitalRef = Firebase.getReference("almacenes/" + alm.getKey() + "/capital");

		// Subtract the payment from the warehouse capital atomically
		capitalRef.runTransaction(new Transaction.Handler()
		{
			@Override
			public Transaction.Result doTransaction(MutableData mutableData)
			{
				Double currentValue = mutableData.getValue(Double.class);
				// Firebase may run this handler more than once with a fresh current value, so it
				// only computes. A missing capital counts as 0, so a payment of 250 leaves -250.
				if (currentValue == null)
				{
					mutableData.setValue(-abono.getCantidadAbonada());
					return Transaction.success(mutableData);
				}
				mutableData.setValue(currentValue - abono.getCantidadAbonada());
				return Transaction.success(mutableData);
			}

			// The payment and its movement are written only once the capital change is
			// committed. A failure is shown and records nothing.
			@Override
			public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot)
			{
				if (databaseError != null || !committed)
				{
					Platform.runLater(() -> new MaterialToast("No se pudo descontar el abono del capital de " + alm.getName()
							+ ". Revisa tu conexión e inténtalo de nuevo.", 9000).unhide());
					return;
				}
				// The local list change, the Firebase writes and the callback all run on the
				// JavaFX thread, in this order. The payment is added before the list is written,
				// so the rewrite includes it.
				Platform.runLater(() -> {
					getAbonos().add(abono);
					updateToFirebase("abonos", getAbonos());
					mov.insertToFirebase();
					onCommitted.run();
				});
				System.err.println("Updated capital in " + alm.getName() + "!");
			}
		});

	}

	public ObjectProperty<Provider> providerProperty()
	{
		if (provider == null)
		{
			provider = new SimpleObjectProperty(this, "provider");
		}
		return provider;
	}

	public void setProvider(Provider val)
	{
		providerProperty().set(val);
	}

	public Provider getProvider()
	{
		return providerProperty().get();
	}

	public StringProperty randomProperty()
	{
		if (random == null)
		{
			random = new SimpleStringProperty(this, "random");
		}
		return random;
	}

	public void setRandom(String val)
	{
		randomProperty().set(val);
	}

	public String getRandom()
	{
		return randomProperty().get();
	}

	/**
	 * Sum of cost times quantity per article: 2 at 12.5 plus 0.75 at 40 gives 55, and an empty
	 * list gives 0.
	 */
	@Exclude
	public double getImporteFinal()
	{
		double suma = 0;
		for (ProductoSale sale : getArticles())
		{
			suma += sale.getCosto() * sale.getCantidad();
		}
		return suma;
	}

	public DoubleProperty pagoProperty()
	{
		if (pago == null)
		{
			pago = new SimpleDoubleProperty(this, "pago");
		}
		return pago;
	}

	public void setPago(double val)
	{
		pagoProperty().set(val);
	}

	public double getPago()
	{
		return pagoProperty().get();
	}

	@Exclude
	public double getSubtotal()
	{
		double suma = 0;
		for (ProductoSale sale : getArticles())
		{
			suma += sale.getCosto() * sale.getCantidad();
		}
		return suma;
	}

	/**
	 * Subtotal minus total; both sum cost times quantity over the same articles, so this is 0.
	 */
	@Exclude
	public double getDescuento()
	{
		return getSubtotal() - getTotal();
	}

	@Exclude
	public double getTotal()
	{
		double suma = 0;
		for (ProductoSale sale : getArticles())
		{
			suma += sale.getCosto() * sale.getCantidad();
		}
		return suma;
	}

	public BooleanProperty liquidadaProperty()
	{
		if (liquidada == null)
		{
			liquidada = new SimpleBooleanProperty(this, "liquidada");
		}
		return liquidada;
	}

	public void setLiquidada(boolean val)
	{
		liquidadaProperty().set(val);
	}

	public boolean getLiquidada()
	{
		return liquidadaProperty().get();
	}

	/**
	 * Returns true; the date mode of CompraListPane filters compras by a timeStamp child.
	 */
	@Override
	public boolean shouldIncludeTimestamp()
	{
		return true;
	}

	public ObjectProperty<ArrayList<ProductoSale>> articlesProperty()
	{
		// Starts with an empty article list, so the totals of a new purchase are 0 instead of
		// failing.
		if (articles == null)
		{
			articles = new SimpleObjectProperty(this, "articles");
			articles.set(new ArrayList<ProductoSale>());
		}
		return articles;
	}

	public void setArticles(ArrayList<ProductoSale> val)
	{
		articlesProperty().set(val);
	}

	public ArrayList<ProductoSale> getArticles()
	{
		return articlesProperty().get();
	}

	public StringProperty almacenIdProperty()
	{
		if (almacenId == null)
		{
			almacenId = new SimpleStringProperty(this, "almacenId");
		}
		return almacenId;
	}

	public void setAlmacenId(String val)
	{
		almacenIdProperty().set(val);
	}

	public String getAlmacenId()
	{
		return almacenIdProperty().get();
	}

	public StringProperty almacenNameProperty()
	{
		if (almacenName == null)
		{
			almacenName = new SimpleStringProperty(this, "almacenName");
		}
		return almacenName;
	}

	public void setAlmacenName(String val)
	{
		almacenNameProperty().set(val);
	}

	public String getAlmacenName()
	{
		return almacenNameProperty().get();
	}

}
