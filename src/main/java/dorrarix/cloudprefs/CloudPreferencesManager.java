package dorrarix.cloudprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import dorrarix.cloudprefs.http.CloudPreferencesHttpClient;
import dorrarix.http.GoogleAuthJsonHttpClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sets up cloud-synced preferences and keeps, for each store, the queue of changesets not yet
 * accepted by the server and the store's local and remote versions. All of it is kept in the
 * preferences file "cloudprefs.[package]", so queued changes outlive the process.
 *
 * Call init once (e.g. in Application.onCreate), then getSharedPreferences for each store. A push
 * message names a store and the server's new version of it (extras "store" and "timestamp").
 */
public class CloudPreferencesManager {
    static final String LOG_TAG = "CloudPreferencesManager";

    private static CloudPreferencesManager instance;

    final CloudPreferencesHttpClient client;
    /** DO NOT STORE AN ACTIVITY OR THIS IS A MEMORY LEAK */
    final Context applicationContext;
    final SharedPreferences state;
    final Map<String, CloudSharedPreferences> stores = new HashMap<String, CloudSharedPreferences>();

    CloudPreferencesManager(Context applicationContext, CloudPreferencesHttpClient client) {
        this.applicationContext = applicationContext;
        this.client = client;
        this.state = applicationContext.getSharedPreferences("cloudprefs." + applicationContext.getPackageName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Talks to the server at baseUrl as accountName, with a Google token for scope, and registers
     * this device for push messages from gcmSenderId.
     */
    public static synchronized CloudPreferencesManager init(Context context, String gcmSenderId, String baseUrl,
            String scope, String accountName) {
        Context applicationContext = context.getApplicationContext();
        GoogleAuthJsonHttpClient httpClient = new GoogleAuthJsonHttpClient(applicationContext,
                new DefaultHttpClient(), scope, accountName);
        instance = new CloudPreferencesManager(applicationContext,
                new CloudPreferencesHttpClient(httpClient, baseUrl));
        new GcmRegistration(applicationContext, gcmSenderId).register(instance.client);
        return instance;
    }

    /**
     * @return the manager the last init made, null before init
     */
    public static synchronized CloudPreferencesManager getInstance() {
        return instance;
    }

    /**
     * The store's values live in the local preferences file named storeName. The first call for a
     * store starts a sync, which sends any changesets still queued and fetches the server's data;
     * a later call only replaces the store's sync listener.
     */
    public CloudSharedPreferences getSharedPreferences(String storeName, CloudSharedPreferences.SyncListener syncListener) {
        CloudSharedPreferences preferences;
        synchronized (this) {
            preferences = stores.get(storeName);
            if (preferences != null) {
                preferences.synchronizer.setSyncListener(syncListener);
                return preferences;
            }
            preferences = new CloudSharedPreferences(this, storeName,
                    applicationContext.getSharedPreferences(storeName, Context.MODE_PRIVATE), syncListener);
            stores.put(storeName, preferences);
        }
        preferences.synchronizer.startSync();
        return preferences;
    }

    /**
     * Records the remote version the message tells of and syncs the store if it is open here and
     * behind. A store not open yet syncs when it is opened.
     */
    static void gotMessage(Context context, Bundle extras) {
        CloudPreferencesManager manager;
        synchronized (CloudPreferencesManager.class) {
            manager = instance;
        }
        if (manager == null) {
            Log.w(LOG_TAG, "Message before init, ignored");
            return;
        }
        String store = extras.getString("store");
        manager.setRemoteVersion(store, Long.parseLong(extras.getString("timestamp")));
        CloudSharedPreferences preferences;
        synchronized (manager) {
            preferences = manager.stores.get(store);
        }
        if (preferences != null && manager.shouldSync(store)) {
            preferences.synchronizer.startSync();
        }
    }

    /**
     * @return the queued changesets joined by commas, "" if none
     */
    synchronized String getChangesets(String store) {
        return state.getString(store + ".changesets", "");
    }

    /**
     * Removes sent from the head of the queue; changesets queued after it stay.
     */
    synchronized void popChangesets(String store, String sent) {
        String queue = getChangesets(store);
        if (queue.startsWith(sent)) {
            queue = queue.length() == sent.length() ? "" : queue.substring(sent.length() + 1);
            state.edit().putString(store + ".changesets", queue).commit();
        }
    }

    synchronized void pushChangeset(String store, String text) {
        String queue = getChangesets(store);
        queue = queue.isEmpty() ? text : queue + "," + text;
        state.edit().putString(store + ".changesets", queue).commit();
    }

    synchronized void setLocalVersion(String store, long version) {
        state.edit().putLong(store + ".localVersion", version).commit();
    }

    synchronized void setRemoteVersion(String store, long version) {
        state.edit().putLong(store + ".remoteVersion", version).commit();
    }

    /**
     * True if changesets are queued or the server has a newer version than the local one.
     */
    synchronized boolean shouldSync(String store) {
        return !getChangesets(store).isEmpty()
                || state.getLong(store + ".remoteVersion", 0) > state.getLong(store + ".localVersion", 0);
    }
}
