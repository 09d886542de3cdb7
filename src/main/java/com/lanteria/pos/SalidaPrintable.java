/*
 * Java2D Printable that renders a single receipt for a cash-exit Movimiento on a narrow, very tall
 * page. It shows the time, the date, a text logo or a shared image logo, the username, the
 * concept, and the amount taken as the difference between the previous and new balances. The
 * movement must be supplied, by constructor or setMovimiento, before print is called.
 */
package com.lanteria.pos;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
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

public class SalidaPrintable implements Printable {

    private Paper myPaper = new Paper();
    public static Image logo_img = null;
    
    private Java2DCanvasProvider canvas;
    private Code128Bean bean;
    
    private Movimiento movimiento;

    public SalidaPrintable() {
        this(null, null);
    }

    public SalidaPrintable(Movimiento movimiento, Code128Bean bean) {
        setBean(bean);
        this.movimiento = movimiento;

        // The logo image is static, so it is read once and shared by every instance; if reading
        // fails it stays null and the next construction tries again.
        if (logo_img == null) {
            try (InputStream in = SalidaPrintable.class.getResourceAsStream(R.printer.LOGO_MINI_AWT)) {
                logo_img = ImageIO.read(in);
            } catch (IOException ex) {
                Logger.getLogger(SalidaPrintable.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void setBean(Code128Bean bean) {
        this.bean = bean;
    }

    public void setMovimiento(Movimiento movimiento) {
        this.movimiento = movimiento;
    }

    @Override
    public int print(Graphics g, PageFormat pf, int page) throws
            PrinterException {

        // Units are points (1/72 inch): a 188-point-wide printable area offset 10 right and 15
        // down, on a 612 by 7200 page, so receipts are never cut by page length.
        myPaper.setImageableArea(10, 15, 188, Integer.MAX_VALUE);
        myPaper.setSize(612, 240 * 30);
        pf.setPaper(myPaper);

        Graphics2D g2d = (Graphics2D) g;

        // The imageable origin comes from the paper just set, so all coordinates below are
        // relative to that corner.
        g2d.translate(pf.getImageableX(), pf.getImageableY());
        if (page > 0) { /* We have only one page, and 'page' is zero-based */
            return NO_SUCH_PAGE;
        }

        // Vertical offset added to every row: time and date at 14, text logo at 24, username at
        // 39, concept at 69, amount at 83.
        final int mov = 19;
        if(R.getActualStringLogo() != null && !R.getActualStringLogo().trim().equals("")){
            g.setFont(g.getFont().deriveFont((float) 12));
            g.drawString(R.getActualStringLogo(), 4, 5 + mov);
        }

        // deriveFont with a float changes the size; with an int it changes the style, so this sets
        // 7.5-point plain text.
        g.setFont(g.getFont().deriveFont((float) 7.5));
        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        g.drawString(movimiento.getHour().getAndroidLikeFormat(), 5, mov - 5);
        g.drawString(movimiento.getDate().getSpanishTextDate("-",3), 60, mov - 5);

        //Imprimir el nombre del usuario
        g.drawString(movimiento.getUsuario().getUsername(), 4, mov + 20);
        if(R.getActualStringLogo() == null || R.getActualStringLogo().trim().equals(""))
            g.drawImage(logo_img, 4, 5 + mov, null);

        g.setFont(g.getFont().deriveFont(Font.BOLD));
        
        g.setFont(g.getFont().deriveFont(Font.PLAIN));
        
        g.setFont(g.getFont().deriveFont((float)8));
        g.drawString(movimiento.getConcepto(), 2, 50 + mov);
        
        g.setFont(g.getFont().deriveFont((float) 10));
        // Example: previous balance 500 and new balance 350 print "Monto: " followed by 150
        // formatted as money; the absolute value keeps the amount positive.
        g.drawString("Monto: "+Focus.moneda.format(Math.abs(movimiento.getBalanceAnterior()-movimiento.getBalanceNuevo())), 2, 64 + mov);
        
        g.setFont(g.getFont().deriveFont((float) 8));
        
        g.drawString(" ", 0, 70+mov);//Este string sirve para que el avance de página sea exacto
        
        return PAGE_EXISTS;
    }

    //Permite a partir de un string numérico obtener su equivalente a cuatro bytes (8 caracteres) en hex
    private static String getHexEight(String key) {
        // A non-numeric key throws NumberFormatException; negative values already give eight hex
        // digits in two's complement.
        int ent = Integer.parseInt(key);

        String res = Integer.toHexString(ent).toUpperCase();
        // Left-pads with zeros, e.g. "255" gives "FF" and then "000000FF".
        while (res.length() < 8) {
            res = "0" + res;
        }

        return res;
    }
}
