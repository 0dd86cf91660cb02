// Stand-in for Realm Java 4.x (io.realm.RealmConfiguration), written from the app's calls: which file
// (directory, default the app's files dir; name), its schema version and migration, and an asset to
// copy when the file does not exist yet. Modules are accepted and not checked.
package io.realm;

import java.io.File;
import java.io.IOException;

public class RealmConfiguration {
    final File directory;
    final String name;
    final long schemaVersion;
    final RealmMigration migration;
    final String assetFile;

    private RealmConfiguration(Builder b) {
        directory = b.directory;
        name = b.name;
        schemaVersion = b.schemaVersion;
        migration = b.migration;
        assetFile = b.assetFile;
    }

    File file() {
        File f = new File(directory, name);
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private String assetFile;

        public Builder() {
            if (Realm.context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = Realm.context.getFilesDir();
        }

        public Builder name(String filename) {
            // This stub does not check the name. Realm throws IllegalArgumentException for a null
            // or empty name.
            name = filename;
            return this;
        }

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            // Realm rejects a negative version, but this stub accepts it.
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            return this;
        }

        public Builder assetFile(String assetFile) {
            this.assetFile = assetFile;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
