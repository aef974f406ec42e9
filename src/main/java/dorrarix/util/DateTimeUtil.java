/*
 * Static helpers that turn the current time, a Date or a Calendar into display strings, parse some
 * of those strings back, and compare or shift instants between time zones. Most date methods read
 * a stored display preference through PrefsUtil, find its position in the
 * R.array.date_display_type_values resource, and use the pattern at that same position in a
 * parallel resource array. The getDateString, getAbbreviatedDateString, getAbbreviatedMonthString,
 * getSemiDateString and getSemiFormalDateString variants that do this overwrite a preference
 * matching no value with the first value. The TimeZone overloads build a Calendar through
 * getCalendar and pass it to a Calendar overload. Most formatting is done by Android DateFormat or
 * SimpleDateFormat. A few of the time methods log failures to ExceptionLogger and return an empty
 * string.
 */
package dorrarix.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import dorrarix.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {

	/**
	 * Millisecond units used only by getRelativeTimeSpanString; as ints they stay in range, the
	 * largest being DAY_MILLIS at 86,400,000.
	 */
	private final static int HOUR_MILLIS = 60*60*1000;
	private final static int DAY_MILLIS = 24*HOUR_MILLIS;
	private final static int MINUTE_MILLIS = 60*1000;
	private final static int SECOND_MILLIS = 1000;
	
	/**
	 * Formats the current time; the 12-hour branch pads the hour ("hh") and appends a lowercase
	 * "am" or "pm" of its own rather than a locale marker.
	 */
	public static String getTimeImageString(boolean is12hour){
		Date d = new Date();
		long t = d.getTime();
		
		String timestr = "";

		// Date.getHours reads the default zone, so hours 12 through 23 count as pm.
		boolean isPm = d.getHours() > 11 ? true : false;

		if (is12hour) {
			timestr = DateFormat.format("hh:mm",t).toString() + (isPm ? "pm" : "am");
		} else {
			timestr = DateFormat.format("kk:mm", t).toString();
		}

		return timestr;				
	}
	
	public static String getCurrentTimeString(boolean is12Hour) {
		Date d = new Date();
		
		return getTimeString(d, is12Hour);
	}
	
	/**
	 * "h:mm a" leaves the hour unpadded and uses the locale's AM/PM marker, so 15:05 gives "3:05
	 * PM" in an English locale.
	 */
	public static String getTimeString(Calendar calendar, boolean is12Hour) {
		try {
			return is12Hour ? DateFormat.format("h:mm a", calendar).toString() : DateFormat.format("kk:mm", calendar).toString();
		} catch (Exception e) {
			try {
				// The logger call is wrapped as well, so a failure inside the logger is swallowed
				// and the method still returns an empty string.
				ExceptionLogger.log(e); // This is in an exteme case
			} catch(Exception e1) {
				
			}
			return "";
		}
	}
	
	/**
	 * Returns time as hours:minutes - a 12 or 24 hr format, based on 12 or 24 hour user pref
	 * 
	 * 
	 * @param date
	 * @param is12Hour
	 * @return String
	 */
	public static String getTimeString(Date date, boolean is12Hour) {		
		// Same as the Calendar overload, except that a Date is formatted in the device's default
		// zone.
		try {
			return is12Hour ? DateFormat.format("h:mm a", date).toString() : DateFormat.format("kk:mm", date).toString();
		} catch (Exception e) {
			try {
				ExceptionLogger.log(e); // This is in an exteme case
			} catch(Exception e1) {

			}
			return "";
		}		
	}
	
	/**
	 * Takes today's date and sets only the hour, so minutes are carried over but not shown; 15
	 * gives "3 PM" in 12-hour mode.
	 */
	public static String getHourString(int hour, boolean returnIn12Hour) {
		Date date = new Date();
		
		try {
			// Date.setHours is lenient, so an hour outside 0 to 23 rolls into a neighbouring day
			// rather than failing (25 shows as 1).
			date.setHours(hour);

			return returnIn12Hour ? DateFormat.format("h a", date).toString() : DateFormat.format("kk", date).toString();
		} catch(Exception e) {
			ExceptionLogger.log(e);
		}
		
		return "";
	}
	
	/**
	 * Same as getHourString but with no space before the marker, so 15 gives "3PM".
	 */
	public static String getNarrowHourString(int hour, boolean returnIn12Hour) {
		Date date = new Date();
		
		try {
			date.setHours(hour);

			return returnIn12Hour ? DateFormat.format("ha", date).toString() : DateFormat.format("kk", date).toString();
		} catch(Exception e) {
			ExceptionLogger.log(e);
		}
		
		return "";
	}
	
	/**
	 * Creates time string, including the accompanying timezone (determined using system default timezone)
	 * 
	 * 
	 * @param d
	 * @param is12Hour
	 * @return
	 */
	public static String getTimeWithZoneString(Date d, boolean is12Hour) {
		String timeString = "";
		
		// The zone name is taken for the default zone at the current instant, not at d, so the
		// daylight flag reflects now.
		Date now = new Date();
		TimeZone tz = Calendar.getInstance().getTimeZone();
		String zone = tz.getDisplayName(tz.inDaylightTime(now), TimeZone.SHORT);
		
		// A short name beginning with GMT is taken to mean the zone has no abbreviation; the long
		// name is then reduced to its capitals, so "Central European Summer Time" becomes "CEST",
		// and a long name of "GMT+03:00" becomes "GMT".
		if (zone.startsWith("GMT")) {
			zone = tz.getDisplayName(tz.inDaylightTime(now), TimeZone.LONG);
			StringBuilder newString = new StringBuilder();
			for (int i = 0; i < zone.length() ; i++) {
				char ch = zone.charAt(i);
				
				if (Character.isUpperCase(ch)) {
					newString.append(ch);
				}
			}
			zone = newString.toString();
		}
		
		try {
			timeString = is12Hour ? DateFormat.format("h:mm a", d).toString() + " " + zone : DateFormat.format("kk:mm", d).toString() + " " + zone;				
		} catch(Exception e) {
			// On failure the result stays the empty string assigned above.
			ExceptionLogger.log(e);
		}
		
		return timeString;
	}
	
	/**
	 * Reads the wall-clock hour, minute and second in the requested zone and copies them onto a
	 * local Date, so formatting in the default zone shows the target zone's time. An ID unknown to
	 * TimeZone.getTimeZone yields GMT.
	 */
	public static String getTimeByTimeZoneId(String timezoneId, boolean is12Hour) {
		Calendar cal  = Calendar.getInstance();
		
		cal.setTimeZone(TimeZone.getTimeZone(timezoneId));
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);
		
		Date date = new Date();
		date.setHours(hour);
		date.setMinutes(minutes);
		date.setSeconds(seconds);
		
		return getTimeString(date, is12Hour);
	}
	
	public static Date getDateByTimeZoneId(String timezoneId) {
		Calendar cal  = Calendar.getInstance();
		
		cal.setTimeZone(TimeZone.getTimeZone(timezoneId));
		
		// Date.setYear counts years from 1900, hence the subtraction.
		int year = cal.get(Calendar.YEAR) - 1900;
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		
		Date date = new Date();
		
		// Setting day 1 first stops setMonth from overflowing: on the 31st, moving to a 30-day
		// month would otherwise roll into the following month. The time of day stays the current
		// local time.
		date.setDate(1);
		date.setYear(year);
		date.setMonth(month);
		date.setDate(day);
		
		return date;
	}
	/**
	 * Extract the time string to be in 12 or 24 format
	 * 
	 * @param twelveHrString
	 * @param is12Hour
	 * @return
	 */
	public static String getTimeString(String twelveHrString, boolean is12Hour) {
		
		// Conversion happens only when 24-hour output is asked for; in 12-hour mode, or for null,
		// the input is returned as is.
		if (!is12Hour && twelveHrString != null) {
			String[] timeAndPeriod = twelveHrString.split(" ");
			if (timeAndPeriod != null && timeAndPeriod.length == 2) {
				
				if ("PM".equalsIgnoreCase(timeAndPeriod[1])) {
					
					String[] hourMinute = timeAndPeriod[0].split(":");
					
					if (hourMinute != null && hourMinute.length == 2) {
						// "3:05 PM" gives "15:05" and "12:05 PM" gives "12:05". Any other period
						// returns just the time part, with 12 as 0 ("12:05 AM" gives "0:05"). Input
						// not of the form "time period" is returned unchanged, and a non-numeric
						// hour throws NumberFormatException.
						twelveHrString = (Integer.parseInt(hourMinute[0]) % 12 + 12) + ":" + hourMinute[1];
					}
				} else {
					
					twelveHrString = timeAndPeriod[0].replaceFirst("^12:", "0:");
				}
			}
		}
		
		return twelveHrString;
	}
	
	/**
	 * No validation is done: a string without a colon throws ArrayIndexOutOfBoundsException and a
	 * non-numeric part throws NumberFormatException. Parts after the second are ignored, so
	 * "9:05:30" gives {9, 5}.
	 */
	public static int[] getHoursAndMinutes(String timeString) 
	{
		int[] time = new int[2];
		
		String[] splitTime = timeString.split(":");
		time[0] = Integer.parseInt(splitTime[0]);
		time[1] = Integer.parseInt(splitTime[1]);
		
		return time;
	}
	
	public static String getDefaultTimeString(Context context, int hours, int minutes) {

		// Without a context the values are joined without padding, so 9 and 5 give "9:5".
		if (context == null) {
			return String.format("%d:%d", hours, minutes);
		}

		SimpleDateFormat sdf = null;
		
		// Follows the device's 24-hour setting; the 12-hour pattern pads the hour, so 9 and 5 give
		// "09:05 AM" in an English locale.
		if (DateFormat.is24HourFormat(context)) {
			sdf = new SimpleDateFormat("HH:mm");
		} else {
			sdf = new SimpleDateFormat("hh:mm a");
		}
		
		// Hour and minute are set on today's calendar; seconds are left as they are but are not
		// part of either pattern.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);

		return sdf.format(cal.getTime());		
	}
	
	public static String getDefaultTimeString(Context context, String timeString, String delimeter) {
		// The delimiter is a regular expression for String.split. Input that does not split into
		// exactly two parts is returned unchanged, and non-numeric parts throw
		// NumberFormatException.
		String[] splitTime = timeString.split(delimeter);
		
		if (splitTime != null && splitTime.length == 2) {
			
			int hours = Integer.parseInt(splitTime[0]);
			int minutes = Integer.parseInt(splitTime[1]);		
			
			timeString = getDefaultTimeString(context, hours, minutes);
		}
		
		return timeString;
	}
	
	public static String getDefaultTimeString(Context context, String timeString) {
		return getDefaultTimeString(context, timeString, ":");			
	}
	
	/**
	 * Parses "h:mm period" into a Date on today's local date with zero seconds; any shape other
	 * than two space-separated parts and an hour:minute pair yields null.
	 */
	public static Date getDateFromTimeString(String timeStr) {
		Date date = null;
		
		if (timeStr != null) {
			
			String[] timeAndPeriod = timeStr.split(" ");
			
			if (timeAndPeriod != null && timeAndPeriod.length == 2) {
				
				String[] hourMinute = timeAndPeriod[0].split(":");
				
				if (hourMinute != null && hourMinute.length == 2) {
					
					int time[];
					
					try {
						time = new int[] {Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1])};
					} catch(Exception e) {
						// A non-numeric hour or minute is logged together with the raw input, and
						// null is returned.
						ExceptionLogger.log("time", timeStr);
						ExceptionLogger.log(e);
						return date;
					}
					
					boolean pm = timeAndPeriod[1] != null && timeAndPeriod[1].equalsIgnoreCase("pm");
					
					// Hour 12 maps to 0 before the pm offset, so "12:30 AM" gives 0:30, "12:30 PM"
					// gives 12:30 and "3:05 pm" gives 15:05. Any period other than "pm" counts as
					// am.
					int hours = time[0] % 12 + (pm ? 12 : 0);
					int minutes = time[1];
					
					Date now = new Date();
					date = new Date(now.getYear(), now.getMonth(), now.getDate(), hours, minutes);
				}
			}
		}
		
		return date;
	}
	
	public static String getDateString(Context ctx, boolean twoRow, TimeZone timeZone) {
		return getDateString(ctx, twoRow, getCalendar(timeZone)); 
	}	
	
	/**
	 * 
	 * Creates data string formatted according to user prefs, localized
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getDateString(Context ctx, boolean twoRow) {
				
		return getDateString(ctx, twoRow, Calendar.getInstance());
	}
	
	/**
	 * The stored preference is itself a DateFormat pattern, used directly for one row. For two
	 * rows its index in the values array selects the two-line pattern at the same index, so both
	 * resource arrays must stay parallel.
	 */
	protected static String getDateString(Context ctx, boolean twoRow, Calendar calendar) {
		
		String datestr = "";
		
		String dateDisplayType = PrefsUtil.getDateDisplayType(ctx);
		
		if (twoRow) {
			//switch the format
			String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
			
			String selectedFormat = PrefsUtil.getDateDisplayType(ctx);		
						
			for (int i = 0; i < dateFormats.length; i++) {
				// The match test comes before the last-index test, so a preference equal to the
				// last value is used and not reset.
				if (selectedFormat.equals(dateFormats[i])) {
					
					String[] altDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values_two_line);

                    datestr = DateFormat.format(altDateFormats[i], calendar).toString();
					
					break;
				}
				
				// Reached only when nothing matched: the preference is reset to the first value
				// and the first two-line pattern is used. With an empty values array the loop
				// never runs and "" is returned.
				if (i == dateFormats.length-1) {
					PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);											
					
					String[] altDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values_two_line);
               	
                    datestr = DateFormat.format(altDateFormats[0], calendar).toString();
                    
                    break;
				}
			}
						
		} else {			
			// The one-row path uses the stored pattern even if it matches no listed value, and
			// does not reset it.
			datestr = DateFormat.format(dateDisplayType, calendar).toString();
		}
		
		return datestr;
	}
	
	
	/**
	 * 
	 * @param dateDisplayType
	 * @return
	 */
	public static String getDateString(String dateDisplayType) {
				
		Date d = new Date();
		long t = d.getTime();		
		String datestr = "";		
        datestr = DateFormat.format(dateDisplayType, t).toString();
		
		
		return datestr;
	}
	
	public static String getDateString(String dateDisplayType, Date d) {		
		

		long t = d.getTime();
				
		String datestr = "";
		
        datestr = DateFormat.format(dateDisplayType, t).toString();
		
		return datestr;
	}
	
	/**
	 * 
	 * Creates short, expanded date string from unix time
	 * 
	 * e.g. 10 hours ago, yesterday, Sat. etc
	 * 
	 * @param ctx
	 * @param then
	 * @return
	 */
	public static String getShortRelativeDateFromLong(Context ctx, Long then) {

		// then is in seconds. A null value throws NullPointerException on unboxing, and zero or a
		// negative value returns an empty string.
		String datestr = "";
		
		if(then <= 0) {
			return datestr;
		} 
		
		long now = System.currentTimeMillis();
		
		datestr = (String) DateUtils.getRelativeTimeSpanString((then*1000), now, DateUtils.MINUTE_IN_MILLIS);
				

		return datestr;
	}
	
	
	/**
	 * 
	 * Get the short relative date format
	 * 
	 * e.g. 10d
	 * 
	 * @param ctx
	 * @param then
	 * @return
	 */
	public static String getInstaDate(Context ctx, Long then) {

		String datestr = "";
		
		if(then <= 0) {
			return datestr;
		} 
		
		long now = System.currentTimeMillis();
		
		// then is in seconds; a time at or after now shows the lowercased "now" string.
		if (now <= (then*1000)) {
			datestr = ctx.getResources().getString(R.string.now);
			datestr = datestr.toLowerCase();
			return datestr;
		}
			
		datestr = (String) DateUtils.getRelativeTimeSpanString(then*1000, now, DateUtils.MINUTE_IN_MILLIS);
		// Compresses the relative phrase: the localized "yesterday" becomes "1" plus the day
		// abbreviation, a multi-word phrase keeps its first word plus the first letter of the
		// second ("10 hours ago" gives "10h"), and a single word is kept as is.
		String[] dateSplit = datestr.split(" ");
		
		if (dateSplit[0].toLowerCase().equals(ctx.getResources().getString(R.string.yesterday).toLowerCase())) { // limited support for translation
			datestr = "1" + ctx.getResources().getString(R.string.day_abbrv_single).toLowerCase();
		} else if (dateSplit.length > 1) {
			
			try {
				datestr = dateSplit[0] +  String.valueOf(dateSplit[1].charAt(0));
			} catch(NumberFormatException nfe) {
				ExceptionLogger.log(nfe);
				Date d = new Date(then*1000);
				
				long t = d.getTime();
				
				String fake = DateFormat.format("MMMd", t).toString();
				
				if (shouldShowYear(then)) {					
					datestr = DateFormat.format("MMM", t).toString() + " '"+DateFormat.format("y", t).toString();
				} else {
					datestr = DateFormat.format("MMMd", t).toString();
				}
			}
		} else {
			datestr = dateSplit[0];
		}
	
		
		return datestr;
	}

	/**
	 * then is in seconds. Future times and times in the current or a later calendar year return
	 * false. Times two or more calendar years back return true.
	 */
	public static boolean shouldShowYear(Long then) {
		
		long now = System.currentTimeMillis();
		
		if (now <= (then*1000)) {
			return false;
		}
		
		boolean show = false;

		Date dt = new Date(then*1000);
		
		long tt = dt.getTime();
		
		int yearThen = Integer.parseInt((String)DateFormat.format("yyy", tt));
		
		int yearNow = Integer.parseInt((String)DateFormat.format("yyy", now));
		
		if (yearNow <= yearThen) {
			return show;
		}
		
		if ((yearNow - 2) >= yearThen) { // Two or more calendar years ago
			show = true;
		} else {
			// For the previous calendar year the year is shown only once the current month number
			// has reached the old one: March last year seen in March gives true, and November last
			// year seen in March gives false.
			int monthThen = Integer.parseInt((String)DateFormat.format("M", tt));			
			int monthNow = Integer.parseInt((String)DateFormat.format("M", now));
			
			if (monthNow >= monthThen) {
				show = true;
			}
		}
		
		return show;
	}
	
	/**
	 * 
	 * Creates desired formatted string from unix time in string form
	 * 
	 * @param ctx
	 * @param value
	 * @return
	 */
	public static String getShortDateFromUnix(Context ctx, String value) {
		// value is a decimal string of seconds; only the time of day is formatted, in the default
		// zone. A non-numeric value throws NumberFormatException.
		Date d = new Date(Long.parseLong(value)*1000);
		long t = d.getTime();
				
		return DateFormat.format("h:mm a", t).toString();
	}
	
	/**
	 * 
	 * Retrieves a localized string formatted for user pref and also without the year
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getDaySlashMonthFormat(Context ctx) {
		//switch the format
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		
		int i = 0;
		
		// After the loop, i is the matching index or the array length when nothing matched; unlike
		// the other lookups, this method does not reset the preference.
		for (; i < dateFormats.length; i++) {
			if (selectedFormat.equals(dateFormats[i])) {								
				break;
			}
		}
		
		String[] shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_forecast);
		
		// The forecast array is indexed by the position of the preference in the values array, so
		// both arrays must stay parallel. A preference matching no value takes the first format.
		return shortDateFormats[i < dateFormats.length ? i : 0];
	}
	
	public static String getAbbreviatedDateString(Context ctx, Boolean twoRow, TimeZone timeZone) {
		Calendar cal = getCalendar(timeZone);
		
		return getAbbreviatedDateString(ctx, twoRow, cal);
	}
	
	
	/**
	 * 
	 * Creates date string (only day and month) given user prefs, and also localized
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getAbbreviatedDateString(Context ctx, Boolean twoRow) {
		return getAbbreviatedDateString(ctx, twoRow, Calendar.getInstance());
	}
	
	
	/**
	 * Same lookup and reset rule as getDateString. Formatting goes through getFormatedDateTime, so
	 * the calendar's own zone decides the shown day.
	 */
	public static String getAbbreviatedDateString(Context ctx, Boolean twoRow, Calendar calendar) {
		String datestr = "";
		
		String[] shortDateFormats;
		
		//switch the format
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);		
					
		int i = 0;
		
		for (; i < dateFormats.length; i++) {
			if (selectedFormat.equals(dateFormats[i])) {
				
				if (twoRow) {					
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_short_values_two_line);
				} else {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_short_values);
				}

                datestr = getFormatedDateTime(calendar, shortDateFormats[i]);			
				
				break;
			}
			
			// Only reached on the last pass without a match, so the missing break does not matter:
			// the loop ends right after.
			if (i == dateFormats.length-1) {
				PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);											
				
				if (twoRow) {					
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_short_values_two_line);
				} else {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_short_values);
				}
				
           	
                datestr = getFormatedDateTime(calendar, shortDateFormats[0]);
			}
		}
		
		return datestr;
	}
	
	/**
	 * A fresh SimpleDateFormat in the default locale, switched to the calendar's zone, so a
	 * calendar from getCalendar(zone) prints that zone's wall time rather than the device's.
	 */
	public static String getFormatedDateTime(Calendar cal, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setTimeZone(cal.getTimeZone());

		return sdf.format(cal.getTime()).toString();		
	}
	
	/**
	 * 
	 * Create short month string formatted for display
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getAbbreviatedMonthString(Context ctx) {
		return getAbbreviatedMonthString(ctx, new Date());			
	}

	/**
	 * 
	 * Create short month string formatted for display
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getAbbreviatedMonthString(Context ctx, Date d) {
		// Formatted from the Date's millis, which DateFormat renders in the default zone.
		long t = d.getTime();
		String datestr = "";
		
		String[] shortDateFormats;
		
		//switch the format
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		
		
		for (int i = 0; i < dateFormats.length; i++) {
			if (selectedFormat.equals(dateFormats[i])) {
				
					
				shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_short_month);
			
				datestr = DateFormat.format(shortDateFormats[i], t).toString();
					
				break;
			}
			
			if (i == dateFormats.length-1) {
				PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);											
				
					
				shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_short_month);
			
				datestr = DateFormat.format(shortDateFormats[0], t).toString();
		
					
				break;
			}
		}
			
		return datestr;
	}

	
	
	public static String getSemiDateString(Context ctx, Boolean twoRow, TimeZone timeZone) {
		
		return getSemiDateString(ctx, twoRow, getCalendar(timeZone));
	}
	
	/**
	 * Same lookup and reset rule as getAbbreviatedDateString, using the semi pattern arrays.
	 */
	protected static String getSemiDateString(Context ctx, Boolean twoRow, Calendar calendar) {
		String datestr = "";
		
		String[] shortDateFormats;
		
		//switch the format
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		
		
		for (int i = 0; i < dateFormats.length; i++) {
			if (selectedFormat.equals(dateFormats[i])) {
				if (twoRow) {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_semi_values_two_line);
				} else {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_semi_values);
				}
			
				datestr = getFormatedDateTime(calendar, shortDateFormats[i]);
				
				break;
			}
		
			
			if (i == dateFormats.length-1) {

				PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);											
				
				if (twoRow) {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_semi_values_two_line);
				}  else {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_semi_values);
				}
			
			
				datestr = getFormatedDateTime(calendar, shortDateFormats[0]);			
		
				break;
			}
		}
		
		return datestr;
	}

	public static String getSemiFormalDateString(Context ctx, Boolean twoRow, TimeZone timeZone) {
		return getSemiFormalDateString(ctx, twoRow, getCalendar(timeZone));
	}	
	
	/**
	 * Same lookup and reset rule, using the semi-formal arrays. Here the Calendar is passed
	 * straight to DateFormat.format rather than through getFormatedDateTime.
	 */
	protected static String getSemiFormalDateString(Context ctx, Boolean twoRow, Calendar calendar) {
		String datestr = "";
		
		String[] shortDateFormats;
		
		//switch the format
		String[] dateFormats = ctx.getResources().getStringArray(R.array.date_display_type_values);
		
		String selectedFormat = PrefsUtil.getDateDisplayType(ctx);
		
		
		for (int i = 0; i < dateFormats.length; i++) {
			if (selectedFormat.equals(dateFormats[i])) {
				if (twoRow) {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values_two_line);
				} else {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values);
				}
			
				datestr = DateFormat.format(shortDateFormats[i], calendar).toString();
				
				break;
			}
		
			
			if (i == dateFormats.length-1) {

				PrefsUtil.saveDateDisplayType(ctx, dateFormats[0]);											
				
				if (twoRow) {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values_two_line);
				}  else {
					shortDateFormats = ctx.getResources().getStringArray(R.array.date_display_type_semi_formal_values);
				}
			
				datestr = DateFormat.format(shortDateFormats[0], calendar).toString();
		
				break;
			}
		}
		
		return datestr;
	}
	
	/**
	 * Creates abbreviated date string such as "Sunday Nov 3"
	 * 
	 * 
	 * @return
	 */
	public static String getBriefDateString(Boolean twoRow, TimeZone timeZone) {

		// The newline splits weekday and month-day for a two-row layout, giving for example
		// "Sunday\nNov 3".
		if (twoRow) {
			return getFormatedDateTime(getCalendar(timeZone), "EEEE\nMMM d");
		} else {
			return getFormatedDateTime(getCalendar(timeZone), "EEEE MMM d");
		}
		
	}
			
			
	/**
	 * 
	 * Retrieves the current day of the week
	 * 
	 * @return
	 */
	public static String getDay(TimeZone timeZone) {
		return getFormatedDateTime(getCalendar(timeZone), "EEEE");
	}
	
	public static String getAbrDay(TimeZone timeZone) {
		return getFormatedDateTime(getCalendar(timeZone), "EEE");
	}
	
	public static String getAbrMonth(TimeZone timeZone) {
		return getFormatedDateTime(getCalendar(timeZone), "MMM");
	}
	
	public static String getYear(TimeZone timeZone) {
		return getFormatedDateTime(getCalendar(timeZone), "yyyy");
	}

	public static String getDayOfMonth() {
		return getDayOfMonth(Calendar.getInstance());
	}
	
	public static String getDayOfMonth(TimeZone timeZone) {
		return getDayOfMonth(getCalendar(timeZone));
	}
	
	protected static String getDayOfMonth(Calendar calendar) {
		return getFormatedDateTime(calendar, "d");
	}

	/**
	 * 
	 * Returns date with formatted month appended with day of month
	 * 
	 * @return
	 */
	public static String getMonthDate(TimeZone timeZone) {
		return getFormatedDateTime(getCalendar(timeZone), "MMMM d");
	}	
	
	/**
	 * 
	 * Returns date with formatted month appended with day of month
	 * 
	 * @return
	 */
	public static String getShortMonthDate(TimeZone timeZone) {
		return getShortMonthDate(timeZone, false);
	}	
	
	/**
	 * 
	 * Returns date with formatted month appended with day of month
	 * 
	 * @param isTwoLine if true return 2 line layout
	 * @return
	 */
	public static String getShortMonthDate(TimeZone timeZone, boolean isTwoLine) {
		return isTwoLine ? getFormatedDateTime(getCalendar(timeZone), "MMM\nd") : getFormatedDateTime(getCalendar(timeZone), "MMM d");
	}	
	
	/**
	 * 
	 * Converts date to GMT
	 * 
	 * @param date
	 * @return
	 */
   public static Date toGMT(Date date) {
	   // The returned Date, read in the default zone, shows GMT wall-clock time; on a device at
	   // UTC+2, an instant shown locally as 14:00 comes back shown as 12:00.
	   return changeTimeZone(date, TimeZone.getTimeZone("GMT"));
   }
   
   /**
    * changes time to GMT from given time zone
    * 
    * @param date
    * @param fromZone
    * @return
    */
   public static Date toGmtFromZone(Date date, String fromZone) {
	   
	   TimeZone fromTimeZone = TimeZone.getTimeZone(fromZone);
	   // Subtracts only the raw offset, so daylight saving is not accounted for; from a UTC+5 zone
	   // the instant moves back five hours. An unknown ID gives GMT and leaves the instant
	   // unchanged.
	   return new Date(date.getTime() - fromTimeZone.getRawOffset());
   }
	   
	   

	/**
	 * Change the TimeZone on given Date
	 * 
	 * 
	 * @param date
	 * @param zone
	 * @return
	 */
 	public static Date changeTimeZone(Date date, TimeZone zone) {
		// Reads the wall-clock fields of the instant in zone and sets them on a default-zone
		// calendar, so the result shows, locally, the time that zone's clock read.
		Calendar first = Calendar.getInstance(zone);
		first.setTimeInMillis(date.getTime());

		Calendar output = Calendar.getInstance();
		output.set(Calendar.YEAR, first.get(Calendar.YEAR));
		output.set(Calendar.MONTH, first.get(Calendar.MONTH));
		output.set(Calendar.DATE, first.get(Calendar.DATE));
		output.set(Calendar.HOUR_OF_DAY, first.get(Calendar.HOUR_OF_DAY));
		output.set(Calendar.MINUTE, first.get(Calendar.MINUTE));
		output.set(Calendar.SECOND, first.get(Calendar.SECOND));
		output.set(Calendar.MILLISECOND, first.get(Calendar.MILLISECOND));

		return output.getTime();
	}
 	
 	public static long getMilliSecondsFromDuration(int hour, int minute) {
 		// The product is computed in int before widening to long, so it is exact only up to about
 		// 596 hours; 1 hour 30 gives 90 × 60,000 = 5,400,000.
 		return (hour*60 + minute) * 60 * 1000; 
 	}
 	
 	
	/**
	 * Creates Date object from given string
	 * 
	 * 
	 * @param date
	 * @return
	 * @throws ParseException
	 */
	public static Date parseDateString(String date) throws ParseException {
		
		// The layout matches Date.toString and getUTCdatetimeAsString. Day and month names are
		// parsed in the default locale, and a mismatch throws ParseException.
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
		return format.parse(date);
	}
	

	/**
	 * Get current UTC date and convert to a string.
	 */
	public static String getUTCdatetimeAsString() {
	    // Uses the same pattern as parseDateString, so its output can be parsed back under the
	    // same locale.
	    final SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    final String utcTime = sdf.format(new Date());

	    return utcTime;
	}

 	/**
	 * Creates Date object from given string
	 * 
	 * 
	 * @param date
	 * @return
	 * @throws ParseException
	 */
	public static Date parseDropboxDateDateString(String date) throws ParseException {
		
		// Locale.US fixes English day and month names regardless of device locale; ZZZZZ reads a
		// numeric offset such as "+0000".
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);
		return format.parse(date);
	}
	
	 	
	public static int getStandardDayIndex(Context context, String day) {
		
		// Only the first three letters are compared, case-insensitively, so "Wednesday" and "wed"
		// both give 3. Sunday is 0 and unknown names give -1, and a null day throws
		// NullPointerException.
		if (day.length() > 3) {
			day = day.substring(0, 3);
		}
		
		int result;
		
		if (day.equalsIgnoreCase("SUN")) {
			result = 0;
		} else if (day.equalsIgnoreCase("MON")) {
			result = 1;
		} else if (day.equalsIgnoreCase("TUE")) {
			result = 2;
		} else if (day.equalsIgnoreCase("WED")) {
			result = 3;
		} else if (day.equalsIgnoreCase("THU")) {
			result = 4;
		} else if (day.equalsIgnoreCase("FRI")) {
			result = 5;
		} else if (day.equalsIgnoreCase("SAT")) {
			result = 6;
		} else {
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Inverse of getStandardDayIndex; indices outside 0 to 6 give an empty string.
	 */
	public static String getShortDayName(Context ctx, int day) {
		String dayName = "";
		
		// day is a zero-based index starting at Sunday
		switch (day) {
			case 0:
				dayName = "SUN";
				break;
			case 1:
				dayName = "MON";
				break;
			case 2:
				dayName = "TUE";
				break;
			case 3:
				dayName = "WED";
				break;
			case 4:
				dayName = "THU";
				break;
			case 5:
				dayName = "FRI";
				break;
			case 6:
				dayName = "SAT";
				break;
		}
		
		return dayName;
	}
	
    /**
     * Uses the default locale and zone on each call.
     */
    public static String format(String format, final Date date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    /**
     * Only the calendar's instant is used; it is printed in the default zone, not the calendar's,
     * unlike getFormatedDateTime.
     */
    public static String format(final String format, final Calendar calendar) {
        return format(format, calendar.getTime());
    }


    public static Calendar getCalendar(TimeZone timeZone) {
    	return Calendar.getInstance(timeZone);
    }
    
    /**
     * Offset in milliseconds at the current instant, daylight saving included, so UTC+2 gives
     * 7,200,000.
     */
    public static int getCurrentGmtOffset() {
    	return Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis());
    }
	
	/**
	 * True only for an instant on an earlier local calendar day; an earlier time today gives
	 * false.
	 */
	public static boolean isDateBefore(Date date) {
	    final Date currentDate =  new Date();
	    return !isMatch(date, currentDate) && date.before(currentDate);
	}

	/**
	 * Compares day, month and year in the default zone and ignores the time of day.
	 */
	public static boolean isMatch(Date date1, Date date2) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date1);
		int day1 = cal.get(Calendar.DAY_OF_MONTH);
		int month1 = cal.get(Calendar.MONTH);
		int year1 = cal.get(Calendar.YEAR);

		cal.setTime(date2);
		int day2 = cal.get(Calendar.DAY_OF_MONTH);
		int month2 = cal.get(Calendar.MONTH);
		int year2 = cal.get(Calendar.YEAR);

		return day1 == day2 && month1 == month2 && year1 == year2;
	}

	/**
	 * Earlier days always count; on the same day an earlier time counts only if its hour is
	 * smaller, so with now at 14:50, 13:59 gives true but 14:10 gives false.
	 */
	public static boolean isTimeBefore(Date date) {
	    final Date currentDate = new Date();
	    return isDateBefore(date) || (isTimeBefore(date, currentDate) && date.before(currentDate));
	}

	/**
	 * Compares hour of day only; minutes and the date are ignored.
	 */
	public static boolean isTimeBefore(Date date1, Date date2) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date1);
		int hour1 = cal.get(Calendar.HOUR_OF_DAY);

		cal.setTime(date2);
		int hour2 = cal.get(Calendar.HOUR_OF_DAY);

		return hour1 - hour2 < 0;
	}

	public static int getHour(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	public static String getDateTimeString(final long time, final boolean is12Hours) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat(is12Hours ? "MM/dd hh:mm a" : "MM/dd HH:mm");
		return dateFormat.format(new Date(time));
	}

	public static String getRelativeTimeSpanString(long time) {
		// Values below 10^12 are taken as seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms.
		if (time < 1000000000000L) {
			// if timestamp given in seconds, convert to millis
			time *= 1000;
		}

		final long now = System.currentTimeMillis();
		// Future or non-positive times return null rather than a phrase.
		if (time > now || time <= 0) {
			return null;
		}

		final long diff = now - time;
		// Buckets use integer division, so a difference of exactly 90 minutes (5,400,000 ms) falls
		// in the hours case and gives "1 hours ago", and 49.9 minutes gives "49 minutes ago".
		if (diff < MINUTE_MILLIS) {
			return "just now";
		} else if (diff < 2 * MINUTE_MILLIS) {
			return "a minute ago";
		} else if (diff < 50 * MINUTE_MILLIS) {
			return diff / MINUTE_MILLIS + " minutes ago";
		} else if (diff < 90 * MINUTE_MILLIS) {
			return "an hour ago";
		} else if (diff < 24 * HOUR_MILLIS) {
			return diff / HOUR_MILLIS + " hours ago";
		} else if (diff < 48 * HOUR_MILLIS) {
			return "yesterday";
		} else {
			return diff / DAY_MILLIS + " days ago";
		}
	}
	
	/**
	 * Hours wrap at 24, so whole days are dropped: 90,061,000 ms (25 h 1 min 1 s) gives "1:01:01".
	 * The hour part is omitted when zero (65,000 ms gives "01:05"), and the hour is not
	 * zero-padded.
	 */
	public static String getDurationString(Context context, long duration) {
		int seconds = (int) (duration / 1000) % 60;
		int minutes = (int) ((duration / (1000 * 60)) % 60);
		int hours = (int) ((duration / (1000 * 60 * 60)) % 24);
		final String strDuration = new StringBuilder()
							.append(hours > 0 ? hours + ":" : "")
							.append(minutes < 10 ? "0" + minutes : minutes)
							.append(":")
							.append(seconds < 10 ? "0" + seconds : seconds)
							.toString();
		return strDuration;
	}


}
