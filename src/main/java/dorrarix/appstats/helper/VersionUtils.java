package dorrarix.appstats.helper;

import dorrarix.appstats.constants.Constants;

public class VersionUtils {

	/**
	 * The store's "Varies with device" becomes "Varies"; any other version name, and null, comes
	 * back as it is.
	 */
	public static String abbrVersionName(String versionName) {
		if (versionName != null && versionName.trim().equalsIgnoreCase(Constants.VARIES_WITH_DEVICE)) {
			return Constants.VARIES;
		}
		return versionName;
	}
}
