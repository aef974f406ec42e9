package io.realm;

/**
 * Stand-in for Realm's RealmObject (the Realm database needs its native library, which runs only on
 * a device). Base class of the stored models; the in-process store copies their fields.
 */
public abstract class RealmObject implements RealmModel {
}
