// Stand-in for Realm Java 4.x (io.realm): the column types the storage stand-in keeps
// (RealmObjectSchema.getFieldType; the migrations compare its name, e.g. "DOUBLE").
package io.realm;

public enum RealmFieldType {
    /**
     * Realm also has DATE and other types that are missing here.
     */
    INTEGER, BOOLEAN, STRING, BINARY, FLOAT, DOUBLE, OBJECT, LIST;

    /** The column type of a plain value of Java type t, or null when t is no plain value. */
    static RealmFieldType ofValueType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class) {
            return INTEGER;
        } else if (t == boolean.class || t == Boolean.class) {
            return BOOLEAN;
        } else if (t == double.class || t == Double.class) {
            return DOUBLE;
        } else if (t == float.class || t == Float.class) {
            return FLOAT;
        } else if (t == String.class) {
            return STRING;
        } else if (t == byte[].class) {
            return BINARY;
        }
        return null;
    }
}
