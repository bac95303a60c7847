package com.daltevex.data.typemap;

/**
 * Names the column types and builds values of a named type from text.
 */
public interface TypemapModel {

    interface Builder {
        Class getType();

        Object build(String text) throws Exception;
    }

    Builder getBuilder(String typeName) throws Exception;

    String getType(Class type);
}
