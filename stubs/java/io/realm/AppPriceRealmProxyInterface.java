package io.realm;

/**
 * Stand-in for Realm's AppPriceRealmProxyInterface (the Realm database needs its native library, which
 * runs only on a device). The accessors of each stored AppPrice field.
 */
public interface AppPriceRealmProxyInterface {
    int realmGet$mID();

    void realmSet$mID(int value);

    int realmGet$mAppID();

    void realmSet$mAppID(int value);

    float realmGet$mPrice();

    void realmSet$mPrice(float value);

    long realmGet$mTimestamp();

    void realmSet$mTimestamp(long value);
}
