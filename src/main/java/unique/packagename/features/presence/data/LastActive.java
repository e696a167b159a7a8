/*
 * Turns a presence JSON object into presence info: the text under "s" picks a numeric presence
 * status, and the date under "ls", parsed as UTC, becomes the timestamp in milliseconds. Both keys
 * must be present, since getString throws JSONException otherwise; an empty date leaves the
 * timestamp unset.
 */
package unique.packagename.features.presence.data;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.DateAndTimeFormater;

public class LastActive extends PresenceInfo {

	private static final String STATUS = "s";
	private static final String LAST_ACTIVE = "ls";

	public LastActive(JSONObject json) throws ParseException, JSONException {
		final String status = json.getString(STATUS);
		// Offline and any unrecognised status both map to 3.
		if (!"offline".equals(status)) {
			if ("online".equals(status)) {

				setPresenceStatus(2);
			} else if ("busy".equals(status)) {

				setPresenceStatus(5);
			}else if ("away".equals(status)) {

				setPresenceStatus(4);
			}else {

				setPresenceStatus(3);
			}
		} else {

			setPresenceStatus(3);
		}
		final String date = json.getString(LAST_ACTIVE);
		if (!TextUtils.isEmpty(date)) {
			setPresenceTimestamp(extractDate(date, true).getTime());
		}
	}

	public static Date extractDate(String date, boolean isChangeFormatt) throws ParseException {
		if (isChangeFormatt) {

			// Only the first T becomes a space, so a T-separated date and time reach the UTC
			// parser space-separated.
			date = date.replaceFirst("T", " ");
		}

		return DateAndTimeFormater.parseToDateFromUTC(date);
	}
}
