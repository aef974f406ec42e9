package io.realm;

/**
 * Stand-in for Realm's RealmFieldType (the Realm database needs its native library, which runs only
 * on a device). The column types the code names.
 */
public enum RealmFieldType {
    INTEGER,
    DOUBLE
}
