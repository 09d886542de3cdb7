package com.lanteria.pos;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.krysalis.barcode4j.impl.code128.Code128Bean;

/**
 * Prints a Printable through the AWT print system on the printer named by getPrinter(), or on
 * the default printer when that one is not found. Printing finishes before printOld() returns.
 */
public abstract class OldJavaPrinter {

    public abstract Printable getPrintable(Code128Bean bean);

    public abstract String getPrinter();

    public void printOld() {
        PrinterJob job = PrinterJob.getPrinterJob();
        try {
            for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
                if (service.getName().equals(getPrinter())) {
                    job.setPrintService(service);
                }
            }
            // The printables place everything themselves, so the whole page is drawable.
            PageFormat format = job.defaultPage();
            Paper paper = format.getPaper();
            paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
            format.setPaper(paper);
            job.setPrintable(getPrintable(new Code128Bean()), format);
            job.print();
        } catch (PrinterException ex) {
            System.err.println("Could not print: " + ex.getMessage());
        }
    }
}
