/*
 * Two-valued event category with int codes 0 for bad and 1 for good, the codes Event stores and
 * exports. Lookups map an int code, or the text "Bad" versus any other text, back to a constant.
 */
package dorrarix.appstats.model;

public enum  EventCategory
{
    BAD_EVENT(0),
    GOOD_EVENT(1);

    private static final String mTag = "EventCategory";
    private int mCategory;

    EventCategory(int category)
    {
        this.mCategory = category;
    }

    EventCategory(String category) {
       this(category.equalsIgnoreCase("Bad") ? 0: 1);
    }

    public int getCategory()
    {
        return mCategory;
    }

    /**
     * Linear scan of the constants; any code other than 0 or 1 returns null.
     */
    public static EventCategory getEventCategory(int category)
    {
        EventCategory eventCategory = null;

        for(EventCategory categoryObj : EventCategory.values())
        {
            if(categoryObj.getCategory() == category)
            {
                eventCategory = categoryObj;
                break;
            }
        }

        return eventCategory;
    }

    /**
     * Only "Bad" in any case maps to 0; every other string maps to GOOD_EVENT, e.g. "good" or
     * "neutral".
     */
    public static EventCategory getEventCategory(String category) {
        return getEventCategory(category.equalsIgnoreCase("Bad") ? 0: 1);
    }

    /**
     * An overload, not Object.equals. It returns false for a null argument.
     */
    public Boolean equals(EventCategory eventCategory)
    {
        Boolean isEqual = false;
        if(eventCategory != null) {
            if(mCategory == eventCategory.getCategory())
                isEqual = true;
            else
                isEqual = false;
        }
        return isEqual;
    }
}
