// Stand-in for GeoTools' org.geotools.data.shapefile.ShapefileDataStore: writes the features of its
// schema as an ESRI shapefile (.shp, .shx, .dbf, .prj and a .cpg naming the text encoding) on commit.
// The first Geometry attribute gives the shapes; the others go to the .dbf. No spatial index is made.
package org.geotools.data.shapefile;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import org.geotools.data.DefaultTransaction;
import org.geotools.data.Transaction;
import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.geotools.data.simple.SimpleFeatureStore;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShapefileDataStore {
    private final String base;
    private SimpleFeatureType schema;

    public ShapefileDataStore(File file) {
        base = file.getPath().replaceFirst("(?i)\\.shp$", "");
    }

    /**
     * Only checks for a Geometry attribute and keeps the type; unlike GeoTools, which creates the
     * files here, nothing is written until a commit.
     */
    public void createSchema(SimpleFeatureType type) throws IOException {
        geometryIndex(type);
        schema = type;
    }

    public String[] getTypeNames() {
        return new String[] {new File(base).getName()};
    }

    public SimpleFeatureSource getFeatureSource(String typeName) {
        return new SimpleFeatureStore() {
            private Transaction transaction;

            public SimpleFeatureType getSchema() {
                return schema;
            }

            public void setTransaction(Transaction transaction) {
                this.transaction = transaction;
            }

            // Queues the write on the transaction, so a DefaultTransaction must be set first and
            // nothing is written until it commits; GeoTools' store also works without one, in
            // auto-commit.
            public void addFeatures(ListFeatureCollection features) {
                ((DefaultTransaction) transaction).add(() -> write(features.getFeatures()));
            }
        };
    }

    /** Each commit writes and closes its files: nothing is held open to release. */
    public void dispose() {
    }

    private static int geometryIndex(SimpleFeatureType type) throws IOException {
        for (int i = 0; i < type.getAttributeCount(); i++) {
            if (Geometry.class.isAssignableFrom(type.getBinding(i))) {
                return i;
            }
        }
        throw new IOException("no geometry attribute in " + type);
    }

    /** Shapefile shape type: 1 point, 3 polyline, 5 polygon, 8 multipoint. */
    private static int shapeType(Class c) throws IOException {
        if (Point.class.isAssignableFrom(c)) {
            return 1;
        } else if (LineString.class.isAssignableFrom(c) || MultiLineString.class.isAssignableFrom(c)) {
            return 3;
        } else if (Polygon.class.isAssignableFrom(c) || MultiPolygon.class.isAssignableFrom(c)) {
            return 5;
        } else if (MultiPoint.class.isAssignableFrom(c)) {
            return 8;
        }
        throw new IOException("a shapefile cannot hold " + c.getSimpleName());
    }

    /**
     * Builds every record in memory and then creates each file anew, so a second commit replaces
     * the features of the first, where a GeoTools store adds them to those already in the
     * shapefile.
     */
    private void write(List<SimpleFeature> features) throws IOException {
        final int geometry = geometryIndex(schema);
        final int type = shapeType(schema.getBinding(geometry));
        final List<byte[]> records = new ArrayList<>();
        final Envelope bounds = new Envelope();
        for (SimpleFeature feature : features) {
            final Geometry g = (Geometry) feature.getAttribute(geometry);
            if (g == null || g.isEmpty()) {
                records.add(little(4).putInt(0).array());
                continue;
            }
            if (shapeType(g.getClass()) != type) {
                throw new IOException(g.getGeometryType() + " in a " + schema.getBinding(geometry).getSimpleName() + " shapefile");
            }
            bounds.expandToInclude(g.getEnvelopeInternal());
            if (type == 1) {
                records.add(little(20).putInt(1).putDouble(g.getCoordinate().x).putDouble(g.getCoordinate().y).array());
                continue;
            }
            // one part a line or ring; outer rings clockwise, holes counter-clockwise
            final List<Coordinate[]> parts = new ArrayList<>();
            for (int i = 0; i < g.getNumGeometries(); i++) {
                if (g.getGeometryN(i) instanceof Polygon) {
                    final Polygon polygon = (Polygon) g.getGeometryN(i);
                    parts.add(ring(polygon.getExteriorRing().getCoordinates(), false));
                    for (int j = 0; j < polygon.getNumInteriorRing(); j++) {
                        parts.add(ring(polygon.getInteriorRingN(j).getCoordinates(), true));
                    }
                } else {
                    parts.add(g.getGeometryN(i).getCoordinates());
                }
            }
            final int points = parts.stream().mapToInt(p -> p.length).sum();
            final ByteBuffer b = little(40 + (type == 8 ? 0 : 4 + 4 * parts.size()) + 16 * points).putInt(type);
            box(b, g.getEnvelopeInternal());
            if (type != 8) {
                b.putInt(parts.size());
            }
            b.putInt(points);
            int start = 0;
            for (int i = 0; type != 8 && i < parts.size(); start += parts.get(i++).length) {
                b.putInt(start);
            }
            for (Coordinate[] part : parts) {
                for (Coordinate c : part) {
                    b.putDouble(c.x).putDouble(c.y);
                }
            }
            records.add(b.array());
        }

        int length = 100;
        for (byte[] record : records) {
            length += 8 + record.length;
        }
        try (DataOutputStream shp = stream(".shp"); DataOutputStream shx = stream(".shx")) {
            shp.write(header(type, length, bounds));
            shx.write(header(type, 100 + 8 * records.size(), bounds));
            int offset = 100;
            for (int i = 0; i < records.size(); i++) {
                final int words = records.get(i).length / 2;
                shp.writeInt(i + 1);
                shp.writeInt(words);
                shp.write(records.get(i));
                shx.writeInt(offset / 2);
                shx.writeInt(words);
                offset += 8 + 2 * words;
            }
        }
        writeDbf(features, geometry);
        Files.writeString(new File(base + ".prj").toPath(), schema.getCoordinateReferenceSystem().toWKT());
        Files.writeString(new File(base + ".cpg").toPath(), "UTF-8");
    }

    private DataOutputStream stream(String suffix) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(base + suffix)));
    }

    private static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void box(ByteBuffer b, Envelope e) {
        final boolean none = e.isNull();
        b.putDouble(none ? 0 : e.getMinX()).putDouble(none ? 0 : e.getMinY());
        b.putDouble(none ? 0 : e.getMaxX()).putDouble(none ? 0 : e.getMaxY());
    }

    private static Coordinate[] ring(Coordinate[] ring, boolean counterClockwise) {
        if (CGAlgorithms.isCCW(ring) != counterClockwise) {
            ring = ring.clone();
            Collections.reverse(Arrays.asList(ring));
        }
        return ring;
    }

    /** The 100 bytes that open .shp and .shx; length in bytes. */
    private static byte[] header(int type, int length, Envelope bounds) {
        final ByteBuffer b = ByteBuffer.allocate(100);
        b.putInt(9994).position(24);
        b.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
        box(b, bounds);
        return b.array();
    }

    /** dBase III table: N numbers, L booleans, D dates, C anything else (UTF-8 text). */
    private void writeDbf(List<SimpleFeature> features, int geometry) throws IOException {
        final List<byte[][]> cells = new ArrayList<>();
        final Set<String> names = new HashSet<>();
        final ByteBuffer head = little(33 + 32 * (schema.getAttributeCount() - 1));
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        head.position(32);
        int recordLength = 1;
        for (int i = 0; i < schema.getAttributeCount(); i++) {
            if (i == geometry) {
                continue;
            }
            final Class c = schema.getBinding(i);
            final char kind = Number.class.isAssignableFrom(c) ? 'N' : c == Boolean.class ? 'L'
                    : Date.class.isAssignableFrom(c) ? 'D' : 'C';
            int decimals = c == Double.class || c == Float.class || c == BigDecimal.class ? 1 : 0;
            for (SimpleFeature feature : features) {
                if (kind == 'N' && feature.getAttribute(i) != null) {
                    final int scale = new BigDecimal(feature.getAttribute(i).toString()).stripTrailingZeros().scale();
                    decimals = Math.min(15, Math.max(decimals, scale));
                }
            }
            final byte[][] texts = new byte[features.size()][];
            int width = 1;
            for (int row = 0; row < features.size(); row++) {
                final Object v = features.get(row).getAttribute(i);
                final String text = v == null ? (kind == 'L' ? "?" : "")
                        : kind == 'N' ? new BigDecimal(v.toString()).setScale(decimals, RoundingMode.HALF_EVEN).toPlainString()
                        : kind == 'L' ? ((Boolean) v ? "T" : "F") : kind == 'D' ? dateFormat.format((Date) v) : v.toString();
                texts[row] = text.getBytes(StandardCharsets.UTF_8);
                width = Math.min(254, Math.max(width, texts[row].length));
            }
            for (int row = 0; row < features.size(); row++) {
                texts[row] = field(texts[row], width, kind == 'N');
            }
            // field names hold at most 10 characters and must differ
            String name = schema.getAttributeName(i).substring(0, Math.min(10, schema.getAttributeName(i).length()));
            for (int k = 1; names.contains(name); k++) {
                name = name.substring(0, Math.min(name.length(), 10 - Integer.toString(k).length())) + k;
            }
            names.add(name);
            final int at = head.position();
            head.put(name.getBytes(StandardCharsets.US_ASCII)).position(at + 11);
            head.put((byte) kind).position(at + 16);
            head.put((byte) width).put((byte) (kind == 'N' ? decimals : 0)).position(at + 32);
            cells.add(texts);
            recordLength += width;
        }
        head.put((byte) 0x0D);
        final Calendar today = Calendar.getInstance();
        head.put(0, (byte) 3).put(1, (byte) (today.get(Calendar.YEAR) - 1900));
        head.put(2, (byte) (today.get(Calendar.MONTH) + 1)).put(3, (byte) today.get(Calendar.DAY_OF_MONTH));
        head.putInt(4, features.size()).putShort(8, (short) head.capacity()).putShort(10, (short) recordLength);
        try (DataOutputStream dbf = stream(".dbf")) {
            dbf.write(head.array());
            for (int row = 0; row < features.size(); row++) {
                dbf.write(' ');
                for (byte[][] column : cells) {
                    dbf.write(column[row]);
                }
            }
            dbf.write(0x1A);
        }
    }

    /** A field of the given width, space-padded: numbers right-aligned, the rest left-aligned. */
    private static byte[] field(byte[] text, int width, boolean right) {
        final byte[] field = new byte[width];
        final int n = Math.min(text.length, width);
        Arrays.fill(field, (byte) ' ');
        System.arraycopy(text, 0, field, right ? width - n : 0, n);
        return field;
    }
}
