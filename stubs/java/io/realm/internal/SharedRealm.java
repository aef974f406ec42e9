package io.realm.internal;

/**
 * Stand-in for Realm's SharedRealm (the Realm database needs its native library, which runs only on
 * a device). The native realm file that holds the tables; this stand-in keeps objects in memory
 * instead, so nothing implements it.
 */
public abstract class SharedRealm {
    public abstract boolean hasTable(String name);

    public abstract Table getTable(String name);

    public abstract String getPath();
}
