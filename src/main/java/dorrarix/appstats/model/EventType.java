/*
 * Enumerates the kinds of app event, each keyed by a lowercase text code that Event persists and
 * exchanges in JSON. Codes are matched ignoring case both when looking a constant up and when
 * comparing two constants. Each constant maps to a display label from Android string resources and
 * to an icon name. The lookup and both mappings return null or an empty string rather than
 * throwing.
 */
package dorrarix.appstats.model;

import android.content.Context;
import android.util.Log;

import dorrarix.appstats.shared.R;

public enum EventType
{
    TOP_DEVELOPER("top developer"),
    EDITORS_CHOICE("editors choice"),
    APP_UPDATE("app update"),
    INSTALLATIONS("installations"),
    OVERALL_RANKING("overall ranking"),
    CATEGORY_RANKING("category ranking"),
    FEATURED_APP("featured app"),
    RATING_CHANGED("rating changed"),
    PRICE_CHANGED("price changed");

    private static final String mTag = "EventType";
    /**
     * Text code, e.g. "app update"; it is what Event stores and writes as event_type.
     */
    private String mType;

    EventType(String type) {
        this.mType = type;
    }

    public String getType()
    {
        return mType;
    }

    /**
     * Resolves a localized label through the given Context. FEATURED_APP, OVERALL_RANKING and
     * CATEGORY_RANKING all yield an empty string, as does any exception, which is logged under
     * mTag.
     */
    public String getTypeText(Context context)
    {
        String typeText = "";
        try {
            // Looks this constant up again by its own code, which yields this same constant.
            EventType eventType = EventType.getEventType(mType);
            if (TOP_DEVELOPER.equals(eventType)) {
                typeText = context.getString(R.string.top_developer);
            } else if (EDITORS_CHOICE.equals(eventType)) {
                typeText = context.getString(R.string.editors_choice);
            } else if (APP_UPDATE.equals(eventType)) {
                typeText = context.getString(R.string.app_update);
            } else if (INSTALLATIONS.equals(eventType)) {
                typeText = context.getString(R.string.installs);
            } else if (FEATURED_APP.equals(eventType)) {
                typeText = "";
            } else if (RATING_CHANGED.equals(eventType)) {
                typeText = context.getString(R.string.user_ratings);
            } else if (PRICE_CHANGED.equals(eventType)) {
                typeText = context.getString(R.string.price_change);
            }
        } catch (Exception e) {
            Log.e(mTag, "Exception Occured - getTypeText()");
            e.printStackTrace();
        }

        return typeText;
    }

    /**
     * Returns an icon name, not a resource id; both ranking types share "ic_event_rank", and the
     * name is empty only if an exception is caught.
     */
    public String getTypeIcon()
    {
        String icon = "";
        try {
            if (TOP_DEVELOPER.equals(this)) {
                icon = "ic_event_top_developer";
            } else if (EDITORS_CHOICE.equals(this)) {
                icon = "ic_event_editors_choice";
            } else if (APP_UPDATE.equals(this)) {
                icon = "ic_event_app_update";
            } else if (OVERALL_RANKING.equals(this)) {
                icon = "ic_event_rank";
            } else if (CATEGORY_RANKING.equals(this)) {
                icon = "ic_event_rank";
            } else if (INSTALLATIONS.equals(this)) {
                icon = "ic_event_installs";
            } else if (FEATURED_APP.equals(this)) {
                icon = "ic_event_featured";
            } else if (RATING_CHANGED.equals(this)) {
                icon = "ic_event_ratings";
            } else if (PRICE_CHANGED.equals(this)) {
                icon = "ic_event_price";
            }
        } catch (Exception e) {
            Log.e(mTag, "Exception Occured - getTypeIcon()");
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Case-insensitive linear scan, so "App Update" finds APP_UPDATE; a null or unknown code
     * returns null, since equalsIgnoreCase is false for null.
     */
    public static EventType getEventType(String type)
    {
        EventType eventType = null;

        for(EventType typeObj : EventType.values())
        {
            if(typeObj.getType().equalsIgnoreCase(type))
            {
                eventType = typeObj;
                break;
            }
        }

        return eventType;
    }

    /**
     * An overload, not Object.equals, and calls with an EventType argument bind to it. It returns
     * false for a null argument and compares type strings ignoring case.
     */
    public Boolean equals(EventType eventType)
    {
        Boolean isEquals = false;
        if(eventType != null) {
            if(mType.equalsIgnoreCase(eventType.getType()))
                isEquals = true;
            else
                isEquals = false;
        }
        return isEquals;
    }
}
