package io.realm.internal;

/**
 * Stand-in for Realm's Row (the Realm database needs its native library, which runs only on a
 * device). A row of a native table; this stand-in has no native tables, so nothing implements it.
 */
public interface Row {
    long getLong(long columnIndex);

    double getDouble(long columnIndex);

    void setLong(long columnIndex, long value);

    void setDouble(long columnIndex, double value);

    Table getTable();

    long getIndex();
}
