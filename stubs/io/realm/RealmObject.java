// Stand-in for Realm Java 4.x (io.realm.RealmObject), written from the app's calls: the base class of
// the model classes. A managed object remembers its Realm and row (see Realm for how it is kept).
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Realm proxyRealm;
    transient String proxyTable;
    transient long proxyKey;
    transient Object[] proxySnapshot;

    public boolean isManaged() {
        return proxyRealm != null;
    }

    /** False once the object is deleted or its Realm closed; an unmanaged object is valid. */
    public boolean isValid() {
        return proxyRealm == null || proxyRealm.rowOf(this) != null;
    }

    /** Deletes the object from its file; needs a transaction. */
    public void deleteFromRealm() {
        if (proxyRealm == null) throw new IllegalStateException("Object malformed: an unmanaged object can't be deleted from Realm.");
        proxyRealm.deleteObject(this);
    }
}
