package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;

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
     * Empty here, so calling it on this class starts no sync.
     */
    public void sync() {
    }
}
