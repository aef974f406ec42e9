/*
 * Turns scraper change events into user notifications, with each kind gated by its own switch in
 * the "dorrarix.appstats_preferences" store. Installation, rating, editor's choice and top
 * developer changes forward the Event itself. Price and version changes forward both the old and
 * the new value.
 */
package dorrarix.appstats.helper.listener;

import android.content.Context;

import dorrarix.appstats.helper.ScraperEventListener;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;

public class AndroidScraperEventListener extends ScraperEventListener {

	final Context context;
	/**
	 * Opened once in the constructor and shared by every callback.
	 */
	final PrefsDataStore prefs;

	public AndroidScraperEventListener(Context context) {
		this.context = context;
		this.prefs = new PrefsDataStore(context, "dorrarix.appstats_preferences");
	}

	@Override
	public void notifyTopDeveloperUpdate(App app, Event event) {
		// When the switch is off, the event is dropped; this listener neither stores nor queues
		// it.
		if( prefs.isTopDeveloperUpdateNotificationOn() ){
			AppStatsUtil.notifyEvent(context , event , app);
		}
	}

	@Override
	public void notifyEditorsChoiceUpdate(App app, Event event) {
		if( prefs.isEditorChoiceUpdateNotificationOn() ){
			AppStatsUtil.notifyEvent(context , event , app);
		}
	}

	@Override
	public void notifyInstallationUpdate(App app, Event event) {
		if( prefs.isInstallationUpdateNotificationOn() ){
			AppStatsUtil.notifyEvent(context , event , app);
		}
	}

	@Override
	public void notifyPriceUpdate(App app, AppPrice currAppPrice, AppPrice newAppPrice) {
		if( prefs.isAppPriceChangedNotificationOn() ){
			// Uses the notifyEvent overload that takes the current and new price, so the
			// notification can show both.
			AppStatsUtil.notifyEvent(context , currAppPrice , newAppPrice , app );
		}
	}

	@Override
	public void notifyRatingUpdate(App app, Event event) {
		if( prefs.isRatingChangedNotificationOn() ){
			AppStatsUtil.notifyEvent(context , event , app);
		}
	}

	@Override
	public void notifyAppUpdate(App newApp, AppVersion currAppVersion,
			AppVersion newAppVersion) {
		if( prefs.isAppUpdateNotificationOn() ){
			// Passes the refreshed app along with the old and new version objects.
			AppStatsUtil.notifyEvent(context , currAppVersion , newAppVersion , newApp);
		}
	}

}
