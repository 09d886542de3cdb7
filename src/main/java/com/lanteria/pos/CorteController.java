/*
 * Builds a point-of-sale cut for one store. queryLastCorte finds the latest stored cut,
 * queryMovimientos loads the store's movements since that cut's timestamp, and fixMovimientos
 * sorts them by time. saveCorte then runs on the JavaFX thread: it totals the movements by
 * category, writes an Excel report and passes it to saveFirebaseCorte. That step stores a new
 * Corte under the store, prints it, uploads the report and may move the store's capital to the
 * configured save store. Each step hands on through a callback, so a cancelled Firebase read ends
 * the chain with only a console message.
 */
package com.lanteria.pos;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.ExcelFile;
import com.lanteria.material.utils.ExcelStyle;
import com.lanteria.material.utils.FireStorage;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseInsertCallback;
import com.lanteria.material.utils.FirebaseQuery;
import com.lanteria.material.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.utilities.Dates;
import org.utilities.Fecha;

public class CorteController {

	/**
	 * Receives the movement list at the end of an asynchronous step; the chain continues only from
	 * inside this callback.
	 */
	private interface MovimientosCallback{
		public void onMovimientosLoaded(ArrayList<Movimiento> movimientos); 
	}

	/**Copies the given movements, sorts them by timestamp (oldest first) and
	 * hands the sorted list to the callback.*/
	private static void fixMovimientos(final Corte corte, List<Movimiento> movimientos, final MovimientosCallback call){
		System.err.println("Will fix movimientos!!!");
		new FirebaseQuery<VentaMostrador>(VentaMostrador.class) {
			@Override
			public DatabaseReference getFirebaseReference() {
				return Firebase.getReference("mostrador");
			}
			@Override
			public Query getQueryFilters() {
				if(corte != null)
					return Firebase.getReference("mostrador").orderByChild("timeStamp").startAt(corte.getLongTimeStamp());
				return null;
			}
		};

		final ArrayList<Movimiento> global = new ArrayList<Movimiento>();
		for(Movimiento m: movimientos){
			global.add(m);	
		}
		System.err.println("NEarly there to corte! "+global.size());
		// Sorts by getLongTimeStamp ascending: stamps 300, 100, 200 come out as 100, 200, 300, and
		// equal stamps keep their input order because Collections.sort is stable.
		Collections.sort(global, new Comparator<Movimiento>() {
			@Override
			public int compare(Movimiento o1, Movimiento o2) {
				if(o1.getLongTimeStamp() > o2.getLongTimeStamp())
					return 1;
				else if(o1.getLongTimeStamp() == o2.getLongTimeStamp())
					return 0;
				return -1;
			}
		});
		call.onMovimientosLoaded(global);
	}
	
	private interface CorteCallback{
		public void onCorteLoaded(Corte corte);
	}
	/**
	 * Uses two reads: "cortes/<almacenId>-counter" holds the key of the latest cut, and that key
	 * is then read under "cortes/<almacenId>". A missing counter, or an entry that does not
	 * convert to a Corte, gives null, and then the next step queries with no timestamp filter. A
	 * cancelled read only prints and never calls back.
	 */
	public static void queryLastCorte(final CorteCallback call, final String almacenId){
		System.out.println("Querying last corte for almacenId: "+almacenId);
		Firebase.getReference("cortes/"+almacenId+"-counter").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				Object data = snapshot.getValue();
				if(data != null) {
					Firebase.getReference("cortes/"+almacenId+"/"+data.toString()).addListenerForSingleValueEvent(new ValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot snapshot) {
							System.err.println(snapshot.getValue());
							System.out.println(snapshot.getValue());
							Corte corte = snapshot.getValue(Corte.class);
							System.err.println("Data chenged when looking out for corte!");
							if(corte != null){
								System.err.println("Corte found! "+corte.getKey());
								call.onCorteLoaded(corte);
							}else{
								System.err.println("No cortes exist yet!");
								call.onCorteLoaded(null);
							}
						}
						@Override
						public void onCancelled(DatabaseError error) {
							System.err.println("Error loading last corte");
						}
					});
				}else{
					call.onCorteLoaded(null);
				}
			}
			@Override
			public void onCancelled(DatabaseError error) {
				System.err.println("Error loading last counter corte");
			}

		});

	}
	
	/**
	 * Loads movements from the last cut's timestamp onward, with no filter when the cut is null.
	 * It keeps only those whose bank id equals the store's key, so movements of other stores are
	 * dropped, along with those that have no bank or bank id.
	 */
	private static void queryMovimientos(final Corte corte, final String almacenId, final MovimientosCallback call){
		final Almacen mostrador = FirebaseGlobal.findAlmacen(almacenId);
		final FirebaseQuery<Movimiento> capitalQuery = new FirebaseQuery<Movimiento>(Movimiento.class) {
			@Override
			public DatabaseReference getFirebaseReference() {
				return Firebase.getReference("movimientos");
			}
			@Override
			public Query getQueryFilters() {
				if(corte != null)
					return Firebase.getReference("movimientos").orderByChild("timeStamp").startAt(corte.getLongTimeStamp());
				return null;
			}
		};
		// Registered before query() so that a load which completes right away still reaches it. A
		// change back to false is ignored.
		capitalQuery.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,Boolean oldValue, Boolean newValue) {
				if(!newValue)
					return;
				ArrayList<Movimiento> movs = new ArrayList<Movimiento>();
				if(mostrador != null)
					System.err.println("Movimientos queried success corte!!! "+mostrador.getKey()+" Punto de Venta");
				else 
					System.err.println("Mostrador banco is null");
				System.err.println(capitalQuery.getQueryList().size());
				for(Movimiento m: capitalQuery.getQueryList()){
					System.err.println((m.getBanco() != null ? m.getBanco().getId() : null)+": "+mostrador.getKey());
					if(m.getBanco() != null 
							&& m.getBanco().getId() != null 
							&& m.getBanco().getId().equals(mostrador.getKey())){
						System.err.println("Movimiento equals yes!!!");
						movs.add(m);
					}
				}
				call.onMovimientosLoaded(movs);
			}
		});
		capitalQuery.query();

	}

	/**
	 * Every movement appends one entry to each list, so row i of every column describes movement
	 * i. Each movement needs a non-null tipo and tipoOrigen, because equals is called on them.
	 */
	public static void saveCorte(double enCaja, ArrayList<Movimiento> movs, String almacenId, double ini, double fin){
		double sumaVentas = 0d, countVentas = 0d, sumaCompras = 0d, countCompras = 0d, sumaGastos = 0d, countGastos = 0d, sumaRetiros = 0d, countRetiros = 0d, sumaInyeccion = 0d, countInyeccion = 0d;
		CorteTotales tots = new CorteTotales();
		ArrayList<String> tipos = new ArrayList<String>();
		ArrayList<String> ids 	= new ArrayList<String>();
		ArrayList<String> origenes 	= new ArrayList<String>();
		ArrayList<String> conceptos = new ArrayList<String>();
		ArrayList<Double> totales = new ArrayList<Double>();
		ArrayList<Double> saldosAnteriores = new ArrayList<Double>();
		ArrayList<Double> saldosNuevos = new ArrayList<Double>();
		ArrayList<String> fechas 	= new ArrayList<String>();
		ArrayList<String> usuarios = new ArrayList<String>();

		/**Compute each movement*/
		for(Movimiento mov: movs){							
			tipos.add(mov.getTipo());
			// A counter sale whose balance goes from 100 to 150 adds 50 to sumaVentas and 1 to
			// countVentas. Every other origin is listed under its own name with the first letter
			// capitalized.
			if(mov.getTipoOrigen().equals(Movimiento.VENTA_MOSTRADOR)){
				origenes.add("Mostrador");
				sumaVentas += mov.getBalanceNuevo() - mov.getBalanceAnterior();
				countVentas++;
			}else{
				origenes.add(StringUtils.firstLetterCapital(mov.getTipoOrigen()));
			}
			// This chain runs for every movement after the sale check above. The first matching
			// category wins. Sales, their cancellations included, and adjustments come first so
			// they never reach the SALIDA fallback.
			if(mov.getTipoOrigen().equals(Movimiento.VENTA_MOSTRADOR) || mov.getTipoOrigen().equals(Movimiento.AJUSTE_CORTE) || mov.getTipoOrigen().equals(Movimiento.AJUSTE_MANUAL)){
                                // sales are counted above only; adjustments in no total
                        }else if (mov.getTipoOrigen().equals(Movimiento.COMPRA) ||
                                  (mov.getTipoOrigen().equals(Movimiento.PRE_COMPRA) && mov.getCompraId() != null) ) {
				// A PRE_COMPRA counts as a purchase only when it has a compraId. Without one it
				// falls through and counts as an expense if its tipo is SALIDA, and otherwise goes
				// into no total.
				sumaCompras += mov.getBalanceNuevo() - mov.getBalanceAnterior();
				countCompras++;
			}else if(mov.getTipoOrigen().equals(Movimiento.RETIRO)){
				sumaRetiros += mov.getBalanceNuevo() - mov.getBalanceAnterior();
				countRetiros++;
			}else if(mov.getTipoOrigen().equals(Movimiento.INYECCION)){
				sumaInyeccion += mov.getBalanceNuevo() - mov.getBalanceAnterior();
				countInyeccion++;
			}else if(mov.getTipo().equals(Movimiento.SALIDA)) {
				// Any other origin whose movement is a SALIDA counts as an expense; an ENTRADA
				// from such an origin is listed but added to no total.
				sumaGastos += mov.getBalanceNuevo() - mov.getBalanceAnterior();
				countGastos++;
			}
			if(mov.getUsuario() != null)
				usuarios.add(mov.getUsuario().getUsername());
			else
				usuarios.add("-");
			ids.add(mov.getIdOrigen());
                        // Adjustments get a fixed concept, with the source cut's id when it is
                        // present; every other origin uses the movement's own concept.
                        String concepto = "-";
                        if(mov.getTipoOrigen().equals(Movimiento.AJUSTE_MANUAL))
                                concepto = "Ajuste manual";
                        else if(mov.getTipoOrigen().equals(Movimiento.AJUSTE_CORTE)){
                                if(mov.getIdOrigen() != null)
                                        concepto = "Ajuste de corte "+mov.getIdOrigen();
                                else
                                        concepto = "Ajuste de corte";
                        }else
                                concepto = mov.getConcepto();
			conceptos.add(concepto);
			// Both branches give balanceNuevo minus balanceAnterior. An ENTRADA from 100 to 150
			// gives 50, a SALIDA from 500 to 300 gives -200, and any other tipo shows 0.
			if(mov.getTipo().equals(Movimiento.ENTRADA)){
				totales.add(mov.getBalanceNuevo() - mov.getBalanceAnterior());
			}else if(mov.getTipo().equals(Movimiento.SALIDA))
				totales.add(-(mov.getBalanceAnterior() - mov.getBalanceNuevo()));
			else
				totales.add(0d);
			saldosAnteriores.add(mov.getBalanceAnterior());
			saldosNuevos.add(mov.getBalanceNuevo());
			Fecha f = Fecha.fromTimestamp(mov.getLongTimeStamp());
			fechas.add(f.getHora().getFirebaseCompatibleMillisTime()+", "+f.getFullSpanishDate());
		}
		tots.setCountCompras(countCompras);tots.setCountVentas(countVentas);tots.setCountGastos(countGastos);tots.setCountInyeccion(countInyeccion);tots.setCountRetiros(countRetiros);
		// Totals are stored as absolute values, so a sumaCompras of -200 becomes 200, and the
		// direction shows only in the Total column.
		tots.setTotalCompras(Math.abs(sumaCompras));tots.setTotalVentas(Math.abs(sumaVentas));tots.setTotalGastos(Math.abs(sumaGastos));tots.setTotalInyeccion(Math.abs(sumaInyeccion));tots.setTotalRetiros(Math.abs(sumaRetiros));

		// The name combines today's English inverted date with the current time with its colons
		// removed.
		ExcelFile excel = new ExcelFile<>(R.reports.saveFile("last_corte", "corte_"+Dates.getToday().getEnglishInvertedDate()+"-"+Dates.getNow().replace(":", "")+".xlsx", "Guardar corte"), "Corte");
		// A cancelled save dialog makes no cut, as its report would have no file.
		if(excel.getFile() == null){
			return;
		}
		excel.setTableVerticalOffset(2);
		excel.writeCurrentDate(1);
		excel.writeText(2, "Corte de punto de venta");
		ExcelStyle currencyStyle = excel.newExcelStyle();
		currencyStyle.setCurrency();
		excel.addColumn("Origen", null, origenes);
		excel.addColumn("Id", null, ids);
		excel.addColumn("Usuario", null, usuarios);
		excel.addColumn("Concepto", null, conceptos);
		excel.addColumn("Saldo anterior", null, saldosAnteriores, currencyStyle);
		excel.addColumn("Total", null, totales, currencyStyle, true);
		excel.addColumn("Saldo nuevo", null, saldosNuevos, currencyStyle);
		excel.addColumn("Fecha", null, fechas);
		// Width indices follow the order of the addColumn calls: 3 is Concepto and 7 is Fecha, the
		// two widest.
		excel.setColumnWidth(0, 3000);
		excel.setColumnWidth(1, 3000);
		excel.setColumnWidth(2, 3000);
		excel.setColumnWidth(3, 15000);
		excel.setColumnWidth(4, 3000);
		excel.setColumnWidth(5, 3000);
		excel.setColumnWidth(6, 3000);
		excel.setColumnWidth(7, 12000);
		// The file is saved before saveFirebaseCorte because the upload after the insert reads
		// excel.getFile().
		excel.save();
		saveFirebaseCorte(excel, enCaja,tots, almacenId);
		new MaterialToast("¡Corte guardado!").unhide();
	}
	
	/**
	 * Same chain as generateCorte.
	 */
	public static void generateCorteFecha(final Almacen almacen, final double enCaja, final Fecha fecha){
		// Without a save store, the later capital transfer would read R.getSaveAlmacen() as null,
		// so the whole chain is refused up front with a toast.
		if(R.getSaveAlmacen() == null){
			new MaterialToast("No has seleccionado un almacén para transferir el capital. Hazlo en 'Configuración'").unhide();
			return;
		}
		// These carry the opening balance of the first movement and the closing balance of the
		// last one out of the callbacks. They are taken in query order, before fixMovimientos
		// sorts the list, and stay 0 when there are no movements.
		final DoubleProperty iniProperty = new SimpleDoubleProperty(), finProperty = new SimpleDoubleProperty();
		queryLastCorte(new CorteCallback() {
			@Override
			public void onCorteLoaded(final Corte corte) {
				queryMovimientos(corte, almacen.getKey(), new MovimientosCallback() {
					@Override
					public void onMovimientosLoaded(ArrayList<Movimiento> movimientos) {
						if(movimientos.size() > 0){
							iniProperty.set(movimientos.get(0).getBalanceAnterior());
							finProperty.set(movimientos.get(movimientos.size()-1).getBalanceNuevo());
						}else{
							System.err.println("No hay movimientos en la lista");
						}
						System.err.println("Fixing movements!!");
						fixMovimientos(corte,movimientos, new MovimientosCallback() {
							@Override
							public void onMovimientosLoaded(final ArrayList<Movimiento> mo) {
								System.err.println("Saving corte!!!");
								// Posted to the JavaFX thread because the Firebase callbacks
								// arrive on another thread, and saveCorte creates UI such as the
								// toast.
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										saveCorte(enCaja, mo, almacen.getKey(), iniProperty.get(), finProperty.get());
									}
								});

							}
						});
					}
				});
			}
		},almacen.getKey());
	}

	/**
	 * Called by CorteDialog with the counted cash. It returns at once, and the cut is saved later
	 * from inside the callback chain.
	 */
	public static void generateCorte(final Almacen almacen, final double enCaja){
		if(R.getSaveAlmacen() == null){
			new MaterialToast("No has seleccionado un almacén para transferir el capital. Hazlo en 'Configuración'").unhide();
			return;
		}
		final DoubleProperty iniProperty = new SimpleDoubleProperty(), finProperty = new SimpleDoubleProperty();
		queryLastCorte(new CorteCallback() {
			@Override
			public void onCorteLoaded(final Corte corte) {
				queryMovimientos(corte, almacen.getKey(), new MovimientosCallback() {
					@Override
					public void onMovimientosLoaded(ArrayList<Movimiento> movimientos) {
						if(movimientos.size() > 0){
							iniProperty.set(movimientos.get(0).getBalanceAnterior());
							finProperty.set(movimientos.get(movimientos.size()-1).getBalanceNuevo());
						}else{
							System.err.println("No hay movimientos en la lista");
						}
						System.err.println("Fixing movements!!");
						fixMovimientos(corte,movimientos, new MovimientosCallback() {
							@Override
							public void onMovimientosLoaded(final ArrayList<Movimiento> mo) {
								System.err.println("Saving corte!!!");
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										saveCorte(enCaja, mo, almacen.getKey(), iniProperty.get(), finProperty.get());
									}
								});

							}
						});
					}
				});
			}
		},almacen.getKey());
	}
	
	/**
	 * debeHaber records the store's capital as FirebaseGlobal holds it before any transfer, next
	 * to the counted enCaja. The key returned by the insert identifies the capital movements and
	 * the uploaded report.
	 */
	private static void saveFirebaseCorte(final ExcelFile excel, final double enCaja, final CorteTotales tots, final String almacenId){
		final Corte corte = new Corte();
		corte.setEnCaja(enCaja);
		corte.setTotales(tots);
		corte.setDebeHaber(FirebaseGlobal.findAlmacen(almacenId).getCapital());
		corte.setUsuario(FirebaseGlobal.getCurrent());
		corte.insertToChild(almacenId, new FirebaseInsertCallback<Corte>() {
			@Override
			public void onObjectInserted(final String key, final Corte object) {
				System.err.println("¡Corte almacenado con éxito!");
				Platform.runLater(new Runnable(){
					@Override public void run() {
						// Printing runs on its own thread so that a slow printer does not block
						// the JavaFX thread.
						Thread printThread = new Thread(new Runnable() { @Override public void run() { R.printer.printCorte(corte);}});
						printThread.start();
						Almacen almac = FirebaseGlobal.findAlmacen(almacenId);
						// When the recorded capital differs from the counted cash, for example 250
						// recorded against 240 counted, the whole 250 goes to the save store and
						// this store drops to 0.
						if(almac.getCapital() != enCaja)
							updateCapital(almac, enCaja, key);
						// The report goes to "cortes/<almacenId>/<key>.xls" in Firebase Storage;
						// upload results are only printed.
						FireStorage.uploadFile(excel.getFile(), "cortes/"+almacenId+"/"+key+".xls", new String[]{"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"}, new FireStorage.UploadCallback(){
							@Override
							public void onUploadSuccess(String downloadURL, File file) {
								System.err.println("File uploaded to corte!");
							}
							@Override
							public void onUploadError(String reason) {
								System.err.println("Error uploading file!");
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Adds capital to the save store and records it as an AJUSTE_CORTE movement tied to the cut.
	 * With the save store at 1000 and capital 250, the movement goes from 1000 to 1250 as an
	 * ENTRADA; a capital of 0 or less makes it a SALIDA.
	 */
	private static void updateSaveAlmacen(final double capital, final String corteId, final Almacen anterior){
		Almacen almac = R.getSaveAlmacen();
		Movimiento mov = new Movimiento();
		mov.setBalanceAnterior(almac.getCapital());
		mov.setBalanceNuevo(almac.getCapital() + capital);
		mov.setBanco(almac);
		if(mov.getBalanceNuevo() > mov.getBalanceAnterior())
			mov.setTipo(Movimiento.ENTRADA);
		else
			mov.setTipo(Movimiento.SALIDA);
		mov.setIdOrigen(corteId);
		mov.setTipoOrigen(Movimiento.AJUSTE_CORTE);
		mov.setConcepto("Transferencia de capital desde almacén '"+anterior.getName()+"' por el corte #"+corteId);
		mov.insertToFirebase();
		almac.setCapital(mov.getBalanceNuevo());
		almac.updateToFirebase(almac.capitalProperty());
	}

	/**
	 * Calls updateSaveAlmacen first, while almac still holds its old capital; after setCapital(0d)
	 * the transfer would be 0. A matching movement then takes this store to 0, for example from
	 * 250 to 0 as a SALIDA.
	 */
	private static void updateCapital(final Almacen almac, final double enCaja, final String corteId){
		updateSaveAlmacen(almac.getCapital(), corteId, almac);
		Movimiento mov = new Movimiento();
		mov.setBalanceAnterior(almac.getCapital());
		mov.setBalanceNuevo(0);
		mov.setBanco(almac);
		if(mov.getBalanceNuevo() > mov.getBalanceAnterior())
			mov.setTipo(Movimiento.ENTRADA);
		else
			mov.setTipo(Movimiento.SALIDA);
		mov.setIdOrigen(corteId);
		mov.setTipoOrigen(Movimiento.AJUSTE_CORTE);
		mov.setConcepto("Transferencia de capital hacia almacén '"+R.getSaveAlmacen().getName()+"' por el corte #"+corteId);
		mov.insertToFirebase();
		almac.setCapital(0d);
		almac.updateToFirebase(almac.capitalProperty());
	}

}
