/*
 * Sends one store's queued changesets to the server and applies the server's reply to the local
 * preferences, with at most one sync in flight. enqueueChangeset pushes a changeset through the
 * manager and calls startSync. startSync sets the running flag under the object lock and submits
 * doSync, whose retried task sends the queue as a JSON array and pops what was sent once the
 * server answers. On success the reply's data is applied, both versions are set to its timestamp,
 * and another sync starts if the manager asks for one; a failure is reported and ends the chain.
 */
package dorrarix.cloudprefs;

import android.util.Log;

import dorrarix.async.AsyncCallable;
import dorrarix.async.AsyncCallback;
import dorrarix.async.AutoRetryAsyncTask;
import dorrarix.async.ThreadingServices;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronize (in a thread-safe way) with a remote CloudPrefs store.
 */
class StoreSynchronizer {
    static final String LOG_TAG = "StoreSynchronizer";

    final CloudPreferencesManager manager;
    final String store;
    final CloudSharedPreferences preferences;

    CloudSharedPreferences.SyncListener syncListener;
    /**
     * Guarded by this; it stays true from startSync until markFinished, so overlapping startSync
     * calls return at once.
     */
    boolean running = false;

    public StoreSynchronizer(CloudPreferencesManager manager, String store,
                             CloudSharedPreferences preferences, CloudSharedPreferences.SyncListener syncListener) {
        this.manager = manager;
        this.store = store;
        this.preferences = preferences;
        this.syncListener = syncListener;
    }

    public void setSyncListener(CloudSharedPreferences.SyncListener l) {
        syncListener = l;
    }

    private void doSync(final AsyncCallback<JSONObject> listener) {
        AsyncCallable<JSONObject> updateTask = new AsyncCallable<JSONObject>() {
            @Override
            public void run(AsyncCallback<JSONObject> listener) throws IOException {
                final String clientContents = manager.getChangesets(store);
                String s = "";
                if (clientContents == null || clientContents.isEmpty()) {
                    Log.i(LOG_TAG, "ChangeQueue task called, but nothing in queue");
                } else {
                    s = clientContents;
                }
                final String sent = s;
                StringBuilder sb = new StringBuilder();
                // The queued text is wrapped in brackets, so an empty queue still sends "[]" and
                // the request only fetches the server's state.
                sb.append("[").append(s).append("]");
                final String changesToSend = sb.toString();
                Log.i(LOG_TAG, "syncing changes: " + sb);
                manager.client.updateStoreContents(preferences.getStoreName(), changesToSend, new AsyncCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Only the text that was actually sent goes to popChangesets, and nothing
                        // is popped when the queue was empty.
                        if (!sent.isEmpty()) {
                            manager.popChangesets(store, sent);
                        }
                        if(listener != null) {
                            listener.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if(listener != null) {
                            listener.onFailure(e);
                        }
                    }
                });
            }
        };
        AutoRetryAsyncTask<JSONObject> retryWrapper = AutoRetryAsyncTask.wrap(updateTask);
        ThreadingServices.get().submit(retryWrapper, listener);
    }

    void startSync() {
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
            this.doSync(new AsyncCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    boolean success = false;
                    boolean changed = false;
                    try {
                        // server gave us the latest data -- so apply it to local.
                        Log.i(LOG_TAG, "Sync with server completed");
                        // Expects {"data":{...},"timestamp":<long>}; a missing field throws
                        // JSONException, which leaves success false so the sync is reported as
                        // failed.
                        JSONObject data = result.getJSONObject("data");
                        long newVersion = result.getLong("timestamp");

                        changed = preferences.applyChanges(data);
                        manager.setLocalVersion(store, newVersion);
                        manager.setRemoteVersion(store, newVersion);

                        success = true;
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error parsing JSON response", e);
                    } finally {
                        markFinished(success, changed);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    Log.w(LOG_TAG, "Error running sync", e);
                    markFinished(false, false);
                }

                void markFinished(boolean success, boolean changed) {
                    synchronized (StoreSynchronizer.this) {
                        // Cleared before the startSync call below, which would otherwise be
                        // rejected by the running check; the lock is reentrant, so that nested
                        // call does not block.
                        running = false;
                        if (syncListener != null) {
                            if (success) {
                                syncListener.onSuccess(changed);
                            } else {
                                syncListener.onFailure(1, "Problem Syncing");
                            }
                        }
                        // After a failure no sync is started here; changesets left in the queue
                        // wait for the next startSync, such as one from enqueueChangeset.
                        if (!success) {
                            // Don't restart after a failure.
                            Log.w(LOG_TAG, "Sync failed unexpectedly; won't retry");
                        } else {
                            if (manager.shouldSync(store)) {
                                startSync();
                            }
                        }
                    }
                }
            });
        }
    }

    public void enqueueChangeset(String text) {
        manager.pushChangeset(store, text);
        // If a sync is already running this returns at once, and the new changeset waits for a
        // later sync, such as the one markFinished starts when shouldSync is true.
        startSync();
    }
}
