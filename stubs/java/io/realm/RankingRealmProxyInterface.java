package io.realm;

/**
 * Stand-in for Realm's RankingRealmProxyInterface (the Realm database needs its native library, which
 * runs only on a device). The accessors of each stored Ranking field.
 */
public interface RankingRealmProxyInterface {
    int realmGet$mID();

    void realmSet$mID(int value);

    int realmGet$mAppID();

    void realmSet$mAppID(int value);

    int realmGet$mRank();

    void realmSet$mRank(int value);

    int realmGet$mRankTypeValue();

    void realmSet$mRankTypeValue(int value);

    long realmGet$mTimestamp();

    void realmSet$mTimestamp(long value);
}
