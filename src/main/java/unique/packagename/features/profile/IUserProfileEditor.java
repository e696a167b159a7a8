/*
 * Builder-style editor for the user profile: each setter returns an editor so calls can be
 * chained, ending in one of the commit methods.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Date;

public interface IUserProfileEditor {

	IUserProfileEditor setFirstName(final String firstName);

	IUserProfileEditor setLastName(final String lastName);

	IUserProfileEditor setSex(final String sex);

	IUserProfileEditor setBirthDay(final Date date);

	IUserProfileEditor setCountryIso(final String countryISO);

	IUserProfileEditor setPrefixNr(final String prefixNr);

	IUserProfileEditor setPhone(final String phone);

	IUserProfileEditor setEmail(final String email);

	IUserProfileEditor setLogin(final String login);

	IUserProfileEditor setSharePhone(final boolean share);

	IUserProfileEditor setTimeZone(final int zone);

	IUserProfileEditor setVideoFileID(final String id);

	IUserProfileEditor setCity(final String city);

	IUserProfileEditor setPresenceText(final String presenceText);

	IUserProfileEditor setPresenceStatus(final int status);

	IUserProfileEditor setUserName(final String userName);

	/**
	 * Unlike the other setters, this returns the concrete UserProfileEditor type.
	 */
	UserProfileEditor anyFetchFromServerDone(final boolean isDone);

	IUserProfileEditor setAvatar(final Context context, final Bitmap bmp);

	IUserProfileEditor setProfileVideoTimestamp(final long timestamp);

	IUserProfileEditor setAvatarTimestamp(final long timestamp);

	/**
	 * Overload taking the timestamp as text instead of a long.
	 */
	IUserProfileEditor setAvatarTimestamp(final String timestamp);

	/**
	 * DetailsActivity uses plain commit for immediate sex and birthday changes and
	 * commitAndUpload(Context) for the field edits saved when it finishes.
	 */
	void commit();

	void commitAndNotify(final Context context);

	void commitAndUpload(final Context context, final UserProfileProvider.OnProfileListener listener);

	void commitAndUpload(final Context context);

}
