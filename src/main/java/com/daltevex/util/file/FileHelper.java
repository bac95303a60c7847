package com.daltevex.util.file;

public class FileHelper {

    /**
     * @return the name without its last suffix: "sales.sql" gives "sales"
     */
    public static String removeSuffix(String name) {
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
