package com.daltevex.data.type.convert;

import com.daltevex.type.convert.AbstractTypeConverter;

/**
 * Takes columns of byte arrays as they are.
 */
public class ToByteArrayTypeConverter extends AbstractTypeConverter {

    public ToByteArrayTypeConverter() {
        super(byte[].class);
    }

    public Object convert(final Object value) {
        return value instanceof byte[] ? value : null;
    }
}
