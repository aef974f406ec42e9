/*
 * Fetches a Google ID token for the account, then uses it to authenticate an HTTP call: get sends
 * a Volley GET through the app's request queue, and post hands the token to the inherited Apache
 * POST. Token lookup runs on its own thread, so getToken's callbacks arrive off the main thread.
 * The mCanceled flag, reset by get and set by cancelRequest, stops a poll from being queued if the
 * cancel lands while the token is still being fetched.
 */
package dorrarix.appstats.helper.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.volley.GZipRequest;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatedJsonRequest extends JsonRequest
{
	public static int ERROR_AUTH_FAILED = 1;
	public static int ERROR_AUTH_CHALLENGED = 2;
	public static int ERROR_PLAY_SERVICES_TOO_OLD = 3;

	protected String mAccountName;

	protected GZipRequest mRequest;

	public AuthenticatedJsonRequest(String url, String accountName) {
		super(url);
		mAccountName = accountName;
	}

	/**
	 * Once the token arrives, a cancelled request or a null app gets code 101 instead of a poll.
	 * Otherwise the package name and the token become the user and password passed to
	 * pollAppsData.
	 */
	public void get(final AppStatsAppImpl app, final JsonRequestListener listener) {
		mCanceled = false;
		final long startTime = System.currentTimeMillis();
		getToken(app, mAccountName, new GoogleAuthTokenListener() {

			@Override
			public void onSuccess(String token) {
				long endTime = System.currentTimeMillis();
				L.d("AppTest token time: %s", endTime - startTime);
				if (mCanceled || app == null) {
					listener.onFailure(101, "stoped");
					return;
				}
				pollAppsData(app, app.getPackageName(), token, listener);
			}

			@Override
			public void onFailure(int code, String message) {
				if (listener!=null) {
					listener.onFailure(code, message);
				}
			}
		});
	}

	/**
	 * Sets mCanceled first so a token fetch still in flight ends in the 101 failure, then cancels
	 * the last queued Volley request and asks the threaded queue to cancel everything tagged with
	 * the full URL.
	 */
	public void cancelRequest(AppStatsAppImpl app) {
		mCanceled = true;
		if (mRequest!=null) {
			mRequest.cancel();
		}
		L.d("cancelling request:%s tag:%s", mUrl, getTag(mUrl));
		app.getThreadedRequestQueue().cancelAll(mUrl);
	}

	public String getTag(String url) {
		int index = url.indexOf("?");
		return index>0 ? url.substring(0, index) : url;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * A JSON parse error reports 101, a null body 102 and any Volley error 111 with its message.
	 * The request is tagged with the query-less URL, stored in mRequest and added to the app's
	 * request queue.
	 */
	public void pollAppsData(final AppStatsAppImpl app, final String user, final String password, final JsonRequestListener listener) {
		L.i("Url:%s", mUrl);
		final long startTime = System.currentTimeMillis();
		mRequest = new GZipRequest(mUrl,
				new com.android.volley.Response.Listener<String>()
				{
					@Override
					public void onResponse(String response) {
						long endTime = System.currentTimeMillis();
						L.d("AppTest GzipResponse time: %s", endTime-startTime);
						L.d("got response!!! :%s, response: %s", getTag(mUrl), response==null ? "NULL" : "NOT NULL");
						if (response != null) {
							try {
								listener.onSuccess(new JSONObject(response));
							} catch (JSONException e) {
								e.printStackTrace();
								listener.onFailure(101, e.getMessage());
							}
						} else {
							listener.onFailure(102, "Null response, should be canceled!");
						}
					}
				},
				new com.android.volley.Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						L.e("Volley failed :%s", error.getMessage());
						listener.onFailure(111, error.getMessage());
					}
				})
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept-Encoding", "gzip");
				headers.put("Content-Type", "application/json");
				// User and password are joined with '#', so package "a.b" and token "t" give the
				// value "a.b#t".
				headers.put("user:pass", user+"#"+password);
				return headers;
			}
		};
		L.d("setting tag:%s", getTag(mUrl));
		mRequest.setTag(getTag(mUrl));
		app.getRequestQueue().add(mRequest);
	}

	/**
	 * After the token arrives, calls the inherited post with the package name as user and the
	 * token as password, which JsonRequest sends as a Basic authorization header.
	 */
	public void post(final Context ctx, final JSONObject body,
			final JsonRequestListener listener) {
		final JsonRequest request = this;
		getToken(ctx, mAccountName, new GoogleAuthTokenListener() {

			@Override
			public void onSuccess(String token) {
				request.post(ctx.getPackageName(), token, body, listener);
			}

			@Override
			public void onFailure(int code, String message) {
				if (listener!=null) {
					listener.onFailure(code, message);
				}
			}
		});
	}

	/**
	 * Only an Activity context can show the Play Services dialog or start the recovery screen;
	 * with any other context, those failures only reach the listener.
	 */
	protected void getToken(final Context ctx, final String accountName, final GoogleAuthTokenListener listener) {
		Activity activity = null;
		if (ctx instanceof Activity) {
			activity = (Activity) ctx;
		}
		final Activity activity1 = activity;
		// A separate thread is used because GoogleAuthUtil.getToken blocks on the network and must
		// not run on the main thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					String scope = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
					String token = GoogleAuthUtil.getToken(ctx, accountName, scope);
					if (listener!=null) {
						L.d("sucessfully got token");
						listener.onSuccess(token);
					}
				} catch (final GooglePlayServicesAvailabilityException playEx) {
					if (listener!=null) {
						listener.onFailure(ERROR_PLAY_SERVICES_TOO_OLD, playEx.getMessage());
					}
					playEx.printStackTrace();
					if (activity1!=null) {
						activity1.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
										playEx.getConnectionStatusCode(),
										activity1,
										1);
								dialog.setCanceledOnTouchOutside(true);
								dialog.show();
							}
						});
					}
				} catch (UserRecoverableAuthException recoverableException) {
					try {
					    if (listener!=null) {
							listener.onFailure(ERROR_AUTH_CHALLENGED, recoverableException.getMessage());
						}
					    if (recoverableException!=null) {
				    		Intent recoveryIntent = recoverableException.getIntent();
							if (activity1!=null) {
								activity1.startActivityForResult(recoveryIntent, 0);
							}
					    }
					} catch (Exception e) {
						ExceptionLogger.log(e);
					}
				} catch (GoogleAuthException authEx) {
					authEx.printStackTrace();
					if (listener!=null) {
						listener.onFailure(ERROR_AUTH_FAILED, authEx.getMessage());
					}
				} catch (IOException ioEx) {
					L.i("transient error encountered: " + ioEx.getMessage());
					ioEx.printStackTrace();
					if (listener!=null) {
						listener.onFailure(ERROR_AUTH_FAILED, ioEx.getLocalizedMessage());
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
				}
			}
		};
		thread.start();
	}

	public interface GoogleAuthTokenListener {
		void onSuccess(String token);
		void onFailure(int code, String failure);
	}
}
