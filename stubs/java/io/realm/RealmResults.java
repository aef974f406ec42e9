package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults (the Realm database needs its native library, which runs only
 * on a device). The copies a query found in the in-process store; deleteAllFromRealm removes the
 * stored objects they were copied from.
 */
public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final Realm mRealm;
    private final List<E> mObjects;

    RealmResults(Realm realm, List<E> objects) {
        mRealm = realm;
        mObjects = objects;
    }

    @Override
    public E get(int location) {
        return mObjects.get(location);
    }

    @Override
    public int size() {
        return mObjects.size();
    }

    /**
     * Returns false when there was nothing to delete.
     */
    public boolean deleteAllFromRealm() {
        if (mObjects.isEmpty()) {
            return false;
        }
        for (E object : mObjects) {
            mRealm.delete(object);
        }
        mObjects.clear();
        return true;
    }
}
