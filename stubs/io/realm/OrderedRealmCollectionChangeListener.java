// Stand-in for Realm Java 4.x (io.realm): like RealmChangeListener, with the changed positions
// (changeSet is null on an async query's first delivery).
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
