package io.realm.internal;

import io.realm.RealmFieldType;

/**
 * Stand-in for Realm's Table (the Realm database needs its native library, which runs only on a
 * device). A native table; this stand-in keeps objects in memory instead, so nothing implements it
 * and the calls on native table pointers are refused.
 */
public abstract class Table {
    public static final long NO_MATCH = -1;
    public static final boolean NOT_NULLABLE = false;

    public abstract void setLong(long columnIndex, long rowIndex, long value, boolean isDefault);

    public abstract void setDouble(long columnIndex, long rowIndex, double value, boolean isDefault);

    public abstract long addColumn(RealmFieldType type, String name, boolean isNullable);

    public abstract void addSearchIndex(long columnIndex);

    public abstract long getColumnIndex(String columnName);

    public abstract void setPrimaryKey(String columnName);

    public abstract long getColumnCount();

    public abstract String getColumnName(long columnIndex);

    public abstract RealmFieldType getColumnType(long columnIndex);

    public abstract boolean isColumnNullable(long columnIndex);

    public abstract long findFirstNull(long columnIndex);

    public abstract long getPrimaryKey();

    public abstract boolean hasSearchIndex(long columnIndex);

    public abstract long findFirstLong(long columnIndex, long value);

    public abstract Row getUncheckedRow(long index);

    public abstract long getNativeTablePointer();

    public abstract String getName();

    public abstract long addEmptyRowWithPrimaryKey(Object primaryKeyValue, boolean validation);

    /**
     * The native calls throw in this stub; Realm runs them on a native table.
     */
    public static long nativeFindFirstInt(long nativeTablePointer, long columnIndex, long value) {
        throw new UnsupportedOperationException("This stand-in keeps objects in memory; it has no native tables.");
    }

    public static void nativeSetLong(long nativeTablePointer, long columnIndex, long rowIndex, long value, boolean isDefault) {
        throw new UnsupportedOperationException("This stand-in keeps objects in memory; it has no native tables.");
    }

    public static void nativeSetDouble(long nativeTablePointer, long columnIndex, long rowIndex, double value, boolean isDefault) {
        throw new UnsupportedOperationException("This stand-in keeps objects in memory; it has no native tables.");
    }

    public static void throwDuplicatePrimaryKeyException(Object value) {
        throw new IllegalArgumentException("Primary key value already exists: " + value);
    }
}
