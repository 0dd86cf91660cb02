// Stand-in for Realm Java 4.x (io.realm): attributes of RealmObjectSchema.addField.
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
