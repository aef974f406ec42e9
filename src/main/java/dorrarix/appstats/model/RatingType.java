/*
 * Two rating kinds, each with a display string that getRatingType maps back to its constant.
 */
package dorrarix.appstats.model;

public enum RatingType {

    AVERAGE_RATING("Average Rating"),
    DAILY_RATING("Daily Rating");

    private static final String mTag = RatingType.class.getSimpleName();

    private String mType;

    RatingType(String type) {
        this.mType = type;
    }

    public String getType() {
        return mType;
    }

    /**
     * Matches the display string without regard to case, so "daily rating" gives DAILY_RATING; an
     * unknown or null string returns null.
     */
    public static RatingType getRatingType(String type) {
        RatingType ratingType = null;
        for (RatingType typeObj : RatingType.values()) {
            if (typeObj.getType().equalsIgnoreCase(type)) {
                ratingType = typeObj;
                break;
            }
        }
        return ratingType;
    }
}
