package io.realm;

/**
 * Stand-in for Realm's RealmModel (the Realm database needs its native library, which runs only on
 * a device). Marks a class whose objects the in-process store of this stand-in can keep.
 */
public interface RealmModel {
}
