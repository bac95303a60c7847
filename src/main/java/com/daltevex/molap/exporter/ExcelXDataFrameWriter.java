/*
 * Fills an .xlsx workbook in memory with one sheet and writes it to the output stream only in
 * close. The first header name or cell after construction or after nextRow creates the row, and
 * cells land at columnIndex. writeColumnName moves to the next column on its own, whereas after
 * writeCell the caller must call nextColumn. nextRow advances the row index and clears the current
 * row, so the next write creates a new one.
 */
package com.daltevex.molap.exporter;

import com.daltevex.data.typemap.DefaultTypemapModel;
import com.daltevex.data.typemap.TypemapModel;
import com.daltevex.molap.dataframe.DataFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelXDataFrameWriter implements DataFrameWriter {
    private TypemapModel typemapModel = new DefaultTypemapModel();

    private final OutputStream output;

    private int rowIndex = 0;
    private int columnIndex = 0;
    /**
     * XSSFWorkbook produces the XML-based .xlsx format and keeps all cells in memory until close.
     */
    private Workbook workbook = new XSSFWorkbook();
    private Sheet sheet;
    private Row currentRow = null;

    private CellStyle dateCellStyle = null;
    private CreationHelper creationHelper;

    public ExcelXDataFrameWriter(OutputStream output) {
        this.output = output;

        sheet = workbook.createSheet();
    }

    @Override
    public void writeColumnName(String name, boolean hasNext) throws IOException {
        if (currentRow == null) {
            currentRow = sheet.createRow(rowIndex);
        }

        Cell cell = currentRow.createCell(columnIndex);
        // With a null name the cell is created but left blank.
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
                // Numbers are stored as doubles, so an integer beyond 2^53, such as 2^53 + 1,
                // comes out as 2^53, and a BigDecimal keeps only double precision.
                cell.setCellValue(((Number)value).doubleValue());

            } else if (value instanceof Boolean) {
                cell.setCellValue(((Boolean)value));

            } else if (value instanceof Date) {
                // The value alone is a day number; the date style is what makes the cell display
                // as a date and time.
                cell.setCellValue((Date)value);
                cell.setCellStyle(getDateCellStyle());

            } else if (value instanceof Calendar) {
                cell.setCellValue((Calendar) value);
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
        // Serializes the whole workbook at once, then closes the stream.
        workbook.write(output);

        output.close();
    }

    /**
     * The style is made lazily once and shared by all date cells, keeping a single date style in
     * the workbook. Its format shows month/day/year with hours and minutes.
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
