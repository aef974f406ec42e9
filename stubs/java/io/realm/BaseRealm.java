package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.util.List;

/**
 * Stand-in for Realm's BaseRealm (the Realm database needs its native library, which runs only on
 * a device). Holds what a proxy class asks of an open realm: its path, its thread, whether it is
 * still open, and the per-thread context a proxy binds to when it is constructed.
 */
public abstract class BaseRealm {
    static final ThreadLocal<RealmObjectContext> objectContext = new ThreadLocal<RealmObjectContext>() {
        @Override
        protected RealmObjectContext initialValue() {
            return new RealmObjectContext();
        }
    };

    final long threadId;
    final RealmConfiguration mConfiguration;
    boolean mClosed;

    BaseRealm(RealmConfiguration configuration) {
        mConfiguration = configuration;
        threadId = Thread.currentThread().getId();
    }

    public String getPath() {
        return mConfiguration.getPath();
    }

    void checkIfValid() {
        if (mClosed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    static final class RealmObjectContext {
        private BaseRealm mRealm;
        private Row mRow;
        private ColumnInfo mColumnInfo;
        private boolean mAcceptDefaultValue;
        private List<String> mExcludeFields;

        void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            mRealm = realm;
            mRow = row;
            mColumnInfo = columnInfo;
            mAcceptDefaultValue = acceptDefaultValue;
            mExcludeFields = excludeFields;
        }

        BaseRealm getRealm() {
            return mRealm;
        }

        Row getRow() {
            return mRow;
        }

        ColumnInfo getColumnInfo() {
            return mColumnInfo;
        }

        boolean getAcceptDefaultValue() {
            return mAcceptDefaultValue;
        }

        List<String> getExcludeFields() {
            return mExcludeFields;
        }

        void clear() {
            set(null, null, null, false, null);
        }
    }
}
