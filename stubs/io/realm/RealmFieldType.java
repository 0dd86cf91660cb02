// Stand-in for Realm Java 4.x (io.realm): the column types the storage stand-in keeps
// (RealmObjectSchema.getFieldType; the migrations compare its name, e.g. "DOUBLE").
package io.realm;

public enum RealmFieldType {
    INTEGER, BOOLEAN, STRING, BINARY, FLOAT, DOUBLE, OBJECT, LIST
}
