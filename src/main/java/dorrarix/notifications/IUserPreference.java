package dorrarix.notifications;

import android.content.Context;

import dorrarix.util.SharedPrefDataStore;

/**
 * Implemented by the parts that keep the user's preferences in a data store.
 */
public interface IUserPreference {
	SharedPrefDataStore getPrefs(Context ctx);
}
