// Stand-in for Realm Java 4.x (io.realm): the marker interface of model classes.
package io.realm;

public interface RealmModel {
}
