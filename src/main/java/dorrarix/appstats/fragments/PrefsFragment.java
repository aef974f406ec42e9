/*
 * Builds the settings screen from a preference XML resource and wires each preference to a
 * listener that writes the new value through a PrefsDataStore and triggers side effects: starting
 * or stopping the polling service, rescheduling polling alarms, or redrawing widgets.
 * onCreatePreferences has to run first because it creates the data store that every listener and
 * title update in initControls reads. Link-style entries open a browser intent and then finish the
 * host activity. Static helpers build a feedback email whose subject carries device and version
 * details, and onActivityResult maps request codes to ranking refresh calls.
 */
package dorrarix.appstats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;

import dorrarix.appstats.helper.data.AppStatsAccountManager;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.network.NetworkHelper;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.services.PollingSchedulerService;
import dorrarix.appstats.ui.TimePreference;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.appstats.android.R;

/**
 * AppStats settings
 */
public class PrefsFragment extends PreferenceFragmentCompat {

	// ////////////////////////////////////////////////////////////////////
	// Constants

	public static final String TAG = "PrefsFragment"; // Fragment's TAG name;
	/**
	 * Request codes matched in onActivityResult; each code selects exactly one refresh call, and
	 * only when the result is RESULT_OK.
	 */
	protected static final int REQ_REFRESH_OVERALL_RANKING = 1;
	protected static final int REQ_REFRESH_CATEGORY_RANKING = 2;
	protected static final int REQ_REFRESH_FEATURED_APPS = 3;
	protected static final int REQ_REFRESH_GROSSING_RANKING = 4;
	protected static final int REQ_REFRESH_NEW_RANKING = 5;

	// ////////////////////////////////////////////////////////////////////
	// Controls
	protected CheckBoxPreference mShowSubscribedFeatures;
	/**
	 * Preference controls looked up by key in initControls; any of them stays null when the
	 * inflated XML has no matching key, which is why each lookup is null-checked before use.
	 */
	protected ListPreference mRefreshIntervalPref;
	protected ListPreference mPrecisionFormatPref;
	/**
	 * updatePickAccounts dereferences this without a null check, so it must be assigned before
	 * that method runs.
	 */
	protected ListPreference mPickAccountPref;
	protected ListPreference mFeaturedAppDaysPref;
	protected CheckBoxPreference mAppUpdatePref;
	protected CheckBoxPreference mAutoPollingPref;
	protected CheckBoxPreference mPollOnWifiPref;
	protected TimePreference mFeaturedAppTimePref;
	protected TimePreference mOverallRankingPref;
	protected TimePreference mCategoryRankingPref;
	protected TimePreference mGrossingRankingPref;
	protected TimePreference mNewRankingPref;

	protected Preference mRefreshFeaturedPref;
	protected Preference mRefreshOverallAppsPref;
	protected Preference mRefreshCategoryRankingPref;
	protected Preference mRefreshNewAppsPref;
	protected Preference mRefreshGrossingAppsPref;
	/**
	 * Root screen, kept so the developer category can be removed from it outside development mode.
	 */
	protected PreferenceScreen mMainPrefScreen;

	// ////////////////////////////////////////////////////////////////////
	// Managers
	protected PrefsDataStore mPrefsDataStore;
	/**
	 * Account helper created in initControls; updatePickAccounts asks it for the possible and
	 * current account names.
	 */
	protected AppStatsAccountManager mAppStatsAM;

	// ////////////////////////////////////////////////////////////////////
	// Variables
	boolean mRequiredToRefresh;

	/**
	 * Order matters: inflate the resource, open the named preferences store, clear the refresh
	 * flag and mark the host activity's result as OK, and only then wire the controls, since
	 * initControls reads mPrefsDataStore.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.preferences, rootKey);
		mPrefsDataStore = new PrefsDataStore(getAppContext(), "dorrarix.appstats_preferences");
		mRequiredToRefresh = false;
		getCoreActivity().setResult(Activity.RESULT_OK);
		initControls();
	}

	/**
	 * Gives the list an opaque light background once the base class has built the view.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(ContextCompat.getColor(getContext(), dorrarix.lib.R.color.background_material_light));
	}


	/**
	 * Both accessors need the fragment to be attached: getActivity returns null when detached, and
	 * getAppContext would then throw.
	 */
	public Activity getCoreActivity() {
		return getActivity();
	}

	public Context getAppContext() {
		return getCoreActivity().getApplicationContext();
	}

	/**
	 * Fragments get no back events of their own, so the host activity must call this. It sets
	 * RESULT_OK when a precision-format change set mRequiredToRefresh, then defers to the
	 * activity's normal back handling.
	 */
	public void onBackPressed() {
		if (mRequiredToRefresh) {
			getCoreActivity().setResult(Activity.RESULT_OK);
		}
		getCoreActivity().onBackPressed();
	}

	@SuppressWarnings("deprecation")
	protected void initControls() {
		mAppStatsAM = new AppStatsAccountManager();
		mMainPrefScreen = (PreferenceScreen) findPreference("mainPrefScreen");

		// In development mode the developer category stays and its checkbox is wired. Otherwise
		// the whole category is removed from the root screen, so none of its entries appear.
		if (Util.isInDevelopmentMode(getAppContext())) {
			mShowSubscribedFeatures = (CheckBoxPreference) findPreference("keySubscribedFeaturePrefCheck");

			if (mShowSubscribedFeatures != null) {
				mShowSubscribedFeatures.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// parseBoolean over String.valueOf accepts a Boolean or a String; a null
						// value becomes "null" and therefore false.
						final boolean ischeck = Boolean.parseBoolean(String.valueOf(newValue));
						mPrefsDataStore.setShowSubscribedFeature(ischeck);
						return true;
					}
				});
			}
		} else {
			// Hide Developer specific settings
			PreferenceCategory developerPreferencesPrefCategory = (PreferenceCategory) findPreference("developerPreferencesPrefCategory");
			if (developerPreferencesPrefCategory != null) {
				mMainPrefScreen.removePreference(developerPreferencesPrefCategory);
			}
		}

		mAutoPollingPref = (CheckBoxPreference) findPreference(getString(R.string.key_check_polling_time));
		if (mAutoPollingPref != null) {
			mAutoPollingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final boolean ischeck = Boolean.parseBoolean(String.valueOf(newValue));
					// The mode is saved first. Switching it on starts the service with the stored
					// wifi-only flag and clears the blocked-API flag; switching it off stops the
					// service. Returning true lets the checkbox keep its new state.
					mPrefsDataStore.setPollingMode(ischeck);
					if (ischeck) {
						AppStatsUtil.startPollingService(getAppContext(), ischeck, mPrefsDataStore.isPollWifiOnly());
						mPrefsDataStore.setApiCallBlocked(false);
					} else {
						AppStatsUtil.stopPollingService(getAppContext());
					}
					return true;
				}
			});
		}

		mRefreshIntervalPref = (ListPreference) findPreference(getString(R.string.key_pref_refresh_interval));
		if (mRefreshIntervalPref != null) {
			// Sets the title once from the stored value before the listener is attached, so the
			// screen opens showing the current interval.
			updateRefreshInterval();
			mRefreshIntervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final String val = (String) newValue;
					// newValue is the selected entry value as a String; parseInt throws
					// NumberFormatException unless every entry value in the list resource is an
					// integer.
					final int newRefreshInterval = Integer.parseInt(val);
					L.d("", "Refresh Interval : " + newRefreshInterval);
					mPrefsDataStore.setRefreshInterval(newRefreshInterval);

					// The title is recomputed from the store rather than from newValue, and the
					// alarms are rescheduled so the new interval takes effect at once.
					updateRefreshInterval();
					PollingSchedulerService.setPollingAlarms(getAppContext());
					return true;
				}
			});
		}

		mPollOnWifiPref = (CheckBoxPreference) findPreference(getString(R.string.key_check_poll_wifi_only));
		if (mPollOnWifiPref != null) {
			mPollOnWifiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final boolean ischeck = Boolean.parseBoolean(String.valueOf(newValue));
					mPrefsDataStore.setPollWifiOnly(ischeck);
					// Turning wifi-only on stops polling only when the current network is not
					// wifi; on wifi the service keeps running. Turning it off restarts the service
					// with the stored polling mode and wifi-only set to false.
					if (ischeck) {
						if (!NetworkHelper.isWifiNetwork(getAppContext())) {
							AppStatsUtil.stopPollingService(getAppContext());
						}
					} else {
						AppStatsUtil.startPollingService(getAppContext(), mPrefsDataStore.isPollingModeOn(), ischeck);
					}

					return true;
				}
			});
		}

		mPrecisionFormatPref = (ListPreference) findPreference(getString(R.string.key_pref_precision_format));
		if (mPrecisionFormatPref != null) {
			// The title shows the raw format string itself, and the listener keeps it in step with
			// each new selection.
			mPrecisionFormatPref.setTitle(mPrefsDataStore.getCurrentPrecisionFormat());
			mPrecisionFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					final String precisionFormat = String.valueOf(newValue);
					preference.setTitle(precisionFormat);
					mPrefsDataStore.setCurrentPrecisionFormat(precisionFormat);

					// Widgets are redrawn immediately, and the flag lets onBackPressed report
					// RESULT_OK to the caller.
					AppStatsUtil.updateAllWidgets(getAppContext());

					mRequiredToRefresh = true;
					return true;
				}
			});
		}

		// android:key="webLinkPref"
		Preference webLinkPref = (Preference) findPreference("webLinkPref");
		if (webLinkPref != null) {
			webLinkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Each link entry follows the same steps: build an ACTION_VIEW intent for a
					// fixed URL, start it, then finish the settings activity. Returning true marks
					// the click as handled.
					String url = "http://appmaker.example";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					getCoreActivity().finish();
					return true;
				}
			});
		}
		// android:key="versionPref"
		String strVersion = Util.getAppVersionStringLong(getAppContext());
		// An empty version string from the lookup is replaced by a readable fallback before it
		// becomes the title.
		if ("".equals(strVersion))
			strVersion = "Cannot load Version!";
		Preference versionPref = (Preference) findPreference("versionPref");
		if (versionPref != null) {
			versionPref.setTitle(strVersion);
		}

		// android:key="tosPref"
		Preference tosPref = (Preference) findPreference("tosPref");
		if (tosPref != null) {
			tosPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					final String url = "http://appmaker.example/terms-of-service/";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					getCoreActivity().finish();
					return true;
				}
			});
		}

		// android:key="privacyPref"
		Preference privacyPref = (Preference) findPreference("privacyPref");
		if (privacyPref != null) {
			privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					String url = "http://appmaker.example/privacy-policy/";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					getCoreActivity().finish();
					return true;
				}
			});
		}

		// android:key="abSherlockPref"
		Preference abSherlockPref = (Preference) findPreference("abSherlockPref");
		if (abSherlockPref != null) {
			abSherlockPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Same open-then-finish pattern as the links above.
					String url = "http://actionbarsherlock.com";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					getCoreActivity().finish();
					return true;
				}
			});
		}

		// android:key="pagerSlidingTabStripPref"
		Preference pagerSlidingTabStripPref = (Preference) findPreference("pagerSlidingTabStripPref");
		if (pagerSlidingTabStripPref != null) {
			pagerSlidingTabStripPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Same open-then-finish pattern; only the URL differs.
					String url = "http://github.com/astuetz/PagerSlidingTabStrip";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					getCoreActivity().finish();
					return true;
				}
			});
		}

		// android:key="picassoPref"
		Preference picassoPref = (Preference) findPreference("picassoPref");
		if (picassoPref != null) {
			picassoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					String url = "http://square.github.io/picasso/";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					getCoreActivity().finish();
					return true;
				}
			});
		}

		// android:key="acraPref"
		Preference acraPref = (Preference) findPreference("acraPref");
		if (acraPref != null) {
			acraPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Same open-then-finish pattern; only the URL differs.
					String url = "http://acra.ch";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					getCoreActivity().finish();
					return true;
				}
			});
		}

		Preference getSupportPref = (Preference) findPreference("getSupportPref");
		if (getSupportPref != null) {
			getSupportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Passes the application context; sendFeedback sets FLAG_ACTIVITY_NEW_TASK, so
					// starting from a non-activity context works. The settings activity is closed
					// afterwards.
					PrefsFragment.sendFeedback(getAppContext());
					getCoreActivity().finish();
					return true;
				}
			});
		}

	}

	/**
	 * Builds an ACTION_SEND intent with a one-element recipient array and a subject of the form
	 * "feedback (via <model> / <release> / <versionName>)", typed text/plain so mail-capable apps
	 * can handle it. The NEW_TASK flag is needed because ctx may be an application context rather
	 * than an activity.
	 */
	public static void sendFeedback(Context ctx) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String email = "feedback@appmaker.example";
		String[] aEmailList = new String[] { email };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		String phone = android.os.Build.MODEL;
		String version = android.os.Build.VERSION.RELEASE;
		String appVersion = getAppVersionStringShort(ctx, ctx.getPackageName());
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "feedback (via " + phone + " / " + version + " / " + appVersion + ")");
		emailIntent.setType("text/plain");
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(emailIntent);
	}
	/**
	 * Returns the package's versionName, or an empty string when the lookup throws, since both
	 * exception branches only print the trace. A null versionName is returned unchanged.
	 */
	public static String getAppVersionStringShort(Context ctx, String packageName) {
		String strVersion = "";
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
			strVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strVersion;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch checks both the request code and RESULT_OK; any other code or a cancelled
		// result does nothing.
		if (requestCode == REQ_REFRESH_OVERALL_RANKING && resultCode == Activity.RESULT_OK) {
			AppStatsUtil.refreshOverallAppsRanking(getAppContext());
		} else if (requestCode == REQ_REFRESH_CATEGORY_RANKING && resultCode == Activity.RESULT_OK) {
			AppStatsUtil.refreshAppsCatRanking(getAppContext());
		} else if (requestCode == REQ_REFRESH_FEATURED_APPS && resultCode == Activity.RESULT_OK) {
			AppStatsUtil.refreshFeaturedApps(getAppContext());
		} else if (requestCode == REQ_REFRESH_GROSSING_RANKING && resultCode == Activity.RESULT_OK) {
			AppStatsUtil.refreshGrossingAppsRanking(getAppContext());
		} else if (requestCode == REQ_REFRESH_NEW_RANKING && resultCode == Activity.RESULT_OK) {
			AppStatsUtil.refreshNewAppsRanking(getAppContext());
		}
	}

	/**
	 * Uses account names as both labels and values, so the stored selection is the account name
	 * itself; title, value and default are all set to the current name.
	 */
	protected void updatePickAccounts() {
		String[] googleAccounts = mAppStatsAM.getPossibleAccounts(getAppContext());
		String currAccountName = mAppStatsAM.getCurrentAccountName(getAppContext());
		mPickAccountPref.setEntries(googleAccounts);
		mPickAccountPref.setEntryValues(googleAccounts);
		mPickAccountPref.setTitle(currAccountName);
		mPickAccountPref.setValue(currAccountName);
		mPickAccountPref.setDefaultValue(currAccountName);
	}

	protected void updateRefreshInterval() {
		String strRefreshInterval;
		int refreshInterval = mPrefsDataStore.getRefreshInterval();
		// Values of 60 or more are shown in whole hours using integer division, and the rest as
		// minutes. For example, 90 becomes "1 hour" because 90 / 60 = 1, 120 becomes "2 hours",
		// and 30 becomes "30 minutes".
		if (refreshInterval >= 60) {
			if ((refreshInterval / 60) == 1) {
				strRefreshInterval = "1 " + getString(dorrarix.lib.R.string.hour);
			} else {
				strRefreshInterval = (refreshInterval / 60) + " " + getString(dorrarix.lib.R.string.hours);
			}

		} else {
			strRefreshInterval = refreshInterval + " " + getString(dorrarix.lib.R.string.minutes);
		}

		mRefreshIntervalPref.setTitle(strRefreshInterval);
	}

	/**
	 * Adds a leading zero to values below 10: 7 becomes "07", and 12 stays "12".
	 */
	protected String convertInTwoDigits(int number) {
		return (number < 10 ? ("0" + number) : String.valueOf(number));
	}

}
