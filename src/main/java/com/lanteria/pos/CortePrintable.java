/*
 * Prints a cash-register cut as one long receipt page through AWT printing. The receipt has a
 * header with the time, date, cashier and a text or image logo, then the current store's address,
 * then a quantity-and-amount block per movement type taken from the cut's totals, then the
 * expected and counted cash, and finally a Code 128 barcode. The cut and the barcode bean come
 * from the constructor or the setters and must be present before print runs. Each section is
 * placed from a running vertical offset.
 */
package com.lanteria.pos;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;
import org.utilities.Focus;

public class CortePrintable implements Printable {

    private Paper myPaper = new Paper();

    /**
     * Shared by every instance and loaded at most once successfully; it is drawn only when no text
     * logo is configured.
     */
    public static Image logo_img = null;
    /**
     * Created on the first print and rebound afterwards to whatever Graphics2D each later call
     * receives.
     */
    private Java2DCanvasProvider canvas;
    private Code128Bean bean;
    private Corte corte;

    /**
     * Leaves the cut null, so setCorte must be called before print or reading its hour throws
     * NullPointerException.
     */
    public CortePrintable() {
        this(null, null);
    }

    public CortePrintable(Corte corte, Code128Bean bean) {
        setBean(bean);
        this.corte = corte;
        if (logo_img == null) {
            // Runs only while the static image is still null; an IOException is logged and leaves
            // it null, so a later construction tries again.
            try (InputStream in = CortePrintable.class.getResourceAsStream(R.printer.LOGO_MINI_AWT)) {
                logo_img = ImageIO.read(in);
            } catch (IOException ex) {
                Logger.getLogger(CortePrintable.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void setBean(Code128Bean bean) {
        this.bean = bean;
    }

    public void setCorte(Corte corte) {
        this.corte = corte;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException {

        // The printable strip starts 10 points from the left and 15 from the top, is 188 points
        // wide and has unbounded height; the 612 by 7200 point page lets the receipt run far past
        // a normal sheet.
        myPaper.setImageableArea(10, 15, 188, Integer.MAX_VALUE);
        myPaper.setSize(612, 7200);
        pf.setPaper(myPaper);

        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        if (page > 0) { /* We have only one page, and 'page' is zero-based */
            return NO_SUCH_PAGE;
        }

        // Base offset for the header; it becomes 57 after the header, and the lower sections add
        // the separate horizontal offset to it.
        int mov = 22;

        // A non-blank text logo replaces the image logo, and both go at the same spot, y=27.
        if (R.getActualStringLogo() != null && !R.getActualStringLogo().trim().equals("")) {
            g.setFont(g.getFont().deriveFont(12f));//Tamaño de fuente
            g.drawString(R.getActualStringLogo(), 4, mov + 5);
        }
        //DATA A LA IZQUIERDA
        g.setFont(g.getFont().deriveFont(7.5f));
        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        g.drawString(corte.getHour().getAndroidLikeFormat(), 5, mov - 5);
        //DATA A LA DERECHA
        g.drawString(
                corte.getDate().getSpanishTextDate("-", 3), 60, mov - 5);
        //Cajero
        g.drawString(corte.getUsuario().getUsername(), 4, mov + 20);
        if (R.getActualStringLogo() == null || R.getActualStringLogo().trim().equals("")) {
            g.drawImage(logo_img, 4, mov + 5, null);
        }

        mov += 35;

        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        g.setFont(g.getFont().deriveFont(10f));

        g.drawString("Cant.", 2, mov + 70);
        g.drawString("Concepto", 35, mov + 70);
        g.drawString("----------------------------------", 2, mov + 76);

        g.setFont(g.getFont().deriveFont(8f));
        //DATOS DEL ALMACÉN
        Almacen alc = R.getAlmacenActual();
        // The y positions are fixed at 78, 90, 102 and 114, so a null address field leaves a gap
        // instead of moving later lines up.
        if (alc.getLinea1() != null) {
            g.drawString(alc.getLinea1(), 5, mov + 21);
        }
        if (alc.getLinea2() != null) {
            g.drawString(alc.getLinea2(), 5, mov + 33);
        }
        if (alc.getEstadoMunicipio() != null) {
            g.drawString(alc.getEstadoMunicipio(), 5, mov + 45);
        }
        if (alc.getTelefono() != null) {
            g.drawString("TEL. " + alc.getTelefono(), 5, mov + 57);
        }

        g.drawString("#" + corte.getKey(), 85, mov + 57);

        int horizontal = 86;
        String[] conceptos = new String[]{"Ventas", "Compras", "Gastos", "Retiros", "Inyecciones"};
        for (int i = 0; i < conceptos.length; i++) {

            g.setFont(g.getFont().deriveFont(Font.PLAIN));
            g.setFont(g.getFont().deriveFont(8f));//Tamaño de fuente
            double total = 0, count = 0;
            switch (conceptos[i]) {
                case "Ventas":
                    total = corte.getTotales().getTotalVentas();
                    count = corte.getTotales().getCountVentas();
                    break;
                case "Compras":
                    total = corte.getTotales().getTotalCompras();
                    count = corte.getTotales().getCountCompras();
                    break;
                case "Gastos":
                    total = corte.getTotales().getTotalGastos();
                    count = corte.getTotales().getCountGastos();
                    break;
                case "Retiros":
                    total = corte.getTotales().getTotalRetiros();
                    count = corte.getTotales().getCountRetiros();
                    break;
                case "Inyecciones":
                    total = corte.getTotales().getTotalInyeccion();
                    count = corte.getTotales().getCountInyeccion();
                    break;
            }
            // The count sits on the row's first line, and the amount is 14 points lower beside the
            // bold label. Each block takes 35 points, so the rows run from y=143 to y=283 and
            // horizontal ends at 261.
            g.drawString(Focus.entero.format(count), 3, horizontal + mov);
            String aux = conceptos[i];
            g.setFont(g.getFont().deriveFont(7f));
            if (aux.length() >= 26) {
                g.drawString(aux.substring(0, 25), 35, horizontal + mov);
            } else {
                g.drawString(aux, 35, horizontal + mov);
            }
            g.drawString(Focus.moneda.format(total), 99, horizontal + mov + 14);

            g.setFont(g.getFont().deriveFont(7f));
            g.setFont(g.getFont().deriveFont(Font.BOLD));

            g.drawString("Importe:", 68, horizontal + mov + 14);
            horizontal += 35;

        }
        // With the five fixed rows, the expected cash lands at y=323 and the counted cash at
        // y=337.
        horizontal += 5;

        //PIE DE TICKET
        g.setFont(g.getFont().deriveFont(7f));
        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.drawString("Debe haber en caja:", 21, horizontal + mov);
        horizontal += 14;
        g.drawString("Se contaron:", 43, horizontal + mov);
        horizontal -= 14;
        g.setFont(g.getFont().deriveFont(9f));
        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.drawString(Focus.moneda.format(corte.getDebeHaber()), 87,
                horizontal
                + mov);
        horizontal += 14;
        g.drawString(Focus.moneda.format(corte.getEnCaja()), 87, horizontal + mov);
        horizontal += 14;
        g.setFont(g.getFont().deriveFont(8f));

        horizontal += 14;//Separación por el barcode

        horizontal += 20;
        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        g.setFont(g.getFont().deriveFont(10f));//Tamaño de fuente
        g.drawString("¡Gracias por su compra!", 10, horizontal + mov);

        horizontal += 10;

        // Moves the origin to x=5, y=395 (with the fixed rows) so the barcode is generated there;
        // this shift stays in effect for the rest of the method.
        g2d.translate(5, horizontal + mov);
        // Make a new canvas provider that paints to a Java2D Graphics2D object.
        if (canvas
                == null) {
            canvas = new Java2DCanvasProvider(g2d, 0);
        } else {
            canvas.setGraphics2D(g2d);
        }

        // Set some basic rendering hints
        g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // Now we generate the Code128 barcode into the Java2D Graphics2D
        try {
            AffineTransform baktrans = g2d.getTransform();
            try {
                g2d.setColor(Color.black);
                bean.setFontSize(4);
                bean.setBarHeight(19);

                // Encodes ELC, then the store key, then the cut key as eight hex digits; store key
                // 3 with cut key 255 gives ELC3000000FF.
                bean.generateBarcode(canvas,
                        "ELC" + alc.getKey() + getHexEight(
                                corte.getKey()));

            } finally {
                g2d.setTransform(baktrans);
            }
        } catch (Exception e) {
            // Any failure, including a null bean or a non-numeric cut key, only skips the barcode
            // and prints a console line; the page still counts as existing.
            System.out.println("Error en la impresión del ticket");
        }

        // g is the same object as g2d, whose restored transform still holds the shift to the
        // barcode, so this y is measured from that shifted origin.
        g.drawString(" ", 0, horizontal + mov + 11);//Preparando para siguientes impresiones - Corte

        return PAGE_EXISTS;
    }

    /**
     * Parses the key as decimal and left-pads its uppercase hex with zeros to eight digits: 255
     * becomes FF, then 000000FF. Non-numeric text throws NumberFormatException.
     */
    private static String getHexEight(String key) {
        int ent = Integer.parseInt(key);
        String res = Integer.toHexString(ent).toUpperCase();
        while (res.length() < 8) {
            res = "0" + res;
        }

        return res;
    }

}
