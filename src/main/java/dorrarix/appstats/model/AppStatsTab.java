/*
 * Lists tabs with their display labels and maps each tab to and from its position in declaration
 * order.
 */
package dorrarix.appstats.model;

public enum AppStatsTab {
    WATCHING("WATCHING"),
    PAID("TOP PAID"),
    FREE("TOP FREE"),
    GROSSING("TOP GROSSING"),
    NEW_PAID("TOP NEW PAID"),
    NEW_FREE("TOP NEW FREE"),
    TOP_PAID_CATEGORY("TOP PAID CATEGORY"),
    TOP_FREE_CATEGORY("TOP FREE CATEGORY"),
    FEED("FEED");

    private String mType;

    AppStatsTab(String type) {
        mType = type;
    }

    /**
     * Scans values() for this constant and returns its position, which matches ordinal(): PAID
     * gives 1 and FEED gives 8.
     */
    public int getTab() {
        int result = 0;
        for (int i = 0; i < values().length; i++) {
            AppStatsTab type = values()[i];
            if (type.equals(this)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * An index outside 0 to 8 returns null.
     */
    public static AppStatsTab getTab(int tabID) {
        AppStatsTab tab = null;
        for (AppStatsTab type: values()) {
            if (type.getTab() == tabID) {
                tab = type;
                break;
            }
        }
        return tab;
    }

    @Override
    public String toString() {
        return mType.toString();
    }

    /**
     * Overloads Object.equals rather than overriding it; it compares labels and returns false for
     * null.
     */
    public boolean equals(AppStatsTab other) {
        boolean res = false;
        if (other != null) {
            res = mType.equals(other.mType);
        }
        return res;
    }
}
