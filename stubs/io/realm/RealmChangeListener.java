// Stand-in for Realm Java 4.x (io.realm): called on the registering thread's looper after a change.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
