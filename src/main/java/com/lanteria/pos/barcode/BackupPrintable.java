/*
 * Draws one page of up to 30 product labels, three columns by ten rows, taken in order from the
 * held list. print walks the slots row by row. For each filled slot it sets a shared Paper's
 * imageable area to that slot's corner, copies the Graphics and moves the copy's origin there. It
 * then draws the description, today's date and a Code 128 barcode of the product code. The bean
 * set through setBean draws every barcode, and the canvas provider is built on first use and
 * reused across labels and calls.
 */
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
import org.utilities.Dates;

public class BackupPrintable implements Printable {

    // Horizontal gap (in pt) between groups of labels (= between two
    // columns of labels)
    private final int LABEL_HORIZONTAL_DISTANCE = 200;
    // Vertical gap (in pt) between two labels contained in a same group
    // (= vertically adjacent labels)
    private final int LABEL_VERTICAL_DISTANCE = 75;
    // Java2D canvas
    private Java2DCanvasProvider canvas;
    /**
     * Products in slot order: index k maps to row k / 3 and column k % 3; a null entry or an index
     * past the end leaves that slot blank.
     */
    private ArrayList<Producto> lista;
    //barcode bean
    private Code128Bean bean;

    public BackupPrintable() {

    }

    public BackupPrintable(Code128Bean bean) {
        this(bean, null);
    }

    public BackupPrintable(Code128Bean bean, ArrayList<Producto> lista) {
        setBean(bean);
        this.lista = lista;
    }

    /**
     * Copies every entry, nulls included; a null entry leaves that slot blank. The list held
     * before is cleared first, unless that same list is passed back in. A null argument throws
     * NullPointerException.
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

    /**
     * Reused for every label: each filled slot overwrites its imageable area and hands it to the
     * PageFormat passed to print.
     */
    private Paper myPaper = new Paper();

    @Override
    public int print(Graphics g, PageFormat pf, int page)
            throws PrinterException {
        if (page > 0) {
            return NO_SUCH_PAGE;
        }
        // Running slot index across the whole sheet, advanced once per slot whether or not that
        // slot is drawn.
        int k = 0;
        for (int j = 0; j < 10; j++) {

            // Each label draws on its own copy of the Graphics, so translating one copy does not
            // shift the others in the row.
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

                    // Slot corner in points: x = 20 + 200 * column, y = 54 + 72.5 * row; for row
                    // 2, column 1 that gives x = 220, y = 199.
                    myPaper.setImageableArea(
                            20 + ((i * LABEL_HORIZONTAL_DISTANCE)),
                            54 + ((LABEL_VERTICAL_DISTANCE * j) - (j * 2.5)),
                            800,
                            800);
                    pf.setPaper(myPaper);
                    Graphics2D g2d = (Graphics2D) gArray[i];
                    // Reads back the imageable origin just set and moves this label's copy there,
                    // so every drawing offset below is relative to the label.
                    g2d.translate(pf.getImageableX(), pf.getImageableY());

                    // Pages after the first have already stopped at the top.
                    if (page > 0) { /* We have only one page, and 'page' is zero-based */

                        return NO_SUCH_PAGE;
                    }
                    // Set font
                    gArray[i].setFont(gArray[i].getFont().deriveFont(10.0f));
                    // Print label first line
                    gArray[i].setFont(gArray[i].getFont().deriveFont(Font.PLAIN));
                    // The description baseline sits 4 pt below the label origin, so most of its
                    // glyphs fall above that point.
                    gArray[i].drawString(article.getDescription(), 4, 4);
                    // Set font
                    gArray[i].setFont(gArray[i].getFont().deriveFont(8.0f));
                    String dato = "";

                    gArray[i].drawString(dato, 12, 49);
                    gArray[i].setFont(gArray[i].getFont().deriveFont(7.0f));
                    // Today's date, formatted by Dates, goes at x 90 on the same 49 pt baseline as
                    // the empty string drawn before it.
                    gArray[i].drawString(Dates.getToday().getSpanishTextDate("/", 3, true), 90, 49);

                    gArray[i].setFont(gArray[i].getFont().deriveFont(9.0f));
                    dato = "";
                    // Generate and print barcode

                    //Imprime el codigo de barras
                    if (canvas == null) {
                        // The provider keeps the Graphics2D it was built with, so later labels and
                        // later calls re-point it at the current copy instead of building a new
                        // one.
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
                    try {
                        AffineTransform baktrans = g2d.getTransform();
                        try {
                            g2d.setColor(Color.black);
                            // These settings change the shared bean itself, so they stay in force
                            // for whatever uses that bean next.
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
