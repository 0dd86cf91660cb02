// Stand-in for Realm Java 4.x (io.realm.RealmSchema), written from the app's migrations: the
// classes (tables) of a DynamicRealm's file.
package io.realm;

public class RealmSchema {
    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    /** The class's schema, or null when the file has no such class. */
    public RealmObjectSchema get(String className) {
        Store.Table t = realm.store.tables.get(className);
        return t == null ? null : new RealmObjectSchema(realm, t);
    }

    /**
     * Realm also rejects an empty or overlong class name; this stub doesn't.
     */
    public RealmObjectSchema create(String className) {
        if (realm.store.tables.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        Store.Table t = new Store.Table(className);
        realm.store.tables.put(className, t);
        return new RealmObjectSchema(realm, t);
    }
}
