/*
 * Wraps the app's authenticated JSON calls to the stats server. Each request method fills a URL
 * template with String.format, looks up the current account name, builds an
 * AuthenticatedJsonRequest and sends a GET or POST with an anonymous
 * JsonRequest.JsonRequestListener. That listener turns the JSON reply into App objects or plain
 * values for the caller's listener. Transport failures are passed on with their own code and text,
 * and unusable replies are reported as ERROR_UNEXPECTED_RESPONSE or ERROR_JSON_PARSE_EXCEPTION.
 * Every reply carrying an "apps" array goes through processAppJson, so unwatch, reorder and update
 * all hand back a full app list. Request methods return this for chaining, and their results come
 * only through the listener.
 */
package dorrarix.appstats.helper.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.data.AppStatsAccountManager;
import dorrarix.appstats.model.App;
import dorrarix.util.L;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {

	public static final String BASE_URL = "https://api.service.example:8080";
	/**
	 * The two %s are filled in order with the local time offset and an interval in seconds.
	 */
	public static final String WATCHED_APPS_LIST_URL = BASE_URL
			+ "/api/v1/user/apps/watched?time_offset=%s&time_interval=%s";
	public static final String QUICKLIST_URL = BASE_URL
			+ "/api/v1/user/apps/quicklist";
	/**
	 * Takes four %s in order: a chart identifier, the time offset, the paging offset and the page
	 * size.
	 */
	public static final String CHARTS_APPS_URL = BASE_URL
			+ "/api/v1/charts/%s/?time_offset=%s&offset=%s&limit=%s";
	public static final String WATCH_APP_URL = BASE_URL
			+ "/api/v1/user/apps/watch";
	public static final String APPS_FEED_URL = BASE_URL
			+ "/api/v1/apps/%s?time_offset=%s&time_interval=%s";
	/**
	 * The unwatched app is named by its ID in the path, not by its package name.
	 */
	public static final String UNWATCH_APP_URL = BASE_URL
			+ "/api/v1/user/apps/unwatch/%s?time_offset=%s";
	public static final String REORDER_APPS_URL = BASE_URL
			+ "/api/v1/user/apps/reorder?time_offset=%s";
	public static final String UPDATE_WATCHED_APPS_URL = BASE_URL
			+ "/api/v1/user/apps/update?time_offset=%s";
	public static final String SUBSCRIPTION_STATUS_URL = BASE_URL + "/api/v1/user/subscription";
	public static final String SUBSCRIBE_URL = BASE_URL + "/subscribe/buy?uid=%s";

	/**
	 * 24 * 3600 = 86400 seconds, sent as time_interval by getAppFeed.
	 */
	public static final int TIME_INTERVAL = 24 * 3600; // number of seconds in a day

	/**
	 * Local error codes for cases where the transport succeeded but the reply could not become the
	 * expected result.
	 */
	public static final int ERROR_UNEXPECTED_RESPONSE = 0;
	public static final int ERROR_JSON_PARSE_EXCEPTION = 1;

	public ServerManager watchApp(AppStatsAppImpl application, App app, final OnWatchAppsListener listener) {

		return watchApp(application, app.getPackageName(), listener);

	}

	/**
	 * Posts {"package_name": packageName}. Success requires App.fromJson to return a non-null App
	 * from the reply. If building the body throws, the exception is only printed, no request goes
	 * out and the listener is never called.
	 */
	public ServerManager watchApp(AppStatsAppImpl app, final String packageName,
			final OnWatchAppsListener listener) {
		String accountName = getCurrentAccountName(app);
		AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
				WATCH_APP_URL, accountName);
		JSONObject requestBody = new JSONObject();
		try {
			requestBody.put("package_name", packageName);
			request.post(app, requestBody,
					new JsonRequest.JsonRequestListener() {

						@Override
						public void onSuccess(JSONObject out) {
							try {
								if (listener != null) {
									App app = App.fromJson(out);
									if (app != null) {
										listener.onSuccess(app);
										L.i("added app success: "
												+ out.getString("package_name"));
									} else {
										listener.onFailure(ERROR_UNEXPECTED_RESPONSE,
												"Unexpected response: null app");
									}
								}
							} catch (Exception e) {
								listener.onFailure(ERROR_UNEXPECTED_RESPONSE,
										"json parsing error");
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int errCode, String errText) {
							L.e("Could not add app: " + packageName);
							L.e("Error: " + errText);
							if (listener != null) {
								listener.onFailure(errCode, errText);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Base of the callback interfaces here. errCode is either a code passed through from
	 * JsonRequest or one of the ERROR_ constants above.
	 */
	public interface OnServerRequestListener {
		public void onFailure(int errCode, String errText);
	}

	public interface OnAppFeedListener extends OnServerRequestListener {
		public void onSuccess(App app);
	}

	public interface OnWatchAppsListener extends OnServerRequestListener {
		public void onSuccess(App app);
	}

	public interface OnWatchedAppsQuickListListener extends
			OnServerRequestListener {
		public void onSuccess(JSONArray quickListApps);
	}

	/**
	 * Reads the "app_ids" array from the reply; see the fallback below.
	 */
	public ServerManager getWatchedAppQuicklist(AppStatsAppImpl app,
			final OnWatchedAppsQuickListListener listener) {
		String constructedUrl = String.format(QUICKLIST_URL,
				DateFormats.getLocalTimeOffSet());

		String accountName = getCurrentAccountName(app);
		AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
				constructedUrl, accountName);
		request.get(app, new JsonRequest.JsonRequestListener() {

			@Override
			public void onSuccess(JSONObject result) {
				try {
					if (listener != null) {
						JSONArray quicklistApps;
						// A reply without "app_ids" yields an empty array, so the listener never
						// receives null.
						if (result.has("app_ids")) {
							quicklistApps = result.getJSONArray("app_ids");
						} else {
							quicklistApps = new JSONArray();
						}
						listener.onSuccess(quicklistApps);
					}
				} catch (JSONException e) {
					L.e("getWatchedAppQuicklist: JSON Parse error");
					e.printStackTrace();
					if (listener != null) {
						listener.onFailure(ERROR_JSON_PARSE_EXCEPTION, e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(int errCode, String errText) {
				L.e("Could not list apps, error code: " + errCode);
				L.e(errText);
				if (listener != null) {
					listener.onFailure(errCode, errText);
				}
			}
		});

		return this;
	}

	public interface OnGetWatchedAppsListener extends OnServerRequestListener {

		public void onSuccess(List<App> apps);
	}

	/**
	 * Shared success handler for the list-returning mutations. A reply with "apps" gives onSuccess
	 * with the parsed list. A reply without it, such as {"status":"ok"}, makes processAppJson
	 * return null and becomes ERROR_UNEXPECTED_RESPONSE "null list". Any exception thrown while
	 * parsing becomes "json parse error".
	 */
	protected void processAppsJson(JSONObject result,
			final OnGetWatchedAppsListener listener) {
		try {

			List<App> appsList = processAppJson(result);
			if (appsList != null)
				listener.onSuccess(appsList);
			else
				listener.onFailure(ERROR_UNEXPECTED_RESPONSE,
						"Unexpected response: null list");
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(ERROR_UNEXPECTED_RESPONSE,
						"Unexpected response: json parse error");
			}
		}
	}

	/**
	 * Posts an empty JSON object; the app to drop is identified only by the ID in the URL. The
	 * reply is parsed as the resulting app list.
	 */
	public ServerManager unwatchApp(AppStatsAppImpl application, final App app,
			final OnGetWatchedAppsListener listener) {
		String constructedUrl = String.format(UNWATCH_APP_URL, app.getID(), DateFormats.getLocalTimeOffSet());

		String accountName = getCurrentAccountName(application);
		AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
				constructedUrl, accountName);
		JSONObject requestBody = new JSONObject();
		try {
			request.post(application, requestBody, new JsonRequest.JsonRequestListener() {

						@Override
						public void onSuccess(JSONObject result) {
							processAppsJson(result, listener);
						}

						@Override
						public void onFailure(int errCode, String errText) {
							L.e("Could not unwatch app: "
									+ app.getPackageName());
							if (listener != null) {
								listener.onFailure(errCode, errText);
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	public ServerManager reorderApps(AppStatsAppImpl application,
			List<App> appsList, final OnGetWatchedAppsListener listener) {

		// The body lists app IDs in the iteration order of appsList, so the order sent is the
		// order of the caller's list.
		String constructedUrl = String.format(REORDER_APPS_URL, DateFormats.getLocalTimeOffSet());

		String accountName = getCurrentAccountName(application);
		AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
				constructedUrl, accountName);
		JSONObject requestBody = new JSONObject();
		try {
			JSONArray appIds = new JSONArray();
			for (App app : appsList) {
				appIds.put(app.getID());
			}
			requestBody.put("app_ids", appIds);
			request.post(application, requestBody, new JsonRequest.JsonRequestListener() {

				@Override
				public void onSuccess(JSONObject result) {
					processAppsJson(result, listener);
				}

				@Override
				public void onFailure(int errCode, String errText) {
					L.e("Could not reorder apps: " + errText);
					if (listener != null) {
						listener.onFailure(errCode, errText);
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	/**
	 * Sends two parallel arrays in which index i of app_notifies belongs to index i of app_ids.
	 * For example, apps with IDs 5 (notify on) and 9 (notify off) give
	 * {"app_ids":[5,9],"app_notifies":[true,false]}.
	 */
	public ServerManager updateWatchedApps(AppStatsAppImpl application,
			List<App> appsList, final OnGetWatchedAppsListener listener) {

		String constructedUrl = String.format(UPDATE_WATCHED_APPS_URL,
				DateFormats.getLocalTimeOffSet());

		String accountName = getCurrentAccountName(application);
		AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
				constructedUrl, accountName);
		JSONObject requestBody = new JSONObject();
		try {
			JSONArray appIds = new JSONArray();
			JSONArray appNotifies = new JSONArray();
			for (App app : appsList) {
				appIds.put(app.getID());
				appNotifies.put(app.isNotifyOn());
			}
			requestBody.put("app_ids", appIds);
			requestBody.put("app_notifies", appNotifies);
			request.post(application, requestBody, new JsonRequest.JsonRequestListener() {

				@Override
				public void onSuccess(JSONObject result) {
					processAppsJson(result, listener);
				}

				@Override
				public void onFailure(int errCode, String errText) {
					L.e("Could not reorder apps: " + errText);
					if (listener != null) {
						listener.onFailure(errCode, errText);
					}

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}


	/**
	 * Checks only the locally cached watched list from AppStatsCacher, without any network call.
	 * Matching is by exact package name, and a null cache gives false.
	 */
	public boolean isAppWatched(final String packageName) {
		List<App> apps = AppStatsCacher.getWatching();
		if (apps != null) {
			for (App app : apps) {
				if (app.getPackageName().equals(packageName))
					return true;
			}
		}
		return false;
	}

	/**
	 * Creates a new AppStatsAccountManager on each call. The name it returns identifies the user
	 * to AuthenticatedJsonRequest.
	 */
	protected String getCurrentAccountName(AppStatsAppImpl app) {
		return new AppStatsAccountManager().getCurrentAccountName(app);
	}

	/**
	 * The package name goes into the URL path, and the request asks for a one-day window
	 * (TIME_INTERVAL) at the local time offset.
	 */
	public ServerManager getAppFeed(AppStatsAppImpl application, App app, final OnAppFeedListener listener) {
		String constructedUrl = String.format(APPS_FEED_URL,
				app.getPackageName(), DateFormats.getLocalTimeOffSet(),
				TIME_INTERVAL);
		String accountName = getCurrentAccountName(application);
		AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
				constructedUrl, accountName);
		request.get(application, new JsonRequest.JsonRequestListener() {

			@Override
			public void onSuccess(JSONObject result) {
				try {
					// This parsed App shadows the app parameter of the enclosing method.
					App app = App.fromJson(result);
					if (app != null) {
						if (listener != null) {
							listener.onSuccess(app);
						}

					} else {
						if (listener != null)
							listener.onFailure(ERROR_UNEXPECTED_RESPONSE,
									"Unexpected response: null list");
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (listener != null)
						listener.onFailure(ERROR_UNEXPECTED_RESPONSE,
								"Unexpected response: json parse error");
				}
			}

			@Override
			public void onFailure(int errCode, String errText) {
				L.e("Could not get apps feed, error code: " + errCode);
				L.e(errText);
				if (listener != null) {
					listener.onFailure(errCode, errText);
				}
			}
		});

		return this;
	}

	/**
	 * Event listener for App events
	 */
	public interface AppsListener {
		public void onSuccess(Context ctx, List<App> apps, boolean isFirstPage);

		public void onFailure(Context ctx, int errCode, String errText);

	}

	/**
	 * The caller builds the request, so any list endpoint can be used here. Only the success path
	 * logs the elapsed milliseconds since this call. isFirstPage is not used for the request; it
	 * is passed unchanged to the listener so it can tell the first page from later ones.
	 */
	public void getApps(final AppStatsAppImpl app, final AuthenticatedJsonRequest request,
			final boolean isFirstPage, final AppsListener listener) {
		final long startLoading = System.currentTimeMillis();
		request.get(app, new JsonRequest.JsonRequestListener() {

			@Override
			public void onSuccess(JSONObject result) {
				long endLoading = System.currentTimeMillis();
				L.d("AppTest loading req. time: %s",
						(endLoading - startLoading));

				processAppsJson(app, result, isFirstPage, listener);
			}

			@Override
			public void onFailure(int errCode, String errText) {
				L.e("Could not list chart apps, error code: %s",
						errCode);
				if (listener != null) {
					listener.onFailure(app, errCode, errText);
				}
			}
		});
	}

	/**
	 * The ctx passed in by getApps is the AppStatsAppImpl itself, forwarded unchanged to every
	 * listener call.
	 */
	protected void processAppsJson(Context ctx, JSONObject result,
			boolean isFirst, final AppsListener listener) {
		try {
			long startProcess = System.currentTimeMillis();
			List<App> appsList = processAppJson(result);
			long endProcess = System.currentTimeMillis();
			L.d("AppTest process time: %s", (endProcess - startProcess));
			if (appsList != null) {
				listener.onSuccess(ctx, appsList, isFirst);
			} else {
				listener.onFailure(ctx, ERROR_UNEXPECTED_RESPONSE,
						"Unexpected response: null list");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFailure(ctx, ERROR_UNEXPECTED_RESPONSE,
						"Unexpected response: json parse error");
			}
		}
	}

	/**
	 * Returns null only when the "apps" key is absent, which callers report as a "null list"
	 * failure. A value under "apps" that is not an array makes getJSONArray throw a JSONException.
	 */
	protected List<App> processAppJson(JSONObject result) throws JSONException {
		if (result.has("apps")) {
			JSONArray appsJsonList = result.getJSONArray("apps");
			if (appsJsonList != null) {
				return App.fromJsonArray(appsJsonList);
			}
		}
		return null;
	}

	public ServerManager getTopPaidAppList(final Context ctx, int offset,
			int limit, final OnGetWatchedAppsListener listener) {

		return this;
	}
	
	/**
	 * Each constant carries the chart identifier string that getType returns.
	 */
	public enum ChartAppType {
		TOP_PAID("overall:paid"),
		TOP_FREE("overall:free"),
		TOP_GROSSING("grossing"),
		TOP_NEW_PAID("new:paid"),
		TOP_NEW_FREE("new:free"),
		TOP_PAID_CATEGORY("category:paid:"),
		TOP_FREE_CATEGORY("category:free:");
		
		private String mType;
		
		ChartAppType(String type) {
			mType = type;
		}
		
		public String getType() {
			return mType;
		}
	}

	public ServerManager getTopFreeAppList(final Context ctx, int offset,
			int limit, final OnGetWatchedAppsListener listener) {

		return this;
	}

	public ServerManager getTopGrossingAppList(final Context ctx, int offset,
			int limit, final OnGetWatchedAppsListener listener) {

		return this;

	}

	public ServerManager getTopNewPaidAppList(final Context ctx, int offset,
			int limit, final OnGetWatchedAppsListener listener) {

		return this;
	}

	public ServerManager getTopNewFreeAppList(final Context ctx, int offset,
			int limit, final OnGetWatchedAppsListener listener) {

		return this;
	}

	public interface OnGetSubscriptionStatusListener extends OnServerRequestListener {
		public void onSuccess(String userId, boolean active, int expiry, int maxApps);
	}

	/**
	 * Success requires "active", "user_id" and "max_watched" to all be present. A missing key, or
	 * a null result, is reported as ERROR_UNEXPECTED_RESPONSE with the text "active missing in
	 * json". A value of the wrong type surfaces as ERROR_JSON_PARSE_EXCEPTION.
	 */
	public ServerManager getSubscriptionStatus(AppStatsAppImpl app, final OnGetSubscriptionStatusListener listener) {
		String constructedUrl = SUBSCRIPTION_STATUS_URL;
		String accountName = getCurrentAccountName(app);
		AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
				constructedUrl, accountName);
		request.get(app, new JsonRequest.JsonRequestListener() {

			@Override
			public void onSuccess(JSONObject result) {
				if (result != null && result.has("active")
						&& result.has("user_id")
						&& result.has("max_watched")) {
					try {
						listener.onSuccess(result.getString("user_id"),
								result.getBoolean("active"), 0, result.getInt("max_watched"));
					} catch (JSONException e) {
						if (listener != null) {
							listener.onFailure(ERROR_JSON_PARSE_EXCEPTION, e.getMessage());
							e.printStackTrace();
						}
					}
				} else {
					if (listener != null) {
						listener.onFailure(ERROR_UNEXPECTED_RESPONSE, "active missing in json");
					}
				}
			}

			@Override
			public void onFailure(int errCode, String errText) {
				L.e("Could not get subscription status: " + errCode);
				L.e(errText);
				if (listener != null) {
					listener.onFailure(errCode, errText);
				}
			}
		});
		return this;
	}

	/**
	 * Hands the purchase page to whatever app handles ACTION_VIEW for the URL, with userId placed
	 * in the uid query parameter as given. startActivity throws ActivityNotFoundException if no
	 * app can handle the intent.
	 */
	public void subscribe(Activity activity, String userId) {
		String subscriptionUrl = String.format(SUBSCRIBE_URL, userId);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(subscriptionUrl));
		activity.startActivity(i);
	}

}
