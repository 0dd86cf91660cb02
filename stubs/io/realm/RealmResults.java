// Stand-in for Realm Java 4.x (io.realm.RealmResults), written from the app's calls: a query's
// matches as a read-only list that stays live. After a commit on the file (see BaseRealm) it holds the
// query's new matches, and when they differ (rows added, removed, moved or changed) its change
// listeners are posted to its Realm's looper. Async results load on that looper and then call their
// listeners once (changeSet null).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Rows come from one in-memory store shared by every instance on the file, and after each commit
 * the whole query is run again and its rows are compared by identity and change stamp to find what
 * changed, whereas Realm works out its change sets inside its native core.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final BaseRealm realm;
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sort;
    private List<Store.Row> rows = Collections.emptyList();
    private long[] mods = new long[0];
    private boolean loaded;
    private final ArrayList<Object> listeners = new ArrayList<>();
    /** The rows (and their stamps) as the listeners last heard of them, kept once deleteFromRealm changes this list. */
    private List<Store.Row> heardRows;
    private long[] heardMods;

    RealmResults(BaseRealm realm, RealmQuery<E> query, String sortField, Sort sort, boolean async) {
        this.realm = realm;
        this.query = query;
        this.sortField = sortField;
        this.sort = sort;
        if (async) {
            realm.post(new Runnable() {
                @Override
                public void run() {
                    if (RealmResults.this.realm.closed) return;
                    load();
                    notifyListeners(null);
                }
            });
        } else {
            load();
        }
        realm.track(this);
    }

    private void load() {
        List<Store.Row> now = query.run(sortField, sort);
        long[] m = new long[now.size()];
        for (int i = 0; i < m.length; i++) m[i] = now.get(i).mod;
        rows = now;
        mods = m;
        loaded = true;
    }

    /** Re-runs the query after a commit; posts the listeners when the matches changed. */
    void update() {
        if (!loaded || realm.closed) return;
        List<Store.Row> old = heardRows != null ? heardRows : rows;
        long[] oldMods = heardRows != null ? heardMods : mods;
        heardRows = null;
        heardMods = null;
        load();
        IdentityHashMap<Store.Row, Integer> before = new IdentityHashMap<>();
        for (int i = 0; i < old.size(); i++) before.put(old.get(i), i);
        IdentityHashMap<Store.Row, Integer> after = new IdentityHashMap<>();
        for (int i = 0; i < rows.size(); i++) after.put(rows.get(i), i);
        final ArrayList<Integer> deletions = new ArrayList<>();
        final ArrayList<Integer> insertions = new ArrayList<>();
        final ArrayList<Integer> changes = new ArrayList<>();
        for (int i = 0; i < old.size(); i++) if (!after.containsKey(old.get(i))) deletions.add(i);
        for (int i = 0; i < rows.size(); i++) {
            Integer was = before.get(rows.get(i));
            if (was == null) insertions.add(i);
            else if (oldMods[was] != mods[i]) changes.add(i);
        }
        if (old.equals(rows) && changes.isEmpty()) return;
        if (listeners.isEmpty()) return;
        final OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet() {
            @Override
            public int[] getDeletions() {
                return array(deletions);
            }

            @Override
            public int[] getInsertions() {
                return array(insertions);
            }

            @Override
            public int[] getChanges() {
                return array(changes);
            }
        };
        realm.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners(changeSet);
            }
        });
    }

    private static int[] array(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++) a[i] = list.get(i);
        return a;
    }

    @SuppressWarnings("unchecked")
    private void notifyListeners(OrderedCollectionChangeSet changeSet) {
        if (realm.closed) return;
        for (Object l : new ArrayList<>(listeners)) {
            if (!listeners.contains(l)) continue;
            if (l instanceof RealmChangeListener) ((RealmChangeListener<RealmResults<E>>) l).onChange(this);
            else ((OrderedRealmCollectionChangeListener<RealmResults<E>>) l).onChange(this, changeSet);
        }
    }

    @Override
    public E get(int location) {
        realm.check();
        return realm.element(query.clazz, rows.get(location));
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void deleteFromRealm(int location) {
        realm.deleteRow(rows.get(location));
        if (heardRows == null) {
            heardRows = rows;
            heardMods = mods;
        }
        ArrayList<Store.Row> now = new ArrayList<>(rows);
        now.remove(location);
        long[] m = new long[now.size()];
        for (int i = 0, j = 0; i < mods.length; i++) if (i != location) m[j++] = mods[i];
        rows = now;
        mods = m;
    }

    /**
     * A null listener is stored here without a check, unlike Realm, which throws
     * IllegalArgumentException for null and IllegalStateException when the thread has no looper.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    /**
     * Removing a null listener does nothing here, whereas Realm throws IllegalArgumentException.
     */
    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }
}
