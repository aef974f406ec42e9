package dorrarix.appstats.helper;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Short forms of install counts for display.
 */
public class NumberFormats {

	private static final String[] SUFFIXES = { "", "K", "M", "B" };

	/**
	 * "5000000" gives "5M", "1500" with one decimal "1.5K", "500" stays "500". Commas are dropped
	 * first, so "1,000" gives "1K". Digits past the decimals are cut off, never rounded up, since an
	 * install count is a lower limit. Text that is not a number comes back as it is.
	 */
	public static String abbrNumber(String number, int decimals) {
		double value;
		try {
			value = Double.parseDouble(number.replace(",", "").trim());
		} catch (NumberFormatException e) {
			return number;
		}
		int suffix = 0;
		while (value >= 1000 && suffix < SUFFIXES.length - 1) {
			value /= 1000;
			suffix++;
		}
		DecimalFormat format = new DecimalFormat();
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(decimals);
		format.setRoundingMode(RoundingMode.DOWN);
		return format.format(value) + SUFFIXES[suffix];
	}

	/**
	 * "1000000 - 5000000" gives "1M - 5M". A value without a dash is shortened as one number.
	 */
	public static String abbrRange(String range, int decimals) {
		String[] limits = range.split("-");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < limits.length; i++) {
			if (i > 0) {
				builder.append(" - ");
			}
			builder.append(abbrNumber(limits[i].trim(), decimals));
		}
		return builder.toString();
	}
}
