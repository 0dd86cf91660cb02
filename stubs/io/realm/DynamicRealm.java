// Stand-in for Realm Java 4.x (io.realm.DynamicRealm), written from the app's migrations: the
// untyped view of a file that a RealmMigration gets, inside the migration's write transaction.
package io.realm;

public class DynamicRealm extends BaseRealm {
    private final RealmSchema schema = new RealmSchema(this);

    DynamicRealm(RealmConfiguration configuration, Store store) {
        super(configuration, store, false);
        inTransaction = true;
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        check();
        return new RealmQuery<>(this, null, store.table(className).name);
    }

    @Override
    @SuppressWarnings("unchecked")
    <E extends RealmModel> E element(Class<E> clazz, Store.Row row) {
        return (E) new DynamicRealmObject(this, row);
    }

    @Override
    public void close() {
        closed = true;
    }
}
