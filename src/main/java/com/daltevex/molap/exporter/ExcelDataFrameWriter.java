/*
 * Builds an .xls workbook in memory with one sheet and writes it to the output stream only when
 * close is called. The first header name or cell written after construction or after nextRow
 * creates the row, and each cell goes to the column held in columnIndex. writeColumnName advances
 * the column itself, but the caller must call nextColumn after each writeCell. nextRow moves to
 * the next row index and drops the current row.
 */
package com.daltevex.molap.exporter;

import com.daltevex.data.typemap.DefaultTypemapModel;
import com.daltevex.data.typemap.TypemapModel;
import com.daltevex.molap.dataframe.DataFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelDataFrameWriter implements DataFrameWriter {
    private TypemapModel typemapModel = new DefaultTypemapModel();

    private final OutputStream output;

    private int rowIndex = 0;
    private int columnIndex = 0;
    /**
     * HSSFWorkbook produces the binary .xls format, and every cell stays in memory until close.
     */
    private Workbook workbook = new HSSFWorkbook();
    private Sheet sheet;
    private Row currentRow = null;

    private CellStyle dateCellStyle = null;
    private CreationHelper creationHelper;

    public ExcelDataFrameWriter(OutputStream output) {
        this.output = output;

        sheet = workbook.createSheet();
    }

    @Override
    public void writeColumnName(String name, boolean hasNext) throws IOException {
        if (currentRow == null) {
            currentRow = sheet.createRow(rowIndex);
        }

        Cell cell = currentRow.createCell(columnIndex);
        // A null name still leaves a created, blank cell at that position.
        if (name != null) {
            cell.setCellValue(name);
        }

        nextColumn(hasNext);
    }

    public void writeType(Class type, boolean hasNext) throws IOException {
    }

    @Override
    public void writeCell(Object value, DataFrame dataFrame, Object rowKey, Object columnKey) throws IOException {
        if (currentRow == null) {
            currentRow = sheet.createRow(rowIndex);
        }

        Cell cell = currentRow.createCell(columnIndex);

        // Write nothing if value is null
        if (value != null) {
            if (value instanceof String[]) {
                // Write as period(.)-separated string
                String[] breadcrumb = (String[])value;
                String text = new String();

                for (int i = 0; i < breadcrumb.length; i++) {
                    text += breadcrumb[i];

                    if (i < breadcrumb.length - 1) {
                        text += ".";
                    }
                }

                cell.setCellValue(text);

            } else if (value instanceof String) {
                cell.setCellValue((String)value);

            } else if (value instanceof Number) {
                // Every Number is stored as a double, so a long above 2^53 is rounded; for example
                // 2^53 + 1 is stored as 2^53.
                cell.setCellValue(((Number)value).doubleValue());

            } else if (value instanceof Boolean) {
                cell.setCellValue(((Boolean)value));

            } else if (value instanceof Date) {
                // Spreadsheets hold dates as numbers, so without the date style the cell would
                // show a plain serial number.
                cell.setCellValue((Date)value);
                cell.setCellStyle(getDateCellStyle());

            } else if (value instanceof Calendar) {
                cell.setCellValue((Calendar)value);
                cell.setCellStyle(getDateCellStyle());

            } else {
                cell.setCellValue(value.toString());
            }
        }
    }

    @Override
    public void nextColumn(boolean hasNext) throws IOException {
        columnIndex++;
    }

    @Override
    public void nextRow() throws IOException {
        columnIndex = 0;
        rowIndex++;

        currentRow = null;
    }

    @Override
    public void close() throws IOException {
        // The whole workbook is serialized here in one pass, and then the output stream is closed.
        workbook.write(output);

        output.close();
    }

    /**
     * Creates one date style on first use and hands that same instance to every date cell, so the
     * workbook holds a single date style however many dates are written. The format shows month,
     * day, year, hours and minutes.
     */
    public CellStyle getDateCellStyle() {
        if (creationHelper == null) {
            creationHelper = workbook.getCreationHelper();
        }

        if (dateCellStyle == null) {
            dateCellStyle = workbook.createCellStyle();

            dateCellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("m/d/yyyy hh:mm"));
        }

        return dateCellStyle;
    }
}
