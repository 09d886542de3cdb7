package com.lanteria.pos.barcode;

import com.lanteria.pos.Producto;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;

import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;
import org.utilities.Focus;

/**
 * Same 3 by 10 layout as BackupPrintable, but with one text line at the bottom and no date.
 */
public class BarcodePrintable implements Printable {

    // Horizontal gap (in pt) between groups of labels (= between two
    // columns of labels)
    private final int LABEL_HORIZONTAL_DISTANCE = 200;
    // Vertical gap (in pt) between two labels contained in a same group
    // (= vertically adjacent labels)
    private final int LABEL_VERTICAL_DISTANCE = 75;
    // Java2D canvas
    private Java2DCanvasProvider canvas;
    private ArrayList<Producto> lista;
    //barcode bean
    private Code128Bean bean;

    public BarcodePrintable() {

    }

    public BarcodePrintable(Code128Bean bean) {
        this(bean, null);
    }

    public BarcodePrintable(Code128Bean bean, ArrayList<Producto> lista) {
        setBean(bean);
        this.lista = lista;
    }

    /**
     * Copies entries, nulls included, into a new list. The list held before is emptied first,
     * unless it is the one passed. A null argument throws NullPointerException.
     */
    public void setLista(ArrayList<Producto> lista) {
        if (this.lista != null && this.lista != lista) {
            this.lista.clear();
        }
        this.lista = new ArrayList<>();
        for (int i = 0; i < lista.size(); i++) {
            this.lista.add((lista.get(i)));
            if (lista.get(i) == null) {
                System.out.println("null " + i);
            } else {
                System.out.println(lista.get(i).getId() + " " + i);
            }
        }

    }

    public void setBean(Code128Bean bean) {
        this.bean = bean;
    }

    private Paper myPaper = new Paper();

    @Override
    public int print(Graphics g, PageFormat pf, int page)
            throws PrinterException {
        // A sheet is one page, so pages after the first do not exist, whether or not a slot is
        // filled.
        if (page > 0) {
            return NO_SUCH_PAGE;
        }
        // Slot index k = 3 * j + i, and it advances even for empty slots.
        int k = 0;
        //Imprime renglones de 0 a 9
        for (int j = 0; j < 10; j++) {

            // Each slot translates its own copy of g.
            Graphics[] gArray = new Graphics[3];
            gArray[0] = g.create();
            gArray[1] = g.create();
            gArray[2] = g.create();
            for (int i = 0; i < 3; i++) {
                Producto article = null;
                if (lista != null) {
                    try {
                        article = lista.get(k);
                    } catch (IndexOutOfBoundsException ex) {
                        article = null;
                    }
                }
                if (article != null) {

                    // Column x is 20, 220 or 420. Row y is 54 + 72.5 * j, e.g. j = 9 gives 706.5.
                    myPaper.setImageableArea(
                            20 + ((i * LABEL_HORIZONTAL_DISTANCE)),
                            54 + ((LABEL_VERTICAL_DISTANCE * j) - (j * 2.5)),
                            800,
                            800);
                    pf.setPaper(myPaper);
                    Graphics2D g2d = (Graphics2D) gArray[i];
                    g2d.translate(pf.getImageableX(), pf.getImageableY());

                    if (page > 0) { /* We have only one page, and 'page' is zero-based */

                        return NO_SUCH_PAGE;
                    }
                    // Set font
                    gArray[i].setFont(gArray[i].getFont().deriveFont(6.5f));
                    // Print label first line
                    gArray[i].setFont(gArray[i].getFont().deriveFont(Font.PLAIN));

                    // Plain articles show the full description. Bag-type articles and those with a
                    // source id show it with the last word replaced by the price.
                    if (!article.getTipoVenta().equals(Producto.TIPO_BOLSA) && article.getArticleSourceId() == null) {
                        gArray[i].drawString(article.getDescription(), 4, 49);
                    } else {
                        // Drop the last word of the description and append the price
                        String desc = article.getDescription();
                        String[] arr = desc.split(" ");
                        // A single-word description leaves an empty prefix, so only " $" and the
                        // price are drawn. The split is on single spaces.
                        String[] palabras = new String[arr.length - 1];
                        for (int z = 0; z < arr.length - 1; z++) {
                            palabras[z] = arr[z];
                        }
                        // The formatter's own "$" is stripped so that only one sign appears. For
                        // example, "Bolsa chica 1kg" becomes "Bolsa chica $" followed by the
                        // price.
                        String end = String.join(" ", palabras) + " $" + Focus.moneda.format(article.getPrecio()).replace("$", "").trim();
                        gArray[i].drawString(end, 4, 49);
                    }

                    // Set font
                    gArray[i].setFont(gArray[i].getFont().deriveFont(8.0f));
                    String dato = "";

                    gArray[i].drawString(dato, 12, 49);
                    gArray[i].setFont(gArray[i].getFont().deriveFont(7.0f));

                    gArray[i].setFont(gArray[i].getFont().deriveFont(9.0f));
                    dato = "";
                    // Generate and print barcode

                    //Imprime el codigo de barras
                    if (canvas == null) {
                        // Only the first slot creates the canvas; later slots swap in their own
                        // Graphics2D.
                        canvas = new Java2DCanvasProvider(g2d, 0);
                    } else {
                        canvas.setGraphics2D(g2d);
                    }

                    g2d.setRenderingHint(
                            RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setRenderingHint(
                            RenderingHints.KEY_FRACTIONALMETRICS,
                            RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    // Any transform left by the barcode drawing is undone. An encoding failure
                    // skips only that barcode, and printing continues.
                    try {
                        AffineTransform baktrans = g2d.getTransform();
                        try {
                            g2d.setColor(Color.black);
                            bean.setFontSize(5);
                            bean.setBarHeight(34);
                            bean.generateBarcode(canvas, article.getCodigo());
                        } finally {
                            g2d.setTransform(baktrans);
                        }
                    } catch (Exception e) {

                    }

                }
                k++;
            }
        }
        return PAGE_EXISTS;

    }

}
