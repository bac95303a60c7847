/*
 * Parses the file with an order-keeping tokener, takes the array under the root's data key, and
 * builds one row per element, with the union of all keys as the columns. Values then pass three
 * steps in order: each number becomes Integer when whole and Double otherwise, then a column
 * holding any Double turns all its numbers to Double, then each column runs through an
 * AutoConverter with Boolean and Date converters. createTableModel sets the classes from the
 * values left.
 */
package com.daltevex.data.source;

import com.daltevex.data.type.convert.ToDateTypeConverter;
import com.daltevex.type.convert.AutoConverter;
import com.daltevex.type.convert.ToBooleanTypeConverter;
import com.daltevex.type.convert.TypeConverter;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.TableModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads the {"data": [ {...}, ... ]} form that JSONDataFrameWriter writes: one row per object,
 * the names in first-seen order. A column of whole numbers in int range is Integer, another
 * column of numbers Double, a text column of booleans or dates Boolean or Date.
 */
public class JSONDataSource extends FileDataSource {

    public JSONDataSource(URL url) {
        super(url);
    }

    public TableModel load(Component parent) throws IOException, SQLException {
        final Object root;
        try (Reader reader = new InputStreamReader(open(parent), StandardCharsets.UTF_8)) {
            // With this tokener the root and the records are LinkedHashMaps, so root instanceof
            // Map holds and the order of keys fixes the order of columns.
            root = new OrderedTokener(reader).nextValue();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        final Object data = root instanceof Map ? ((Map) root).get("data") : null;
        if (!(data instanceof JSONArray)) {
            throw new IOException("No \"data\" array in " + url);
        }

        final List<Map> records = new ArrayList<Map>();
        final Set<String> keys = new LinkedHashSet<String>();
        for (Object record : (JSONArray) data) {
            records.add((Map) record);
            // A key first seen in a later record is appended after the earlier ones, and a record
            // lacking a key gets null in that column.
            keys.addAll(((Map) record).keySet());
        }
        final String[] names = keys.toArray(new String[0]);

        final List<Object[]> rows = new ArrayList<Object[]>();
        for (Map record : records) {
            final Object[] row = new Object[names.length];
            for (int j = 0; j < names.length; j++) {
                Object value = record.get(names[j]);
                if (value instanceof Number) {
                    final double d = ((Number) value).doubleValue();
                    // 3.0 and 3 both become Integer 3 and 2.5 stays Double; 1e10 casts to
                    // 2147483647, which differs from d, so it stays Double.
                    value = d == (int) d ? (Object) (int) d : (Object) d;
                }
                // JSON null arrives as JSONObject.NULL, a non-null marker, and is stored as null
                // here.
                row[j] = value == JSONObject.NULL ? null : value;
            }
            rows.add(row);
        }

        // A column mixing whole numbers and decimals is Double
        for (int j = 0; j < names.length; j++) {
            // For 1, 2.5, null the column becomes 1.0, 2.5, null; a column holding any non-number,
            // such as text, keeps its values unchanged.
            boolean decimals = false;
            boolean numbers = true;
            for (Object[] row : rows) {
                decimals |= row[j] instanceof Double;
                numbers &= row[j] == null || row[j] instanceof Number;
            }
            for (int i = 0; decimals && numbers && i < rows.size(); i++) {
                final Object[] row = rows.get(i);
                row[j] = row[j] == null ? null : (Object) ((Number) row[j]).doubleValue();
            }
        }
        // JSONDataFrameWriter quotes dates and booleans: a text column of them reads back as such
        final AutoConverter converter = new AutoConverter(new ToBooleanTypeConverter(), new ToDateTypeConverter());
        for (int j = 0; j < names.length; j++) {
            final int column = j;
            converter.convert(new TypeConverter.Input() {
                public Class getType() {
                    return String.class;
                }

                public Object get(int row) {
                    // Input reads the shared row arrays directly, so each value the converter sets
                    // through Output replaces the cell in place.
                    return rows.get(row)[column];
                }

                public int size() {
                    return rows.size();
                }
            }, new TypeConverter.Output() {
                // The reported type is not kept, because createTableModel derives each class from
                // the converted values.
                public void setType(Class type) {
                }

                public void set(int row, Object value) {
                    rows.get(row)[column] = value;
                }
            });
        }
        return createTableModel(names, rows);
    }

    /**
     * Reads JSON objects as maps that keep the order of their keys.
     */
    private static class OrderedTokener extends JSONTokener {

        OrderedTokener(Reader reader) {
            super(reader);
        }

        @Override
        public Object nextValue() throws JSONException {
            // Only objects are parsed here; anything else goes back to JSONTokener, while keys and
            // values still come through nextClean and this nextValue.
            if (nextClean() != '{') {
                back();
                return super.nextValue();
            }
            final Map<String, Object> object = new LinkedHashMap<String, Object>();
            // Commas are skipped rather than required, and members are read until the closing
            // brace.
            for (char c = nextClean(); c != '}'; c = nextClean()) {
                if (c != ',') {
                    back();
                    final String key = super.nextValue().toString();
                    if (nextClean() != ':') {
                        throw syntaxError("Expected a ':' after a key");
                    }
                    // Values come from this same method, so objects nested inside an object keep
                    // their key order too.
                    object.put(key, nextValue());
                }
            }
            return object;
        }
    }
}
