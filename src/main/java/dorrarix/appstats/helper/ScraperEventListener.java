package dorrarix.appstats.helper;

import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;

/**
 * Told by HtmlHelper.updateAppDetails of each change it finds on an app's store page, after the
 * change is saved.
 */
public abstract class ScraperEventListener {

	public abstract void notifyTopDeveloperUpdate(App app, Event event);

	public abstract void notifyEditorsChoiceUpdate(App app, Event event);

	public abstract void notifyInstallationUpdate(App app, Event event);

	public abstract void notifyPriceUpdate(App app, AppPrice currAppPrice, AppPrice newAppPrice);

	public abstract void notifyRatingUpdate(App app, Event event);

	public abstract void notifyAppUpdate(App newApp, AppVersion currAppVersion,
			AppVersion newAppVersion);
}
