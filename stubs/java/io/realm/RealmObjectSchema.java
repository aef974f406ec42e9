package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's RealmObjectSchema (the Realm database needs its native library, which runs
 * only on a device). Holds a class name and the properties added to it.
 */
public class RealmObjectSchema {
    private final String mClassName;
    private final List<Property> mProperties = new ArrayList<>();

    RealmObjectSchema(String className) {
        mClassName = className;
    }

    public RealmObjectSchema add(Property property) {
        mProperties.add(property);
        return this;
    }
}
