package io.realm.exceptions;

/**
 * Stand-in for Realm's RealmMigrationNeededException (the Realm database needs its native library,
 * which runs only on a device). Thrown when a stored table does not match its class; carries the
 * realm's path.
 */
public class RealmMigrationNeededException extends RuntimeException {
    private final String mCanonicalRealmPath;

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage);
        mCanonicalRealmPath = canonicalRealmPath;
    }
}
