// Stand-in for Realm Java 4.x (io.realm): an ordered, managed collection (RealmResults).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    /** Deletes the object at the position from the file; needs a transaction. */
    void deleteFromRealm(int location);

    /** False for an async query until its results are ready. */
    boolean isLoaded();
}
