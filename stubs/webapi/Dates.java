// Part of the stand-in for the app's web API server (see WebApiServer): the date forms the app reads and sends, all in
// UTC: "2020-01-02T03:04:05" in bodies, "2020-01-02 03:04:05" in Expires, and HTTP dates in Last-Modified and
// If-Modified-Since.
package webapi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class Dates {

    private Dates() {
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** "2020-01-02T03:04:05"; 0 gives "". */
    static String iso(long millis) {
        return millis <= 0 ? "" : format("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
    }

    /** "2020-01-02 03:04:05". */
    static String spaced(long millis) {
        return format("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** "2020-01-02". */
    static String day(long millis) {
        return format("yyyy-MM-dd").format(new Date(millis));
    }

    static String http(long millis) {
        return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(new Date(millis));
    }

    /** An HTTP date, or -1 when absent or unreadable. */
    static long parseHttp(String value) {
        if (value == null || value.trim().isEmpty()) {
            return -1;
        }
        try {
            return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'").parse(value.trim()).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** "2020-01-02T03:04:05" or "2020-01-02 03:04:05" (the app writes threads' dates either way), or -1. */
    static long parseIso(String value) {
        if (value == null || value.trim().isEmpty()) {
            return -1;
        }
        try {
            return format("yyyy-MM-dd'T'HH:mm:ss").parse(value.trim().replace(' ', 'T')).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** Whole seconds, since the app's dates carry no milliseconds. */
    static long seconds(long millis) {
        return millis - millis % 1000;
    }
}
