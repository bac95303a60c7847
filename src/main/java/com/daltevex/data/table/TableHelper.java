package com.daltevex.data.table;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTWriter;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.ProgressMonitorInputStream;
import javax.swing.table.TableModel;

/**
 * Reads and writes table models in the serialized form: a SimpleTableModel, gzipped in an object
 * stream.
 */
public class TableHelper {

    /**
     * What the serialized form holds: the table models, the column classes and the values that the
     * loaders give (numbers, text, dates, URLs, colours, geometries, byte arrays). Reading stops at
     * any other class.
     */
    public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("com.daltevex.**;javax.swing.table.AbstractTableModel;"
            + "java.lang.*;java.math.*;java.util.Date;java.sql.*;java.net.URL;java.awt.Color;java.awt.image.BufferedImage;com.vividsolutions.jts.geom.**;!*");

    public static void write(TableModel model, File file) throws IOException {
        final String[] names = new String[model.getColumnCount()];
        final Class[] classes = new Class[names.length];
        final Object[][] rows = new Object[model.getRowCount()][names.length];
        for (int j = 0; j < names.length; j++) {
            names[j] = model.getColumnName(j);
            classes[j] = model.getColumnClass(j);
            for (int i = 0; i < rows.length; i++) {
                rows[i][j] = model.getValueAt(i, j);
            }
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file))))) {
            out.writeObject(new SimpleTableModel(names, classes, rows));
        }
    }

    /**
     * @param parent the parent of a progress monitor, or null for none
     */
    public static TableModel read(URL url, Component parent) throws IOException {
        InputStream in = url.openStream();
        if (parent != null) {
            in = new ProgressMonitorInputStream(parent, "Reading " + url, in);
        }
        try (InputStream input = in; ObjectInputStream objects = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(input)))) {
            objects.setObjectInputFilter(FILTER);
            return (TableModel) objects.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    public static String convertGeometryToWKT(Geometry geometry) {
        return new WKTWriter().write(geometry);
    }
}
