/*
 * Adds Google account authorization to JsonHttpClient. Before each request it fetches an OAuth
 * token for the configured account and scope on a new thread. It stores that token as Basic
 * credentials, with the app package name as username, then hands the request to the parent's
 * queued execution. Token errors go to the callback. When the context is an Activity, a
 * recoverable auth error also starts the recovery screen, and a Play services error can show an
 * error dialog if showDialog is set.
 */
package dorrarix.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dorrarix.async.AsyncCallback;
import dorrarix.errors.ErrorListeners;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class GoogleAuthJsonHttpClient extends JsonHttpClient {
	
	private static final String LOG_TAG = GoogleAuthJsonHttpClient.class.getSimpleName();
	
	private final Context applicationContext;
	private final String scope;
	private final String accountName;
	/**
	 * Off by default; only when it is true and the context is an Activity does a Play services
	 * failure show a dialog.
	 */
	boolean showDialog = false;
	
	private final String username;
	
	public GoogleAuthJsonHttpClient(Context applicationContext, HttpClient httpClient, String scope, String accountName) {
		super(httpClient);
		this.applicationContext = applicationContext;
		this.scope = scope;
		this.accountName = accountName;
		// The package name serves as the Basic auth username, and the token becomes the password.
		this.username = applicationContext.getPackageName();
	}

	@Override
	protected void doRequest(final HttpRequestBase request, final AsyncCallback<JSONObject> listener) {
		getToken(accountName, new AsyncCallback<String>() {

			@Override
			public void onSuccess(String result) {
				// Credentials are kept on the instance, so later requests built by get, post or
				// put also carry this token until the next one replaces it.
				setCredentials(username, result);
				// The request was built before this token existed, so the auth header is set
				// here from the fresh credentials, replacing one from the previous token.
				setCredentialsRequestHeaders(request);
				GoogleAuthJsonHttpClient.super.doRequest(request, listener);
				
			}

			@Override
			public void onFailure(Throwable t) {
				if (listener != null) {
					listener.onFailure(t);
				}
			}
		});
	}
	
	protected void getToken(final String accountName, final AsyncCallback<String> listener) {
		Activity a = null;
		if (applicationContext instanceof Activity) {
			a = (Activity) applicationContext;
		}
		final Activity currentActivity = a;
		new Thread() {
			@Override
			public void run() {
				try {

					// Runs on the new thread because this call blocks, so both success and failure
					// callbacks arrive on this thread, not the caller's.
					String token = GoogleAuthUtil.getToken(applicationContext,
							accountName, scope);
					if(listener != null)
						listener.onSuccess(token);
				} catch (final GooglePlayServicesAvailabilityException e) {
					Log.e(LOG_TAG, "Google play services not available", e);  //$NON-NLS-1$
					if(listener != null)
						listener.onFailure(e);

					if (showDialog && currentActivity != null) {

						currentActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Dialog dialog = GooglePlayServicesUtil
										.getErrorDialog(e
												.getConnectionStatusCode(),
												currentActivity, 1);
								dialog.show();

							}
						});
					}

				} catch (UserRecoverableAuthException e) {

					try {
						final UserRecoverableAuthException recoverException = e;
						
						// The listener hears the failure first. The recovery intent is started
						// only when the context is an Activity, and any error from launching it
						// goes to ErrorListeners rather than to the listener.
						if(listener != null) {
							listener.onFailure(e);
						}
						
						if (recoverException != null) {
							Intent recoveryIntent = recoverException.getIntent();
							if (currentActivity != null) {
								currentActivity.startActivityForResult(
										recoveryIntent, 0);
							}
						}
					} catch (Exception ex) {
						ErrorListeners.handleSilentException(applicationContext, ex);
					}


				} catch (GoogleAuthException e) {
					Log.e(LOG_TAG, "Error authenticating with Google", e); //$NON-NLS-1$
					if(listener != null)
						listener.onFailure(e);
				} catch (IOException e) {
					// I/O failures are logged at info level as transient and passed to the
					// listener without going through ErrorListeners.
					Log.i(LOG_TAG, "transient error encountered: " + e.getMessage());   //$NON-NLS-1$
					if(listener != null)
						listener.onFailure(e);
				} catch (Exception e) {
					// Other exceptions are reported to ErrorListeners and then to the listener.
					ErrorListeners.handleSilentException(applicationContext, e);
					if(listener != null)
						listener.onFailure(e);
				}

			}
		}.start();

	}




}
