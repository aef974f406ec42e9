package dorrarix.global;

import android.net.Uri;

/**
 * Addresses of the publisher and of its apps.
 */
public class DorrarixConstants {
    // the publisher's page on the Play Store
    public static final Uri MARKET_DORRARIX_URI = Uri.parse("market://search?q=pub:company.example");
    // the publisher's web site
    public static final Uri DORRARIX_URI = Uri.parse("http://appmaker.example");

    // Play Store pages of the publisher's apps
    public static final Uri MARKET_DAYFRAME_URI = Uri.parse("market://details?id=com.example.dayframe");
    public static final Uri MARKET_CLOUDSKIPPER_URI = Uri.parse("market://details?id=com.example.cloudskipper");
    public static final Uri MARKET_HDWIDGETS_URI = Uri.parse("market://details?id=com.example.hdwidgets");
}
