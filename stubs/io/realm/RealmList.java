// Stand-in for Realm Java 4.x (io.realm): a list field of a model class. It is a plain list; for a
// managed object the storage stand-in writes its contents back to the file on commit (elements that
// are not in the file yet are copied in) and fills it again from the file after each commit.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E extends RealmModel> extends ArrayList<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
