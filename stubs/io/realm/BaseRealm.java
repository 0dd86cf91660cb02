// Stand-in for Realm Java 4.x (io.realm), written from the app's calls: what Realm and DynamicRealm
// share. An instance belongs to the thread that opened it. After any commit on its file (from any
// instance) it catches up: on the committing thread at once, on another thread with a looper through
// that looper, on a thread without one at its next call. Catching up refills its managed objects and
// re-runs its RealmResults; their change listeners are posted to the instance's looper.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    final Store store;
    final Thread thread = Thread.currentThread();
    final Handler handler;
    private final ArrayList<WeakReference<RealmResults<?>>> results = new ArrayList<>();
    boolean closed;
    boolean inTransaction;
    private long seen;

    BaseRealm(RealmConfiguration configuration, Store store, boolean shared) {
        this.configuration = configuration;
        this.store = store;
        Looper looper = Looper.myLooper();
        handler = looper == null ? null : new Handler(looper);
        synchronized (store) {
            seen = store.commits;
            if (shared) store.instances.add(this);
        }
    }

    public String getPath() {
        return store.file.getAbsolutePath();
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        check();
        store.begin();
        inTransaction = true;
        refreshIfStale();
    }

    public void commitTransaction() {
        checkTransaction();
        try {
            flush();
            store.commit();
        } finally {
            inTransaction = false;
            store.end();
        }
    }

    public void cancelTransaction() {
        checkTransaction();
        try {
            store.rollback();
        } finally {
            inTransaction = false;
            store.end();
        }
    }

    /** Typed Realm: writes the changed fields of its managed objects into their rows. */
    void flush() {
    }

    /** Typed Realm: fills its managed objects again from their rows. */
    void refill() {
    }

    /** An object of the results' class for the row. */
    abstract <E extends RealmModel> E element(Class<E> clazz, Store.Row row);

    /** Called by the store after a commit, on the committing thread. */
    void committed() {
        if (closed) return;
        if (thread == Thread.currentThread()) {
            refresh();
        } else if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshIfStale();
                }
            });
        }
    }

    void refreshIfStale() {
        if (!closed && seen != store.commits) refresh();
    }

    private void refresh() {
        synchronized (store) {
            store.await();
            seen = store.commits;
            refill();
        }
        for (WeakReference<RealmResults<?>> ref : new ArrayList<>(results)) {
            RealmResults<?> r = ref.get();
            if (r == null) results.remove(ref);
            else r.update();
        }
    }

    void track(RealmResults<?> r) {
        results.add(new WeakReference<RealmResults<?>>(r));
    }

    void post(Runnable r) {
        if (handler != null) handler.post(r);
        else r.run();
    }

    void deleteRow(Store.Row row) {
        checkTransaction();
        flush();
        synchronized (store) {
            if (row.deleted) throw new IllegalStateException("The object has already been deleted.");
            row.table.remove(row);
        }
        refill();
    }

    void check() {
        // Only the closed state is checked in this stub; Realm also throws IllegalStateException
        // when an instance is used from a thread other than the one that opened it.
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    void checkTransaction() {
        check();
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    void detach() {
        closed = true;
        synchronized (store) {
            store.instances.remove(this);
        }
        store.release();
    }
}
