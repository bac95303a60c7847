/*
 * Holds a table as one mutable series per column, found through a string column index and a row
 * index whose keys, in most constructors, are the positions 0 to rowCount-1. The constructors fill
 * the column array from several sources: a gzip stream in a compact binary layout, a Swing
 * TableModel or another frame, a row-major array, or ready-made indexes and series. TableModel and
 * frame input can pass through a chain of type converters, with one thread-pool task per column.
 * freeze writes the binary layout that the file constructor reads, and readExternal reads a
 * separate layout that carries per-cell validity flags. Joins and column removal return new frames
 * that reuse this frame's row index and column series, and joined columns are inner view classes
 * that look up values in another series through key columns of this frame.
 */
package com.daltevex.molap.dataframe;

import com.daltevex.data.type.convert.ToByteArrayTypeConverter;
import com.daltevex.data.type.convert.ToColorTypeConverter;
import com.daltevex.data.type.convert.ToDateTypeConverter;
import com.daltevex.data.type.convert.ToDoubleFormatTypeConverter;
import com.daltevex.data.type.convert.ToGeometryTypeConverter;
import com.daltevex.data.type.convert.ToURLTypeConverter;
import com.daltevex.data.typemap.DefaultTypemapModel;
import com.daltevex.data.typemap.TypemapModel;
import com.daltevex.molap.aggregates.cuboid.Cuboid;
import com.daltevex.molap.index.DefaultUniqueIndex;
import com.daltevex.molap.index.IntegerUniqueIndex;
import com.daltevex.molap.index.MultiKey;
import com.daltevex.molap.index.UniqueIndex;
import com.daltevex.molap.series.AbstractSeries;
import com.daltevex.molap.series.DoubleSeries;
import com.daltevex.molap.series.IntegerSeries;
import com.daltevex.molap.series.MutableSeries;
import com.daltevex.molap.series.Series;
import com.daltevex.molap.series.SeriesFactory;
import com.daltevex.type.convert.ToBooleanTypeConverter;
import com.daltevex.type.convert.ToCommonTypeConverter;
import com.daltevex.type.convert.ToIntegerTypeConverter;
import com.daltevex.type.convert.TypeConverter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import gnu.trove.set.hash.THashSet;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.table.TableModel;

/**
 * The three fields must stay aligned. series[i] belongs to the column at address i of columnIndex,
 * and each series is read by row address, so its length must match rowIndex.
 */
public class DefaultDataFrame<V> extends AbstractDataFrame<Integer, String, V> implements MutableDataFrame<Integer, String, V>, Externalizable {

    /**
     * Sets the pool size for the per-column conversion tasks: one thread per available processor,
     * and never fewer than one.
     */
    private static final int threadCount = Math.max(Runtime.getRuntime().availableProcessors(), 1);

    /**
     * Maps each column name to its slot in the series array.
     */
    private DefaultUniqueIndex<String> columnIndex;
    /**
     * Most constructors build an IntegerUniqueIndex over 0..rowCount-1, so a row key equals its
     * address. The index-taking constructor accepts any index.
     */
    private UniqueIndex<Integer> rowIndex;
    /**
     * Holds one series per column, in the same order as the addresses in columnIndex.
     */
    private MutableSeries<Integer, V>[] series;

    /**
     * Leaves every field null. Externalizable needs a public no-argument constructor, and
     * readExternal fills the fields afterwards.
     */
    public DefaultDataFrame() {
    }

    @Deprecated
    public DefaultDataFrame(final File file) throws IOException {
        // The chain is file, buffer, gunzip, buffer, data reader. Try-with-resources closes all
        // three declared resources even when a read fails.
        try (final FileInputStream fio = new FileInputStream(file);
             final BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(new BufferedInputStream(fio, 65536), 65536), 65536);
             final DataInputStream dis = new DataInputStream(bis)) {

            // The header values are read only to move past them; neither is checked or used.
            final int fileType = dis.readInt();
            final int fileVersion = dis.readInt();

            final int rowCount = dis.readInt();
            final int columnCount = dis.readInt();

            this.series = new MutableSeries[columnCount];
            // Row keys are the positions 0 to rowCount-1, matching the arrays filled below.
            this.rowIndex = new IntegerUniqueIndex(0, rowCount - 1);
            final String[] names = new String[columnCount];
            for (int j = 0; j < columnCount; j++) {

                names[j] = dis.readUTF();

                // Resolves the stored type name to a builder through the shared typemap model. A
                // failed lookup becomes an IOException, so the caller sees one exception type for
                // any bad input.
                final String typeName = dis.readUTF();
                TypemapModel.Builder builder;
                try {
                    builder = DefaultTypemapModel.getInstance().getBuilder(typeName);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // Reads exactly rowCount ints. The layout has no null flags, so every cell is
                // marked valid.
                if (builder.getType() == Integer.class) {
                    final int[] values = new int[rowCount];
                    final boolean[] valid = new boolean[rowCount];

                    for (int i = 0; i < rowCount; i++) {
                        values[i] = dis.readInt();
                        valid[i] = true;
                    }

                    series[j] = SeriesFactory.createInteger(values, valid);
                } else if (builder.getType() == Double.class) {
                    // Reads one double per row. A null validity array is passed because missing
                    // values can only be encoded as NaN in this layout.
                    final double[] values = new double[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        values[i] = dis.readDouble();
                    }
                    series[j] = SeriesFactory.createDouble(values, null);
                } else if (builder.getType() == String.class) {

                    // A string column starts with its dictionary: a count followed by that many
                    // UTF strings. Per-row addresses into the dictionary come after it.
                    final int uniqueCount = dis.readInt();
                    final String[] unique = new String[uniqueCount];
                    for (int i = 0; i < uniqueCount; i++) {
                        unique[i] = dis.readUTF();
                    }

                    final String[] values = new String[rowCount];

                    // Picks the address width from the dictionary size: under 127 entries uses one
                    // byte, under 32767 uses a short, and anything larger uses an int. For
                    // example, 200 entries means each row is a 2-byte short.
                    if (uniqueCount < Byte.MAX_VALUE) {
                        for (int i = 0; i < rowCount; i++) {
                            final byte address = dis.readByte();
                            // A negative address, written as -1, stands for a null cell.
                            values[i] = address >= 0 ? unique[address] : null;
                        }
                    } else if (uniqueCount < Short.MAX_VALUE) {
                        for (int i = 0; i < rowCount; i++) {
                            final short address = dis.readShort();
                            values[i] = address >= 0 ? unique[address] : null;
                        }
                    } else {
                        for (int i = 0; i < rowCount; i++) {
                            final int address = dis.readInt();
                            values[i] = address >= 0 ? unique[address] : null;
                        }
                    }

                    series[j] = SeriesFactory.create(values);
                }
            }

            // The column index is built only after every name has been read, so names[j] lines up
            // with series[j].
            columnIndex = new DefaultUniqueIndex<String>(names);
        }
    }

    /**
     * Copies a TableModel column by column. With convert false, the model's values are stored as
     * they are in arrays of the column class. With convert true, a converter chosen per column
     * decides the storage type. Column names are then made unique, and rows are keyed
     * 0..rowCount-1.
     */
    public DefaultDataFrame(final TableModel model, final boolean convert) {
        this.series = new MutableSeries[model.getColumnCount()];
        final List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();

        for (int i = 0; i < model.getColumnCount(); i++) {
            final int column = i;

            // Each task writes only its own slot, series[column], so the parallel tasks never
            // touch the same array cell.
            tasks.add(new Callable<Object>() {
                public Object call() throws Exception {
                    if (!convert) {
                        // The array is created with the model's column class, so a value of
                        // another type throws ArrayStoreException. That exception is rethrown as
                        // an IllegalArgumentException naming the value and the class.
                        final Object[] columnValues = (Object[]) Array.newInstance(model.getColumnClass(column), model.getRowCount());

                        for (int i = 0; i < model.getRowCount(); i++) {
                            final Object value = model.getValueAt(i, column);
                            // The Cuboid.ALL marker is stored as null instead of being kept as a
                            // value.
                            if (value != Cuboid.ALL) {
                                try {
                                    columnValues[i] = value;
                                } catch (ArrayStoreException ex) {
                                    throw new IllegalArgumentException(value + " is not a " + model.getColumnClass(column).getName(), ex);
                                }
                            } else {
                                columnValues[i] = null;
                            }
                        }
                        series[column] = SeriesFactory.create(columnValues);
                    } else {
                        // Adapts the column to the converter API. The adapter reads the model on
                        // every call and copies nothing.
                        final TypeConverter.Input converterInput = new TypeConverter.Input() {
                            public Class getType() {
                                return model.getColumnClass(column);
                            }

                            public Object get(final int row) {
                                return model.getValueAt(row, column);
                            }

                            public int size() {
                                return model.getRowCount();
                            }
                        };

                        // Each task creates its own converter instances, so no converter object is
                        // used by two threads.
                        final ToCommonTypeConverter commonTypeConverter = new ToCommonTypeConverter();
                        final ToDoubleFormatTypeConverter doubleFormatTypeConverter = new ToDoubleFormatTypeConverter();
                        final ToIntegerTypeConverter integerTypeConverter = new ToIntegerTypeConverter();
                        final ToDateTypeConverter dateTypeConverter = new ToDateTypeConverter();
                        final ToBooleanTypeConverter booleanTypeConverter = new ToBooleanTypeConverter();
                        final ToURLTypeConverter urlTypeConverter = new ToURLTypeConverter();
                        final ToGeometryTypeConverter geometryTypeConverter = new ToGeometryTypeConverter();
                        final ToByteArrayTypeConverter byteArrayTypeConverter = new ToByteArrayTypeConverter();
                        final ToColorTypeConverter colorTypeConverter = new ToColorTypeConverter();

                        // Numeric columns take this branch. The integer check then decides between
                        // an int array with validity flags and a double array that uses NaN for
                        // missing values.
                        if (doubleFormatTypeConverter.isConvertable(converterInput)) {
                            if (integerTypeConverter.isConvertable(converterInput)) {
                                // Holds the int values with a parallel validity array. A null from
                                // the converter leaves the int at 0 and marks the cell invalid.
                                final int[] values = new int[converterInput.size()];

                                final boolean[] valid = new boolean[converterInput.size()];
                                final TypeConverter.Output converterOutput = new TypeConverter.Output() {
                                    public void setType(final Class type) {
                                    }

                                    public void set(final int row, final Object value) {
                                        if (value != null) {
                                            values[row] = ((Number) value).intValue();
                                            valid[row] = true;
                                        } else {
                                            valid[row] = false;
                                        }
                                    }
                                };
                                // convert returns a type that is passed to setType, which does
                                // nothing in this output. Only the values written through set are
                                // kept.
                                converterOutput.setType(integerTypeConverter.convert(converterInput, converterOutput));

                                series[column] = SeriesFactory.createInteger(values, valid);
                            } else {
                                final double[] values = new double[converterInput.size()];
                                final TypeConverter.Output converterOutput = new TypeConverter.Output() {
                                    public void setType(final Class type) {
                                    }

                                    public void set(final int row, final Object value) {
                                        // The converter's output for this branch is cast to
                                        // Double, and a null becomes NaN.
                                        values[row] = value != null ? ((Double) value) : Double.NaN;
                                    }
                                };
                                converterOutput.setType(doubleFormatTypeConverter.convert(converterInput, converterOutput));

                                series[column] = SeriesFactory.createDouble(values, null);
                            }
                        } else {
                            // The first converter that accepts the column wins, in this order:
                            // boolean, date, URL, geometry, byte array, color. Anything else goes
                            // to the common converter.
                            TypeConverter typeConverter;
                            if (booleanTypeConverter.isConvertable(converterInput)) {
                                typeConverter = booleanTypeConverter;
                            } else if (dateTypeConverter.isConvertable(converterInput)) {
                                typeConverter = dateTypeConverter;
                            } else if (urlTypeConverter.isConvertable(converterInput)) {
                                typeConverter = urlTypeConverter;
                            } else if (geometryTypeConverter.isConvertable(converterInput)) {
                                typeConverter = geometryTypeConverter;
                            } else if (byteArrayTypeConverter.isConvertable(converterInput)) {
                                typeConverter = byteArrayTypeConverter;
                            } else if (colorTypeConverter.isConvertable(converterInput)) {
                                typeConverter = colorTypeConverter;
                            } else {
                                // The result of this check is ignored. The call still runs on the
                                // input before the common converter's getType is read below.
                                commonTypeConverter.isConvertable(converterInput);
                                typeConverter = commonTypeConverter;
                            }

                            // The array type comes from the chosen converter, so the values that
                            // convert writes must be instances of that type.
                            final Object[] values = (Object[]) Array.newInstance(typeConverter.getType(), model.getRowCount());
                            final TypeConverter.Output converterOutput = new TypeConverter.Output() {
                                public void setType(final Class type) {
                                }

                                public void set(final int row, final Object value) {
                                    values[row] = value;
                                }
                            };
                            converterOutput.setType(typeConverter.convert(converterInput, converterOutput));

                            series[column] = SeriesFactory.create(values);
                        }
                    }
                    return null;
                }
            });
        }
        // The pool is created per call and holds threadCount threads.
        final ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

        try {
            // invokeAll returns only after every task has finished. The loop then rethrows the
            // first failed task, in column order, as an IllegalStateException carrying the task's
            // own exception.
            final List<Future<Object>> result = executorService.invokeAll(tasks);
            for (Future<Object> future : result) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    throw new IllegalStateException(e.getCause());
                }
            }
        } catch (InterruptedException e) {
            // ignore
        } finally {
            // Shutdown sits in finally so the pool's threads end even when a task failed.
            executorService.shutdown();
        }

        // A null column name becomes its position, such as "3". Duplicate names get "-0", "-1" and
        // so on. For three columns all named "a", the result is "a", "a-0", "a-1", because each
        // candidate is checked against the names already taken.
        final String[] names = new String[model.getColumnCount()];
        final Set<String> uniqueColumnNames = new HashSet<String>();
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumnName(i) != null) {
                String name = model.getColumnName(i).intern();
                int j = 0;
                while (uniqueColumnNames.contains(name)) {
                    name = model.getColumnName(i) + "-" + j++;
                }
                names[i] = name;
                uniqueColumnNames.add(name);
            } else {
                names[i] = Integer.toString(i);
            }
        }

        this.columnIndex = new DefaultUniqueIndex<String>(names);
        // Row keys are 0..rowCount-1, in the model's row order.
        this.rowIndex = new IntegerUniqueIndex(0, model.getRowCount() - 1);
    }

    /**
     * Does the same as the TableModel constructor, but reads another frame. Rows are read through
     * the source's row keys in address order, and the source's column names are taken through its
     * column keys.
     */
    public DefaultDataFrame(final DataFrame<Integer, String, V> dataFrame, final boolean convert) {
        this.series = convertColumns(dataFrame, convert);

        final String[] names = new String[dataFrame.getColumnCount()];
        final Set<String> uniqueColumnNames = new HashSet<String>();
        for (int i = 0; i < dataFrame.getColumnCount(); i++) {
            final String columnKey = dataFrame.getColumnKey(i);
            // Uses the source's display name for the key, not the key itself. A null name falls
            // back to the column's position.
            if (dataFrame.getColumnName(columnKey) != null) {
                String name = dataFrame.getColumnName(columnKey).intern();
                int j = 0;
                while (uniqueColumnNames.contains(name)) {
                    name = dataFrame.getColumnName(columnKey) + "-" + j++;
                }
                names[i] = name;
                uniqueColumnNames.add(name);
            } else {
                names[i] = Integer.toString(i);
            }
        }

        this.columnIndex = new DefaultUniqueIndex<String>(names);
        this.rowIndex = new IntegerUniqueIndex(0, dataFrame.getRowCount() - 1);
    }

    /**
     * Builds one series per source column, using the same convert/no-convert rules as the
     * TableModel constructor. Source row i is read with getRowKey(i), so the result rows follow
     * the source's address order. The new array is returned rather than stored.
     */
    private MutableSeries<Integer, V>[] convertColumns(final DataFrame<Integer, String, V> dataFrame, final boolean convert) {
        // This local array shadows the field. The tasks write into it, and it is returned once
        // every task has finished.
        final MutableSeries<Integer, V>[] series = new MutableSeries[dataFrame.getColumnCount()];

        final List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();

        for (int i = 0; i < dataFrame.getColumnCount(); i++) {
            final String columnKey = dataFrame.getColumnKey(i);
            final int column = i;

            tasks.add(new Callable<Object>() {
                public Object call() throws Exception {
                    if (!convert) {
                        // Typed by the source column class, so a mismatched value raises
                        // ArrayStoreException. The catch below turns that into an
                        // IllegalArgumentException.
                        final Object[] columnValues = (Object[]) Array.newInstance(dataFrame.getColumnClass(columnKey), dataFrame.getRowCount());

                        for (int i = 0; i < dataFrame.getRowCount(); i++) {
                            final Object value = dataFrame.getValueAt(dataFrame.getRowKey(i), columnKey);
                            // Cuboid.ALL is stored as null, as in the TableModel copy.
                            if (value != Cuboid.ALL) {
                                try {
                                    columnValues[i] = value;
                                } catch (ArrayStoreException ex) {
                                    throw new IllegalArgumentException(value + " is not a " + dataFrame.getColumnClass(columnKey).getName(), ex);
                                }
                            } else {
                                columnValues[i] = null;
                            }
                        }
                        series[column] = SeriesFactory.create(columnValues);
                    } else {
                        // Adapts the source column to the converter API. Every get goes through
                        // getRowKey and getValueAt on the source frame.
                        final TypeConverter.Input converterInput = new TypeConverter.Input() {
                            public Class getType() {
                                return dataFrame.getColumnClass(columnKey);
                            }

                            public Object get(final int row) {
                                return dataFrame.getValueAt(dataFrame.getRowKey(row), columnKey);
                            }

                            public int size() {
                                return dataFrame.getRowCount();
                            }
                        };

                        // Converter instances are local to each task, so threads do not share
                        // them.
                        final ToCommonTypeConverter commonTypeConverter = new ToCommonTypeConverter();
                        final ToDoubleFormatTypeConverter doubleFormatTypeConverter = new ToDoubleFormatTypeConverter();
                        final ToIntegerTypeConverter integerTypeConverter = new ToIntegerTypeConverter();
                        final ToDateTypeConverter dateTypeConverter = new ToDateTypeConverter();
                        final ToBooleanTypeConverter booleanTypeConverter = new ToBooleanTypeConverter();
                        final ToURLTypeConverter urlTypeConverter = new ToURLTypeConverter();
                        final ToGeometryTypeConverter geometryTypeConverter = new ToGeometryTypeConverter();
                        final ToByteArrayTypeConverter byteArrayTypeConverter = new ToByteArrayTypeConverter();
                        final ToColorTypeConverter colorTypeConverter = new ToColorTypeConverter();

                        // Numeric columns take this branch. The integer check picks int storage
                        // with validity flags, and otherwise double storage with NaN for missing
                        // values.
                        if (doubleFormatTypeConverter.isConvertable(converterInput)) {
                            if (integerTypeConverter.isConvertable(converterInput)) {
                                final int[] values = new int[converterInput.size()];

                                final boolean[] valid = new boolean[converterInput.size()];
                                final TypeConverter.Output converterOutput = new TypeConverter.Output() {
                                    public void setType(final Class type) {
                                    }

                                    public void set(final int row, final Object value) {
                                        if (value != null) {
                                            // Any Number is narrowed with intValue, and a null
                                            // cell keeps 0 with its valid flag false.
                                            values[row] = ((Number) value).intValue();
                                            valid[row] = true;
                                        } else {
                                            valid[row] = false;
                                        }
                                    }
                                };
                                converterOutput.setType(integerTypeConverter.convert(converterInput, converterOutput));

                                series[column] = SeriesFactory.createInteger(values, valid);
                            } else {
                                final double[] values = new double[converterInput.size()];
                                final TypeConverter.Output converterOutput = new TypeConverter.Output() {
                                    public void setType(final Class type) {
                                    }

                                    public void set(final int row, final Object value) {
                                        // A null becomes NaN, and no validity array is kept for
                                        // double columns.
                                        values[row] = value != null ? ((Double) value) : Double.NaN;
                                    }
                                };
                                converterOutput.setType(doubleFormatTypeConverter.convert(converterInput, converterOutput));

                                series[column] = SeriesFactory.createDouble(values, null);
                            }
                        } else {
                            TypeConverter typeConverter;
                            // The same first-match order as the TableModel path: boolean, date,
                            // URL, geometry, byte array, color, then common.
                            if (booleanTypeConverter.isConvertable(converterInput)) {
                                typeConverter = booleanTypeConverter;
                            } else if (dateTypeConverter.isConvertable(converterInput)) {
                                typeConverter = dateTypeConverter;
                            } else if (urlTypeConverter.isConvertable(converterInput)) {
                                typeConverter = urlTypeConverter;
                            } else if (geometryTypeConverter.isConvertable(converterInput)) {
                                typeConverter = geometryTypeConverter;
                            } else if (byteArrayTypeConverter.isConvertable(converterInput)) {
                                typeConverter = byteArrayTypeConverter;
                            } else if (colorTypeConverter.isConvertable(converterInput)) {
                                typeConverter = colorTypeConverter;
                            } else {
                                // The check's result is ignored before the common converter's type
                                // is read below.
                                commonTypeConverter.isConvertable(converterInput);
                                typeConverter = commonTypeConverter;
                            }

                            // The array type comes from the converter chosen for this column.
                            final Object[] values = (Object[]) Array.newInstance(typeConverter.getType(), dataFrame.getRowCount());
                            final TypeConverter.Output converterOutput = new TypeConverter.Output() {
                                public void setType(final Class type) {
                                }

                                public void set(final int row, final Object value) {
                                    values[row] = value;
                                }
                            };
                            converterOutput.setType(typeConverter.convert(converterInput, converterOutput));

                            series[column] = SeriesFactory.create(values);
                        }
                    }
                    return null;
                }
            });
        }

        // A new pool of threadCount threads is used for each call.
        final ExecutorService executorService = Executors.newFixedThreadPool(threadCount);

        try {
            // Waits for all column tasks. The first failure in column order is rethrown as an
            // IllegalStateException with its cause.
            final List<Future<Object>> result = executorService.invokeAll(tasks);
            for (Future<Object> future : result) {
                try {
                    future.get();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } catch (ExecutionException e1) {
                    throw new IllegalStateException(e1.getCause());
                }
            }
        } catch (InterruptedException e) {
            // ignore
        } finally {
            // The pool is shut down in finally so its threads end.
            executorService.shutdown();
        }

        return series;
    }

    /**
     * Copies the model's values without any type conversion.
     */
    public DefaultDataFrame(final TableModel model) {
        this(model, false);
    }

    /**
     * Takes row-major data, crosstabModel[row][column], and transposes it into one array per
     * column, typed by columnClasses[i]. Each inner row must hold at least columnNames.length
     * entries, and every value must fit its column class, or the array store fails.
     */
    public DefaultDataFrame(final String[] columnNames,
                            final Class[] columnClasses,
                            final V[][] crosstabModel) {
        this.series = new MutableSeries[columnNames.length];

        // The row count is the outer array length, so an empty outer array gives a frame with no
        // rows.
        final int rowCount = crosstabModel.length;

        for (int i = 0; i < columnNames.length; i++) {
            final Object[] columnValues = (Object[]) Array.newInstance(columnClasses[i], rowCount);
            for (int j = 0; j < rowCount; j++) {
                columnValues[j] = crosstabModel[j][i];
            }
            // The new series is also given the interned column name.
            series[i] = SeriesFactory.create(columnNames[i].intern(), columnValues);
        }

        final String[] names = new String[columnNames.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = columnNames[i].intern();
        }
        System.arraycopy(columnNames, 0, names, 0, columnNames.length);

        this.columnIndex = new DefaultUniqueIndex<String>(names);
        this.rowIndex = new IntegerUniqueIndex(0, rowCount - 1);
    }

    /**
     * Copies any frame without conversion. Columns are walked in columns() order and rows in
     * rows() order. Each column becomes an array of its declared class, so a value of another type
     * throws ArrayStoreException.
     */
    public DefaultDataFrame(final DataFrame dataFrame) {
        this.series = new MutableSeries[dataFrame.getColumnCount()];

        int column = 0;
        for (Object columnKey : dataFrame.columns()) {
            final Object[] columnValues = (Object[]) Array.newInstance(dataFrame.getColumnClass(columnKey), dataFrame.getRowCount());
            // Values are read through the source column series by row key, not by position.
            final Series columnSeries = dataFrame.getColumn(columnKey);
            int i = 0;
            // i counts rows as they are iterated, so the position in the array follows the
            // source's row order.
            for (Object rowKey : dataFrame.rows()) {
                columnValues[i] = columnSeries.get(rowKey);
                i++;
            }
            series[column] = SeriesFactory.create(columnValues);
            column++;
        }

        final String[] names = new String[dataFrame.getColumnCount()];
        for (int i = 0; i < dataFrame.getColumnCount(); i++) {
            // Names are taken by address through getColumnKey. They match the series filled above
            // only if columns() iterates in address order.
            names[i] = dataFrame.getColumnKey(i).toString().intern();
        }
        this.columnIndex = new DefaultUniqueIndex<String>(names);
        this.rowIndex = new IntegerUniqueIndex(0, dataFrame.getRowCount() - 1);
    }

    /**
     * Wraps the given objects without copying them, so the new frame shares the arrays and indexes
     * with the caller. The caller must keep series aligned with columnIndex and each series sized
     * to rowIndex.
     */
    public DefaultDataFrame(final UniqueIndex<Integer> rowIndex, final DefaultUniqueIndex<String> columnIndex, final MutableSeries<Integer, V>[] series) {
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.series = series;
    }

    /**
     * Writes the binary layout through gzip, in the form the File constructor reads back. finish
     * and flush run in finally, and the file stream is closed even if writing fails.
     */
    public void freeze(final File file) throws IOException {
        final OutputStream fileOutputStream = new FileOutputStream(file);
        final BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
        final GZIPOutputStream gos = new GZIPOutputStream(bos);
        try {
            freeze(gos);
        } finally {
            gos.finish();
            gos.flush();
            fileOutputStream.close();
        }

    }

    public void writeExternal(final ObjectOutput output) throws IOException {

        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Reads the externalized layout: a version int, then, when the version is positive, row and
     * column counts, all names, all column classes as objects, a validity flag for every cell, and
     * finally the values of the valid cells, column by column.
     */
    public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
        final int fileVersion = input.readInt();

        // A version of 0 or less reads nothing further and leaves the fields unset.
        if (fileVersion > 0) {
            final int rowCount = input.readInt();
            final int columnCount = input.readInt();

            series = new MutableSeries[columnCount];
            rowIndex = new IntegerUniqueIndex(0, rowCount - 1);

            final String[] names = new String[columnCount];
            final Class[] columnClasses = new Class[columnCount];

            for (int j = 0; j < columnCount; j++) {
                names[j] = input.readUTF();
            }
            // Column classes follow all the names as a separate block, so the two loops must run
            // in this order.
            for (int j = 0; j < columnCount; j++) {
                columnClasses[j] = (Class) input.readObject();
            }

            this.columnIndex = new DefaultUniqueIndex<String>(names);

            // Stored as valid[column][row], but read row by row: the stream lists, for each row,
            // one flag per column.
            final boolean[][] valid = new boolean[columnCount][rowCount];

            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    valid[j][i] = input.readBoolean();
                }
            }

            for (int j = 0; j < columnCount; j++) {
                final String name = names[j];
                final Class columnClass = columnClasses[j];
                final boolean[] validColumn = valid[j];

                // A Double column keeps primitive storage plus the validity array. Invalid cells
                // consume no bytes and stay 0.
                if (columnClass == Double.class) {
                    final double[] columnValues = new double[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            columnValues[i] = input.readDouble();
                        }
                    }
                    series[j] = SeriesFactory.createDouble(columnValues, validColumn);
                } else if (columnClass == Float.class) {
                    final Float[] columnValues = new Float[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            columnValues[i] = input.readFloat();
                        }
                    }
                    series[j] = SeriesFactory.create(columnValues);
                } else if (columnClass == Long.class) {
                    final Long[] columnValues = new Long[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            columnValues[i] = input.readLong();
                        }
                    }
                    series[j] = SeriesFactory.create(columnValues);
                } else if (columnClass == Integer.class) {
                    final int[] columnValues = new int[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            columnValues[i] = input.readInt();
                        }
                    }
                    series[j] = SeriesFactory.createInteger(columnValues, validColumn);
                } else if (columnClass == Short.class) {
                    final Short[] columnValues = new Short[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            columnValues[i] = input.readShort();
                        }
                    }
                    series[j] = SeriesFactory.create(columnValues);
                } else if (columnClass == Byte.class) {
                    final Byte[] columnValues = new Byte[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            columnValues[i] = input.readByte();
                        }
                    }
                    series[j] = SeriesFactory.create(columnValues);
                } else if (columnClass == Boolean.class) {
                    final Boolean[] columnValues = new Boolean[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            columnValues[i] = input.readBoolean();
                        }
                    }
                    series[j] = SeriesFactory.create(columnValues);
                } else if (columnClass == BufferedImage.class) {
                    final BufferedImage[] columnValues = new BufferedImage[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            // The disk cache is turned off for the decode, then the earlier
                            // setting is restored, so the global ImageIO state is left as it was.
                            final boolean useCache = ImageIO.getUseCache();

                            ImageIO.setUseCache(false);

                            final byte[] pngData = (byte[]) input.readObject();
                            final BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(pngData));

                            ImageIO.setUseCache(useCache);

                            columnValues[i] = bufferedImage;
                        }
                    }
                    series[j] = SeriesFactory.create(columnValues);
                } else if (Geometry.class.isAssignableFrom(columnClass)) {
                    final Geometry[] columnValues = new Geometry[rowCount];
                    final WKBReader wkbReader = new WKBReader();
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            final byte[] bytes = (byte[]) input.readObject();
                            try {
                                columnValues[i] = wkbReader.read(bytes);
                            } catch (final ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    series[j] = SeriesFactory.create(columnValues);
                } else if (columnClass == String.class) {
                    // Collects the distinct non-null strings, stopping once the set reaches
                    // Short.MAX_VALUE entries, because then no dictionary encoding is used.
                    final THashSet<String> strings = new THashSet<String>();
                    final String[] values = new String[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            final String value = (String) input.readObject();
                            values[i] = value;

                            if (strings.size() < Short.MAX_VALUE) {
                                strings.add(value);
                            }
                        }
                    }

                    // Fewer than 127 distinct strings gives byte addresses, and fewer than 32767
                    // gives short addresses. Otherwise the plain string array is kept. For
                    // example, 50 distinct values use bytes, 1000 use shorts, and 40000 keep the
                    // array.
                    if (strings.size() < Short.MAX_VALUE) {
                        if (strings.size() < Byte.MAX_VALUE) {
                            // unique[i] is the key at address i, so each stored address indexes
                            // straight into unique.
                            final DefaultUniqueIndex<String> index = new DefaultUniqueIndex<String>(strings, false);
                            final String[] unique = new String[index.getSize()];
                            for (int i = 0; i < unique.length; i++) {
                                unique[i] = index.getKey(i);
                            }

                            final byte[] addresses = new byte[rowCount];
                            for (int i = 0; i < values.length; i++) {
                                final String value = values[i];
                                if (value != null) {
                                    // The address fits in a byte because fewer than 127 keys
                                    // exist. A null cell is stored as -1.
                                    addresses[i] = (byte) index.getAddress(value);
                                } else {
                                    addresses[i] = -1;
                                }
                            }

                            series[j] = SeriesFactory.create(name, unique, addresses);
                        } else {
                            final DefaultUniqueIndex<String> index = new DefaultUniqueIndex<String>(strings, false);
                            final String[] unique = new String[index.getSize()];
                            for (int i = 0; i < unique.length; i++) {
                                unique[i] = index.getKey(i);
                            }

                            // Short addresses cover dictionaries from 127 up to 32766 entries, and
                            // null cells are stored as -1.
                            final short[] addresses = new short[rowCount];
                            for (int i = 0; i < values.length; i++) {
                                final String value = values[i];
                                if (value != null) {
                                    addresses[i] = (short) index.getAddress(value);
                                } else {
                                    addresses[i] = -1;
                                }
                            }
                            series[j] = SeriesFactory.create(name, unique, addresses);
                        }
                    } else {
                        series[j] = SeriesFactory.create(values);
                    }

                } else {

                    // Any other class is read with readObject into an array of that class. An
                    // object of the wrong type raises ArrayStoreException.
                    final Object[] columnValues = (Object[]) Array.newInstance(columnClass, rowCount);
                    for (int i = 0; i < rowCount; i++) {
                        if (validColumn[i]) {
                            columnValues[i] = input.readObject();
                        }
                    }
                    series[j] = SeriesFactory.create(columnValues);
                }
            }
        }
    }

    /**
     * Writes, in order, a header pair, the row and column counts, then for each column its name,
     * its typemap type name and its values. Only Integer columns held as IntegerSeries, Double
     * columns held as DoubleSeries and String columns can be written. Anything else ends in
     * IOException. The given stream is closed at the end.
     */
    @Deprecated
    public void freeze(final OutputStream outputStream) throws IOException {

        final DataOutputStream dos = new DataOutputStream(outputStream);

        // file header
        dos.writeInt(0x2997245);
        dos.writeInt(1);

        // write rows
        dos.writeInt(this.getRowCount());

        // write columns
        dos.writeInt(this.getColumnCount());

        // Columns are written in columns() order. The typemap type name is what the File
        // constructor passes to getBuilder.
        for (final String column : columns()) {
            final Class clazz = getColumnClass(column);

            dos.writeUTF(column);
            dos.writeUTF(DefaultTypemapModel.getInstance().getType(clazz));

            final Series<Integer, V> series = this.series[getColumnAddress(column)];

            // An Integer column not held as an IntegerSeries fails both numeric checks and reaches
            // the final branch, which throws.
            if (clazz == Integer.class && series instanceof IntegerSeries) {
                System.out.println("Writing " + column + " as array of int");
                final IntegerSeries integerSeries = (IntegerSeries) series;
                for (final Integer row : rows()) {
                    dos.writeInt(integerSeries.getInt(row));
                }
            } else if (clazz == Double.class && series instanceof DoubleSeries) {
                final DoubleSeries doubleSeries = (DoubleSeries) series;
                // Writes one double per row, in the order of rows().
                for (final Integer row : rows()) {
                    dos.writeDouble(doubleSeries.getDouble(row));
                }
            } else if (clazz == String.class) {
                // Builds a dictionary of the column's values in row order. The iterator yields
                // every row's value, nulls included, so null can become a key.
                final DefaultUniqueIndex<String> dictionary = new DefaultUniqueIndex<String>(new Iterable<String>() {
                    public Iterator<String> iterator() {
                        return new Iterator<String>() {
                            private Iterator<Integer> iterator = rows().iterator();

                            public boolean hasNext() {
                                return iterator.hasNext();
                            }

                            public String nextString() {
                                return (String) series.get(iterator.next());
                            }

                            public void remove() {
                                throw new UnsupportedOperationException();
                            }

                            public String next() {
                                return nextString();
                            }
                        };
                    }
                }, false);

                final int size = dictionary.getSize();

                // The written count leaves out null, matching the loop below, which writes only
                // the non-null strings.
                dos.writeInt(dictionary.contains(null) ? size - 1 : size);

                for (final String string : dictionary.keys()) {
                    if (string != null) {
                        dos.writeUTF(string);
                    }
                }

                // The address width is chosen from the dictionary size: under 127 entries gives
                // bytes, under 32767 gives shorts, and anything larger gives ints. A null cell is
                // written as -1 in each width.
                if (size < Byte.MAX_VALUE) {
                    System.out.println("Writing " + column + " with dictionary of bytes");

                    for (final Integer row : this.rows()) {
                        final String value = (String) series.get(row);

                        if (value != null) {
                            dos.writeByte(dictionary.getAddress(value));
                        } else {
                            dos.writeByte(-1);
                        }
                    }
                } else if (size < Short.MAX_VALUE) {
                    System.out.println("Writing " + column + " with dictionary of shorts");
                    for (final Integer row : this.rows()) {
                        final String value = (String) series.get(row);

                        if (value != null) {
                            dos.writeShort(dictionary.getAddress(value));
                        } else {
                            dos.writeShort(-1);
                        }
                    }
                } else {
                    System.out.println("Writing " + column + " with dictionary of int");
                    for (final Integer row : this.rows()) {
                        final String value = (String) series.get(row);

                        if (value != null) {
                            dos.writeInt(dictionary.getAddress(value));
                        } else {
                            dos.writeInt(-1);
                        }
                    }
                }
            } else {
                throw new IOException("Cannot freeze column " + column + " of " + clazz.getName());
            }
        }

        // Closing the data stream also closes the stream passed in, so the caller cannot write to
        // it afterwards.
        dos.flush();
        dos.close();
    }

    public DefaultUniqueIndex<String> getColumnIndex() {
        return columnIndex;
    }

    public UniqueIndex<Integer> getRowIndex() {
        return rowIndex;
    }

    /**
     * Column names come back in column index order, the same order as the series array.
     */
    public Iterable<String> columns() {
        return columnIndex.keys();
    }

    /**
     * Every row reports Object as its class, whatever it contains.
     */
    public Class getRowClass(final Integer row) {
        return Object.class;
    }

    /**
     * With assertions off, an unknown column gives address -1 and the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public Class getColumnClass(final String column) {
        final int address = columnIndex.getAddress(column);
        assert address >= 0 : "Could not find column named " + column;
        return series[address].getType();
    }

    public Series<String, ?> getRow(final Integer row) {
        return null;
    }

    /**
     * Returns a new view on each call. The column is resolved when the view is made, so it does
     * not follow later changes to this frame's series array.
     */
    public Series<Integer, V> getColumn(final String column) {
        return new ColumnSeries(column);
    }

    /**
     * Returns null when either key is unknown. The series is read by row address, which equals the
     * key under the default row index.
     */
    public V getValueAt(final Integer row,
                        final String column) {
        final int columnAddress = columnIndex.getAddress(column);
        final int rowAddress = rowIndex.getAddress(row);
        return (rowAddress >= 0 && columnAddress >= 0) ? series[columnAddress].get(rowAddress) : null;
    }

    /**
     * Passes the row key straight to the series, which matches the address only when keys equal
     * positions. A change event is fired after every write.
     */
    public void setValueAt(final Integer row, final String column, final V value) {
        series[columnIndex.getAddress(column)].set(row, value);
        notifyDataFrameChanged(new DataFrameEvent(row, column, false));
    }

    public Iterable<Integer> rows() {
        return rowIndex.keys();
    }

    public Integer getRowKey(final int address) {
        return rowIndex.getKey(address);
    }

    public String getColumnKey(final int address) {
        return columnIndex.getKey(address);
    }

    public int getRowAddress(final Integer row) {
        return rowIndex.getAddress(row);
    }

    public int getColumnAddress(final String column) {
        return columnIndex.getAddress(column);
    }

    public int getRowCount() {
        return rowIndex.getSize();
    }

    public int getColumnCount() {
        return columnIndex.getSize();
    }

    /**
     * Builds a view whose row keys are MultiKeys made from each row's values in the given columns,
     * in row order. The view reuses this frame's column index.
     */
    public MutableDataFrame<MultiKey, String, V> reindexRows(final String... keyColumnNames) {
        return new ReIndexedDataFrame(DefaultDataFrame.this, new ReIndexedDataFrame.ReIndexRecipe<MultiKey, String>() {
            public UniqueIndex<MultiKey> buildRowIndex() {
                int addr = 0;
                // One key per row, placed by row order, so addr ends at getRowCount().
                final MultiKey[] keys = new MultiKey[getRowCount()];

                for (final Integer row : DefaultDataFrame.this.rows()) {
                    final Object[] values = new Object[keyColumnNames.length];
                    int i = 0;
                    for (final String keyColumnName : keyColumnNames) {
                        values[i++] = getValueAt(row, keyColumnName);
                    }
                    keys[addr++] = new MultiKey(values);
                }
                return new DefaultUniqueIndex<MultiKey>(keys);
            }

            public UniqueIndex<String> buildColumnIndex() {
                return DefaultDataFrame.this.columnIndex;
            }
        });
    }

    /**
     * Returns a frame holding all of this frame's series plus one view column. The view reads the
     * given series with a MultiKey built from keyColumnNames for each row. The row index and
     * series are shared, not copied.
     */
    public DataFrame join(final Series series, final String[] keyColumnNames) {

        final MutableSeries[] newSeries = new MutableSeries[getColumnCount() + 1];

        final Object[] keys = new Object[getColumnCount() + 1];
        int i = 0;
        for (final String columnKey : columns()) {
            keys[i] = columnKey;
            newSeries[i] = DefaultDataFrame.this.series[columnIndex.getAddress(columnKey)];
            i++;
        }

        // The new column is named after the given series' name.
        keys[i] = series.getName();
        newSeries[i] = new MultiKeySeries(series, keyColumnNames);
        i++;

        return new DefaultDataFrame(rowIndex, new DefaultUniqueIndex<String>(keys), newSeries);
    }

    /**
     * Adds every column of the other frame as a lookup view. For each row, the value in
     * keyColumnName of this frame is used as the row key into the other frame's column. The
     * existing series and the row index are shared.
     */
    public DataFrame<Integer, String, V> leftJoin(final DataFrame<Object, String, V> dataFrame, final String keyColumnName) {
        final MutableSeries[] newSeries = new MutableSeries[this.getColumnCount() + dataFrame.getColumnCount()];

        final Object[] keys = new Object[this.getColumnCount() + dataFrame.getColumnCount()];

        int i = 0;
        for (final String columnKey : columns()) {
            keys[i] = columnKey;
            newSeries[i] = series[columnIndex.getAddress(columnKey)];
            i++;
        }

        for (final String columnKey : dataFrame.columns()) {
            keys[i] = columnKey;
            Series<Object, V> otherSeries = dataFrame.getColumn(columnKey);
            newSeries[i] = new LookupSeries(otherSeries, keyColumnName);
            i++;
        }

        return new DefaultDataFrame<V>(rowIndex, new DefaultUniqueIndex<String>(keys), newSeries);
    }

    /**
     * Same as the single-key join, but each row's key is a MultiKey built from the values of
     * keyColumnNames, in that order.
     */
    public DataFrame<Integer, String, V> leftJoin(final DataFrame<MultiKey, String, V> dataFrame, final String[] keyColumnNames) {
        final MutableSeries[] newSeries = new MutableSeries[this.getColumnCount() + dataFrame.getColumnCount()];

        final Object[] keys = new Object[this.getColumnCount() + dataFrame.getColumnCount()];

        int i = 0;
        for (final String columnKey : columns()) {
            keys[i] = columnKey;
            newSeries[i] = series[columnIndex.getAddress(columnKey)];
            i++;
        }

        for (final String columnKey : dataFrame.columns()) {
            keys[i] = columnKey;
            Series<MultiKey, V> otherSeries = dataFrame.getColumn(columnKey);
            newSeries[i] = new MultiKeySeries(otherSeries, keyColumnNames);
            i++;
        }

        return new DefaultDataFrame<V>(rowIndex, new DefaultUniqueIndex<String>(keys), newSeries);
    }

    /**
     * Builds a smaller frame. index holds the remaining names, and each kept series is found by
     * name in the old index, so kept[i] matches address i of the new index. The row index and
     * series are shared.
     */
    public DefaultDataFrame<V> removeColumns(final String... columnNames) {
        final DefaultUniqueIndex<String> index = columnIndex.remove(columnNames);
        final MutableSeries<Integer, V>[] kept = new MutableSeries[index.getSize()];
        for (int i = 0; i < kept.length; i++) {
            kept[i] = series[columnIndex.getAddress(index.getKey(i))];
        }
        return new DefaultDataFrame<V>(rowIndex, index, kept);
    }

    /**
     * A read view of one column. When the name is unknown, the view reports a null type, size 0
     * and null values instead of failing.
     */
    private class ColumnSeries extends AbstractSeries<Integer, V> {

        private final String column;
        private final Series<Integer, V> series;

        private ColumnSeries(final String column) {
            assert column != null;

            this.column = column;

            final int columnAddress = columnIndex.getAddress(column);
            if (columnAddress >= 0) {
                series = DefaultDataFrame.this.series[columnAddress];
            } else {
                series = null;
            }
        }

        public Object getName() {
            return column;
        }

        public Class getType() {
            return series != null ? series.getType() : null;
        }

        /**
         * Reads the backing series by row key.
         */
        public V valueAt(Integer row) {
            return series != null ? series.get(row) : null;
        }

        public Integer rowKey(int address) {
            return series != null ? series.getKey(address) : null;
        }

        @Override
        public int size() {
            return series != null ? series.size() : 0;
        }

        public int rowAddress(Integer row) {
            return series.getAddress(row);
        }

        /**
         * Iterates the frame's rows, not the backing series' keys.
         */
        public Iterable<Integer> keys() {
            return rows();
        }

        @Override
        public <L> Series<L, V> reindex(L... keys) {
            return null;
        }

        @Override
        public Series<Integer, V> head(int length) {
            return null;
        }

        @Override
        public Series<Integer, V> tail(int length) {
            return null;
        }

        @Override
        public int getAddress(Integer row) {
            return rowAddress(row);
        }

        @Override
        public Integer getKey(int address) {
            return rowKey(address);
        }

        @Override
        public V get(Integer row) {
            return valueAt(row);
        }
    }

    /**
     * A column whose value at a row is found in another series. This frame's value in the key
     * column is used as the row key there. For example, if row 5 holds "x" in the key column, the
     * result is source.get("x").
     */
    private class LookupSeries extends AbstractSeries<Integer, V> implements MutableSeries<Integer, V> {

        private Series<Object, V> source;
        private String column;

        private LookupSeries(final Series<Object, V> source, final String column) {
            assert source != null;

            this.source = source;
            this.column = column;
        }

        public Object getName() {
            return source.getName();
        }

        public Class getType() {
            return source.getType();
        }

        public V valueAt(Integer row) {
            // Reads the key value from this frame, then looks it up in the source. A row whose key
            // is absent from the source gives whatever the source returns for an unknown key.
            return source.get(DefaultDataFrame.this.getValueAt(row, column));
        }

        public int rowAddress(Integer row) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        public Integer rowKey(int address) {
            return null;
        }

        /**
         * Reports this frame's row count, since the view has one value per row of this frame.
         */
        @Override
        public int size() {
            return DefaultDataFrame.this.getRowCount();
        }

        public void setValue(Integer row, V value) {
            // read-only view: changes are ignored
        }

        /**
         * Keys are this frame's rows, so iterating the view walks the joined frame's rows.
         */
        public Iterable<Integer> keys() {
            return rows();
        }

        public <L> Series<L, V> reindex(L... keys) {
            return null;
        }

        public Series<Integer, V> head(int length) {
            return null;
        }

        public Series<Integer, V> tail(int length) {
            return null;
        }

        @Override
        public int getAddress(Integer row) {
            return rowAddress(row);
        }

        @Override
        public Integer getKey(int address) {
            return rowKey(address);
        }

        @Override
        public V get(Integer row) {
            return valueAt(row);
        }

        @Override
        public void set(Integer row, V value) {
            setValue(row, value);
        }
    }

    /**
     * A column whose value at a row is found in another series keyed by MultiKey. The key is built
     * from this frame's values in the given columns, in the given order, which must match the
     * order used to build the source's keys.
     */
    private class MultiKeySeries extends AbstractSeries<Integer, V> implements MutableSeries<Integer, V> {

        private Series<MultiKey, V> source;
        private String[] columns;

        private MultiKeySeries(final Series<MultiKey, V> source, final String[] columns) {
            assert source != null;

            this.source = source;
            this.columns = columns;
        }

        public Object getName() {
            return source.getName();
        }

        public Class getType() {
            return source.getType();
        }

        /**
         * A new key array is built on every read. For example, with columns {"a", "b"} holding "x"
         * and 7 at a row, the lookup is source.get(new MultiKey(["x", 7])).
         */
        public V valueAt(Integer row) {
            final Object[] values = new Object[columns.length];
            int i = 0;
            for (final String column : columns) {
                values[i++] = DefaultDataFrame.this.getValueAt(row, column);
            }
            return source.get(new MultiKey(values));
        }

        public int rowAddress(Integer row) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        public Integer rowKey(int address) {
            return null;
        }

        @Override
        public int size() {
            // Reports this frame's row count, one value per row.
            return DefaultDataFrame.this.getRowCount();
        }

        public void setValue(Integer row, V value) {
            // read-only view: changes are ignored
        }

        /**
         * Iterates this frame's rows, matching the row index of the joined frame.
         */
        public Iterable<Integer> keys() {
            return rows();
        }

        public <L> Series<L, V> reindex(L... keys) {
            return null;
        }

        public Series<Integer, V> head(int length) {
            return null;
        }

        public Series<Integer, V> tail(int length) {
            return null;
        }

        @Override
        public int getAddress(Integer row) {
            return rowAddress(row);
        }

        @Override
        public Integer getKey(int address) {
            return rowKey(address);
        }

        @Override
        public V get(Integer row) {
            return valueAt(row);
        }

        @Override
        public void set(Integer row, V value) {
            setValue(row, value);
        }
    }
}
