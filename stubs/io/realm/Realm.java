// Stand-in for Realm Java 4.x (io.realm.Realm), written from the app's calls: a typed view of one
// data file (see Store for the file format, BaseRealm for threads and live results).
//
// Managed objects are plain instances of the model classes, materialised by reflection, one per row
// and instance (so `results[i]` gives the same object each time and List.indexOf works). Their fields
// are written back to the file when the transaction commits (and before any query, copy or delete made
// inside it): only the fields whose value changed since the object was last filled, so set fields of
// managed objects between beginTransaction/commitTransaction as with Realm. A link or list element that
// is not in the file yet is copied in (or updated by primary key). After every commit the instance
// fills its objects again from the file, so they show what other instances wrote.
//
// Schema: a file whose stored version is older than the configuration's runs the configuration's
// migration (RealmMigration on a DynamicRealm) and stores the new version; a newer one is refused.
// When a model class is first used on a file, its table is brought in line with the class: a missing
// table, field or primary key is added (a field holding the model class's default value). Every configuration covers
// all model classes; modules are not checked.
package io.realm;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm extends BaseRealm {

    public interface Transaction {
        void execute(Realm realm);
    }

    static Context context;

    private static final ThreadLocal<HashMap<String, Realm>> LOCAL = new ThreadLocal<HashMap<String, Realm>>() {
        @Override
        protected HashMap<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };

    private int references = 1;
    private final HashMap<String, RealmObject> objects = new HashMap<>();

    private Realm(RealmConfiguration configuration, Store store) {
        super(configuration, store, true);
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        Realm.context = app != null ? app : context;
    }

    /** The thread's instance for the file (counted: each getInstance needs a close). */
    public static Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.file().getAbsolutePath();
        Realm realm = LOCAL.get().get(path);
        if (realm != null && !realm.closed) {
            realm.references++;
            return realm;
        }
        Store store;
        try {
            store = Store.acquire(configuration, true);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
        try {
            long version;
            synchronized (store) {
                store.await();
                version = store.version;
            }
            if (version > configuration.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + configuration.schemaVersion
                        + " is less than last set version " + version + ".");
            }
            if (version < configuration.schemaVersion) {
                // Realm throws RealmMigrationNeededException here, but this stub throws
                // IllegalStateException, so a catch written for the Realm type does not see it.
                if (configuration.migration == null) {
                    throw new IllegalStateException("Migration is required: " + path + " is at version " + version
                            + ", the configuration at " + configuration.schemaVersion + ".");
                }
                store.migrate(configuration, configuration.migration);
            }
        } catch (RuntimeException e) {
            store.release();
            throw e;
        }
        realm = new Realm(configuration, store);
        LOCAL.get().put(path, realm);
        return realm;
    }

    /** Runs the migration on the file from its stored version to the configuration's, then stores the newer one. */
    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration) throws FileNotFoundException {
        Store store = Store.acquire(configuration, false);
        try {
            store.migrate(configuration, migration);
        } finally {
            store.release();
        }
    }

    /** Rewrites the file in its plainest form; false when there is no file. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return Store.compact(configuration);
    }

    @Override
    public void close() {
        if (closed || --references > 0) return;
        if (inTransaction) cancelTransaction();
        if (LOCAL.get().get(getPath()) == this) LOCAL.get().remove(getPath());
        detach();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        check();
        refreshIfStale();
        return new RealmQuery<>(this, clazz, table(ModelInfo.of(clazz)).name);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return copyIn(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        if (ModelInfo.of(object.getClass()).pk == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey to update by.");
        }
        return copyIn(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        ArrayList<E> out = new ArrayList<>();
        for (E o : objects) out.add(copyToRealmOrUpdate(o));
        return out;
    }

    /** A detached deep copy of a managed object. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        check();
        if (!(object instanceof RealmObject) || ((RealmObject) object).proxyRealm != this || !((RealmObject) object).isValid()) {
            throw new IllegalArgumentException("Only valid managed objects of this Realm can be copied from it.");
        }
        flush();
        return (E) detach(object, new IdentityHashMap<Object, Object>());
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkTransaction();
        flush();
        synchronized (store) {
            Store.Table t = table(ModelInfo.of(clazz));
            for (Store.Row r : new ArrayList<>(t.rows)) t.remove(r);
        }
        refill();
    }

    // --- internals ---

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyIn(E object, boolean update) {
        checkTransaction();
        flush();
        Store.Row row;
        synchronized (store) {
            row = copy(object, update, new IdentityHashMap<Object, Store.Row>());
        }
        refill();
        return (E) element((Class<E>) object.getClass(), row);
    }

    /** The file's table for a model class, brought in line with the class on first use. */
    Store.Table table(ModelInfo mi) {
        synchronized (store) {
            store.await();
            Store.Table t = store.tables.get(mi.table);
            if (t != null && store.aligned.contains(mi.cls)) return t;
            store.aligned.add(mi.cls);
            boolean changed = false;
            if (t == null) {
                t = new Store.Table(mi.table);
                store.tables.put(mi.table, t);
                changed = true;
            }
            Object sample = null;
            // A field the file lacks is added to every row without any migration. Realm instead
            // refuses to open the file with RealmMigrationNeededException until a migration adds
            // the field.
            for (ModelInfo.Prop p : mi.props) {
                if (t.fields.containsKey(p.name)) continue;
                Store.Field f = p.def();
                t.fields.put(p.name, f);
                if (sample == null) sample = mi.newInstance();
                boolean link = p.type == RealmFieldType.OBJECT || p.type == RealmFieldType.LIST;
                for (Store.Row r : t.rows) r.values.put(p.name, link ? Store.defaultValue(f) : p.toStored(p.get(sample)));
                changed = true;
            }
            if (t.primaryKey == null && mi.pk != null) {
                t.primaryKey = mi.pk.name;
                changed = true;
            }
            for (ModelInfo.Prop p : mi.props) if (p.target != null) table(ModelInfo.of(p.target));
            if (changed && store.owner == null) store.save();
            return t;
        }
    }

    Store.Row rowOf(RealmObject o) {
        if (o.proxyRealm != this || closed) return null;
        synchronized (store) {
            return store.row(o.proxyTable, o.proxyKey);
        }
    }

    void deleteObject(RealmObject o) {
        Store.Row r = rowOf(o);
        if (r == null) throw new IllegalStateException("The object is not valid: deleted or its Realm is closed.");
        deleteRow(r);
    }

    @Override
    @SuppressWarnings("unchecked")
    <E extends RealmModel> E element(Class<E> clazz, Store.Row row) {
        synchronized (store) {
            String k = row.table.name + ':' + row.key;
            // There is one object per row and instance, so the same row yields the same object
            // while the row exists. Realm builds a new proxy on each access and compares proxies
            // with equals.
            RealmObject o = objects.get(k);
            if (o == null) {
                ModelInfo mi = ModelInfo.of(clazz);
                o = (RealmObject) mi.newInstance();
                o.proxyRealm = this;
                o.proxyTable = row.table.name;
                o.proxyKey = row.key;
                objects.put(k, o);
                fill(o, mi, row);
            }
            return (E) o;
        }
    }

    @SuppressWarnings("unchecked")
    private void fill(RealmObject o, ModelInfo mi, Store.Row row) {
        Object[] snapshot = new Object[mi.props.size()];
        for (int i = 0; i < snapshot.length; i++) {
            ModelInfo.Prop p = mi.props.get(i);
            Object s = Store.live(row.values.get(p.name));
            if (p.type == RealmFieldType.OBJECT) {
                snapshot[i] = s == null ? null : ((Store.Row) s).key;
                p.set(o, s == null ? null : element((Class<RealmModel>) p.target, (Store.Row) s));
            } else if (p.type == RealmFieldType.LIST) {
                RealmList<RealmModel> list = (RealmList<RealmModel>) p.get(o);
                if (list == null) {
                    list = new RealmList<>();
                    p.set(o, list);
                }
                list.clear();
                ArrayList<Long> keys = new ArrayList<>();
                if (s != null) {
                    for (Store.Row r : (List<Store.Row>) s) {
                        keys.add(r.key);
                        list.add(element((Class<RealmModel>) p.target, r));
                    }
                }
                snapshot[i] = keys;
            } else {
                snapshot[i] = s;
                p.set(o, p.toJava(s));
            }
        }
        o.proxySnapshot = snapshot;
    }

    @Override
    void refill() {
        synchronized (store) {
            for (Map.Entry<String, RealmObject> e : new ArrayList<>(objects.entrySet())) {
                RealmObject o = e.getValue();
                Store.Row r = store.row(o.proxyTable, o.proxyKey);
                if (r == null) objects.remove(e.getKey());
                else fill(o, ModelInfo.of(o.getClass()), r);
            }
        }
    }

    private Long keyOf(Object o) {
        if (!(o instanceof RealmObject)) return null;
        Store.Row r = rowOf((RealmObject) o);
        return r == null ? null : r.key;
    }

    @Override
    void flush() {
        // Fields set outside a transaction are not written and raise no error. Realm throws
        // IllegalStateException as soon as a managed field is set outside a write transaction.
        if (!inTransaction) return;
        synchronized (store) {
            IdentityHashMap<Object, Store.Row> done = new IdentityHashMap<>();
            for (RealmObject o : new ArrayList<>(objects.values())) {
                Store.Row row = store.row(o.proxyTable, o.proxyKey);
                if (row == null) continue;
                ModelInfo mi = ModelInfo.of(o.getClass());
                boolean wrote = false;
                for (int i = 0; i < mi.props.size(); i++) {
                    ModelInfo.Prop p = mi.props.get(i);
                    Object value = p.get(o);
                    Object before = o.proxySnapshot[i];
                    Object stored;
                    if (p.type == RealmFieldType.OBJECT) {
                        Long key = value == null ? null : keyOf(value);
                        if (value == null ? before == null : key != null && key.equals(before)) continue;
                        Store.Row link = value == null ? null : copy(value, true, done);
                        stored = link;
                        o.proxySnapshot[i] = link == null ? null : link.key;
                    } else if (p.type == RealmFieldType.LIST) {
                        ArrayList<Long> keys = new ArrayList<>();
                        List<?> list = (List<?>) value;
                        if (list != null) for (Object e : list) keys.add(keyOf(e));
                        if (!keys.contains(null) && keys.equals(before)) continue;
                        ArrayList<Store.Row> links = new ArrayList<>();
                        keys.clear();
                        if (list != null) {
                            for (Object e : list) {
                                Store.Row link = copy(e, true, done);
                                links.add(link);
                                keys.add(link.key);
                            }
                        }
                        stored = links;
                        o.proxySnapshot[i] = keys;
                    } else {
                        stored = p.toStored(value);
                        if (stored instanceof byte[] && before instanceof byte[]
                                ? Arrays.equals((byte[]) stored, (byte[]) before)
                                : stored == null ? before == null : stored.equals(before)) continue;
                        o.proxySnapshot[i] = stored;
                    }
                    row.values.put(p.name, stored);
                    wrote = true;
                }
                if (wrote) store.touch(row);
            }
        }
    }

    /** Copies an object graph into the file; objects with a primary key already there are updated (or refused). */
    private Store.Row copy(Object o, boolean update, IdentityHashMap<Object, Store.Row> done) {
        if (o instanceof RealmObject) {
            Store.Row r = rowOf((RealmObject) o);
            if (r != null) return r;
        }
        Store.Row r = done.get(o);
        if (r != null) return r;
        ModelInfo mi = ModelInfo.of(o.getClass());
        Store.Table t = table(mi);
        if (mi.pk != null) {
            Object pk = mi.pk.toStored(mi.pk.get(o));
            r = t.findPrimaryKey(pk);
            if (r != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + pk + " (" + mi.table + ")");
            }
        }
        if (r == null) r = t.add(t.nextKey);
        done.put(o, r);
        for (ModelInfo.Prop p : mi.props) {
            Object value = p.get(o);
            if (p.type == RealmFieldType.OBJECT) {
                r.values.put(p.name, value == null ? null : copy(value, update, done));
            } else if (p.type == RealmFieldType.LIST) {
                ArrayList<Store.Row> links = new ArrayList<>();
                if (value != null) for (Object e : (List<?>) value) links.add(copy(e, update, done));
                r.values.put(p.name, links);
            } else {
                r.values.put(p.name, p.toStored(value));
            }
        }
        store.touch(r);
        return r;
    }

    @SuppressWarnings("unchecked")
    private Object detach(Object o, IdentityHashMap<Object, Object> done) {
        if (o == null) return null;
        Object c = done.get(o);
        if (c != null) return c;
        ModelInfo mi = ModelInfo.of(o.getClass());
        c = mi.newInstance();
        done.put(o, c);
        for (ModelInfo.Prop p : mi.props) {
            Object value = p.get(o);
            if (p.type == RealmFieldType.OBJECT) {
                p.set(c, detach(value, done));
            } else if (p.type == RealmFieldType.LIST) {
                RealmList<RealmModel> list = new RealmList<>();
                if (value != null) for (Object e : (List<?>) value) list.add((RealmModel) detach(e, done));
                p.set(c, list);
            } else {
                p.set(c, value instanceof byte[] ? ((byte[]) value).clone() : value);
            }
        }
        return c;
    }
}
