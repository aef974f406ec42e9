/*
 * Stores a widget's app id, app name and rating type, and round-trips them through a JSON string
 * with the keys AppID, AppName and RatingType. The rating type is written as its display text and
 * read back through RatingType.getRatingType.
 */
package dorrarix.appstats.model;

import java.io.Serializable;

import org.json.JSONObject;

public class WidgetInfo implements Serializable {

    private static final long serialVersionUID = -8966317347890556632L;

    protected int mAppID;
    protected String mAppName;
    protected RatingType mRatingType;

    /**
     * Defaults are id 0, an empty name and no rating type.
     */
    public WidgetInfo() {
        this.mAppID = 0;
        this.mAppName = "";
        this.mRatingType = null;
    }

    public WidgetInfo(int appID, String appName, RatingType ratingType) {
        this.mAppID = appID;
        this.mAppName = appName;
        this.mRatingType = ratingType;
    }

    public int getAppID() {
        return this.mAppID;
    }

    public void setAppID(int appID) {
        this.mAppID = appID;
    }

    public String getAppName() {
        return this.mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public RatingType getRatingType() {
        return this.mRatingType;
    }

    public void setRatingType(RatingType ratingType) {
        this.mRatingType = ratingType;
    }

    /**
     * creates json string of widget configuration
     * send it instead of creating json core object
     */
    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("AppID", this.mAppID);
            jsonObject.put("AppName", this.mAppName);
            // With a null rating type, getType throws; the exception is caught below, so the
            // string carries only AppID and AppName.
            jsonObject.put("RatingType", this.mRatingType.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * creates intance of widget configuration
     */
    public static WidgetInfo getWidgetInstance(String widgetConfig) {
        WidgetInfo widgetInfo = null;
        try {
            JSONObject jsonObject = new JSONObject(widgetConfig);
            int appID = jsonObject.getInt("AppID");
            String appName = jsonObject.getString("AppName");
            String type = jsonObject.getString("RatingType");
            // Text that matches no rating type gives a null rating type rather than an error.
            RatingType ratingType = RatingType.getRatingType(type);
            widgetInfo = new WidgetInfo(appID, appName, ratingType);
        } catch (Exception e) {
            // Malformed JSON or a missing key returns null. This includes the string toJson writes
            // when the rating type was null.
            e.printStackTrace();
        }
        return widgetInfo;
    }
}
