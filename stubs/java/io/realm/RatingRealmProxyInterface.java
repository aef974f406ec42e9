package io.realm;

/**
 * Stand-in for Realm's RatingRealmProxyInterface (the Realm database needs its native library, which
 * runs only on a device). The accessors of each stored Rating field.
 */
public interface RatingRealmProxyInterface {
    int realmGet$mID();

    void realmSet$mID(int value);

    int realmGet$mAppID();

    void realmSet$mAppID(int value);

    double realmGet$mAverageRating();

    void realmSet$mAverageRating(double value);

    int realmGet$mAverageVotes();

    void realmSet$mAverageVotes(int value);

    int realmGet$mOnestarVotes();

    void realmSet$mOnestarVotes(int value);

    int realmGet$mTwostarVotes();

    void realmSet$mTwostarVotes(int value);

    int realmGet$mThreestarVotes();

    void realmSet$mThreestarVotes(int value);

    int realmGet$mFourstarVotes();

    void realmSet$mFourstarVotes(int value);

    int realmGet$mFivestarVotes();

    void realmSet$mFivestarVotes(int value);

    long realmGet$mTimestamp();

    void realmSet$mTimestamp(long value);
}
