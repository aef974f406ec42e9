package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm's RealmQuery (the Realm database needs its native library, which runs only on
 * a device). Matches the objects of one class in the in-process store whose fields equal the given
 * values, and hands out copies of them.
 */
public class RealmQuery<E extends RealmModel> {
    private final Realm mRealm;
    private final Class<E> mClass;
    private final Map<Field, Object> mEqualTo = new LinkedHashMap<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        mEqualTo.put(field(fieldName), value);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        mEqualTo.put(field(fieldName), value);
        return this;
    }

    public E findFirst() {
        List<E> matches = find();
        return matches.isEmpty() ? null : matches.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRealm, find());
    }

    private List<E> find() {
        List<E> matches = new ArrayList<>();
        for (RealmModel object : mRealm.objects(mClass)) {
            if (matches(object)) {
                // Results are detached copies in this stub, so changing them leaves the store
                // unchanged, unlike Realm, where findFirst and findAll give managed objects bound
                // to the realm.
                matches.add(mClass.cast(Realm.copyOf(object)));
            }
        }
        return matches;
    }

    private boolean matches(RealmModel object) {
        try {
            for (Map.Entry<Field, Object> equalTo : mEqualTo.entrySet()) {
                Object value = equalTo.getKey().get(object);
                if (value == null ? equalTo.getValue() != null : !value.equals(equalTo.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String fieldName) {
        for (Class<?> c = mClass; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + mClass.getSimpleName() + ".");
    }
}
