package unique.packagename.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;

import unique.packagename.features.search.FoundUser;
import unique.packagename.features.search.IUserSearch;
import unique.packagename.features.search.UserSearch;
import unique.packagename.util.StringUtils;

/**
 * Manager which keeps track of the names of users which are not in
 * user's contact list
 * 
 */
public class NonContactNameManager {

    /**
     * First name used as default value
     */
    private static final String DEFAULT_USER_FIRST_NAME = "";

    /**
     * Preferences name
     */
    private static final String PREFS_NAME = "unknown_numbers_preferences";

    /**
     * Caches resolved names keyed by login, so a name survives restarts and can be returned before
     * the search answers.
     */
    private SharedPreferences prefs;
    private UserSearch mSearcher;
    /**
     * Holds the last user taken from a search result; overwritten by each callback.
     */
    private FoundUser user;
    private IUnknownNumbers unknownNumbersCallback;
    /**
     * Static and created on the thread that first loads this class. Callbacks posted to it run on
     * that thread's Looper, which therefore must exist.
     */
    private static Handler handler = new Handler();

    /**
     * Interface to notify all interested entities that name on
     * server side has been changed
     * 
     */
    public interface IUnknownNumbers {

        /**
         * Notify that a change has occurred in a contact name
         * 
         * @param login User's login name
         * @param name Users name
         */
        void onName(String login, String name);

    }

    /**
     * Constructor
     * 
     * @param context Calling context
     * @param unknownNumbersCallback Callback notified about found names
     */
    public NonContactNameManager(Context context, IUnknownNumbers unknownNumbersCallback) {
        // Receives every resolved name. Calls happen from the handler, never from the search
        // callback directly.
        this.unknownNumbersCallback = unknownNumbersCallback;
        this.prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // Creates the searcher once per manager; each loadName reuses it.
        setupSearcher();
    }

    /**
     * Retrieve (async) a name that belongs to a particular number and return
     * an initial presentation name
     * 
     * @param bestNumber User's phone number
     * @param login User's loginName
     * @return Initial user's name.If this first time, you request this user -
     *         an empty user's name "" will be returned
     */
    public String loadName(final String bestNumber, final String login) {
        // Reads the cached name first so the caller gets it synchronously. It is "" until a search
        // for this login has succeeded once.
        String name = getUserFirstName(login);

        // The lookup uses the number, but the result is cached under the login from the found
        // user. If that login differs from the one passed here, the cache for this login is not
        // filled.
        mSearcher.search(bestNumber);

        return name;
    }

    private String getUserFirstName(String userLogin) {
        // Returns DEFAULT_USER_FIRST_NAME ("") when no entry exists.
        return prefs.getString(userLogin, DEFAULT_USER_FIRST_NAME);
    }

    private void setUserFirstName(String userLogin, String name) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(userLogin, name);
        // commit() writes synchronously on the calling thread, here the handler's thread.
        edit.commit();
    }

    private void setupSearcher() {
        IUserSearch searchListener = new IUserSearch() {

            @Override
            public void onFoundUserAdd(FoundUser user) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback ignores a null user.
                        if (user != null) {
                            // The listener is notified before the name is stored, so it sees the
                            // new name before getUserFirstName does.
                            unknownNumbersCallback.onName(user.getLogin(),
                                    buildDisplayName(
                                            user.getFirstName(),
                                            user.getLastName()));
                            setUserFirstName(
                                    user.getLogin(),
                                    buildDisplayName(
                                            user.getFirstName(),
                                            user.getLastName()));
                        }
                    }
                });
            }

            @Override
            public void onUpdateView() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onEnd() {
            }

            @Override
            public void onAllQueryUsersFound(
                    ArrayList<FoundUser> users) {
            }

            @Override
            public void onEmail(ArrayList<FoundUser> users) {
                // Only the first match is used; an empty list does nothing and never reaches the
                // callback.
                if (users.size() > 0) {
                    user = users.get(0);
                    onFoundUserAdd(user);
                }
            }

            @Override
            public void onNumber(ArrayList<FoundUser> users) {
                if (users.size() > 0) {
                    user = users.get(0);
                    onFoundUserAdd(user);
                }
            }

            @Override
            public void onVippieId(
                    ArrayList<FoundUser> users) {
                if (users.size() > 0) {
                    user = users.get(0);
                    onFoundUserAdd(user);
                }
            }
        };
        mSearcher = new UserSearch(searchListener);
    }

    /**
     * Joins the name parts with a space, or returns only the last name when the first name is null
     * or empty. For example, ("A", "B") gives "A B" and ("", "B") gives "B". A null last name is
     * not filtered: ("A", null) gives "A null".
     */
    private static String buildDisplayName(String firstName,
            String lastName) {
        return StringUtils.isNullOrEmpty(firstName) ? lastName : firstName
                + " " + lastName;
    }
}
