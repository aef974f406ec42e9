package dorrarix.appstats.helper;

import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.PrefsDataStore;

/**
 * A part that has the user's settings and the cache store at hand.
 */
public interface IUserPreference {

	PrefsDataStore getPrefs();

	PrefsCacheStore getCachePrefs();
}
