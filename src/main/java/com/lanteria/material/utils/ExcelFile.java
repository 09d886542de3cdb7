package com.lanteria.material.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.utilities.Dates;

/**
 * A one-sheet .xlsx report built column by column. A few free text rows can sit above the table
 * (see {@link #setTableVerticalOffset}); the header row comes right after them and each column may
 * end with a SUM total.
 *
 * @param <T> the type of the cell values
 */
public class ExcelFile<T> {

    private final File file;
    private final XSSFWorkbook workbook = new XSSFWorkbook();
    private final Sheet sheet;
    private final CellStyle headerStyle;
    private int offset = 0;
    private int columns = 0;

    /**
     * @param file where {@link #save()} writes; null makes save do nothing
     * @param name the sheet name (shortened to what Excel allows)
     */
    public ExcelFile(File file, String name) {
        this.file = file;
        this.sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
        headerStyle = workbook.createCellStyle();
        Font bold = workbook.createFont();
        bold.setBold(true);
        headerStyle.setFont(bold);
    }

    /** Reserves this many rows above the table for {@link #writeText} and {@link #writeCurrentDate}. */
    public void setTableVerticalOffset(int rows) {
        offset = rows;
    }

    /** Writes the current date and time in the first cell of a row (1-based). */
    public void writeCurrentDate(int row) {
        writeText(row, Dates.getToday().getFullSpanishDate() + ", " + Dates.getNow());
    }

    /** Writes a text in the first cell of a row (1-based). */
    public void writeText(int row, String text) {
        getRow(row - 1).createCell(0).setCellValue(text);
    }

    public ExcelStyle newExcelStyle() {
        return new ExcelStyle(workbook);
    }

    /**
     * Adds the next column.
     *
     * @param format an Excel number format for the values, or null to keep the style's
     */
    public void addColumn(String header, String format, List<? extends T> values) {
        addColumn(header, format, values, null, false);
    }

    public void addColumn(String header, String format, List<? extends T> values, ExcelStyle style) {
        addColumn(header, format, values, style, false);
    }

    public void addColumn(String header, String format, List<? extends T> values, boolean total) {
        addColumn(header, format, values, null, total);
    }

    /**
     * Adds the next column.
     *
     * @param format an Excel number format for the values, or null to keep the style's
     * @param style the style of the values and of the total, or null
     * @param total whether a SUM of the values is written under them
     */
    public void addColumn(String header, String format, List<? extends T> values, ExcelStyle style, boolean total) {
        int col = columns++;
        Cell head = getRow(offset).createCell(col);
        head.setCellValue(header);
        head.setCellStyle(headerStyle);

        CellStyle cellStyle = style == null ? null : style.getCellStyle();
        if (format != null) {
            ExcelStyle formatted = newExcelStyle();
            if (cellStyle != null) {
                formatted.getCellStyle().cloneStyleFrom(cellStyle);
            }
            formatted.setDataFormat(format);
            cellStyle = formatted.getCellStyle();
        }

        int first = offset + 1;
        for (int i = 0; i < values.size(); i++) {
            Cell cell = getRow(first + i).createCell(col);
            setValue(cell, values.get(i));
            if (cellStyle != null) {
                cell.setCellStyle(cellStyle);
            }
        }
        if (total) {
            Cell cell = getRow(first + values.size()).createCell(col);
            if (values.isEmpty()) {
                cell.setCellValue(0);
            } else {
                String letter = CellReference.convertNumToColString(col);
                cell.setCellFormula("SUM(" + letter + (first + 1) + ":" + letter + (first + values.size()) + ")");
            }
            if (cellStyle != null) {
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /** Sets a column width (0-based column, in 1/256ths of a character). */
    public void setColumnWidth(int column, int width) {
        sheet.setColumnWidth(column, width);
    }

    /** Writes the workbook to the file; does nothing when the file is null. */
    public void save() {
        if (file == null) {
            return;
        }
        XSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        } catch (IOException ex) {
            throw new UncheckedIOException("No se pudo guardar " + file, ex);
        }
    }

    public File getFile() {
        return file;
    }

    private Row getRow(int index) {
        Row row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }

    private static void setValue(Cell cell, Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                cell.setCellValue(d);
            }
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }
}
