package dorrarix.appstats.helper;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dorrarix.util.DateTimeUtil;
import dorrarix.util.L;

/**
 * Date and time helpers. Timestamps are epoch milliseconds; days are days of the default (local)
 * time zone.
 */
public class DateFormats {

	private static final String mTag = "DateFormats";

	// Date and time to the second. The backend may send a timestamp as this text, in GMT, in place
	// of epoch millis; getGMTDateAsString with this pattern writes the same text.
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static Date getCurrentTimeInGMT() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
	}

	/**
	 * The local offset from GMT in seconds, daylight saving included, e.g. 19800 for UTC+5:30. It
	 * goes in the time_offset parameter, beside time_interval, which is also in seconds.
	 */
	public static int getLocalTimeOffSet() {
		return DateTimeUtil.getCurrentGmtOffset() / 1000;
	}

	public static long getTimestampStartOfDay(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static long getTimestampStartOfDay(Date date) {
		return getTimestampStartOfDay(date.getTime());
	}

	public static String getLocalDateAsString(long timestamp, String pattern) {
		return getLocalDateAsString(new Date(timestamp), pattern);
	}

	public static String getLocalDateAsString(Date date, String pattern) {
		return DateTimeUtil.format(pattern, date);
	}

	public static String getGMTDateAsString(long timestamp, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date(timestamp));
	}

	/**
	 * Reads a "yyyy-MM-dd HH:mm:ss" GMT date string, e.g. "2017-03-05 14:30:00". Any other text
	 * gives 0.
	 */
	public static long getTimeinMillis(String strDate) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return sdf.parse(strDate).getTime();
		} catch (ParseException e) {
			L.e(mTag, "Could not parse date : " + strDate);
			return 0;
		}
	}

	public static long getTodayTimeInMillis() {
		return System.currentTimeMillis();
	}

	public static boolean isSameDate(long timestamp1, long timestamp2) {
		return getTimestampStartOfDay(timestamp1) == getTimestampStartOfDay(timestamp2);
	}

	/**
	 * Same local date and the same time to the second.
	 */
	public static boolean isSameDateAndTime(long timestamp1, long timestamp2) {
		return getLocalDateAsString(timestamp1, TIMESTAMP_FORMAT).equals(
				getLocalDateAsString(timestamp2, TIMESTAMP_FORMAT));
	}

	public static boolean isToday(long timestamp) {
		return isSameDate(timestamp, System.currentTimeMillis());
	}

	/**
	 * Whole hours from timestamp2 to timestamp1, negative when timestamp1 is the earlier.
	 */
	public static long calculateDiffInHours(long timestamp1, long timestamp2) {
		return (timestamp1 - timestamp2) / DateUtils.HOUR_IN_MILLIS;
	}

	/**
	 * Local days from the day of timestamp2 to the day of timestamp1, e.g. 1 from yesterday 23:00 to
	 * today 01:00. Rounding absorbs the 23 or 25 hour days of daylight saving changes.
	 */
	public static int calculateDiffInDays(long timestamp1, long timestamp2) {
		return (int) Math.round((getTimestampStartOfDay(timestamp1) - getTimestampStartOfDay(timestamp2))
				/ (double) DateUtils.DAY_IN_MILLIS);
	}

	public static String getTimeAs12(long timestamp) {
		return DateTimeUtil.getTimeString(new Date(timestamp), true);
	}

	public static String getTimeAs24(long timestamp) {
		return DateTimeUtil.getTimeString(new Date(timestamp), false);
	}

	public static String getDateAsMMDDYY(Date date) {
		return DateTimeUtil.format("MM/dd/yy", date);
	}

	/**
	 * True when the local day is the first day of the week of the default locale (Sunday or Monday).
	 */
	public static boolean isWeekStartDay(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return calendar.get(Calendar.DAY_OF_WEEK) == calendar.getFirstDayOfWeek();
	}
}
