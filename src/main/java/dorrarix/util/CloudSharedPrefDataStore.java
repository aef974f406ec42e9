package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;

import dorrarix.cloudprefs.CloudPreferencesManager;
import dorrarix.cloudprefs.CloudSharedPreferences;

/**
 * Adds a stored flag recording whether at least one sync has happened, and holds an optional sync
 * listener.
 */
public class CloudSharedPrefDataStore extends SharedPrefDataStore {

    protected CloudSharedPreferences.SyncListener mSyncListener;
    // a boolean flag to keep track of whether the prefs have been synced up at least once
    public static final String SYNCED_ONCE_KEY = "syncedOnce";

    public CloudSharedPrefDataStore(Context ctx, String prefName) {
        this(ctx, prefName, null);
    }

    public CloudSharedPrefDataStore(Context ctx, String prefName, CloudSharedPreferences.SyncListener syncListener) {
        super(ctx, prefName);
        mSyncListener = syncListener;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return super.getSharedPreferences();
    }

    public void setSyncListener(CloudSharedPreferences.SyncListener syncListener) {
        mSyncListener = syncListener;
    }

    public void setSyncedOnce() {
        // Writes the flag only once; later calls skip the write.
        if (!hasSyncedOnce()) {
            putBoolean(SYNCED_ONCE_KEY, true);
        }
    }

    public boolean hasSyncedOnce() {
        return getBoolean(SYNCED_ONCE_KEY, false);
    }

    /**
     * Syncs the store named prefName through CloudPreferencesManager (init must have run): an
     * empty commit queues an empty changeset, which starts the store's sync, and the sync listener
     * hears the result.
     */
    public void sync() {
        CloudPreferencesManager.getInstance().getSharedPreferences(mPrefsName, mSyncListener).edit().commit();
    }
}
