/*
 * Loads a CSV file into a data frame, prints each column's value class and each row's values, then
 * exports the same frame as JSON.
 */
package com.daltevex.molap.example;

import com.daltevex.molap.dataframe.DataFrame;
import com.daltevex.molap.dataframe.swing.SwingDataFrameFactory;
import com.daltevex.molap.exporter.SwingDataFrameExporter;

import java.io.File;

/**
 * Loads the CSV file named on the command line, prints its columns and rows, and writes it as JSON
 * beside it.
 */
public class CsvToJson {

    public static void main(String[] args) throws Exception {
        final File csv = new File(args[0]);
        final DataFrame<Integer, String, Object> frame = SwingDataFrameFactory.fromCSV(csv.toURI().toURL());

        for (final String column : frame.columns()) {
            System.out.println(column + ": " + frame.getColumnClass(column).getName());
        }
        for (final Integer row : frame.rows()) {
            final StringBuilder line = new StringBuilder();
            for (final String column : frame.columns()) {
                // The separator goes in only once the line already holds text, so values a, b, c
                // print as a | b | c.
                line.append(line.length() > 0 ? " | " : "").append(frame.getValueAt(row, column));
            }
            System.out.println(line);
        }

        // The regex drops only the last dot and what follows it, so data.v2.csv gives data.v2.json
        // in the CSV's own directory.
        final File json = new File(csv.getParentFile(), csv.getName().replaceFirst("\\.[^.]*$", "") + ".json");
        SwingDataFrameExporter.exportJSON(frame, json);
        System.out.println("Wrote " + json);
    }
}
