package com.lanteria.pos;

import com.lanteria.bascula.Bascula;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.hardware.MaterialPrinter;
import com.lanteria.material.utils.ExcelFile;
import com.lanteria.material.utils.ExcelStyle;
import com.lanteria.material.utils.FireStorage;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.ImageScaler;

import java.awt.print.Printable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.utilities.Dates;
import org.utilities.Fecha;

public class R {

    private static ObjectProperty<Almacen> almacen;
    private static ObjectProperty<Almacen> saveAlmacen;
    private static StringProperty universoActual;
    private static String actualStringLogo = null;

    public static String getActualStringLogo() {
        if (actualStringLogo == null) {
            try {
                actualStringLogo = new FieldsFile("actual_logo").getValue("string", "");
            } catch (FileNotFoundException ex) {
                Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return actualStringLogo;
    }

    public static void setActualStringLogo(String logo) {
        actualStringLogo = logo;
        try {
            new FieldsFile("actual_logo").setValue("string", logo);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static class articles {
        public static Image PLACEHOLDER_IMAGE = new Image("/com/lanteria/pos/resources/images/default-placeholder.png", true);
        
        public static void uploadPhoto(Producto producto) {
            Thread th = new Thread (new Runnable (){
                @Override
                public void run() {
                    FireStorage.uploadFileFromChooser("Subiendo foto", "/photos/files/" + R.getUniversoActual() + "/" + producto.getKey() + ".jpg", FireStorage.TYPE_IMAGE_JPEG, new FireStorage.UploadCallback() {
                        @Override
                        public void onUploadSuccess(String downloadURL, File file) {
                            byte[] array = ImageScaler.resizeImageFromFile(file, 200, 200);
                            FireStorage.uploadBytes(array, "/photos/files/" + R.getUniversoActual() + "/thumb_" + producto.getKey() + ".jpg", FireStorage.TYPE_IMAGE_JPEG, new FireStorage.UploadCallback() {
                                @Override
                                public void onUploadSuccess(String downloadSmall, File fi) {
                                    Map<String, Object> d = new HashMap<>();
                                    d.put("thumbUrl", downloadSmall);
                                    d.put("imageUrl", downloadURL);
                                    d.put("thumbTime", System.currentTimeMillis() + "");
                                    Firebase.getReference("/productos/" + producto.getKey()).updateChildrenAsync(d);
                                    Platform.runLater(new Runnable(){        
                                        @Override
                                        public void run() {
                                            new MaterialToast("¡Foto actualizada!").unhide();
                                        }
                                    });
                                }
                                @Override
                                public void onUploadError(String reason) {
                                    // The photo is kept without a thumbnail, and the user is told
                                    Firebase.getReference("/productos/" + producto.getKey() + "/imageUrl").setValueAsync(downloadURL);
                                    Platform.runLater(() -> new MaterialToast("No se pudo hacer la miniatura de la foto").unhide());
                                }
                            });
                        }
                        @Override
                        public void onUploadError(String reason) {
                            System.err.println("Error uploading photo!");
                        }
                    });
                }
            });
            th.start();
        }
    }

    public static class devices {

        public static final FieldsFile devices_file = getDevicesFile();

        public static Bascula bascula = new Bascula(getDevicesFile().getValue("BASCULA"));

        public static Bascula getBascula() {
            return new Bascula(getDevicesFile().getValue("BASCULA"));
        }

        private static FieldsFile getDevicesFile() {
            FieldsFile file = null;
            try {
                file = new FieldsFile("devices.txt");
                if (!file.exists()) {
                    file.addField("BASCULA", "");
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
            }
            return file;
        }
    }

    public static class printer {

        public static String LOGO_MINI_AWT = "/com/lanteria/pos/resources/images/coste_placeholder.png";

        private static OldJavaPrinter ticket_printer;
        private static TicketPrintable ticket_printable;

        private static OldJavaPrinter corte_printer;
        private static CortePrintable corte_printable;

        private static SalidaPrintable salida_printable;
        private static OldJavaPrinter salida_printer;

        public static final FieldsFile printer_file = getPrinterFile();

        public static void initPrinter() {
            ticket_printable = new TicketPrintable();

            ticket_printer = new OldJavaPrinter() {
                @Override
                public Printable getPrintable(Code128Bean bean) {
                    if (ticket_printable != null) {
                        ticket_printable.setBean(bean);
                    }
                    return ticket_printable;
                }

                @Override
                public String getPrinter() {
                    return ticket;
                }
            };

            corte_printable = new CortePrintable();

            corte_printer = new OldJavaPrinter() {
                @Override
                public Printable getPrintable(Code128Bean bean) {

                    if (corte_printable != null) {
                        corte_printable.setBean(bean);
                    }
                    return corte_printable;
                }

                @Override
                public String getPrinter() {
                    return ticket;
                }
            };

            salida_printable = new SalidaPrintable();
            salida_printer = new OldJavaPrinter() {
                @Override
                public Printable getPrintable(Code128Bean bean) {

                    if (salida_printable != null) {
                        salida_printable.setBean(bean);
                    }
                    return salida_printable;
                }

                @Override
                public String getPrinter() {
                    return ticket;
                }
            };
        }

        private static FieldsFile getPrinterFile() {
            FieldsFile file = null;
            try {
                file = new FieldsFile("printers.txt");
                if (!file.exists()) {
                    file.addField("TICKET", MaterialPrinter.getDefaultPrinterName());
                }
            } catch (FileNotFoundException ex) {
                Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
            }
            return file;
        }

        public static String ticket = printer_file.getValue("TICKET");

        public static void setTicketPrinter(String ticketPrinter) {
            printer_file.setValue("TICKET", ticketPrinter);
            ticket = ticketPrinter;
        }

        public static void printTicket(VentaMostrador venta) {
            ticket_printable.setVentaMostrador(venta);
            ticket_printer.printOld();
        }

        public static void printCorte(Corte corte) {
            corte_printable.setCorte(corte);
            corte_printer.printOld();
        }

        public static void printSalida(Movimiento mov) {
            salida_printable.setMovimiento(mov);
            salida_printer.printOld();
        }

    }
    
    public static class reports {
        public static void saveVentasReporte(ObservableList<VentaMostrador> vent) throws IOException {
            
            ObservableList<VentaMostrador> ventas = FXCollections.observableArrayList();
            for(VentaMostrador v : vent) {
                ventas.add(v);
            }
            
            FXCollections.sort(ventas, new Comparator<VentaMostrador>() {
                @Override
                public int compare(VentaMostrador o1, VentaMostrador o2) {
                    return Long.parseLong(o1.getKey().replace("V", "")) < Long.parseLong(o2.getKey().replace("V", "")) ? -1 : Long.parseLong(o1.getKey().replace("V", "")) == Long.parseLong(o2.getKey().replace("V", "")) ? 0 : 1;
                }
            });
            
            ExcelFile excel = new ExcelFile<>(
                saveFile("last_venta_reporte", "reporte_ventas_" + Dates.getNow().replace(":", "") + ".xlsx", "Guardar reporte de ventas"), "Reporte de ventas"
            );
            if (excel.getFile() == null) {
                return;
            }
            
            excel.setTableVerticalOffset(1);
            ExcelStyle idStyle = excel.newExcelStyle();
            
            excel.writeCurrentDate(1);
            idStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);

            ExcelStyle currencyStyle = excel.newExcelStyle();
            currencyStyle.setCurrency();
            
            ExcelStyle percentageStyle = excel.newExcelStyle();
            percentageStyle.setPercentage();

            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> vendedores = new ArrayList<>();
            ArrayList<String> almacenes = new ArrayList<>();
            ArrayList<String> almacenesId = new ArrayList<>();
            ArrayList<Double> importes = new ArrayList<>();
            ArrayList<String> tipos = new ArrayList<>();
            ArrayList<Double> margenes = new ArrayList<>();
            ArrayList<Double> utilidades = new ArrayList<>();
            ArrayList<Double> abonos = new ArrayList<>();
            ArrayList<String> status = new ArrayList<>();
            ArrayList<String> fechas = new ArrayList<>();

            for (VentaMostrador v : ventas) {
                ids.add(v.getKey());
                if (v.getUser() != null) {
                    vendedores.add(v.getUser().getUsername());
                } else {
                    vendedores.add("-");
                }
                fechas.add(v.getHour().getAndroidLikeFormat() + " " + v.getDate().getFullSpanishDate());
                almacenes.add(v.getAlmacenName());
                almacenesId.add(v.getAlmacenId());
                tipos.add("-");
                margenes.add((v.getTotal() - v.getImporteFinalCosto()) / v.getTotal());
                utilidades.add(v.getTotal() - v.getImporteFinalCosto());
                importes.add(v.getTotal());
                abonos.add(0.0);
                status.add("-");
            }

            excel.addColumn("ID", null, ids, idStyle);
            excel.addColumn("ID de Almacén", null, almacenesId);
            excel.addColumn("Almacén", null, almacenes);
            excel.addColumn("Vendedor", null, vendedores);
            excel.addColumn("Importe", null, importes, currencyStyle, true);
            excel.addColumn("Margen", null, margenes, percentageStyle, false);
            excel.addColumn("Utilidad", null, utilidades, currencyStyle, true);
            excel.addColumn("Fecha y hora", null, fechas);
            
            excel.setColumnWidth(1, 5000);
            excel.setColumnWidth(2, 12000);
            excel.setColumnWidth(3, 6000);
            excel.setColumnWidth(4, 5000);
            excel.setColumnWidth(5, 4000);
            excel.setColumnWidth(6, 4000);
            excel.setColumnWidth(7, 10000);
            
            excel.save();
            
            new MaterialToast("Reporte exportado con éxito").unhide();
        }
        
        public static void saveAllArticlesInventory() {
            ArrayList<Producto> articulos = new ArrayList<>();
            for (Producto article : FirebaseGlobal.getArticleQuery().getQueryList()) {
                articulos.add(article);
            }

            ExcelFile excel = new ExcelFile<>(saveFile("inventory_list", "articulos_inventario_" + Dates.getToday().getEnglishInvertedDate() + "-" + Dates.getNow().replace(":", "") + ".xlsx", "Inventario actual"), "Lista completa de inventario actual");
            if (excel.getFile() == null) {
                return;
            }
            excel.setTableVerticalOffset(1);

            excel.writeCurrentDate(1);

            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<String> barras = new ArrayList<>();
            ArrayList<String> tipoVenta = new ArrayList<>();
            ArrayList<String> descripcion = new ArrayList<>();
            HashMap<Almacen, ArrayList<Double>> almMap = new HashMap<>();

            for (Almacen am : FirebaseGlobal.getAlmacenQuery().getQueryList()) {
                almMap.put(am, new ArrayList<>());
            }

            ArrayList<Double> costos = new ArrayList<>();

            for (Producto c : articulos) {
                ids.add(Integer.parseInt(c.getId()));
                if (c.getCodigo() != null) {
                    barras.add(c.getCodigo());
                } else {
                    barras.add("");
                }
                tipoVenta.add(c.getTipoVenta());
                costos.add(c.getCosto());
                descripcion.add(c.getDescription());
                for (Almacen am : FirebaseGlobal.getAlmacenQuery().getQueryList()) {
                    ArrayList<Double> existencias = almMap.get(am);
                    existencias.add(c.getExistenciaBodegaDouble(am.getKey()));
                }
            }
            ExcelStyle currencyStyle = excel.newExcelStyle();
            currencyStyle.setCurrency();

            excel.addColumn("ID", null, ids);
            excel.addColumn("Código", null, barras);
            excel.addColumn("Descripción", null, descripcion);
            excel.addColumn("Tipo", null, tipoVenta);

            for (Almacen am : FirebaseGlobal.getAlmacenQuery().getQueryList()) {
                excel.addColumn(am.getName(), null, almMap.get(am), true);
            }

            excel.addColumn("Costo", null, costos, currencyStyle);

            excel.setColumnWidth(1, 4000);
            excel.setColumnWidth(2, 11000);

            excel.save();

            new MaterialToast("¡Inventario exportado!").unhide();
        }
        
        public static void saveMovimientos(ObservableList<Movimiento> movs, Fecha st, Fecha en, Almacen banco) {
            ArrayList<Movimiento> l = new ArrayList<>();
            for (Movimiento mov : movs) {
                Fecha mFecha = Fecha.fromTimestamp(mov.getLongTimeStamp());
                if ((mFecha.isAfter(st) && mFecha.isBefore(en)) || mFecha.equals(st) || mFecha.equals(en)) {
                    l.add(mov);
                }
            }

            Collections.sort(l, new Comparator<Movimiento>() {
                @Override
                public int compare(Movimiento o1, Movimiento o2) {
                    if (o1.getLongTimeStamp() > o2.getLongTimeStamp()) {
                        return 1;
                    } else if (o1.getLongTimeStamp() == o2.getLongTimeStamp()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });
            ArrayList<String> tipos = new ArrayList<>();
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<String> origenes = new ArrayList<>();
            ArrayList<String> conceptos = new ArrayList<>();
            ArrayList<Double> totales = new ArrayList<>();
            ArrayList<Double> saldosAnteriores = new ArrayList<>();
            ArrayList<Double> saldosNuevos = new ArrayList<>();
            ArrayList<String> fechas = new ArrayList<>();

            for (Movimiento mov : l) {
                tipos.add(mov.getTipo());
                origenes.add(mov.getTipoOrigen());
                ids.add(mov.getIdOrigen());
                conceptos.add(mov.getConcepto());
                if (mov.getTipo().equals(Movimiento.ENTRADA)) {
                    totales.add(mov.getBalanceNuevo() - mov.getBalanceAnterior());
                } else if (mov.getTipo().equals(Movimiento.SALIDA)) {
                    totales.add(-(mov.getBalanceAnterior() - mov.getBalanceNuevo()));
                } else {
                    totales.add(0.0);
                }
                saldosAnteriores.add(mov.getBalanceAnterior());
                saldosNuevos.add(mov.getBalanceNuevo());

                Fecha f = Fecha.fromTimestamp(mov.getLongTimeStamp());
                fechas.add(f.getHora().getFirebaseCompatibleMillisTime() + ", " + f.getFullSpanishDate());
            }
            ExcelFile excel = new ExcelFile<>(saveFile("last_movimientos", "movimientos_" + banco.getName() + "_" + Dates.getToday().getEnglishInvertedDate() + "-" + Dates.getNow().replace(":", "") + ".xlsx", "Guardar movimientos"), "Movimientos");
            if (excel.getFile() == null) {
                return;
            }
            excel.setTableVerticalOffset(2);

            excel.writeCurrentDate(1);
            excel.writeText(2, "Movimientos en " + banco.getName() + " del " + st.getFullSpanishDate() + " al " + en.getFullSpanishDate());

            ExcelStyle currencyStyle = excel.newExcelStyle();
            currencyStyle.setCurrency();

            excel.addColumn("Tipo", null, tipos);
            excel.addColumn("Origen", null, origenes);
            excel.addColumn("Id", null, ids);
            excel.addColumn("Concepto", null, conceptos);
            excel.addColumn("Saldo anterior", null, saldosAnteriores, currencyStyle);
            excel.addColumn("Total", null, totales, currencyStyle, true);
            excel.addColumn("Saldo nuevo", null, saldosNuevos, currencyStyle);
            excel.addColumn("Fecha", null, fechas);

            excel.setColumnWidth(0, 5000);
            excel.setColumnWidth(1, 3000);
            excel.setColumnWidth(2, 3000);
            excel.setColumnWidth(3, 18000);
            excel.setColumnWidth(4, 6000);
            excel.setColumnWidth(5, 6000);
            excel.setColumnWidth(6, 6000);
            excel.setColumnWidth(7, 14000);

            excel.save();

            new MaterialToast("¡Movimientos exportados!").unhide();
            
        }
        
        public static File saveFile(String settingsField, String fileName, String title) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(title);

            fileChooser.setInitialFileName(fileName);

            try {
                String value = new FieldsFile("settings").getValue(settingsField, System.getProperty("user.home"));
                fileChooser.setInitialDirectory(new File(value));
            } catch (NullPointerException ex) {
                fileChooser.setInitialDirectory(
                        new File(System.getProperty("user.home"))
                );
            } catch (FileNotFoundException ex) {
                fileChooser.setInitialDirectory(
                        new File(System.getProperty("user.home"))
                );
            }
            System.out.println("Last path: " + fileChooser.getInitialDirectory().getAbsolutePath());

            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel 2007+", "*.xlsx"));
            System.out.println("DIRECTORY: " + fileChooser.getInitialFileName());

            File file = null;

            try {
                file = fileChooser.showSaveDialog(MaterialDesign.primary);
            } catch (IllegalArgumentException ex) {
                // The remembered directory is no longer valid; fall back to the home directory
                try {
                    new FieldsFile("settings").setValue(settingsField, System.getProperty("user.home"));
                    fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                    file = fileChooser.showSaveDialog(MaterialDesign.primary);
                } catch (FileNotFoundException ex1) {
                    Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }

            if (file != null) {
                try {
                    new FieldsFile("settings").setValue(settingsField, file.getParentFile().getAbsolutePath());
                    return file;
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            return null;
        }
    }

    public static Almacen getAlmacenActual() {
        return getAlmacen();
    }

    public static ObjectProperty<Almacen> almacenProperty() {
        if (almacen == null) {
            try {
                almacen = new SimpleObjectProperty(R.class, "almacen");
                almacen.set(FirebaseGlobal.findAlmacen(new FieldsFile(".settings").getValue("almacen", "-1")));

            } catch (FileNotFoundException ex) {
                Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return almacen;
    }

    public static void setAlmacen(Almacen val) {
        try {
            new FieldsFile(".settings").setValue("almacen", val.getKey());
            almacenProperty().set(val);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static Almacen getSaveAlmacenActual() {
        return getSaveAlmacen();
    }

    public static ObjectProperty<Almacen> saveAlmacenProperty() {
        if (saveAlmacen == null) {
            try {
                saveAlmacen = new SimpleObjectProperty(R.class, "saveAlmacen");
                saveAlmacen.set(FirebaseGlobal.findAlmacen(new FieldsFile(".settings").getValue("saveAlmacen", "-1")));

            } catch (FileNotFoundException ex) {
                Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return saveAlmacen;
    }

    public static void setSaveAlmacen(Almacen val) {
        try {
            new FieldsFile(".settings").setValue("saveAlmacen", val.getKey());
            saveAlmacenProperty().set(val);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static StringProperty universoActualProperty() {
        if (universoActual == null) {
            universoActual = new SimpleStringProperty(R.class, "universoActual");
            try {
                universoActual.set(new FieldsFile("universe").getValue("name", "principal"));
            } catch (FileNotFoundException ex) {
                Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return universoActual;
    }

    public static void setUniversoActual(String val) {
        universoActualProperty().set(val);
    }

    public static String getUniversoActual() {
        return universoActualProperty().get();
    }

    public static Almacen getSaveAlmacen() {
        return saveAlmacenProperty().get();
    }

    public static Almacen getAlmacen() {
        return almacenProperty().get();
    }

}
