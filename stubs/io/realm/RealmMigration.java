// Stand-in for Realm Java 4.x (io.realm): a schema migration, run on the file's DynamicRealm.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
