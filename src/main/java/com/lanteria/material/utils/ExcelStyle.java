package com.lanteria.material.utils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * A cell style of an {@link ExcelFile}, obtained from {@link ExcelFile#newExcelStyle()}.
 */
public class ExcelStyle {

    private final Workbook workbook;
    private final CellStyle style;

    ExcelStyle(Workbook workbook) {
        this.workbook = workbook;
        this.style = workbook.createCellStyle();
    }

    public void setHorizontalAlignment(HorizontalAlignment alignment) {
        style.setAlignment(alignment);
    }

    /** Shows numbers as money, "$#,##0.00". */
    public void setCurrency() {
        setDataFormat("$#,##0.00");
    }

    /** Shows ratios as percentages: 0.25 gives "25.00%". */
    public void setPercentage() {
        setDataFormat("0.00%");
    }

    void setDataFormat(String format) {
        style.setDataFormat(workbook.createDataFormat().getFormat(format));
    }

    CellStyle getCellStyle() {
        return style;
    }
}
