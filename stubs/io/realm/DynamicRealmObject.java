// Stand-in for Realm Java 4.x (io.realm.DynamicRealmObject), written from the app's migrations: a
// row read and written by field name (`it["x"]`, `it["x"] = y` in Kotlin); links come back as
// DynamicRealmObjects, numbers are converted to the field's type on write.
package io.realm;

import java.util.List;

/**
 * Reads and writes one stored row by field name.
 */
public class DynamicRealmObject extends RealmObject {
    final BaseRealm realm;
    final Store.Row row;

    DynamicRealmObject(BaseRealm realm, Store.Row row) {
        this.realm = realm;
        this.row = row;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean isValid() {
        return !row.deleted && !realm.closed;
    }

    @Override
    public void deleteFromRealm() {
        realm.deleteRow(row);
    }

    @SuppressWarnings("unchecked")
    public Object get(String fieldName) {
        Store.Field f = row.table.field(fieldName);
        Object v = Store.live(row.values.get(fieldName));
        if (v == null) return null;
        if (f.type == RealmFieldType.OBJECT) return new DynamicRealmObject(realm, (Store.Row) v);
        // A list field comes back as a new unmanaged RealmList, so changing it leaves the row as
        // it was; in Realm Java this list is managed and writes through.
        if (f.type == RealmFieldType.LIST) {
            RealmList<DynamicRealmObject> list = new RealmList<>();
            for (Store.Row r : (List<Store.Row>) v) list.add(new DynamicRealmObject(realm, r));
            return list;
        }
        return v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    public void set(String fieldName, Object value) {
        realm.checkTransaction();
        row.values.put(fieldName, Store.coerce(row.table.field(fieldName), value));
        realm.store.touch(row);
    }

    public int getInt(String fieldName) {
        Number n = (Number) get(fieldName);
        return n == null ? 0 : n.intValue();
    }

    public long getLong(String fieldName) {
        Number n = (Number) get(fieldName);
        return n == null ? 0 : n.longValue();
    }

    public double getDouble(String fieldName) {
        Number n = (Number) get(fieldName);
        return n == null ? 0 : n.doubleValue();
    }

    public String getString(String fieldName) {
        return (String) get(fieldName);
    }

    public byte[] getBlob(String fieldName) {
        return (byte[]) get(fieldName);
    }

    public void setBoolean(String fieldName, boolean value) {
        set(fieldName, value);
    }

    public void setLong(String fieldName, long value) {
        set(fieldName, value);
    }

    public void setString(String fieldName, String value) {
        set(fieldName, value);
    }
}
