package io.realm;

import io.realm.internal.Row;

import java.util.List;

/**
 * Stand-in for Realm's ProxyState (the Realm database needs its native library, which runs only on
 * a device). Holds what a proxy object was bound to: its realm, its row, whether default values are
 * accepted, the excluded fields, and whether construction has finished.
 */
public final class ProxyState<E extends RealmModel> {
    private final Class<E> mClass;
    private final E mModel;
    private BaseRealm mRealm;
    private Row mRow;
    private boolean mAcceptDefaultValue;
    private List<String> mExcludeFields;
    private boolean mUnderConstruction = true;

    public ProxyState(Class<E> clazz, E model) {
        mClass = clazz;
        mModel = model;
    }

    public BaseRealm getRealm$realm() {
        return mRealm;
    }

    public void setRealm$realm(BaseRealm realm) {
        mRealm = realm;
    }

    public Row getRow$realm() {
        return mRow;
    }

    public void setRow$realm(Row row) {
        mRow = row;
    }

    public boolean getAcceptDefaultValue$realm() {
        return mAcceptDefaultValue;
    }

    public void setAcceptDefaultValue$realm(boolean acceptDefaultValue) {
        mAcceptDefaultValue = acceptDefaultValue;
    }

    public void setExcludeFields$realm(List<String> excludeFields) {
        mExcludeFields = excludeFields;
    }

    public void setConstructionFinished() {
        mUnderConstruction = false;
    }

    public boolean isUnderConstruction() {
        return mUnderConstruction;
    }
}
