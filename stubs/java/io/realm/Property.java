package io.realm;

/**
 * Stand-in for Realm's schema Property (the Realm database needs its native library, which runs
 * only on a device). Holds a field's name, type and flags.
 */
public class Property {
    public static final boolean PRIMARY_KEY = true;
    public static final boolean INDEXED = true;
    public static final boolean REQUIRED = true;

    private final String mName;
    private final RealmFieldType mType;
    private final boolean mPrimaryKey;
    private final boolean mIndexed;
    private final boolean mRequired;

    public Property(String name, RealmFieldType type, boolean primaryKey, boolean indexed, boolean required) {
        mName = name;
        mType = type;
        mPrimaryKey = primaryKey;
        mIndexed = indexed;
        mRequired = required;
    }
}
