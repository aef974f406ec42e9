package io.realm;

import io.realm.internal.ColumnInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Realm's RealmSchema (the Realm database needs its native library, which runs only on
 * a device). Holds the class schemas created by name. Column info belongs to the native tables,
 * which this stand-in does not have.
 */
public class RealmSchema {
    private final Map<String, RealmObjectSchema> mClassSchemas = new HashMap<>();

    public boolean contains(String className) {
        return mClassSchemas.containsKey(className);
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema(className);
        mClassSchemas.put(className, schema);
        return schema;
    }

    public RealmObjectSchema get(String className) {
        return mClassSchemas.get(className);
    }

    ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        throw new UnsupportedOperationException("This stand-in keeps objects in memory; it has no native tables.");
    }
}
