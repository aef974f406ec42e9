package io.realm;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for Realm's RealmConfiguration (the Realm database needs its native library, which runs
 * only on a device). A configuration stands for one realm: it holds that realm's in-process store,
 * shared by every Realm instance opened with it, for the life of the process.
 */
public class RealmConfiguration {
    private static final String DEFAULT_REALM_NAME = "default.realm";

    // The store never holds objects of an older schema, so there is nothing to migrate or delete.
    private final boolean mDeleteRealmIfMigrationNeeded;

    // Committed objects: class -> primary key -> stored copy. Replaced as a whole on each commit.
    volatile Map<Class<?>, Map<Object, RealmModel>> mTables = new HashMap<>();
    // One write transaction at a time, as in a realm file.
    final ReentrantLock mWriteLock = new ReentrantLock();

    private RealmConfiguration(Builder builder) {
        mDeleteRealmIfMigrationNeeded = builder.mDeleteRealmIfMigrationNeeded;
    }

    String getPath() {
        return DEFAULT_REALM_NAME;
    }

    public static class Builder {
        private boolean mDeleteRealmIfMigrationNeeded;

        public Builder() {
        }

        public Builder deleteRealmIfMigrationNeeded() {
            mDeleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
