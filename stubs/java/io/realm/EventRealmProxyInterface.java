package io.realm;

/**
 * Stand-in for Realm's EventRealmProxyInterface (the Realm database needs its native library, which
 * runs only on a device). The accessors of each stored Event field.
 */
public interface EventRealmProxyInterface {
    int realmGet$mID();

    void realmSet$mID(int value);

    int realmGet$mAppID();

    void realmSet$mAppID(int value);

    String realmGet$mEventTypeValue();

    void realmSet$mEventTypeValue(String value);

    String realmGet$mEventText();

    void realmSet$mEventText(String value);

    int realmGet$mEventCategoryValue();

    void realmSet$mEventCategoryValue(int value);

    long realmGet$mTimestamp();

    void realmSet$mTimestamp(long value);
}
