/*
 * Models one timestamped app event as a Realm object and converts it to and from JSON. Type and
 * category are persisted as their text and int codes, and the getters rebuild the enum values from
 * those codes on every call, so the @Ignore enum fields are only caches filled by the setters.
 * Static helpers parse JSON arrays, drop duplicate or meaningless events, sort by timestamp newest
 * first and pick out today's events. The date helpers that stop early or read index 0 rely on the
 * list already being newest first, as sortEventsListByDate returns it.
 */
package dorrarix.appstats.model;

import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.VersionUtils;

import io.realm.EventRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event extends RealmObject implements Serializable, EventRealmProxyInterface
{
    private static final long serialVersionUID = 1L;

    // ID
    @PrimaryKey
    protected int mID;

    // App ID
    protected int mAppID;

    //Event Type
    protected String mEventTypeValue;
    /**
     * Written only by setEventType; getEventType ignores this cache and looks the enum up again
     * from mEventTypeValue, the field Realm persists.
     */
    @Ignore
    protected EventType mEventType;

    //Event Text
    protected String mEventText;

    //Event Category
    protected int mEventCategoryValue;
    /**
     * Written only by setEventCategory; getEventCategory ignores it and rebuilds the enum from the
     * stored int code in mEventCategoryValue.
     */
    @Ignore
    protected EventCategory mEventCategory;

    // Timestamp
    protected long mTimestamp;

    public Event() { }

    /**
     * Copy Constructor
     *
     * @param event
     */
    public Event(Event event)
    {
        // The source's type and category must resolve to non-null enums, because the setters read
        // their codes. getEventText abbreviates APP_UPDATE text, so a copy of such an event stores
        // the abbreviated form.
        this.setID(event.getID());
        this.setAppID(event.getAppID());
        this.setEventType(event.getEventType());
        this.setEventText(event.getEventText());
        this.setEventCategory(event.getEventCategory());
        this.setTimestamp(event.getTimestamp());
    }

    public int getID() {
        return realmGet$mID();
    }

    public void setID(int mID) {
        realmSet$mID(mID);
    }

    public int getAppID() {
        return realmGet$mAppID();
    }

    public void setAppID(int mAppID) {
        realmSet$mAppID(mAppID);
    }

    public EventType getEventType() {
        // Looked up case-insensitively from the stored code on each call; returns null when the
        // code is null or matches no constant.
        return EventType.getEventType(realmGet$mEventTypeValue());
    }

    public String getEventIcon()
    {
        // Needs a stored type that resolves to a constant, since the icon name comes from that
        // enum.
        return getEventType().getTypeIcon();
    }

    public void setEventType(EventType mEventType)
    {
        this.mEventType = mEventType;
        // The stored value is the enum's lowercase text code, e.g. APP_UPDATE is stored as "app
        // update".
        realmSet$mEventTypeValue(mEventType.getType());
    }

    public String getEventText() {
        // Only APP_UPDATE text goes through VersionUtils.abbrVersionName; the stored text stays
        // raw, but toJson and isEventAdded both see the abbreviated form.
        if(getEventType().equals(EventType.APP_UPDATE))
            return VersionUtils.abbrVersionName(realmGet$mEventText());
        else
            return realmGet$mEventText();
    }

    public void setEventText(String mEventText) {
        realmSet$mEventText(mEventText);
    }

    public EventCategory getEventCategory() {
        // Returns null when the stored int is neither 0 nor 1.
        return EventCategory.getEventCategory(realmGet$mEventCategoryValue());
    }

    public void setEventCategory(EventCategory mEventCategory) {
        this.mEventCategory = mEventCategory;
        // BAD_EVENT is stored as 0 and GOOD_EVENT as 1.
        realmSet$mEventCategoryValue(mEventCategory.getCategory());
    }

    public long getTimestamp() {
        return realmGet$mTimestamp();
    }

    public void setTimestamp(long mTimestamp) {
        realmSet$mTimestamp(mTimestamp);
    }

    /**
     * JSON conversion
     *
     * @return JSONObject
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();

        // A JSONException stops the remaining puts, so the returned object may hold only the
        // fields written before it.
        try
        {
            jsonObject.put("id", getID());
            jsonObject.put("app_id", getAppID());
            // Type is written as its text code and category as its int code, so fromJson reads
            // this output through its numeric category branch.
            jsonObject.put("event_type", getEventType().getType());
            jsonObject.put("event_category", getEventCategory().getCategory());
            // Uses getEventText, so APP_UPDATE events are exported with the abbreviated version
            // text.
            jsonObject.put("event_text", getEventText());
            jsonObject.put("timestamp", getTimestamp());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * JSON Array conversion
     *
     * @param listEvents
     * @return JSONArray
     */
    public static JSONArray toJsonArray(List<Event> listEvents)
    {
        JSONArray jsonArray = new JSONArray();

        // A null list yields an empty array rather than null.
        if (listEvents != null) {
            for (int i = 0; i < listEvents.size(); i++)
                jsonArray.put(listEvents.get(i).toJson());
        }

        return jsonArray;
    }

    /**
     * JSON conversion
     *
     * @param jsonObject
     * @return Event
     */
    public static Event fromJson(JSONObject jsonObject)
    {
        try {

            // org.json's isNull is also true for a missing key, so an object without an id gives
            // null.
            if(jsonObject.isNull("id"))
                return null;

            Event event = new Event();

            event.setID(jsonObject.getInt("id"));
            event.setAppID(jsonObject.getInt("app_id"));

            EventType eventType;
            String type = jsonObject.getString("event_type");
            // An unknown type string yields a null type, which makes setEventType throw; the outer
            // catch then returns null.
            eventType = EventType.getEventType(type);

            event.setEventType(eventType);
            EventCategory eventCategory;
            Object objCategory = jsonObject.get("event_category");
            // The category may arrive as text or as a number: "Bad" in any case maps to BAD_EVENT
            // and any other text to GOOD_EVENT, while the number 0 or 1 picks the category with
            // that code.
            if(objCategory instanceof String) {
                eventCategory = EventCategory.getEventCategory(String.valueOf(objCategory));
            } else {
                int category = jsonObject.getInt("event_category");
                eventCategory = EventCategory.getEventCategory(category);
            }
            event.setEventCategory(eventCategory);
            event.setEventText(jsonObject.getString("event_text"));
            // The timestamp is first parsed as a long, e.g. "1500000000000" is used as is; if
            // parsing fails, the same text is handed to DateFormats.getTimeinMillis.
            String strTimestamp = jsonObject.getString("timestamp");
            try {
                event.setTimestamp(Long.parseLong(strTimestamp));
            } catch (Exception e) {
                event.setTimestamp(DateFormats.getTimeinMillis(jsonObject.getString("timestamp")));
            }

            // Events that fail isEventProper, such as an INSTALLATIONS count of "0", are dropped
            // by falling through to return null.
            if(isEventProper(event))
                return event;

        } catch (Exception e) {
            // Any missing key or wrongly typed value ends up here; the trace is printed and null
            // is returned instead of throwing.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * JSON conversion
     *
     * @param jsonString
     * @return Event
     */
    public static Event fromJson(String jsonString)
    {
        Event event = null;

        // Malformed JSON text is logged and null is returned.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            event = fromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * JSON Array conversion
     *
     * @param jsonArray
     * @return List<Event>
     */
    public static List<Event> fromJsonArray(JSONArray jsonArray)
    {
        List<Event> listEvents = new ArrayList<Event>();

        try {
            // A non-object element throws and ends the loop, so the list keeps only the events
            // parsed before it; entries fromJson rejects are skipped.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Event event = fromJson(jsonObject);
                if(event != null)
                    listEvents.add(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listEvents;
    }

    /**
     * JSON Array conversion
     *
     * @param jsonString
     * @return List<Event>
     */
    public static List<Event> fromJsonArray(String jsonString)
    {
        List<Event> listEvent = new ArrayList<Event>();

        // Malformed text gives an empty list, never null.
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            listEvent = fromJsonArray(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listEvent;
    }

    /**
     * check if an event is already added
     * @param listEvents
     * @param event
     * @return
     */
    protected static boolean isEventAdded(List<Event> listEvents, Event event) {
        // Two events count as the same when their types match and their texts (abbreviated for
        // APP_UPDATE) are equal ignoring case; id and timestamp are not compared. A null list
        // contains nothing.
        boolean isAdded = false;
        if(listEvents != null) {
            for (Event objEvent : listEvents) {
                if(objEvent.getEventType().equals(event.getEventType()) && objEvent.getEventText().equalsIgnoreCase(event.getEventText())){
                    isAdded = true;
                    break;
                }
            }
        }
        return isAdded;
    }

    /**
     * remove any duplicate events
     * @param listEvent
     * @return
     */
    public static List<Event> removeDuplicateEvent(List<Event> listEvent) {
        List<Event> uniqueEvents = new ArrayList<Event>();
        if(listEvent != null) {
            // Walks from the end, so of two duplicates the one later in the input is kept and the
            // result comes out reversed: [A1, B, A2] with A1 and A2 duplicates gives [A2, B].
            for (int i = listEvent.size()-1; i >= 0; i--) {
                Event event = listEvent.get(i);
                if(!isEventAdded(uniqueEvents, event))
                    uniqueEvents.add(event);
            }
        }
        return uniqueEvents;
    }

    /**
     * Sort Event List By Date, newest first
     * @param listEvents
     * @return
     */
    public static List<Event> sortEventsListByDate(List<Event> listEvents,  final int orderBy)
    {
        List<Event> listEventLogs = null;

        if(listEvents != null)
        {
            // Sorts a copy, so the caller's list keeps its order; a null input returns null.
            listEventLogs = new ArrayList<Event>(listEvents);

            Comparator<Event> comparator = new Comparator<Event>()
            {
                @Override
                public int compare(Event object1, Event object2)
                {
                    int compare = 0;
                    try
                    {
                        // Returning 1 when object1 is older puts larger timestamps first, e.g. 200
                        // sorts before 100; equal timestamps return 0 and keep their input order
                        // because Collections.sort is stable.
                        if(object1.getTimestamp() < object2.getTimestamp())
                            compare = 1;
                        else if(object1.getTimestamp() > object2.getTimestamp())
                            compare = -1;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    return compare;
                }
            };
            Collections.sort(listEventLogs, comparator);
        }

        return listEventLogs;
    }

    /**
     * check that an event holds a meaningful value
     * @return false for installation events with a count of "0"
     */
    protected static boolean isEventProper(Event event) {
        boolean isProper = true;

        // Only INSTALLATIONS events are checked; every other type is accepted.
        switch (event.getEventType()) {
            case INSTALLATIONS:
                if(event.getEventText().equalsIgnoreCase("0"))
                    isProper = false;
                break;
            default:
                break;
        }

        return isProper;
    }

    /**
     * get events from a specific date
     * @param date
     * @param listEvents
     * @return
     */
    public static List<Event> getEventsByDate(long date, List<Event> listEvents) {
        List<Event> newEvents = new ArrayList<Event>();
        if(listEvents != null) {
            // Assumes the list is newest first: events on the given day are collected and the loop
            // stops at the first event that is neither on that day nor newer than date.
            for (Event event : listEvents) {
                if(DateFormats.isSameDate(date,event.getTimestamp())) {
                    newEvents.add(event);
                } else if(date > event.getTimestamp()) {
                    break;
                }
            }
            // The collected events are removed from the caller's list, so that list shrinks with
            // each call.
            listEvents.removeAll(newEvents);
        }
        return newEvents;
    }

    /**
     * check if event type is set
     * @param events
     * @param type
     * @return
     */
    private static boolean isAdded(List<Event> events, EventType type) {
        // Matches on type alone; events must not be null.
        boolean isSet = false;
        for (Event event: events) {
            if(event.getEventType().equals(type)) {
                isSet = true;
                break;
            }
        }
        return isSet;
    }

    /**
     * To get today's most recent distinct events
     * @param listEvents
     * @return today's events if present
     */
    public static List<Event> getTodayDistinctEvents(List<Event> listEvents) {
        List<Event> events = new ArrayList<Event>();

        if (listEvents != null) {
            // In a newest-first list the first event of each type today is its latest one; the
            // loop stops at the first event not from today, so today's events after an older one
            // are never seen.
            for (Event event : listEvents) {
                if (DateFormats.isToday(event.getTimestamp())) {
                    if(!isAdded(events, event.getEventType()))
                        events.add(event);
                } else {
                    break;
                }
            }
        }

        return events;
    }

    /**
     * get today's top event
     * @param listEvents
     * @return
     */
    public static Event getTodayLatestEvent(List<Event> listEvents) {
        Event todayEvent = null;
        if (listEvents != null && listEvents.size() > 0) {
            // Only the first element is examined, so this is the latest event only when the list
            // is newest first.
            Event latestEvent = listEvents.get(0);
            if (DateFormats.isToday(latestEvent.getTimestamp()))
                todayEvent = latestEvent;
        }
        return todayEvent;
    }

    public static EventCategory getEventCategory(List<Event> listEvents, EventType eventType) {
        if (listEvents != null && listEvents.size() > 0) {
            // Scans the whole list and returns the category of the first today event of the given
            // type, or null if there is none.
            for (Event event : listEvents) {
                if (DateFormats.isToday(event.getTimestamp()) && event.getEventType().equals(eventType)) {
                    return event.getEventCategory();
                }
            }
        }
        return null;
    }

    /**
     * Plain field accessors; the public getters and setters above read and write the fields only
     * through these methods.
     */
    @Override
    public int realmGet$mAppID() {
        return mAppID;
    }

    @Override
    public int realmGet$mEventCategoryValue() {
        return mEventCategoryValue;
    }

    @Override
    public String realmGet$mEventText() {
        return mEventText;
    }

    @Override
    public String realmGet$mEventTypeValue() {
        return mEventTypeValue;
    }

    @Override
    public int realmGet$mID() {
        return mID;
    }

    @Override
    public long realmGet$mTimestamp() {
        return mTimestamp;
    }

    @Override
    public void realmSet$mAppID(int appID) {
        this.mAppID = appID;
    }

    @Override
    public void realmSet$mEventCategoryValue(int eventCategoryValue) {
        this.mEventCategoryValue = eventCategoryValue;
    }

    @Override
    public void realmSet$mEventText(String eventText) {
        this.mEventText = eventText;
    }

    @Override
    public void realmSet$mEventTypeValue(String eventTypeValue) {
        this.mEventTypeValue = eventTypeValue;
    }

    @Override
    public void realmSet$mID(int ID) {
        this.mID = ID;
    }

    @Override
    public void realmSet$mTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }
}
