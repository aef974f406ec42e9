package io.realm;

/**
 * Stand-in for Realm's AppVersionRealmProxyInterface (the Realm database needs its native library, which
 * runs only on a device). The accessors of each stored AppVersion field.
 */
public interface AppVersionRealmProxyInterface {
    int realmGet$mID();

    void realmSet$mID(int value);

    int realmGet$mAppID();

    void realmSet$mAppID(int value);

    String realmGet$mVersion();

    void realmSet$mVersion(String value);

    long realmGet$mUpdatedDate();

    void realmSet$mUpdatedDate(long value);

    long realmGet$mTimestamp();

    void realmSet$mTimestamp(long value);
}
