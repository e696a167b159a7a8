/*
 * Keeps one shared profile object per login in a static map and refreshes those objects from the
 * server. getUserProfile creates an empty profile on the first request and returns that same
 * instance afterwards. This lets fetchUserProfile and fetchMyProfileIfNeeded return a profile at
 * once while MyProfileDownloadTask fills it in the background and then notifies the listener. The
 * current user's profile is the entry keyed by the user name from application settings. Unsent
 * local edits of that profile are uploaded instead of starting a download.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

public class UserProfileProvider {

    /**
     * The download task calls onProfileDownloaded after committing the parsed fields, or
     * onProfileError on a non-OK status or unreadable JSON; neither is called when no listener was
     * given.
     */
    public interface OnProfileListener {

        void onProfileDownloaded(IUserProfile user);

        void onProfileError();
    }

    private static final String TAG = "MyProfileProvider";

    /**
     * Profiles by login. Entries are added on first lookup and never removed, so every caller
     * asking for the same login shares one object and sees the fields written by the download
     * task.
     */
    private static Map<String, IUserProfile> sProfiles = new HashMap<>();

    private UserProfileProvider() {
    }

    /**
     * Keyed by the user name stored in settings; the profile is created empty if no lookup has
     * happened yet.
     */
    public static IUserProfile getMyProfile() {
        return getUserProfile(VippieApplication.getSettings().getUserName());
    }

    public static IUserProfile getUserProfile(String login) {
        if (sProfiles.containsKey(login)) {
            return sProfiles.get(login);
        } else {
            UserProfile profile = new UserProfile(login);
            sProfiles.put(login, profile);
            return profile;
        }
    }

    /**
     * Returns the cached, possibly still empty, profile at once. The background task later writes
     * into this same object through getUserProfile(login) and then calls the listener.
     */
    public static IUserProfile fetchUserProfile(Context context, String login,
            OnProfileListener onProfileListener) {
        final IUserProfile profile = getUserProfile(login);
        new MyProfileDownloadTask(context, login, onProfileListener)
                .execute(new IHttpAction[]{new UserProfileHttpAction(login)});
        return profile;
    }

    public static IUserProfile fetchMyProfileIfNeeded(Context context,
            OnProfileListener onProfileListener, boolean needFetch) {
        return fetchMyProfileIfNeeded(context, null, null, onProfileListener, needFetch);
    }

    /**
     * The order of checks matters. Pending local edits are uploaded first, and no download starts
     * in that call. Otherwise a download runs when needFetch is true or when no fetch has yet
     * succeeded. The task is built without a user login, so its result goes into the current
     * user's profile.
     */
    public static IUserProfile fetchMyProfileIfNeeded(Context context, String login,
            String password, OnProfileListener onProfileListener, boolean needFetch) {
        IUserProfile myProfile = getMyProfile();
        if (myProfile.hasPerformUpload()) {
            myProfile.edit().commitAndUpload(context, onProfileListener);
        } else if (needFetch || !myProfile.isAnyFetchFromServerDone()) {
            new MyProfileDownloadTask(context, onProfileListener)
                    .execute(new IHttpAction[]{new UserProfileHttpAction(login, password)});
        }
        return myProfile;
    }

    /**
     * Resets each cached profile in place rather than emptying the map, so later lookups return
     * the same objects that were cleared.
     */
    public static void clearAllData() {
        for (IUserProfile profile : sProfiles.values()) {
            profile.clear();
        }
    }

    /**
     * Maps a presence code to its icon: 2 gives online, 4 away and 5 busy. Any other value, such
     * as 0 or 3, falls back to offline.
     */
    public static int getPresenceIcon(int presence) {
        switch (presence) {

            case 2:
                return R.drawable.presence_online;
            case 4:
                return R.drawable.presence_away;
            case 5:
                return R.drawable.presence_busy;
            default:
                return R.drawable.presence_offline;
        }
    }

    /**
     * Background request whose response is a JSON object with short keys; the values are copied
     * into a cached profile.
     */
    static class MyProfileDownloadTask extends HttpRequestAsyncTask {

        private static final String USERNAME = "un";

        private final OnProfileListener listener;

        private static final String FIRST_NAME = "fn";

        private static final String LAST_NAME = "ln";

        private static final String EMAIL = "em";

        private static final String COUNTRY = "co";

        private static final String CITY = "ci";

        private static final String BIRTHDAY = "bd";

        private static final String SHARE_PHONE = "sp";

        private static final String PHONE_NUMBER = "pn";

        private static final String PASSWORD_SET = "un";

        private static final String COUNTRY_CODE = "cc";

        private static final String TIMEZONE = "tz";

        private static final String SEX = "sx";

        private String userLogin;

        private static final int PHONE_SHARE = 1;

        /**
         * With no login, the parsed result goes into the current user's profile.
         */
        MyProfileDownloadTask(Context context, OnProfileListener onProfileListener) {
            this(context, null, onProfileListener);
        }

        MyProfileDownloadTask(Context context, String userLogin,
                OnProfileListener onProfileListener) {
            super(context);
            this.userLogin = userLogin;
            this.listener = onProfileListener;
        }

        @Override
        public void onResponseResult(HttpActionResponse response) {
            super.onResponseResult(response);
            if (response.getStatus() == HttpActionResponse.Status.OK) {
                try {
                    JSONObject nameValueJSON = new JSONObject(response.getResults()[0]);
                    String firstName = nameValueJSON.optString(FIRST_NAME);
                    String lastName = nameValueJSON.optString(LAST_NAME);
                    String email = nameValueJSON.optString(EMAIL);
                    String country = nameValueJSON.optString(COUNTRY);
                    String countryCode = nameValueJSON.optString(COUNTRY_CODE);
                    String city = nameValueJSON.optString(CITY);
                    String sex = nameValueJSON.optString(SEX);
                    int tz = nameValueJSON.optInt(TIMEZONE);
                    Date birthday = null;
                    // getString throws JSONException when bd is absent, which lands in the outer
                    // catch and reports an error without saving anything. A date that is present
                    // but unparsable only logs, and birthday stays null.
                    try {
                        birthday = UserProfileOld
                                .parseBirthday(nameValueJSON.getString(BIRTHDAY));
                    } catch (ParseException e) {
                        Log.w(TAG, "Cannot parse birthday");
                    }
                    boolean sharePhone = 1 == nameValueJSON.optInt(SHARE_PHONE);
                    String phone = nameValueJSON.optString(PHONE_NUMBER);
                    String username = nameValueJSON.optString(USERNAME);
                    // An empty or null login selects the current user's profile, matching the
                    // two-argument constructor.
                    IUserProfile userProfile = TextUtils.isEmpty(userLogin) ?
                            UserProfileProvider.getMyProfile() :
                            UserProfileProvider.getUserProfile(userLogin);
                    IUserProfileEditor editor = userProfile.edit();
                    // The fetch flag is set together with the fields, so fetchMyProfileIfNeeded
                    // skips later downloads unless needFetch is true. commit runs before the
                    // listener is told.
                    editor.anyFetchFromServerDone(true);
                    editor.setFirstName(firstName);
                    editor.setLastName(lastName);
                    editor.setEmail(email);
                    editor.setPhone(phone);
                    editor.setCountryIso(country);
                    editor.setPrefixNr(countryCode);
                    editor.setCity(city);
                    editor.setTimeZone(tz);
                    editor.setBirthDay(birthday);
                    editor.setUserName(username);
                    editor.setSharePhone(sharePhone);
                    editor.setSex(sex);
                    editor.commit();
                    if (listener != null) {
                        listener.onProfileDownloaded(userProfile);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e);
                    if (listener != null) {
                        listener.onProfileError();
                    }
                }
            } else {
                if (listener != null) {
                    listener.onProfileError();
                }
            }

        }
    }
}
