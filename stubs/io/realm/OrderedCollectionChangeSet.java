// Stand-in for Realm Java 4.x (io.realm): positions deleted (old indices), inserted and changed
// (new indices) by a commit.
package io.realm;

public interface OrderedCollectionChangeSet {
    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();
}
