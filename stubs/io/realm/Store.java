// Stand-in for Realm Java 4.x (io.realm), written from the app's calls: the one in-memory copy of a
// data file, shared by every Realm/DynamicRealm open on that file.
//
// File format (UTF-8 JSON text, rewritten whole on every commit):
//   {"version": <schema version>,
//    "tables": {"<Class>": {"primaryKey": "<field>" (optional),
//                           "nextKey": <next row key>,
//                           "fields": [{"name", "type" (RealmFieldType name), "nullable", "indexed",
//                                       "target" (linked class, OBJECT/LIST only)}, ...],
//                           "rows": [{"@k": <row key>, "<field>": <value>, ...}, ...]}}}
// Values: INTEGER/FLOAT/DOUBLE numbers, BOOLEAN, STRING, BINARY base64 text, OBJECT the linked
// row's "@k" (or null), LIST an array of "@k"s; null where the field is nullable.
package io.realm;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each file's data as Java objects that every open instance shares, and writes them out as
 * whole-file JSON text through a temporary file, unlike Realm's native binary file format; the
 * schema version, the write lock and the per-row change stamps all live on this one object.
 */
final class Store {

    static final class Field {
        RealmFieldType type;
        boolean nullable;
        boolean indexed;
        String target;

        Field(RealmFieldType type, boolean nullable, boolean indexed, String target) {
            this.type = type;
            this.nullable = nullable;
            this.indexed = indexed;
            this.target = target;
        }
    }

    static final class Row {
        final Table table;
        final long key;
        final HashMap<String, Object> values = new HashMap<>();
        boolean deleted;
        long mod;

        Row(Table table, long key) {
            this.table = table;
            this.key = key;
        }
    }

    static final class Table {
        final String name;
        String primaryKey;
        long nextKey = 1;
        final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        final ArrayList<Row> rows = new ArrayList<>();
        final HashMap<Long, Row> byKey = new HashMap<>();

        Table(String name) {
            this.name = name;
        }

        Row add(long key) {
            Row r = new Row(this, key);
            nextKey = Math.max(nextKey, key + 1);
            for (Map.Entry<String, Field> e : fields.entrySet()) r.values.put(e.getKey(), defaultValue(e.getValue()));
            rows.add(r);
            byKey.put(key, r);
            return r;
        }

        Row findPrimaryKey(Object value) {
            for (Row r : rows) {
                if (RealmQuery.same(r.values.get(primaryKey), value)) return r;
            }
            return null;
        }

        void remove(Row r) {
            r.deleted = true;
            rows.remove(r);
            byKey.remove(r.key);
        }

        Field field(String name) {
            Field f = fields.get(name);
            if (f == null) throw new IllegalArgumentException("Field '" + name + "' does not exist in '" + this.name + "'.");
            return f;
        }
    }

    static final HashMap<String, Store> OPEN = new HashMap<>();

    final File file;
    long version;
    final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    final ArrayList<BaseRealm> instances = new ArrayList<>();
    /** Model classes whose table has been brought in line with the class (Realm.table). */
    final java.util.HashSet<Class<?>> aligned = new java.util.HashSet<>();
    int users;
    long commits;
    long mods;
    Thread owner;

    private Store(File file) {
        this.file = file;
    }

    /** The shared store of the configuration's file: loaded, copied from the asset or created. */
    static Store acquire(RealmConfiguration c, boolean create) throws FileNotFoundException {
        synchronized (Store.class) {
            File f = c.file();
            String path = f.getAbsolutePath();
            Store s = OPEN.get(path);
            if (s == null) {
                s = new Store(f);
                if (!f.exists() && c.assetFile != null) copyAsset(c.assetFile, f);
                if (f.exists()) {
                    s.load();
                } else if (create) {
                    s.version = c.schemaVersion;
                    s.save();
                } else {
                    throw new FileNotFoundException(path);
                }
                OPEN.put(path, s);
            }
            s.users++;
            return s;
        }
    }

    void release() {
        synchronized (Store.class) {
            if (--users == 0) OPEN.remove(file.getAbsolutePath());
        }
    }

    private static void copyAsset(String asset, File target) {
        Context context = Realm.context;
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(target)) {
            out.write(readAll(in));
        } catch (IOException e) {
            throw new IllegalStateException("Could not copy the asset file " + asset, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // --- locking: a transaction's thread owns the store; other threads wait for its commit ---

    /** Call holding the store's monitor. */
    void await() {
        while (owner != null && owner != Thread.currentThread()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    synchronized void begin() {
        await();
        if (owner != null) throw new IllegalStateException("The Realm is already in a write transaction.");
        owner = Thread.currentThread();
    }

    synchronized void end() {
        owner = null;
        notifyAll();
    }

    /** Saves the file and lets every open instance catch up (see BaseRealm.refresh). */
    void commit() {
        synchronized (this) {
            save();
            commits++;
        }
        for (BaseRealm r : new ArrayList<>(instances)) r.committed();
    }

    void rollback() {
        synchronized (this) {
            load();
            commits++;
        }
        for (BaseRealm r : new ArrayList<>(instances)) r.committed();
    }

    void touch(Row r) {
        r.mod = ++mods;
    }

    Table table(String name) {
        Table t = tables.get(name);
        if (t == null) throw new IllegalArgumentException("Class '" + name + "' is not in the file " + file.getName() + ".");
        return t;
    }

    Row row(String table, long key) {
        Table t = tables.get(table);
        return t == null ? null : t.byKey.get(key);
    }

    static Object defaultValue(Field f) {
        if (f.type == RealmFieldType.LIST) return new ArrayList<Row>();
        if (f.nullable || f.type == RealmFieldType.OBJECT) return null;
        switch (f.type) {
            case INTEGER: return 0L;
            case BOOLEAN: return false;
            case FLOAT: return 0f;
            case DOUBLE: return 0d;
            case STRING: return "";
            default: return new byte[0];
        }
    }

    /** Converts an app value into the stored form of the field (numbers widened, links as rows). */
    static Object coerce(Field f, Object value) {
        if (value == null) return f.type == RealmFieldType.LIST ? new ArrayList<Row>() : null;
        switch (f.type) {
            case INTEGER: return ((Number) value).longValue();
            case FLOAT: return ((Number) value).floatValue();
            case DOUBLE: return ((Number) value).doubleValue();
            case OBJECT: return ((DynamicRealmObject) value).row;
            case LIST:
                ArrayList<Row> rows = new ArrayList<>();
                for (Object o : (List<?>) value) rows.add(((DynamicRealmObject) o).row);
                return rows;
            case BINARY: return ((byte[]) value).clone();
            default: return value;
        }
    }

    /** The link without deleted rows: an OBJECT's row or null, a LIST's live rows. */
    @SuppressWarnings("unchecked")
    static Object live(Object stored) {
        if (stored instanceof Row) return ((Row) stored).deleted ? null : stored;
        if (stored instanceof List) {
            ArrayList<Row> out = new ArrayList<>();
            for (Row r : (List<Row>) stored) if (!r.deleted) out.add(r);
            return out;
        }
        return stored;
    }

    // --- the file ---

    private void load() {
        try {
            JSONObject o;
            try (InputStream in = new FileInputStream(file)) {
                o = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            }
            tables.clear();
            aligned.clear();
            version = o.getLong("version");
            JSONObject ts = o.getJSONObject("tables");
            HashMap<Row, JSONObject> json = new HashMap<>();
            for (Iterator<String> it = ts.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject jt = ts.getJSONObject(name);
                Table t = new Table(name);
                tables.put(name, t);
                if (jt.has("primaryKey")) t.primaryKey = jt.getString("primaryKey");
                JSONArray fs = jt.getJSONArray("fields");
                for (int i = 0; i < fs.length(); i++) {
                    JSONObject f = fs.getJSONObject(i);
                    t.fields.put(f.getString("name"), new Field(RealmFieldType.valueOf(f.getString("type")),
                            f.optBoolean("nullable"), f.optBoolean("indexed"), f.has("target") ? f.getString("target") : null));
                }
                JSONArray rows = jt.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject jr = rows.getJSONObject(i);
                    json.put(t.add(jr.getLong("@k")), jr);
                }
                t.nextKey = Math.max(t.nextKey, jt.optLong("nextKey", 1));
            }
            for (Map.Entry<Row, JSONObject> e : json.entrySet()) {
                Row r = e.getKey();
                JSONObject jr = e.getValue();
                for (Map.Entry<String, Field> fe : r.table.fields.entrySet()) {
                    if (jr.has(fe.getKey())) r.values.put(fe.getKey(), decode(fe.getValue(), jr.get(fe.getKey())));
                }
            }
        } catch (IOException | JSONException e) {
            // Any unreadable or malformed file ends as IllegalStateException here, where Realm
            // reports a file it cannot open with RealmFileException.
            throw new IllegalStateException("Not a valid data file: " + file, e);
        }
    }

    private Object decode(Field f, Object j) {
        if (j == JSONObject.NULL) return f.type == RealmFieldType.LIST ? new ArrayList<Row>() : null;
        switch (f.type) {
            case INTEGER: return ((Number) j).longValue();
            case FLOAT: return ((Number) j).floatValue();
            case DOUBLE: return ((Number) j).doubleValue();
            case BINARY: return Base64.decode((String) j, Base64.NO_WRAP);
            case OBJECT: return table(f.target).byKey.get(((Number) j).longValue());
            case LIST:
                ArrayList<Row> rows = new ArrayList<>();
                JSONArray a = (JSONArray) j;
                for (int i = 0; i < a.length(); i++) {
                    Row r = table(f.target).byKey.get(a.optLong(i));
                    if (r != null) rows.add(r);
                }
                return rows;
            default: return j;
        }
    }

    @SuppressWarnings("unchecked")
    void save() {
        try {
            JSONObject ts = new JSONObject();
            for (Table t : tables.values()) {
                JSONObject jt = new JSONObject();
                if (t.primaryKey != null) jt.put("primaryKey", t.primaryKey);
                jt.put("nextKey", t.nextKey);
                JSONArray fs = new JSONArray();
                for (Map.Entry<String, Field> e : t.fields.entrySet()) {
                    Field f = e.getValue();
                    JSONObject jf = new JSONObject().put("name", e.getKey()).put("type", f.type.name())
                            .put("nullable", f.nullable).put("indexed", f.indexed);
                    if (f.target != null) jf.put("target", f.target);
                    fs.put(jf);
                }
                jt.put("fields", fs);
                JSONArray rows = new JSONArray();
                for (Row r : t.rows) {
                    JSONObject jr = new JSONObject().put("@k", r.key);
                    for (Map.Entry<String, Field> e : t.fields.entrySet()) {
                        Object v = live(r.values.get(e.getKey()));
                        Object j;
                        if (v == null) j = JSONObject.NULL;
                        else if (v instanceof Row) j = ((Row) v).key;
                        else if (v instanceof List) {
                            JSONArray a = new JSONArray();
                            for (Row l : (List<Row>) v) a.put(l.key);
                            j = a;
                        } else if (v instanceof byte[]) j = Base64.encodeToString((byte[]) v, Base64.NO_WRAP);
                        else j = v;
                        jr.put(e.getKey(), j);
                    }
                    rows.put(jr);
                }
                jt.put("rows", rows);
                ts.put(t.name, jt);
            }
            String text = new JSONObject().put("version", version).put("tables", ts).toString();
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new IOException("Could not replace " + file);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    /** Realm.compactRealm: rewrites the file in its plainest form. */
    static boolean compact(RealmConfiguration c) {
        try {
            Store s = acquire(c, false);
            try {
                synchronized (s) {
                    s.await();
                    // This only rewrites the JSON text, and it does so even while other instances
                    // hold the file open, whereas Realm's compactRealm expects the file not to be
                    // open.
                    s.save();
                }
            } finally {
                s.release();
            }
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /** Runs a migration on the file's DynamicRealm in one write transaction, then stores the new version. */
    void migrate(RealmConfiguration c, RealmMigration migration) {
        begin();
        try {
            DynamicRealm d = new DynamicRealm(c, this);
            try {
                if (migration != null) migration.migrate(d, version, c.schemaVersion);
                // A configured schema version lower than the file's leaves the file's higher
                // version in place here, whereas Realm refuses to open such a file and throws
                // IllegalArgumentException.
                version = Math.max(version, c.schemaVersion);
            } catch (RuntimeException e) {
                synchronized (this) {
                    load();
                }
                throw e;
            } finally {
                d.close();
            }
            commit();
        } finally {
            end();
        }
    }
}
