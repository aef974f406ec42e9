package dorrarix.appstats.global;

import android.net.Uri;

public class AppStatsConstants {

	// The beta community page the support screen opens.
	public static final Uri COMMUNITY_URL = Uri.parse("http://appmaker.example/community/");
}
