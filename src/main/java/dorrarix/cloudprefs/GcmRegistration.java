/*
 * Obtains a GCM registration ID and reports it to the server through CloudPreferencesHttpClient.
 * It caches the ID in a package-specific SharedPreferences file, together with the app versionCode
 * and an expiry time one week ahead. register reads that cache first and reuses a cached ID only
 * if the stored version matches the running app and the expiry has not passed. Otherwise a
 * background task, retried through AutoRetryAsyncTask, registers with GCM and calls
 * addRegistration. The cache is written only after the server call succeeds, so a failed server
 * registration makes the next register call start over.
 */
package dorrarix.cloudprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dorrarix.async.AsyncCallable;
import dorrarix.async.AsyncCallback;
import dorrarix.async.AutoRetryAsyncTask;
import dorrarix.async.NullAsyncCallback;
import dorrarix.async.ThreadingServices;
import dorrarix.cloudprefs.http.CloudPreferencesHttpClient;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Handles GCM registration.
 */
class GcmRegistration {
    static final String LOG_TAG = "GcmRegistration";

    /** DO NOT STORE AN ACTIVITY OR THIS IS A MEMORY LEAK */
    final Context applicationContext;
    final String gcmSenderId;

    final GoogleCloudMessaging gcm;
    /**
     * Shared between register and the background task: it holds "" after a failed cache check and
     * is filled in by the task's gcm.register call.
     */
    String regid;

    public GcmRegistration(Context applicationContext, String gcmSenderId) {
        this.applicationContext = applicationContext;
        this.gcmSenderId = gcmSenderId;
        this.gcm = GoogleCloudMessaging.getInstance(applicationContext);
    }

    public void register(CloudPreferencesHttpClient client) {
        regid = getRegistrationId();
        // An empty result covers no cached ID, a version change and expiry; a valid cached ID
        // triggers no network work.
        if (regid.isEmpty()) {
            registerBackground(client);
        }
    }

    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.v(LOG_TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            Log.v(LOG_TAG, "App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences() {
        return applicationContext.getSharedPreferences("gcm." + applicationContext.getApplicationInfo().packageName, Context.MODE_PRIVATE);
    }

    private int getAppVersion() {
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
                    applicationContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = getGCMPreferences();
        // checks if the information is not stale
        long expirationTime =
                prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing expiry defaults to -1, so a stored ID without an expiry time always counts as
        // expired.
        return System.currentTimeMillis() > expirationTime;
    }

    private void registerBackground(final CloudPreferencesHttpClient client) {
        AsyncCallable<String> register = new AsyncCallable<String>() {
            @Override
            public void run(final AsyncCallback<String> listener) throws IOException {
                // If this callable runs again, a regid already obtained from GCM is kept and only
                // the server call repeats.
                if (regid == null || regid.isEmpty()) {
                    regid = gcm.register(gcmSenderId);
                }

                AsyncCallback<JSONObject> httpListener = new AsyncCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The ID is persisted only once the server has accepted it.
                        setRegistrationId(regid);
                        Log.i(LOG_TAG, "Successfully registered for pubsub");
                        listener.onSuccess(regid);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        Log.w(LOG_TAG, "Failed to register for pubsub", e);
                        listener.onFailure(e);
                    }
                };
                client.addRegistration(regid, httpListener);
            }
        };
        AutoRetryAsyncTask<String> retryWrapper = AutoRetryAsyncTask.wrap(register);
        // No completion handling is needed: the outcome is already logged and stored inside the
        // callable.
        AsyncCallback<String> callback = NullAsyncCallback.build();
        ThreadingServices.get().submit(retryWrapper, callback);
    }

    private void setRegistrationId(String regid) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        Log.v(LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime =
                System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        Log.v(LOG_TAG, "Setting registration expiry time to " +
                new Date(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        editor.commit();
    }

    /**
     * Seven days: 1000 * 3600 * 24 * 7 = 604,800,000 ms, which still fits in int before it widens
     * to long.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "onServerExpirationTimeMs";
}
