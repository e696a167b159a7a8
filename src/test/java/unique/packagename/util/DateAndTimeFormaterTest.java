/*
 * Checks how durations and call dates are turned into list-row text. One test feeds millisecond
 * counts and the raw data-column string to the duration formatters. The other builds a noon
 * timestamp for today and walks it back one day, then forty more, comparing each against the
 * platform time format and the app's "yesterday" string. It ends by checking that two instants a
 * minute apart across midnight land on different calendar days.
 */
package unique.packagename.util;

import android.app.Application;
import android.text.format.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import unique.packagename.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The dates and durations that list rows show. */
@RunWith(RobolectricTestRunner.class)
public class DateAndTimeFormaterTest {

    /**
     * Robolectric's application gives the formatters a context for string resources and the
     * locale's time format.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void durationsOfVoiceNotesAndVideosReadAsMinutesOrHours() {
        assertEquals("0:00", DateAndTimeFormater.formatDurationMilisec(0));
        // 4999 ms reads as "0:04", so partial seconds are dropped, not rounded up.
        assertEquals("0:04", DateAndTimeFormater.formatDurationMilisec(4999));
        assertEquals("1:05", DateAndTimeFormater.formatDurationMilisec(65000));
        // 3599000 ms is 59 min 59 s, the longest value still shown as m:ss.
        assertEquals("59:59", DateAndTimeFormater.formatDurationMilisec(3599000));
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s; from one hour up a leading hours field appears.
        assertEquals("1:02:05", DateAndTimeFormater.formatDurationMilisec(3725000));
        // as the rows read it from a message's data column
        assertEquals("0:12", DateAndTimeFormater.getDuration("12000"));
        // Null and a non-integer string such as "12.5" both give an empty string rather than an
        // exception.
        assertEquals("", DateAndTimeFormater.getDuration(null));
        assertEquals("", DateAndTimeFormater.getDuration("12.5"));
    }

    @Test
    public void callRowsNameTodayYesterdayOrTheDay() {
        Calendar now = Calendar.getInstance();
        // Pinning the hour to noon keeps the time string fixed while the day is moved, and keeps
        // each shifted date well away from midnight.
        now.set(Calendar.HOUR_OF_DAY, 12);
        Date today = now.getTime();
        String time = DateFormat.getTimeFormat(app).format(today);
        // For today only the time is shown, with no day part.
        assertEquals(time, DateAndTimeFormater.formatDateYesterdayOrDatewithMonthAndAfterPointTime(app, today));

        now.add(Calendar.DAY_OF_YEAR, -1);
        Date yesterday = now.getTime();
        assertEquals(app.getString(R.string.date_yesterday) + " \u00b7 " + time,
                DateAndTimeFormater.formatDateYesterdayOrDatewithMonthAndAfterPointTime(app, yesterday));
        // The day-only list-row form drops the time and shows just the "yesterday" text.
        assertEquals(app.getString(R.string.date_yesterday), DateAndTimeFormater.formatDateDayAsListRow(app, yesterday));

        // Forty-one days back is past "yesterday", so the row must show the day of the month
        // followed by the separator and time.
        now.add(Calendar.DAY_OF_YEAR, -40);
        String older = DateAndTimeFormater.formatDateYesterdayOrDatewithMonthAndAfterPointTime(app, now.getTime());
        assertTrue(older, older.endsWith(" \u00b7 " + time) && older.contains(Integer.toString(now.get(Calendar.DAY_OF_MONTH))));

        // a call just before midnight and one just after fall on two days
        Calendar late = Calendar.getInstance();
        // The two instants are only a minute apart but straddle midnight.
        late.set(2024, Calendar.MARCH, 5, 23, 59, 30);
        Calendar early = Calendar.getInstance();
        early.set(2024, Calendar.MARCH, 6, 0, 0, 30);
        assertEquals(false, DateAndTimeFormater.compareDatesByDate(late.getTime(), early.getTime()));
        // Truncating each to the start of its day leaves them exactly 86,400,000 ms (24 × 3600 ×
        // 1000) apart, so the leftover milliseconds from Calendar.getInstance do not matter.
        assertEquals(StringUtils.truncateToDate(early.getTimeInMillis()) - 24 * 3600 * 1000L,
                StringUtils.truncateToDate(late.getTimeInMillis()));
    }
}
