package io.realm.exceptions;

/**
 * Stand-in for Realm's RealmException (the Realm database needs its native library, which runs only
 * on a device).
 */
public class RealmException extends RuntimeException {
    public RealmException(String detailMessage) {
        super(detailMessage);
    }
}
