/*
 * Holds one featured app's package name, display name, icon URL and ordinal position. The icon
 * getter turns a scheme-relative URL into an https one.
 */
package dorrarix.appstats.model;

public class FeaturedApp {
    /**
     * Stays -1 when the three-argument constructor is used and no position is set later.
     */
    private int mOrdinal = -1;
    private String mPackageName;
    private String mAppName;
    private String mIconUrl;

    public FeaturedApp(String packageName, String appName, String iconUrl) {
        this.mPackageName = packageName;
        this.mAppName = appName;
        this.mIconUrl = iconUrl;
    }

    public FeaturedApp(int ordinal, String packageName, String appName, String iconUrl) {
        this.mOrdinal = ordinal;
        this.mPackageName = packageName;
        this.mAppName = appName;
        this.mIconUrl = iconUrl;
    }

    public int getOrdinal() {
        return mOrdinal;
    }

    public void setOrdinal(int mOrdinal) {
        this.mOrdinal = mOrdinal;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String mAppName) {
        this.mAppName = mAppName;
    }

    public String getIconUrl() {
        // A value beginning with "//" gets "https:" prepended; other values return as stored, and
        // mIconUrl must be non-null when read.
        if (mIconUrl.startsWith("//")) {
            return "https:" + mIconUrl;
        }
        return mIconUrl;
    }

    public void setIconUrl(String mIconUrl) {
        this.mIconUrl = mIconUrl;
    }

}
