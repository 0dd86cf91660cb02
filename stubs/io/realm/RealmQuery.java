// Stand-in for Realm Java 4.x (io.realm.RealmQuery), written from the app's calls. Conditions are
// joined by AND; or() starts an alternative group. A field may be a path through links ("tags.name"):
// the condition holds when any linked value matches. String matching is case-sensitive. Sorting puts
// nulls first (ascending); equal values keep the file's order.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmModel> {

    private interface Condition {
        boolean test(Object value);
    }

    private static final class Term {
        final String[] path;
        final Condition condition;

        Term(String[] path, Condition condition) {
            this.path = path;
            this.condition = condition;
        }
    }

    final BaseRealm realm;
    final Class<E> clazz;
    private final String table;
    private final ArrayList<ArrayList<Term>> groups = new ArrayList<>();

    RealmQuery(BaseRealm realm, Class<E> clazz, String table) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = table;
        groups.add(new ArrayList<Term>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    private RealmQuery<E> equal(String fieldName, final Object value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object v) {
                return same(v, value);
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, final String value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object v) {
                return v instanceof String && ((String) v).contains(value);
            }
        });
    }

    /** An empty list, string or byte array. */
    public RealmQuery<E> isEmpty(String fieldName) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(Object v) {
                return v instanceof List ? ((List<?>) v).isEmpty()
                        : v instanceof String ? ((String) v).isEmpty()
                        : v instanceof byte[] && ((byte[]) v).length == 0;
            }
        });
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Term>());
        return this;
    }

    public long count() {
        return run(null, null).size();
    }

    /** The largest value of a number field among the matches, or null when there is none. */
    public Number max(String fieldName) {
        Store.Field f;
        synchronized (realm.store) {
            f = realm.store.table(table).field(fieldName);
        }
        if (f.type != RealmFieldType.INTEGER && f.type != RealmFieldType.DOUBLE && f.type != RealmFieldType.FLOAT) {
            throw new IllegalArgumentException("max() needs a number field: " + fieldName);
        }
        Object best = null;
        for (Store.Row r : run(null, null)) {
            Object v = r.values.get(fieldName);
            if (v != null && (best == null || compare(v, best) > 0)) best = v;
        }
        return (Number) best;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, null, false);
    }

    public E findFirst() {
        List<Store.Row> rows = run(null, null);
        return rows.isEmpty() ? null : realm.element(clazz, rows.get(0));
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAllSorted(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, this, fieldName, sortOrder, false);
    }

    /** Results that are empty (isLoaded() false) until the query has run on the thread's looper; the listeners then run once. */
    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, this, fieldName, sortOrder, true);
    }

    // --- internals ---

    private RealmQuery<E> add(String fieldName, Condition condition) {
        // Only the field's existence and the links along the path are checked, not the field's
        // type. A value of the wrong type therefore matches no row in this stub, unlike Realm,
        // which throws IllegalArgumentException on a type mismatch.
        String[] path = fieldName.split("\\.");
        synchronized (realm.store) {
            Store.Table t = realm.store.table(table);
            for (int i = 0; i < path.length - 1; i++) {
                Store.Field f = t.field(path[i]);
                if (f.target == null) throw new IllegalArgumentException("'" + path[i] + "' is not a link in " + fieldName);
                t = realm.store.table(f.target);
            }
            t.field(path[path.length - 1]);
        }
        groups.get(groups.size() - 1).add(new Term(path, condition));
        return this;
    }

    /** The matching rows, sorted by the field when one is given. */
    List<Store.Row> run(final String sortField, final Sort sort) {
        realm.check();
        synchronized (realm.store) {
            realm.store.await();
            realm.flush();
            Store.Table t = realm.store.table(table);
            ArrayList<Store.Row> out = new ArrayList<>();
            for (Store.Row r : t.rows) if (matches(r)) out.add(r);
            if (sortField != null) {
                t.field(sortField);
                Collections.sort(out, new Comparator<Store.Row>() {
                    @Override
                    public int compare(Store.Row a, Store.Row b) {
                        int c = RealmQuery.compare(a.values.get(sortField), b.values.get(sortField));
                        return sort == Sort.DESCENDING ? -c : c;
                    }
                });
            }
            return out;
        }
    }

    private boolean matches(Store.Row row) {
        for (ArrayList<Term> group : groups) {
            boolean all = true;
            for (Term term : group) {
                if (!any(row, term, 0)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean any(Store.Row row, Term term, int i) {
        Object v = Store.live(row.values.get(term.path[i]));
        if (i == term.path.length - 1) return term.condition.test(v);
        if (v instanceof Store.Row) return any((Store.Row) v, term, i + 1);
        if (v instanceof List) {
            for (Store.Row r : (List<Store.Row>) v) if (any(r, term, i + 1)) return true;
        }
        return false;
    }

    static boolean same(Object stored, Object value) {
        if (stored == null || value == null) return stored == value;
        if (stored instanceof Number && value instanceof Number) return compare(stored, value) == 0;
        return stored.equals(value);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            boolean whole = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
            return whole ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                    : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
