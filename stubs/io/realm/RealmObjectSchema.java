// Stand-in for Realm Java 4.x (io.realm.RealmObjectSchema), written from the app's migrations: the
// fields of one class of a DynamicRealm's file, changed in place on every row.
package io.realm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final DynamicRealm realm;
    private final Store.Table table;

    RealmObjectSchema(DynamicRealm realm, Store.Table table) {
        this.realm = realm;
        this.table = table;
    }

    public boolean hasField(String fieldName) {
        return table.fields.containsKey(fieldName);
    }

    /** Adds a field holding its default value (0, false, "", empty bytes; null where nullable). */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        RealmFieldType type = RealmFieldType.ofValueType(fieldType);
        if (type == null) {
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        boolean nullable = !fieldType.isPrimitive();
        boolean indexed = false;
        boolean primaryKey = false;
        for (FieldAttribute a : attributes) {
            if (a == FieldAttribute.REQUIRED) nullable = false;
            else if (a == FieldAttribute.INDEXED) indexed = true;
            else primaryKey = indexed = true;
        }
        add(fieldName, new Store.Field(type, nullable, indexed, null));
        if (primaryKey) addPrimaryKey(fieldName);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        add(fieldName, new Store.Field(RealmFieldType.LIST, false, false, objectSchema.table.name));
        return this;
    }

    private void add(String fieldName, Store.Field f) {
        if (hasField(fieldName)) throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + fieldName);
        table.fields.put(fieldName, f);
        for (Store.Row r : table.rows) r.values.put(fieldName, Store.defaultValue(f));
    }

    public RealmObjectSchema removeField(String fieldName) {
        table.field(fieldName);
        table.fields.remove(fieldName);
        for (Store.Row r : table.rows) r.values.remove(fieldName);
        if (fieldName.equals(table.primaryKey)) table.primaryKey = null;
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        table.field(currentFieldName);
        if (hasField(newFieldName)) throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + newFieldName);
        LinkedHashMap<String, Store.Field> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Store.Field> e : table.fields.entrySet()) {
            fields.put(e.getKey().equals(currentFieldName) ? newFieldName : e.getKey(), e.getValue());
        }
        table.fields.clear();
        table.fields.putAll(fields);
        for (Store.Row r : table.rows) r.values.put(newFieldName, r.values.remove(currentFieldName));
        if (currentFieldName.equals(table.primaryKey)) table.primaryKey = newFieldName;
        return this;
    }

    /** Runs the function on every row of the class. */
    public RealmObjectSchema transform(Function function) {
        for (Store.Row r : new ArrayList<>(table.rows)) function.apply(new DynamicRealmObject(realm, r));
        return this;
    }

    /** A field made required gets its default value in the rows holding null. */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        Store.Field f = table.field(fieldName);
        if (f.type == RealmFieldType.OBJECT || f.type == RealmFieldType.LIST) {
            throw new IllegalArgumentException("Links can't be required: " + fieldName);
        }
        f.nullable = !required;
        if (required) {
            for (Store.Row r : table.rows) if (r.values.get(fieldName) == null) r.values.put(fieldName, Store.defaultValue(f));
        }
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return setRequired(fieldName, !nullable);
    }

    public boolean isRequired(String fieldName) {
        return !table.field(fieldName).nullable;
    }

    public boolean isNullable(String fieldName) {
        return table.field(fieldName).nullable;
    }

    /**
     * This stub only sets the flag, even when the field already has an index, unlike Realm, which
     * throws IllegalStateException for a field that is already indexed.
     */
    public RealmObjectSchema addIndex(String fieldName) {
        table.field(fieldName).indexed = true;
        return this;
    }

    public boolean hasIndex(String fieldName) {
        return table.field(fieldName).indexed;
    }

    /**
     * Existing rows are not checked for duplicate values of the field here, unlike Realm, which
     * refuses to make a field that holds duplicates the primary key.
     */
    public RealmObjectSchema addPrimaryKey(String fieldName) {
        Store.Field f = table.field(fieldName);
        if (table.primaryKey != null) throw new IllegalStateException(table.name + " already has a primary key: " + table.primaryKey);
        table.primaryKey = fieldName;
        f.indexed = true;
        return this;
    }

    public boolean hasPrimaryKey() {
        return table.primaryKey != null;
    }

    public RealmFieldType getFieldType(String fieldName) {
        return table.field(fieldName).type;
    }
}
