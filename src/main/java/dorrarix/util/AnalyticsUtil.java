/*
 * Sends app analytics events and user properties to Amplitude. init must run first: it sets the
 * development-mode flag that the public loggers and session methods check, and it initializes
 * Amplitude only outside development mode. The loggers build a property map and pass it to
 * logEvent, which may sample the event, turns the map into JSON and sends it. setGlobalProperty
 * adds to one static JSON object of user properties that lasts across calls.
 */
package dorrarix.util;

import android.content.Context;

import com.amplitude.api.Amplitude;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for logging analytics events to amplitude
 */
public class AnalyticsUtil {

    protected static boolean mInDevMode = false;
    /**
     * Each setGlobalProperty call adds to this object and sends the whole object again.
     */
    protected static JSONObject mGlobalUserProperties = new JSONObject();

    public static void init(Context ctx, String amplitudeKey) {
        mInDevMode = Util.isInDevelopmentMode(ctx);
        if (!mInDevMode) {
            Amplitude.initialize(ctx, amplitudeKey);
        }
    }

    public static void onResume() {
        if (!mInDevMode) {
            Amplitude.startSession();
        }
    }

    public static void onPause() {
        if (!mInDevMode) {
            Amplitude.endSession();
        }
    }

    public static void logCheckingPopupShown() {
        if (!mInDevMode) {
            logEvent("checkingInPopup-shown");
        }
    }

    /**
     * @param buttonType an identifier for the button that was clicked
     */
    public static void logCheckingInButtonClicked(String buttonType) {
        if (!mInDevMode) {
            Map<String, String> map = new HashMap<>();
            map.put("button", buttonType);
            logEvent("checkingInPopup-click", map);
            // The click is logged twice: once under a shared name with the button as a property,
            // and once under a name ending in the button identifier, e.g. "ok" gives
            // "checkingInPopup-click-ok".
            logEvent("checkingInPopup-click-" + buttonType);
        }
    }

    public static void logPromoPopupShown(int id) {
        if (!mInDevMode) {
            Map<String, String> map = new HashMap<>();
            // The id is stored as a string, e.g. 7 becomes "7", next to the event named
            // "promoPopup-shown-7".
            map.put("id", "" + id);
            logEvent("promoPopup-shown-" + id);
            logEvent("promoPopup-shown", map);
        }
    }

    /**
     *
     * @param id the promo popup ID
     * @param type the logging event type
      */
    public static void logPromoPopupItemClicked(int id, String type) {
        if (!mInDevMode) {
            Map<String, String> map = new HashMap<>();
            map.put("type", type);
            logEvent("promoPopup-click-" + id, map);
        }
    }

    public static void logLeftMenuClick(String menuItemId) {
        if (!mInDevMode) {
            Map<String, String> map = new HashMap<>();
            map.put("id", menuItemId);
            logEvent("leftmenu-click2", map);
        }
    }

    /**
     * Logs an event without properties.
     *
     * @param eventName The name of the event
     */
    protected static void logEvent(String eventName) {
        Amplitude.logEvent(eventName);
    }

    protected static void logEvent(String eventName, Map<String, ?> map) {
        logEvent(eventName, map, 1f);
    }

    /**
     * A rate in [0, 1) keeps an event only when a random draw from [0, 1) does not exceed it. With
     * 0.25, a draw of 0.2 is sent and 0.3 is dropped. A rate of 1 or more, or a negative rate,
     * sends every event.
     */
    protected static void logEvent(String eventName, Map<String, ?> map, float sampleRate) {
        // sample the events
        if (sampleRate >=0 && sampleRate < 1) {
            Random rand = new Random();
            float random = rand.nextFloat();
            if (random > sampleRate) {
                // skip this event based on our sample rate
                return;
            }
        }
        JSONObject json = new JSONObject();
        // A null map sends the event with an empty JSON object. A key whose value put rejects is
        // reported to ExceptionLogger and left out, and the other keys are still sent.
        if (map != null) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                try {
                    json.put(key, map.get(key));
                } catch (JSONException e) {
                    ExceptionLogger.log(e);
                }
            }
        }

        Amplitude.logEvent(eventName, json);
    }

    protected static void setGlobalProperty(String propertyName, Object value) {
        try {
            // If this put fails, the properties stored earlier stay unchanged and are still sent.
            mGlobalUserProperties.put(propertyName, value);
        } catch (JSONException e) {
            // fail silently on this
        }
        Amplitude.setUserProperties(mGlobalUserProperties);
    }
}
