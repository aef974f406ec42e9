/* Stand-in for Realm (io.realm), an in-process object store: see the class comment below. */
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm (the Realm database needs its native library, which runs only on a device).
 * A plain in-process object store: inside a write transaction, objects are copied in and kept under
 * the value of their @PrimaryKey field; queries hand out copies of what is stored. The store belongs
 * to the RealmConfiguration, so every instance of the default configuration shares it for the life
 * of the process. One write transaction runs at a time; its changes are seen by other instances
 * once committed, and are dropped if the instance is closed before the commit.
 */
public class Realm extends BaseRealm {
    private static RealmConfiguration sDefaultConfiguration;

    final RealmSchema schema = new RealmSchema();
    // This instance's working copy of the store while its write transaction is open, else null.
    private Map<Class<?>, Map<Object, RealmModel>> mWriteTables;

    private Realm(RealmConfiguration configuration) {
        super(configuration);
    }

    public static synchronized void init(Context context) {
        if (sDefaultConfiguration == null) {
            sDefaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (sDefaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance().");
        }
        return new Realm(sDefaultConfiguration);
    }

    public void beginTransaction() {
        checkIfValid();
        mConfiguration.mWriteLock.lock();
        mWriteTables = new HashMap<>();
        for (Map.Entry<Class<?>, Map<Object, RealmModel>> table : mConfiguration.mTables.entrySet()) {
            mWriteTables.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        mConfiguration.mTables = mWriteTables;
        mWriteTables = null;
        mConfiguration.mWriteLock.unlock();
    }

    public boolean isInTransaction() {
        checkIfValid();
        return mWriteTables != null;
    }

    public void cancelTransaction() {
        checkInTransaction();
        mWriteTables = null;
        mConfiguration.mWriteLock.unlock();
    }

    public void close() {
        if (mWriteTables != null) {
            cancelTransaction();
        }
        mClosed = true;
    }

    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        RealmModel copy = copyOf(object);
        writeTable(copy.getClass()).put(primaryKeyOf(copy), copy);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkInTransaction();
        E copy = copyOf(object);
        Map<Object, RealmModel> table = writeTable(copy.getClass());
        Object primaryKey = primaryKeyOf(copy);
        if (table.containsKey(primaryKey)) {
            Table.throwDuplicatePrimaryKeyException(primaryKey);
        }
        table.put(primaryKey, copy);
        return copyOf(copy);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    Table getTable(Class<? extends RealmModel> clazz) {
        throw new UnsupportedOperationException("This stand-in keeps objects in memory; it has no native tables.");
    }

    <E extends RealmModel> E createObjectInternal(Class<E> clazz, Object primaryKeyValue, boolean acceptDefaultValue, List<String> excludeFields) {
        throw new UnsupportedOperationException("This stand-in keeps objects in memory; it has no native tables.");
    }

    // The stored objects of a class as this instance sees them: its own transaction's, else the
    // committed ones.
    Collection<RealmModel> objects(Class<?> clazz) {
        checkIfValid();
        Map<Object, RealmModel> table = (mWriteTables != null ? mWriteTables : mConfiguration.mTables).get(clazz);
        return table != null ? table.values() : Collections.<RealmModel>emptyList();
    }

    void delete(RealmModel object) {
        checkInTransaction();
        writeTable(object.getClass()).remove(primaryKeyOf(object));
    }

    private void checkInTransaction() {
        checkIfValid();
        if (mWriteTables == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private Map<Object, RealmModel> writeTable(Class<?> clazz) {
        Map<Object, RealmModel> table = mWriteTables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            mWriteTables.put(clazz, table);
        }
        return table;
    }

    private static Object primaryKeyOf(RealmModel object) {
        for (Class<?> c = object.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    try {
                        field.setAccessible(true);
                        return field.get(object);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no @PrimaryKey field.");
    }

    /**
     * Copies every stored field (all but static and @Ignore ones) into a new object made with the
     * class's no-argument constructor. Models in fields and in RealmLists are copied the same way.
     */
    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E copyOf(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Class<?> c = object.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if (value instanceof RealmList) {
                        RealmList<RealmModel> list = new RealmList<>();
                        for (Object element : (RealmList<?>) value) {
                            list.add(copyOf((RealmModel) element));
                        }
                        value = list;
                    } else if (value instanceof RealmModel) {
                        value = copyOf((RealmModel) value);
                    }
                    field.set(copy, value);
                }
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + object.getClass().getName(), e);
        }
    }
}
