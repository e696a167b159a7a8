/*
 * Runs a user search against a web service and reports parsed results and avatar progress through
 * an IUserSearch callback. search picks the query key from the form of the text. A new thread then
 * posts one key–value pair, parses the JSON array reply into FoundUser objects and calls the
 * callback for that key. Avatar downloads are queued as messages on a handler whose looper comes
 * from LooperCreator, and each download is followed by an onUpdateView call so the screen can
 * redraw. destroy quits that looper, after which queued downloads no longer run.
 */
package unique.packagename.features.search;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.LooperCreator;
import unique.packagename.util.StringUtils;

public class UserSearch {
    /**
     * Passed to the servers provider, which builds the full request URI from it.
     */
    public static final String SEARCH_WS_LINK = "/search.ashx";

    /**
     * These four values serve both as the request's parameter name and as the type that selects
     * the result callback.
     */
    public static final String SEARCH_VIPPIE = "un";
    public static final String SEARCH_NUMBER = "pn";
    public static final String SEARCH_EMAIL = "em";
    public static final String SEARCH_ALL = "q";
    private static final int VIEW_UPDATE_DELAY = 1 * 1000;

    private IUserSearch mUserSearchCallback;

    /**
     * Built together with the object, so each UserSearch owns one looper from LooperCreator;
     * download messages run there one at a time, apart from the search thread.
     */
    private Handler mHandler = new Handler(new LooperCreator().getLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE:
                    Log.d("xxx Update View");
                    mUserSearchCallback.onUpdateView();
                    break;
                case MESSAGE_DOWNLOAD_TEMP:
                    Log.d("xxx Handler started, downloading temp Avatar");
                    // The id arrives in msg.obj as the user's login; each download message is
                    // followed by exactly one onUpdateView.
                    VippieApplication.getSipManager().getAvatarsManager()
                            .getTempThumbnailAvatar((String) msg.obj);
                    sheduleViewUpdateMessage();
                    break;
                case MESSAGE_DOWNLOAD:
                    Log.d("xxx Handler started, downloading Avatar");
                    // Full avatar for the single-result case, queued by sheduleUserAvatarDownload.
                    VippieApplication.getSipManager().getAvatarsManager().getAvatar((String) msg.obj);
                    sheduleViewUpdateMessage();
                    break;
                default:
                    break;
            }
        }

    };
    private static final int MESSAGE_DOWNLOAD_TEMP = 1;
    private static final int MESSAGE_UPDATE = 2;
    private static final int MESSAGE_DOWNLOAD = 3;

    public UserSearch(IUserSearch searcherCallback) {
        mUserSearchCallback = searcherCallback;
    }

    /**
     * The type is judged from the given text, and only a number is rewritten, through
     * PhoneNumberVippie.normalizeNumber, before sending; email and free text go out as given.
     */
    public void search(String text) {
        String type = getTypeForText(text);
        if (SEARCH_NUMBER.equals(type)) {
            String normalizeNumber = PhoneNumberVippie.normalizeNumber(text);
            search(normalizeNumber, type);
        } else {
            search(text, type);
        }
    }

    protected void search(final String text, final String type) {
        // Each call starts a new thread, so overlapping searches run in parallel and their
        // callbacks may arrive in any order.
        Thread t = new Thread() {
            @Override
            public void run() {
                String response = null;

                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                FastPostHttp fph = new FastPostHttp();
                // The body has exactly one pair, for example "em" paired with the typed address.
                params.add(new BasicNameValuePair(type, text));
                try {
                    // Any failure leaves response null, which handleSearchResponse reports through
                    // onError.
                    response = fph.request(params, VippieApplication.getWAServersProvider().createUri(SEARCH_WS_LINK));
                } catch (Exception ex) {
                    Log.e("Error deactivating account ", ex);
                }

                // Callbacks run on this worker thread, so receivers must move view work to their
                // own thread.
                handleSearchResponse(type, response);

                Log.d("Response: \n" + response);
            }

        };
        t.start();
    }

    private void handleSearchResponse(String type, String response) {
        // A null or empty reply counts as an error, and no result callback is made.
        if (StringUtils.isNullOrEmpty(response)) {
            mUserSearchCallback.onError();
        } else {
            // A reply that is not a JSON array still yields an empty list, which goes to the
            // result callback like any other.
            ArrayList<FoundUser> foundUserList = parseUserSearchData(response);
            handleSearchResponseByType(type, foundUserList);
            // Thumbnails are queued for every result first; with exactly one result the full
            // avatar is queued too, and sheduleAvatarDownload removes that thumbnail message
            // unless the handler has already taken it.
            if (foundUserList.size() > 0) {
                sheduleAvatarsDownload(foundUserList);
            }

            if (foundUserList.size() == 1) {
                sheduleAvatarDownload(foundUserList.get(0));
            }

        }

    }

    private void handleSearchResponseByType(String type, ArrayList<FoundUser> foundUserList) {
        // Dispatches by the key that was sent, and an unknown key gets no callback; getTypeForText
        // never returns SEARCH_VIPPIE, so onVippieId is reached only when the two-argument search
        // is given that key.
        if (SEARCH_ALL.equals(type)) {
            mUserSearchCallback.onAllQueryUsersFound(foundUserList);

        } else if (SEARCH_EMAIL.equals(type)) {
            mUserSearchCallback.onEmail(foundUserList);

        } else if (SEARCH_NUMBER.equals(type)) {
            mUserSearchCallback.onNumber(foundUserList);

        } else if (SEARCH_VIPPIE.equals(type)) {
            mUserSearchCallback.onVippieId(foundUserList);
        }

    }

    /**
     * Message sent to handler to download the avatar
     *
     * @param foundUser user to download the avatar
     */
    public void sheduleAvatarDownload(FoundUser foundUser) {
        // Pending full and thumbnail downloads from earlier calls are dropped before this user's
        // avatar is queued.
        mHandler.removeMessages(MESSAGE_DOWNLOAD);
        mHandler.removeMessages(MESSAGE_DOWNLOAD_TEMP);

        getAvatar(foundUser);
    }

    private void sheduleAvatarsDownload(ArrayList<FoundUser> foundUserList) {
        // Thumbnail requests still queued from an earlier search are dropped before the new ones
        // are added.
        mHandler.removeMessages(MESSAGE_DOWNLOAD_TEMP);
        getTempAvatars(foundUserList);
    }

    private String getTypeForText(String text) {
        String type = null;
        // The email check uses the raw text and the digit check uses the cleaned text. For
        // example, "+48 600-700" cleans to "48600700", which is all digits, so it becomes a number
        // search; "abc.def" becomes a general query, and so does text that cleans to nothing, such
        // as "---".
        if (EmailValidator.isValidEmail(text)) {
            type = SEARCH_EMAIL;
        } else {
            text = cleanString(text);
            if (text.matches("\\d+")) {
                type = SEARCH_NUMBER;
            } else {
                type = SEARCH_ALL;
            }
        }
        // TODO: check when vippie id is used

        return type;
    }

    private String cleanString(String text) {

        // Keeps only ASCII letters, digits, dot, asterisk and underscore; the cleaned form serves
        // only to classify and is never sent.
        final String clearExp = "[^a-zA-Z0-9.*_]";
        return text.replaceAll(clearExp, "");
    }

    private ArrayList<FoundUser> parseUserSearchData(String response) {
        ArrayList<FoundUser> users = new ArrayList<FoundUser>();

        try {
            // The reply must be a top-level JSON array; anything else is logged and gives an empty
            // list.
            JSONArray userArray = new JSONArray(response);
            JSONObject temp = null;
            for (int i = 0; i < userArray.length(); i++) {
                // Each element is parsed on its own, so a bad entry is logged and skipped without
                // losing the rest.
                try {
                    temp = userArray.getJSONObject(i);
                    users.add(new FoundUser(temp));

                } catch (Exception ex) {
                    Log.e("UserSearch: error parsing found user as JsonObject", ex);
                }
            }

        } catch (JSONException ex) {
            Log.e("UserSearch: error parsing response as JsonArray", ex);
        }

        return users;
    }

    /**
     * Schedules thumbnail downloads for all found users that have an avatar
     *
     * @param foundUserList found users
     */
    private void getTempAvatars(ArrayList<FoundUser> foundUserList) {

        for (FoundUser user : foundUserList) {
            // A user needs both the file flag and a non-empty login, since the login is the id
            // sent to the avatar manager.
            if (user.isFileExist() && !TextUtils.isEmpty(user.getLogin())) {
                sheduleTempThumbnailDownload(user.getLogin());
            }
        }
    }

    /**
     * Schedules the avatar download for a single user
     *
     * @param user found user
     */
    private void getAvatar(FoundUser user) {

        if (user.isFileExist() && !TextUtils.isEmpty(user.getLogin())) {
            sheduleUserAvatarDownload(user.getLogin());
        }
    }

    private void sheduleTempThumbnailDownload(String avatarId) {
        // The id travels in obj, and the handler casts it back to String.
        Message message = mHandler.obtainMessage(MESSAGE_DOWNLOAD_TEMP, avatarId);
        mHandler.sendMessage(message);
    }

    private void sheduleUserAvatarDownload(String avatarId) {
        Message message = mHandler.obtainMessage(MESSAGE_DOWNLOAD, avatarId);
        mHandler.sendMessage(message);
    }

    private void sheduleViewUpdateMessage() {
        Log.d("Shedule View Update!");

        // Calls the callback at once on the handler's thread, so the receiver must post any view
        // work itself.
        mUserSearchCallback.onUpdateView();
    }

    class UserSearchWebapiMock {
        /**
         * Returns a fixed JSON reply for a few set inputs and "nf" for other emails and digit
         * strings; any other text starts a real search through search(text) and returns null.
         */
        public String request(String text) {
            String response = null;
            if (EmailValidator.isValidEmail(text)) {

                if (text.equals("a@a.a"))
                    response = "[{\"l\": 1234,\"fn\": \"Testo\",\"ln\": \"testo\",\"em\": \"user@mail.example\",\"pn\": \"1221342345345\",\"un\": \"user name\",\"os\": \"and\",\"co\": \"Poland\",\"ci\": \"Warszawa\",\"fe\": \"0\",\"ts\": \"1900-01-01T00:00:00\"}]";
                else
                    response = "nf";
            } else {
                if (text.matches("\\d+"))
                    if (text.equals("12345"))
                        response = "[{\"l\": 1234,\"fn\": \"Testo\",\"ln\": \"testo\",\"em\": \"user@mail.example\",\"pn\": \"1221342345345\",\"un\": \"user name\",\"os\": \"and\",\"co\": \"Poland\",\"ci\": \"Warszawa\",\"fe\": \"0\",\"ts\": \"1900-01-01T00:00:00\"}]";
                    else
                        response = "nf";
                else if (text.equals("vippieid"))
                    response = "[{\"l\": 1234,\"fn\": \"Testo\",\"ln\": \"testo\",\"em\": \"user@mail.example\",\"pn\": \"1221342345345\",\"un\": \"user name\",\"os\": \"and\",\"co\": \"Poland\",\"ci\": \"Warszawa\",\"fe\": \"0\",\"ts\": \"1900-01-01T00:00:00\"}]";
                else
                    search(text);

            }

            return response;
        }

    }

    public void destroy() {
        // Quits the handler's looper, so queued download messages are discarded and messages sent
        // afterwards are not handled.
        mHandler.getLooper().quit();

    }

}
