/*
 * Opens the URL as a POI workbook, picks the named sheet or the first one, and turns it into a
 * table model. The widest row sets the column count, row 0 gives the names, and every later row
 * becomes a value row converted cell by cell through getValue. createTableModel then chooses each
 * column's class from the values it finds.
 */
package com.daltevex.data.source;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Loads a sheet of an .xls or .xlsx workbook; the first row holds the names.
 */
public class ExcelDataSource extends FileDataSource {
    private final String sheetName;

    public ExcelDataSource(URL url) {
        // Without a sheet name the first sheet of the workbook is loaded.
        this(url, null);
    }

    public ExcelDataSource(URL url, String sheetName) {
        super(url);
        this.sheetName = sheetName;
    }

    public TableModel load(Component parent) throws IOException, SQLException {
        try (InputStream in = open(parent); Workbook workbook = WorkbookFactory.create(in)) {
            final Sheet sheet = sheetName == null ? workbook.getSheetAt(0) : workbook.getSheet(sheetName);
            if (sheet == null) {
                throw new IOException("No sheet " + sheetName + " in " + url);
            }

            int columnCount = 0;
            for (Row row : sheet) {
                // getLastCellNum is one past the last cell index, so a row with cells 0 to 4 gives
                // 5; a row with no cells gives -1, which the max with 0 ignores.
                columnCount = Math.max(columnCount, row.getLastCellNum());
            }

            final String[] names = new String[columnCount];
            final Row header = sheet.getRow(0);
            final DataFormatter formatter = new DataFormatter();
            for (int j = 0; header != null && j < columnCount; j++) {
                final String name = formatter.formatCellValue(header.getCell(j));
                // A blank header cell gives a null name, and a missing header row leaves every
                // name null.
                names[j] = name.isEmpty() ? null : name;
            }

            final List<Object[]> rows = new ArrayList<Object[]>();
            // getLastRowNum is inclusive, and a row that getRow returns as null still adds a row
            // of nulls, so table row i is sheet row i plus one.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                final Row row = sheet.getRow(i);
                final Object[] values = new Object[columnCount];
                for (int j = 0; row != null && j < columnCount; j++) {
                    values[j] = getValue(row.getCell(j));
                }
                rows.add(values);
            }
            return createTableModel(names, rows);
        }
    }

    /**
     * Numbers are Double, date-formatted numbers Date; blank and error cells are null.
     */
    private static Object getValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        // A formula cell is typed by its cached result, so the value last stored in the file is
        // read and nothing is recomputed.
        final CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : (Object) cell.getNumericCellValue();
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return null;
        }
    }
}
