// Stand-in for Realm Java 4.x (io.realm): sort order of findAllSorted.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
