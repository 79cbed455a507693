/*
 * Converts between date strings and Date objects using fixed patterns, always in Locale.US so that
 * digits and separators do not depend on the device language. Everything goes through stringToDate
 * and the private dateToString. These turn null or unparsable input into null, and a null date
 * into an empty string, so callers get a value instead of an exception.
 */
package com.belbelor.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Date patterns and conversions between date strings. */
public class DateDeal {

	/** Server and local timestamps. */
	public static final String format_time_1 = "yyyy-MM-dd HH:mm:ss";
	/** EXIF timestamps. */
	public static final String format_time_2 = "yyyy:MM:dd HH:mm:ss";
	public static final String format_date = "yyyy-MM-dd";
	public static final String format_time_only = "HH:mm";

	/** Parses the start of text with pattern; null when it does not match. */
	public static Date stringToDate(String pattern, String text) {
		if (pattern == null || text == null)
			return null;
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over into the next year.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		sdf.setLenient(false);
		// The ParsePosition form returns null on failure instead of throwing, and only the start
		// of the text must match. A full format_time_1 string read with format_date therefore
		// gives that day at midnight.
		return sdf.parse(text.trim(), new ParsePosition(0));
	}

	public static String dateToString(Date date) {
		return dateToString(format_time_1, date);
	}

	private static String dateToString(String pattern, Date date) {
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/** Re-formats text from one pattern to another; text is returned unchanged if it does not parse. */
	public static String format(String fromPattern, String toPattern, String text) {
		Date date = stringToDate(fromPattern, text);
		if (date == null)
			return text == null ? "" : text;
		return dateToString(toPattern, date);
	}

	/** Re-formats a format_time_1 (or format_date) string to toPattern. */
	public static String format(String toPattern, String text) {
		// The full timestamp is tried first, because a format_date parse would also accept it and
		// drop the time.
		Date date = stringToDate(format_time_1, text);
		if (date == null)
			date = stringToDate(format_date, text);
		if (date == null)
			return text == null ? "" : text;
		return dateToString(toPattern, date);
	}

	/** Calendar days from date1 to date2 (positive when date1 is the earlier day); 0 if either does not parse. */
	public static int daysBetween(String pattern, String date1, String date2) {
		Date d1 = stringToDate(pattern, date1);
		Date d2 = stringToDate(pattern, date2);
		if (d1 == null || d2 == null)
			return 0;
		// Both dates are moved to local midnight before the difference is rounded to days. So
		// 23:00 one day to 01:00 the next counts as 1, and a 23 or 25 hour day across a clock
		// change still counts as one day.
		return (int) Math.round((dayStart(d2) - dayStart(d1)) / 86400000.0);
	}

	private static long dayStart(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static String getToDay(String pattern) {
		return dateToString(pattern, new Date());
	}

	public static String getYear(Date date) {
		return field(date, Calendar.YEAR, 0);
	}

	/** Month number 1..12. */
	public static String getMonth(Date date) {
		// Calendar.MONTH counts from 0, hence the offset of 1.
		return field(date, Calendar.MONTH, 1);
	}

	public static String getDay(Date date) {
		return field(date, Calendar.DAY_OF_MONTH, 0);
	}

	private static String field(Date date, int field, int offset) {
		if (date == null)
			return "";
		// Fields are read in the device's default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return String.valueOf(cal.get(field) + offset);
	}
}
