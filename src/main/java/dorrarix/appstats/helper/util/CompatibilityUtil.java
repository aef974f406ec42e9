/*
 * Passes the Context to Util.isTablet and returns its answer unchanged.
 */
package dorrarix.appstats.helper.util;

import android.content.Context;

import dorrarix.util.Util;

public class CompatibilityUtil {

	public static boolean isTablet(Context context) {
		return Util.isTablet(context);
	}
}
