/*
 * Turns Dates and millisecond counts into display text, and parses server times. The day checks
 * isToday, isYesterday and compareDatesByDate all go through isSameDay, which compares year and
 * day-of-year in the device's default time zone. The list-row formatters use those checks to
 * choose a "Today" or "Yesterday" label before falling back to a locale date. Parsing runs the
 * other way: a UTC pattern with the US locale yields a Date, which the formatters then show in
 * local time.
 */
package unique.packagename.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import unique.packagename.R;

/**
 * Date, time and duration texts for list rows and details screens, in the device's locale and
 * 12/24-hour setting, and parsing of the UTC times the web API sends.
 */
public class DateAndTimeFormater {

	private static final String UTC_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String formatDateTimeAsListRow(Context context, Date date) {
		// Android's time format follows the user's 12/24-hour setting, e.g. "10:20" or "10:20 AM".
		return DateFormat.getTimeFormat(context).format(date);
	}

	/**
	 * "Today", "Yesterday" or the medium date.
	 */
	public static String formatDateDayAsListRow(Context context, Date date) {
		if (isToday(date.getTime())) {
			return context.getString(R.string.date_today);
		}
		if (isYesterday(date.getTime())) {
			return context.getString(R.string.date_yesterday);
		}
		return formatDateDayMedium(context, date);
	}

	public static String formatDateDayMedium(Context context, Date date) {
		return DateFormat.getMediumDateFormat(context).format(date);
	}

	/**
	 * Medium date and time, e.g. "Mar 5, 2021, 10:20".
	 */
	public static String formatDateAsDateAndTime(Context context, Date date) {
		return formatDateDayMedium(context, date) + ", " + formatDateTimeAsListRow(context, date);
	}

	/**
	 * Short date and time on one line, e.g. "3/5/2021 10:20".
	 */
	public static String formatDateAsDateAndTimeSingleLine(Context context, Date date) {
		return DateFormat.getDateFormat(context).format(date) + " " + formatDateTimeAsListRow(context, date);
	}

	/**
	 * The time alone for today; otherwise "Yesterday" or the day and month, then a point and the
	 * time, e.g. "Yesterday · 10:20" or "5 Mar · 10:20".
	 */
	public static String formatDateYesterdayOrDatewithMonthAndAfterPointTime(Context context, Date date) {
		String time = formatDateTimeAsListRow(context, date);
		if (isToday(date.getTime())) {
			return time;
		}
		String day;
		if (isYesterday(date.getTime())) {
			day = context.getString(R.string.date_yesterday);
		} else {
			// The "dMMM" skeleton gives the locale's own order and punctuation for the day and
			// short month, e.g. "5 Mar" in one locale and "Mar 5" in another.
			day = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "dMMM"),
					Locale.getDefault()).format(date);
		}
		return day + " \u00b7 " + time;
	}

	/**
	 * "m:ss", or "h:mm:ss" from an hour on.
	 */
	public static String formatDurationMilisec(long milliseconds) {
		long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
		// The modulo keeps only the part beyond whole hours and minutes. E.g. 3,725,000 ms gives 1
		// hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so "1:02:05"; 65,000 ms gives 0
		// hours and so "1:05".
		long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60;
		long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device language.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * A duration stored as text in milliseconds, formatted; "" when none is stored.
	 */
	public static String getDuration(String milliseconds) {
		if (milliseconds == null) {
			return "";
		}
		try {
			// Trimming lets " 65000 " parse. Text that is not a whole number falls into the catch
			// and yields "" instead of an exception.
			return formatDurationMilisec(Long.parseLong(milliseconds.trim()));
		} catch (NumberFormatException e) {
			return "";
		}
	}

	public static boolean isToday(long timestamp) {
		return isSameDay(Calendar.getInstance(), timestamp);
	}

	public static boolean isYesterday(long timestamp) {
		Calendar yesterday = Calendar.getInstance();
		// Stepping back one day also rolls the year, so on the first day of a year "yesterday" is
		// the last day of the previous year, and the year check in isSameDay still matches.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(yesterday, timestamp);
	}

	private static boolean isSameDay(Calendar day, long timestamp) {
		Calendar other = Calendar.getInstance();
		other.setTimeInMillis(timestamp);
		// Both fields are needed, since day-of-year alone would also match the same day in another
		// year.
		return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * True when both dates fall on the same calendar day.
	 */
	public static boolean compareDatesByDate(Date first, Date second) {
		Calendar day = Calendar.getInstance();
		day.setTime(first);
		return isSameDay(day, second.getTime());
	}

	public static Date appendDateHours(Date date, int hours) {
		return append(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static Date appendDateDays(Date date, int days) {
		return append(date, Calendar.DAY_OF_YEAR, days);
	}

	public static Date appendDateYears(Date date, int years) {
		return append(date, Calendar.YEAR, years);
	}

	private static Date append(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add carries into larger fields, e.g. 23:00 plus 2 hours is 01:00 the next day;
		// negative amounts move back.
		calendar.add(field, amount);
		return calendar.getTime();
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" time given in UTC.
	 */
	public static Date parseToDateFromUTC(String date) throws ParseException {
		return parseDateByFormatFromUTC(date, UTC_PATTERN);
	}

	public static Date parseDateByFormatFromUTC(String date, String pattern) throws ParseException {
		// A new format on each call means no instance is shared between threads, and the US locale
		// fixes digits and month names. With the UTC zone, a time of 10:20:00 is read as 10:20
		// UTC, not as local 10:20. A string that does not match the pattern throws ParseException.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(date);
	}
}
