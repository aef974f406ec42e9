/*
 * Runs CloudPreferencesManager against StubServer at BASE: opening a store syncs it, a commit
 * sends the edit up, a push broadcast naming a store syncs that store again, and init registers
 * the device for push messages. Syncs collects the listener's calls in a queue, and next waits up
 * to 20 seconds for one. otherDevicePuts and serverStore reach the server through their own
 * CloudPreferencesHttpClient for the same account, so the store can be changed or read outside the
 * manager, the way another device would see it. The tests show that what a sync reports, changed
 * or not, depends on whether the server held data the device lacked.
 */
package dorrarix.cloudprefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.cloudprefs.http.CloudPreferencesHttpClient;
import dorrarix.http.GoogleAuthJsonHttpClient;
import dorrarix.http.JsonHttpTest;
import dorrarix.util.CloudSharedPrefDataStore;
import stubserver.StubServer;

/**
 * Preferences synced with the store server: local edits go up, the server's data comes down, a
 * push message for a store syncs it again, and the device registers for those messages.
 */
@RunWith(HttpClientRunner.class)
public class CloudPreferencesTest {

    /**
     * The base URL the manager and the helper client both talk to.
     */
    static final String BASE = "https://api.service.example:8080/";
    static final String GCM_SENDER = "123456789";

    @Test
    public void editsGoToTheServerAndAPushBringsAnotherDevicesChangeBack() throws Exception {
        Application app = Screens.device();
        CloudPreferencesManager manager = CloudPreferencesManager.init(app, GCM_SENDER, BASE, "scope", Screens.ACCOUNT);
        Syncs syncs = new Syncs();
        // Opening the store starts a sync; with nothing on the server it is expected to report no
        // change.
        CloudSharedPreferences prefs = manager.getSharedPreferences("settings", syncs);
        assertEquals("synced, changed=false", syncs.next());

        // A single commit with three values is expected to start one sync, whose answer is read
        // next.
        prefs.edit().putString("theme", "dark").putInt("fontSize", 14).putString("nickname", "Ωmega").commit();
        assertEquals("synced, changed=false", syncs.next());
        JSONObject onServer = serverStore(app).getJSONObject("data");
        assertEquals("dark", onServer.getString("theme"));
        assertEquals(14, onServer.getInt("fontSize"));
        // Text outside Latin-1 reaches the server unchanged.
        assertEquals("Ωmega", onServer.getString("nickname"));

        long timestamp = otherDevicePuts(app, "{\"add\":{\"theme\":\"light\"}}");
        // The push message names the store and gives the server's new timestamp as text, the form
        // the receiver is sent.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("store", "settings").putExtra("timestamp", String.valueOf(timestamp)));
        // Runs the main looper so the broadcast receiver and its work take place before the
        // listener is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("synced, changed=true", syncs.next());
        assertEquals("light", prefs.getString("theme", null));
        // The push only replaced theme; fontSize is kept from the earlier edit.
        assertEquals(14, prefs.getInt("fontSize", 0));
    }

    @Test
    public void theDeviceRegistersForPushOnceAndKeepsTheId() throws Exception {
        Application app = Screens.device();
        CloudPreferencesManager.init(app, GCM_SENDER, BASE, "scope", Screens.ACCOUNT);
        Screens.waitFor(() -> !StubServer.registrations().isEmpty());
        String id = StubServer.registrations().keySet().iterator().next();
        // The stub maps each registration id to the account it was registered for.
        assertEquals(Screens.ACCOUNT, StubServer.registrations().get(id));
        SharedPreferences gcm = app.getSharedPreferences("gcm." + app.getPackageName(), Context.MODE_PRIVATE);
        // The id is expected to be kept in this preferences file under registration_id.
        Screens.waitFor(() -> id.equals(gcm.getString("registration_id", null)));

        CloudPreferencesManager.init(app, GCM_SENDER, BASE, "scope", Screens.ACCOUNT);
        // Gives a second registration time to reach the server; the count must stay at one.
        Thread.sleep(300);
        assertEquals(1, StubServer.registrations().size());
    }

    @Test
    public void aDataStoreSyncsItsStoreWhenAsked() throws Exception {
        Application app = Screens.device();
        CloudPreferencesManager manager = CloudPreferencesManager.init(app, GCM_SENDER, BASE, "scope", Screens.ACCOUNT);
        Syncs opened = new Syncs();
        // The store is opened and synced through the manager first, so it exists locally before
        // another device changes it.
        manager.getSharedPreferences("settings", opened);
        assertEquals("synced, changed=false", opened.next());
        otherDevicePuts(app, "{\"add\":{\"units\":\"metric\"}}");
        Syncs syncs = new Syncs();
        // A data store built on its own for the same store, with its own listener.
        CloudSharedPrefDataStore store = new CloudSharedPrefDataStore(app, "settings", syncs);

        store.sync();
        assertEquals("synced, changed=true", syncs.next());
        assertEquals("metric", store.getString("units", null));

        // A remove changeset names the key with a null value; the next sync is expected to delete
        // it locally.
        otherDevicePuts(app, "{\"remove\":{\"units\":null}}");
        store.sync();
        assertEquals("synced, changed=true", syncs.next());
        assertNull(store.getString("units", null));
    }

    @Test
    public void anEditMadeWhileTheServerIsDownIsSentWhenItIsBack() throws Exception {
        Application app = Screens.device();
        CloudPreferencesManager manager = CloudPreferencesManager.init(app, GCM_SENDER, BASE, "scope", Screens.ACCOUNT);
        Screens.waitFor(() -> !StubServer.registrations().isEmpty());
        Syncs syncs = new Syncs();
        CloudSharedPreferences prefs = manager.getSharedPreferences("settings", syncs);
        assertEquals("synced, changed=false", syncs.next());

        StubServer.stop();
        try {
            prefs.edit().putBoolean("compact", true).commit();
            // With the server down no answer comes within 500 ms, neither success nor failure.
            assertNull(syncs.answers.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // Restarted in finally so later tests find a running server.
            StubServer.start();
        }
        // After the restart the pending edit is sent without another commit, and the sync reports
        // no change from the server.
        assertEquals("synced, changed=false", syncs.next());
        assertEquals(true, serverStore(app).getJSONObject("data").getBoolean("compact"));
        // Once sent, the store no longer needs a sync.
        assertFalse(manager.shouldSync("settings"));
    }

    /** Another device of the same account changes the store; returns the store's new timestamp. */
    private static long otherDevicePuts(Application app, String changeset) throws Exception {
        JsonHttpTest.Result reply = new JsonHttpTest.Result();
        // Adds a t field with the current time before the final brace, so
        // {"add":{"theme":"light"}} becomes {"add":{"theme":"light"},"t":123…}; it is then sent as
        // a one-element array.
        String stamped = changeset.replaceFirst("}$", ",\"t\":" + System.currentTimeMillis() + "}");
        client(app).updateStoreContents("settings", "[" + stamped + "]", reply);
        return reply.json().getLong("timestamp");
    }

    private static JSONObject serverStore(Application app) throws Exception {
        JsonHttpTest.Result reply = new JsonHttpTest.Result();
        // Used for its data object, which holds the store's keys as the server has them.
        client(app).getStoreContents("settings", reply);
        return reply.json();
    }

    private static CloudPreferencesHttpClient client(Application app) {
        // A new client for each call, authenticated for the test account with the same scope as
        // the manager.
        return new CloudPreferencesHttpClient(
                new GoogleAuthJsonHttpClient(app, new DefaultHttpClient(), "scope", Screens.ACCOUNT), BASE);
    }

    /** The caller's sync listener. */
    static class Syncs implements CloudSharedPreferences.SyncListener {
        /**
         * Filled on whichever thread calls the listener and read by the test, hence a blocking
         * queue.
         */
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(boolean changed) {
            answers.add("synced, changed=" + changed);
        }

        @Override
        public void onFailure(int code, String msg) {
            // A failure is recorded as text, so it shows as a mismatch in the test's assert.
            answers.add("failed " + code + " " + msg);
        }

        String next() throws InterruptedException {
            String answer = answers.poll(20, TimeUnit.SECONDS);
            if (answer == null) {
                throw new AssertionError("the sync listener heard nothing");
            }
            return answer;
        }
    }
}
