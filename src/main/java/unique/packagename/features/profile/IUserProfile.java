/*
 * Read access to the user's own profile: identity, personal details, contact data, presence, and
 * avatar or video state, plus edit, which hands out an editor for changes, and clear.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.IntentFilter;

import java.util.Date;

public interface IUserProfile {

	boolean hasPerformUpload();

	boolean haveProfileVideo();

	boolean isEnableEmailUpload();

	long getVideoTimestamp();

	long getAvatarTimestamp();

	String getLogin();

	String getUserName();

	String getFirstName();

	String getLastName();

	String getSex();

	String getCity();

	Date getBirthday();

	String getBirthdayString(Context context);

	String getCountryIso();

	String getPrefixNr();

	String getPhone();

	String getEmail();

	boolean getSharePhone();

	int getTimeZone();

	String getVideoUri();

	String getVideoThumbUri();

	int getPresenceStatus();

	String getPresenceText();

	boolean isAnyFetchFromServerDone();

	/**
	 * DetailsActivity reads values here and writes only through the returned editor.
	 */
	IUserProfileEditor edit();

	void clear();

	IMyProfileSubscribers subscribe();

	public interface IMyProfileSubscribers {

		IntentFilter onPresenceText();
	}
}
