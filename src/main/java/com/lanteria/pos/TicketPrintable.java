/*
 * Renders one sale as a receipt for a narrow roll printer through the AWT printing API. The sale
 * and a Code 128 barcode bean come from a constructor or the setters, and print then draws
 * everything on page 0 from top to bottom: time and date, a text or image logo, store lines, the
 * sale number, one block per article, totals, a thank-you line and a barcode. Rows are placed by
 * two running offsets, mov and horizontal, so a new row must advance them or later rows will
 * overlap it. The logo image is static and shared by every instance.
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

public class TicketPrintable implements Printable {

    private Paper myPaper = new Paper();
    private VentaMostrador venta;
    /**
     * Read at most once while reads succeed; if reading fails it stays null and the next
     * construction tries again.
     */
    public static Image logo_img = null;
    /**
     * Created on the first print call and reused afterwards, with only its Graphics2D swapped in.
     */
    private Java2DCanvasProvider canvas;
    private Code128Bean bean;

    /**
     * Leaves the sale and bean null, so setVentaMostrador must be called before print, which uses
     * the sale outside any try block.
     */
    public TicketPrintable() {
        this(null, null);
    }

    public TicketPrintable(VentaMostrador venta, Code128Bean bean) {
        setBean(bean);
        this.venta = venta;
        if (logo_img == null) {
            try (InputStream in = TicketPrintable.class.getResourceAsStream(R.printer.LOGO_MINI_AWT)) {
                logo_img = ImageIO.read(in);
            } catch (IOException ex) {
                Logger.getLogger(TicketPrintable.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void setBean(Code128Bean bean) {
        this.bean = bean;
    }

    public void setVentaMostrador(VentaMostrador venta) {
        this.venta = venta;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page)
            throws PrinterException {
        // The paper is set on every call, before the page check. The translate then moves the
        // origin to the imageable corner (10, 15), so every coordinate below is relative to that
        // corner.
        myPaper.setImageableArea(10, 15, 188, Integer.MAX_VALUE);
        myPaper.setSize(612, 7200);
        pf.setPaper(myPaper);
        Graphics2D g2d = (Graphics2D) g;
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        // Only index 0 exists, so the whole receipt must fit on one page; the 7200-point paper
        // height leaves room for long article lists.
        if (page > 0) { /* One page only */
            return Printable.NO_SUCH_PAGE;
        }

        int mov = 22;
        // A non-blank logo string is drawn as 12-point text, and the matching check below draws
        // the image only when that text is absent, so one replaces the other.
        if (R.getActualStringLogo() == null || R.getActualStringLogo().trim().equals("")) {
        } else {
            g.setFont(g.getFont().deriveFont(12f));
            g.drawString(R.getActualStringLogo(), 4, 5 + mov);
        }

        g.setFont(g.getFont().deriveFont(7.5f));
        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        g.drawString(venta.getHour().getAndroidLikeFormat(), 5, mov - 5);
        g.drawString(venta.getDate().getSpanishTextDate("-", 3), 60, mov - 5);

        if (R.getActualStringLogo() == null || R.getActualStringLogo().trim().equals("")) {
            g.drawImage(logo_img, 4, 5 + mov, null);
        }

        g.setFont(g.getFont().deriveFont(Font.BOLD));
        mov += 35;

        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        g.setFont(g.getFont().deriveFont(10f));
        g.drawString("Cant.", 2, 70 + mov);
        g.drawString("Producto", 35, 70 + mov);
        g.drawString("----------------------------------", 2, 70 + 6 + mov);

        g.setFont(g.getFont().deriveFont(8f));
        // Each store line has a fixed slot 11 points apart (y = 78, 89, 100, 111 once mov is 57),
        // so a null line leaves a gap rather than moving the lines below it; the sale number
        // shares the telephone row at x=85.
        Almacen alc = FirebaseGlobal.findAlmacen(venta.getAlmacenId());
        if (alc.getLinea1() != null) {
            g.drawString(alc.getLinea1(), 5, 10 + 11 + mov);
        }
        if (alc.getLinea2() != null) {
            g.drawString(alc.getLinea2(), 5, 10 + 11 * 2 + mov);
        }
        if (alc.getEstadoMunicipio() != null) {
            g.drawString(alc.getEstadoMunicipio(), 5, 10 + 11 * 3 + mov);
        }
        if (alc.getTelefono() != null) {
            g.drawString("TEL. " + alc.getTelefono(), 5, 10 + 11 * 4 + mov);
        }
        g.drawString("#" + venta.getKey(), 85, 10 + 11 * 4 + mov);

        // horizontal starts at 86, so the first article's top row lands at y=143; each article
        // takes 35 points, with its amount 14 points below its quantity row.
        int horizontal = 86;
        for (int i = 0; i < venta.getArticles().size(); i++) {
            g.setFont(g.getFont().deriveFont(Font.PLAIN));

            g.setFont(g.getFont().deriveFont(8f));

            Producto pr = venta.getArticles().get(i);
            double cantidad = venta.getArticles().get(i).getQ();
            String cantidadLabel = "";
            String cantidadPrint = "";
            // Weight-sold items print a decimal quantity with no unit and their name at x=40; all
            // others print a whole number followed by pz and their name at x=35.
            if (pr.getTipoVenta().equals(Producto.TIPO_PESO)) {
                cantidadLabel = "";
                cantidadPrint = Focus.granel.format(cantidad);
            } else {
                cantidadLabel = "pz";
                cantidadPrint = Focus.entero.format(cantidad);
            }
            g.drawString(cantidadPrint + " " + cantidadLabel, 3, horizontal + mov);
            String aux = venta.getArticles().get(i).getDescription();
            if (pr.getArticleSourceId() != null) {
                aux = "Bolsa de " + FirebaseGlobal.findArticle(pr.getArticleSourceId()).getDescription();
            }
            g.setFont(g.getFont().deriveFont(7f));
            // Names of 26 or more characters are cut to their first 25, while a 25-character name
            // prints whole.
            if (aux.length() >= 26) {
                if (pr.getTipoVenta().equals(Producto.TIPO_PESO)) {
                    g.drawString(aux.substring(0, 25), 40, horizontal + mov);
                } else {
                    g.drawString(aux.substring(0, 25), 35, horizontal + mov);
                }
            } else {
                if (pr.getTipoVenta().equals(Producto.TIPO_PESO)) {
                    g.drawString(aux, 40, horizontal + mov);
                } else {
                    g.drawString(aux, 35, horizontal + mov);
                }
            }
            g.drawString(Focus.moneda.format(venta.getArticles().get(i).getImporteVenta()), 99, horizontal + mov + 14);
            g.setFont(g.getFont().deriveFont(7f));
            g.setFont(g.getFont().deriveFont(Font.BOLD));
            g.drawString("Importe:", 68, horizontal + mov + 14);
            horizontal += 35;
        }
        horizontal += 5;

        g.setFont(g.getFont().deriveFont(9f));
        g.setFont(g.getFont().deriveFont(Font.BOLD));

        g.setFont(g.getFont().deriveFont(9f));
        g.setFont(g.getFont().deriveFont(Font.BOLD));
        g.drawString("Total:", 60, horizontal + mov);
        g.drawString(Focus.moneda.format(venta.getTotal()), 87, horizontal + mov);
        horizontal += 14;
        g.setFont(g.getFont().deriveFont(8f));
        g.drawString("Pago:", 60, horizontal + mov);
        g.drawString(Focus.moneda.format(venta.getPago()), 96, horizontal + mov);
        horizontal += 14;
        g.drawString("Cambio:", 60, horizontal + mov);
        g.drawString(Focus.moneda.format(venta.getPago() - venta.getTotal()), 96, horizontal + mov);
        horizontal += 20;

        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        g.setFont(g.getFont().deriveFont(10f));
        g.drawString("¡Gracias por su compra!", 10, horizontal + mov);

        horizontal += 10;
        // The barcode is drawn relative to this new origin, 10 points below the thank-you line.
        g2d.translate(5, horizontal + mov);

        if (canvas == null) {
            canvas = new Java2DCanvasProvider(g2d, 0);
        } else {
            canvas.setGraphics2D(g2d);
        }

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        try {
            AffineTransform baktrans = g2d.getTransform();
            try {
                g2d.setColor(Color.black);
                bean.setFontSize(4);
                bean.setBarHeight(19);
                // The barcode text is ELC, the store key, the sale's random value and the sale key
                // as eight hex digits. Any exception here, such as a non-numeric sale key or a
                // null bean, is caught and only printed, so the receipt still prints without a
                // barcode.
                bean.generateBarcode(canvas, "ELC" + alc.getKey() + venta.getRandom() + getHexEight(venta.getKey()));
            } finally {
                g2d.setTransform(baktrans);
            }
        } catch (Exception e) {
            System.out.println("Error en la impresión del ticket");
        }
        g.drawString(" ", 0, horizontal + mov + 11);
        return PAGE_EXISTS;
    }

    /**
     * Parses the key as a decimal int and left-pads its upper-case hex form to eight digits, e.g.
     * 255 gives FF, then 000000FF; a negative key already yields eight digits, e.g. -1 gives
     * FFFFFFFF.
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
