/*
 * Writes the rows of a data frame as a GeoJSON FeatureCollection, one Feature per row. The first
 * geometry-typed column becomes the feature geometry, and each other non-null cell becomes a
 * property. The header pass fills columnNames and columnTypes and picks geometryColumn. After
 * that, writeCell, which expects nextColumn after each cell, opens a feature when it sees column 0
 * and appends properties. Closing a feature waits until the next one starts or until close. The
 * write overloads turn JTS geometries into GeoJSON geometry objects.
 */
package com.daltevex.molap.exporter;

import com.daltevex.molap.dataframe.DataFrame;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Writes a GeoJSON FeatureCollection. The constructor writes the opening and close writes the end.
 * writeType and then writeColumnName record the type and the name of each column by position; only
 * writeColumnName advances columnIndex, so nextRow must reset it to 0 before each pass.
 */
public class GeoJSONDataFrameWriter extends AbstractDataFrameWriter {
    private final OutputStreamWriter writer;

    /**
     * Incremented by nextRow. Closing braces are written only when it exceeds 1, which relies on
     * one nextRow after the header pass: the first data row then sees 1, and later rows see 2 or
     * more.
     */
    private int featureIndex = 0;
    private int columnCount;
    /**
     * Stays -1 until writeType sees a Geometry type, then holds that first column. Later geometry
     * columns are written as ordinary properties.
     */
    private int geometryColumn = -1;
    private int columnIndex = 0;
    /**
     * Whether the open feature already has a property, so the next one is preceded by a comma. It
     * is reset each time a feature opens.
     */
    private boolean featureHasProperty;
    private Map<Integer, String> columnNames;
    private Map<Integer, Class> columnTypes;
    private String lineSeparator;

    public GeoJSONDataFrameWriter(OutputStreamWriter writer, int columnCount, String lineSeparator) throws IOException {
        this.writer = writer;
        this.columnCount = columnCount;
        this.columnNames = new HashMap<Integer, String>();
        this.columnTypes = new HashMap<Integer, Class>();

        this.lineSeparator = lineSeparator;

        writer.write("{");
        writer.write(lineSeparator);
        writer.write("\t\"type\": \"FeatureCollection\",");
        writer.write(lineSeparator);
        writer.write("\t\"features\": [");
    }

    @Override
    public void writeColumnName(String name, boolean hasNext) throws IOException {
        columnNames.put(columnIndex, name);

        columnIndex++;
    }

    public void writeType(Class type, boolean hasNext) throws IOException {
        columnTypes.put(columnIndex, type);

        // isAssignableFrom accepts any JTS subtype such as Point or MultiPolygon, and the negative
        // test keeps the first such column.
        if ((geometryColumn < 0) && Geometry.class.isAssignableFrom(type)) {
            geometryColumn = columnIndex;
        }
    }

    @Override
    public void writeCell(Object value, DataFrame dataFrame, Object rowKey, Object columnKey) throws IOException {
        // The geometry column is left out of the properties because it is written as the feature's
        // "geometry" member instead, but column 0 always opens the feature.
        if (columnIndex != geometryColumn || columnIndex == 0) {
            // Boundary at each feature
            if (columnIndex == 0) {
                // Closes the previous feature: the } ends its properties, and the next line ends
                // the feature with a comma before the new one. With featureIndex 1 this is the
                // first data row, so nothing is open yet.
                if (featureIndex > 1) {
                    writer.write("}");
                    writer.write(lineSeparator);
                    writer.write("\t\t},");
                }

                writer.write(lineSeparator);
                writer.write("\t\t{");

                writer.write(lineSeparator);
                writer.write("\t\t\t\"type\": \"Feature\",");

                // Without a geometry column the feature gets no geometry member at all, only type
                // and properties.
                if (geometryColumn >= 0) {
                    // The geometry is fetched from the data frame by row key, because the current
                    // cell may belong to a different column, and cells reach the writer as WKT.
                    Geometry geometry = (Geometry)dataFrame.getValueAt(rowKey, dataFrame.getColumnKey(geometryColumn));

                    // A null geometry is written as null, as GeoJSON has it for an unlocated feature.
                    if (geometry != null) {
                        writer.write(lineSeparator);
                        writer.write("\t\t\t\"geometry\": ");

                        write(writer, geometry);

                        writer.write(",");
                    } else {
                        writer.write(lineSeparator);
                        writer.write("\t\t\t\"geometry\": null,");
                    }
                }

                writer.write(lineSeparator);
                writer.write("\t\t\t\"properties\": {");
                featureHasProperty = false;
            }

            // The second test matters when the geometry is column 0: that cell enters the outer
            // block to open the feature but is not written as a property. A null value is skipped,
            // so its key is absent from the properties.
            if (value != null && columnIndex != geometryColumn) {
                if (featureHasProperty) {
                    writer.write(", ");
                }
                featureHasProperty = true;
                writer.write("\"" + JSONDataFrameWriter.escape(columnNames.get(columnIndex)) + "\": ");

                String text;
                if (value instanceof Date) {
                    text = dateToString((Date) value);
                } else {
                    text = value.toString();
                }

                // A Date was turned into text above and falls to the last branch, so it is quoted.
                // A Number replaces the text with unquoted numberToString output, so 3.0 becomes
                // 3. A String[] becomes a JSON array, so {"a","b"} gives ["a", "b"]. Booleans and
                // all other values are quoted strings.
                if (value instanceof Number) {
                    text = numberToString((Number) value);

                } else if (value instanceof String[]) {
                    String[] breadcrumb = (String[])value;
                    String t = "[";

                    for (int i = 0; i < breadcrumb.length; i++) {
                        t += "\"" + JSONDataFrameWriter.escape(breadcrumb[i]) + "\"";

                        if (i < breadcrumb.length - 1) {
                            t += ", ";
                        }
                    }

                    t += "]";
                    text = t;

                } else {
                    text = "\"" + JSONDataFrameWriter.escape(text) + "\"";
                }

                writer.write(text);
            }
        }
    }

    /**
     * Chooses the GeoJSON type by instanceof. In JTS, MultiPoint, MultiLineString and MultiPolygon
     * are subclasses of GeometryCollection, so they are tested before it, and a LinearRing is
     * written as a LineString. Any other type throws UnsupportedOperationException.
     */
    public void write(Writer out, Geometry geometry) throws IOException {
        // Locale.ROOT gives a period as decimal mark, grouping is off and at most 6 fraction
        // digits are kept, so 1234567.12345678 prints as 1234567.123457.
        NumberFormat formatter = NumberFormat.getInstance(Locale.ROOT);
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(6);
        formatter.setMinimumFractionDigits(0);

        if (geometry instanceof Point) {
            Point point = (Point)geometry;
            out.append("{\"type\":\"Point\",\"coordinates\":");
            // A Point goes through the Coordinate overload, which writes only x and y.
            write(out, formatter, point.getCoordinate());
            out.append("}");


        } else if (geometry instanceof Polygon) {
            out.append("{\"type\":\"Polygon\",\"coordinates\":");
            write(out, formatter, (Polygon)geometry);
            out.append("}");

        } else if (geometry instanceof LineString) {
            LineString lineString = (LineString)geometry;
            out.append("{\"type\":\"LineString\",\"coordinates\":");
            write(out, formatter, lineString.getCoordinateSequence());
            out.append("}");

        } else if (geometry instanceof MultiPoint) {
            MultiPoint multiPoint = (MultiPoint)geometry;
            out.append("{\"type\":\"MultiPoint\",\"coordinates\":");
            write(out, formatter, multiPoint.getCoordinates());
            out.append("}");

        } else if (geometry instanceof MultiLineString) {
            MultiLineString multiLineString = (MultiLineString)geometry;
            out.append("{\"type\":\"MultiLineString\",\"coordinates\":");
            out.append("[");
            for(int i=0; i<multiLineString.getNumGeometries(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                // Each line goes through getCoordinates and the Coordinate[] overload, so its z
                // values are dropped. A single LineString instead writes z from its sequence.
                write(out, formatter, multiLineString.getGeometryN(i).getCoordinates());
            }
            out.append("]}");


        } else if (geometry instanceof MultiPolygon) {
            MultiPolygon multiPolygon = (MultiPolygon)geometry;
            out.append("{\"type\":\"MultiPolygon\",\"coordinates\":");
            out.append("[");
            for(int i=0; i<multiPolygon.getNumGeometries(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                write(out, formatter, (Polygon)multiPolygon.getGeometryN(i));
            }
            out.append("]}");

        } else if (geometry instanceof GeometryCollection) {
            GeometryCollection collection = (GeometryCollection)geometry;
            out.append("{\"type\":\"GeometryCollection\",\"geometries\":");
            out.append("[");
            for(int i=0; i<collection.getNumGeometries(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                // Members are written by recursion with a fresh formatter, so a collection nested
                // in a collection is handled too.
                write(out, collection.getGeometryN(i));
            }
            out.append("]}");

        } else {
            throw new UnsupportedOperationException("unknown: " + geometry);
        }
    }

    protected void write(Writer out, NumberFormat formatter, Coordinate c) throws IOException {
        out.write('[');
        out.write(formatter.format(c.x));
        out.write(',');
        out.write(formatter.format(c.y));
        out.write(']');
    }

    protected void write(Writer out, NumberFormat formatter, CoordinateSequence coordinateSequence) throws IOException {
        out.write('[');
        // z is written only when the sequence has more than 2 dimensions and the value is not NaN,
        // so a 2D point stays [x,y].
        int dimension = coordinateSequence.getDimension();
        for(int i=0; i<coordinateSequence.size(); i++) {
            if (i > 0) out.write(',');
            out.write('[');
            out.write(formatter.format(coordinateSequence.getOrdinate(i, 0)));
            out.write(',');
            out.write(formatter.format(coordinateSequence.getOrdinate(i, 1)));
            if (dimension > 2)  {
                double z=coordinateSequence.getOrdinate(i,2);
                if (!Double.isNaN(z)) {
                    out.write(',');
                    out.write(formatter.format(z));
                }
            }
            out.write(']');
        }
        out.write(']');
    }
    /**
     * Each coordinate is written as [x,y], giving [[1,2],[3,4]] for two points.
     */
    protected void write(Writer out, NumberFormat formatter, Coordinate[] coords) throws IOException {
        out.write('[');
        for(int i=0; i<coords.length; i++) {
            if (i > 0) out.append(',');
            write(out, formatter, coords[i]);
        }
        out.write(']');
    }
    /**
     * The exterior ring comes first, then each interior ring, each as an array of positions.
     */
    protected void write(Writer out, NumberFormat formatter, Polygon polygon) throws IOException {
        out.write('[');
        write(out, formatter, polygon.getExteriorRing().getCoordinateSequence());
        for(int i=0; i<polygon.getNumInteriorRing(); i++) {
            out.append(',');
            write(out, formatter, polygon.getInteriorRingN(i).getCoordinateSequence());
        }
        out.write(']');
    }

    @Override
    public void nextColumn(boolean hasNext) throws IOException {
        columnIndex++;
    }

    @Override
    public void nextRow() throws IOException {
        // Back to column 0 so the next writeCell opens a new feature.
        columnIndex = 0;
        featureIndex++;
    }

    @Override
    public void close() throws IOException {
        // Closes the last open feature. With only a header pass and its nextRow, featureIndex is
        // 1, no feature was opened and the array stays empty.
        if (featureIndex > 1) {
            writer.write("}");
            writer.write(lineSeparator);
            writer.write("\t\t}");
        }

        writer.write(lineSeparator);
        writer.write("\t]");
        writer.write(lineSeparator);
        writer.write("}");

        writer.close();
    }
}
