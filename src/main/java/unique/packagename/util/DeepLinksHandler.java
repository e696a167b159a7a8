/*
 * Routes app deep links to screens and calls. handleIntent takes a launching Intent, strips the
 * URI scheme prefix from its data and passes the rest to handleAction. handleAction walks the
 * LinkActions enum in declaration order and runs the first constant whose name is a prefix of that
 * text. Most actions first bring the tabbed main activity forward through a startMainActivity
 * overload, then start their target screen over it. Call, video and add-contact links launch their
 * target directly. Because matching is by prefix and the first match wins, the order of the enum
 * constants decides which handler gets overlapping names.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalvatra.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.DialerFragmentActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

public class DeepLinksHandler {

    private static final String TAG = "DeepLinksHandler";

    /**
     * Link names are compared as string prefixes, so names ending in a query key such as
     * "call?number=" also hold the start of their parameter, and each handler parses the remaining
     * text itself.
     */
    public static final String LINK_SIGNUP = "signup";
    public static final String LINK_LOGIN = "login";
    public static final String LINK_HELP = "help";
    public static final String LINK_CALL = "call?number=";
    public static final String LINK_MESSAGE = "message?number=";
    public static final String LINK_VIDEO = "video?number=";
    public static final String LINK_CONTACTS = "contacts";
    public static final String LINK_CALLS_HISTORY = "calls_history";
    public static final String LINK_TEXT_HISTORY = "text_history";
    public static final String LINK_DIALPAD = "dialpad";
    public static final String LINK_VM = "voicemail";
    public static final String LINK_SHOW_PLAN = "plan?id=";
    public static final String LINK_PLANS = "plans";
    public static final String LINK_BUY_NUMBER = "buy_number";
    public static final String LINK_NUMBER_DETAILS = "number_details";
    public static final String LINK_PROFILE = "profile";
    public static final String LINK_SETTINGS = "settings";
    public static final String LINK_FIND_FRIENDS = "find_friends";
    public static final String LINK_INVITE = "invite_friends";
    public static final String LINK_RATES = "rates?iso=";
    public static final String LINK_SET_NUMBER = "set_phonenumber";
    public static final String LINK_TOPUP = "topup";
    public static final String LINK_GC = "groupchat";
    public static final String LINK_ACCOUNT = "account";
    public static final String LINK_ADD_CONTACT = "add_contact";
    public static final String LINK_PROFILE_DETAILS = "profile_details";

    /**
     * Removed from the URI text before matching; handleIntent uses String.replace, so every
     * occurrence is dropped, not only a leading one.
     */
    private static final String URI_PREFIX = "vippie://";

    /**
     * Call type codes. Only the free and paid values steer LinkCall, and TYPE_VM is handed to the
     * main activity by the voicemail link.
     */
    private static final int TYPE_FREE_CALL = 1;
    private static final int TYPE_PAID_CALL = 2;
    private static final int TYPE_VIDEO_CALL = 3;
    private static final int TYPE_VM = 4;

    /**
     * Contract for one link handler: getName gives the prefix that handleAction tests, and execute
     * receives the whole prefix-stripped link text, not just the part after the name.
     */
    interface LinkAction {
        String getName();
        void execute(final Activity activity, final String data);
    }

    /**
     * Returns true once a handler has run and false when no name is a prefix of data, leaving
     * unknown links to the caller. For example, "profile_details" is tested against each constant
     * in turn and stops at LinkProfileDetails before LinkProfile is reached. data must not be
     * null.
     */
    public static boolean handleAction(final Activity activity, final String data) {
        for (final LinkAction action : LinkActions.values()) {
            if (data.startsWith(action.getName())) {
                action.execute(activity, data);
                return true;
            }
        }
        return false;
    }

    /**
     * Both the action and the data URI must be present, or the intent is reported as unhandled.
     * For a data URI made of the scheme prefix followed by "topup", handleAction receives "topup"
     * and LinkTopup runs.
     */
    public static boolean handleIntent(final Activity activity, final Intent intent) {
        final String action = intent.getAction();
        final Uri data = intent.getData();
        if (action != null && data != null) {
            return handleAction(activity, data.toString().replace(URI_PREFIX, ""));
        }
        return false;
    }

    /**
     * Each constant pairs a link name with the screens or call it opens, and its position in this
     * list is its priority during matching.
     */
    enum LinkActions implements LinkAction {
        LinkCall() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                //uri string will look for example: vippie://call?number=2222&type=free
                final String[] callInfo = data.split("=");

                // Splitting "call?number=2222&type=paid" on "=" gives ["call?number", "2222&type",
                // "paid"], so index 2 is the type and index 1 holds the number with "&type" still
                // attached. Without a type part the array has two items and type becomes empty.
                final String type = (callInfo.length > 2) ? callInfo[2] : "";
                final String numberSplit = callInfo[1];
                // Stripping "&type" turns "2222&type" into "2222"; when there is no type part, the
                // text is already the bare number.
                final String number2call = numberSplit.replace("&type", "");

                final SipUri number = new SipUri(number2call);

                // Only the exact value "paid" selects a paid call; an empty, unknown or
                // differently cased type falls back to a free call.
                final int type2call = (type.equals("paid")) ? TYPE_PAID_CALL : TYPE_FREE_CALL;

                // Free calls go SIP to SIP with the video flag false, and paid calls take the
                // SIP-to-GSM path. Neither branch starts the main activity first.
                if (type2call == TYPE_FREE_CALL) {
                    CallActivity.makeOutgoingSipToSipCall(activity, number.buildFormattedUri(), null, false);
                } else {
                    CallActivity.makeOutgoingSipToGsmCall(activity, number.buildFormattedUri(), null);
                }
            }

            @Override
            public String getName() {
                return LINK_CALL;
            }
        },
        LinkMessage() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) { //message?number=xxxxXxxx&text=yyyAMPyyy&type=freeAMPsipAMPeid
                // Ampersands arrive encoded as "AMP" and are restored before parsing; this also
                // turns any "AMP" inside the message text into "&".
                final String correctData = data.replace("AMP", "&"); //it's &
                // The main activity is started before the conversation, so the conversation opens
                // on top of the tabs.
                startMainActivity(activity);

                // For "message?number=48123&text=hi&type=free", the second piece after splitting
                // on "=" is "48123&text". Dropping every character that is neither a digit nor a
                // dot leaves "48123".
                final String split = correctData.split("=")[1];
                final String number = split.replaceAll("[^\\d.]", ""); //removing weird characters from the number

                final SipUri sendTo = new SipUri(number);
                String text = "";
                // The text runs from just after "text=" (five characters) up to "&type", or to the
                // end when no type follows; with the sample link it is "hi". Without "text=", an
                // empty text is passed on.
                if (correctData.contains("text=")) {
                    int startIndex = correctData.indexOf("text=");
                    int endIndex   = correctData.indexOf("&type");
                    if (endIndex < 0) {
                        endIndex = correctData.length();
                    }
                    text = correctData.substring(startIndex + 5, endIndex);
                }

                // Any link without "type=free", including one with no type at all, marks the
                // recipient as external before opening the same conversation screen.
                if (correctData.contains("type=free")) { //&type=free
                    activity.startActivity(MessagesFragmentActivity.newInstance(activity, sendTo, null, text));
                } else {
                    sendTo.setExternal(true);
                    activity.startActivity(MessagesFragmentActivity.newInstance(activity, sendTo, null, text));
                }
            }

            @Override
            public String getName() {
                return LINK_MESSAGE;
            }
        },
        LinkContacts() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                // Opens the main activity already switched to the contacts tab and stacks nothing
                // on it.
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS);
            }

            @Override
            public String getName() {
                return LINK_CONTACTS;
            }
        },
        LinkSignup() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                // Signup and login links only bring the main activity forward; any text after the
                // link name is ignored.
                startMainActivity(activity);
            }

            @Override
            public String getName() {
                return LINK_SIGNUP;
            }
        },
        LinkLogin() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
            }

            @Override
            public String getName() {
                return LINK_LOGIN;
            }
        },
        LinkHelp() {
            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                // Starting the main activity first means that leaving the help screen lands on the
                // tabbed main screen.
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, HelpActivity.class));
            }

            @Override
            public String getName() {
                return LINK_HELP;
            }
        },
        LinkVideo() {
            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                //uri string will look for example: vippie://video?number=2222
                final String numberSplit = data.split("=")[1];
                // For "video?number=2222", the second item after splitting on "=" is "2222". The
                // call then uses the SIP-to-SIP path with the video flag set to true.
                final SipUri callTo = new SipUri(numberSplit);
                CallActivity.makeOutgoingSipToSipCall(activity, callTo.buildFormattedUri(), null, true);

            }

            @Override
            public String getName() {
                return LINK_VIDEO;
            }
        },
        LinkVM() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {

                // Voicemail opens the calls log tab and passes TYPE_VM (4) as the extra type code
                // for TabsFragmentActivity.
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG, TYPE_VM);

            }

            @Override
            public String getName() {
                return LINK_VM;
            }
        },
        LinkCallsHistory() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                // Uses the same tab as voicemail but without a type code.
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG);
            }

            @Override
            public String getName() {
                return LINK_CALLS_HISTORY;
            }

        },
        LinkTextHistory() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {

                // Opens the messages tab of the main activity.
                startMainActivity(activity, TabsFragmentActivity.Tabs.TAB_MESSAGES);

            }

            @Override
            public String getName() {
                return LINK_TEXT_HISTORY;
            }
        },
        LinkDialpad() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                // The dialer is stacked over the main activity rather than shown as a tab.
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, DialerFragmentActivity.class));
            }

            @Override
            public String getName() {
                return LINK_DIALPAD;
            }
        },
        LinkShowPlan() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                // Like the plans, find-friends and rates links, this only brings the main activity
                // forward.
                startMainActivity(activity);

            }

            @Override
            public String getName() {
                return LINK_SHOW_PLAN;
            }
        },
        LinkPlans() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
            }

            @Override
            public String getName() {
                return LINK_PLANS;
            }
        },
        LinkBuyNumber() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                // The number purchase screen, DidActivity, opens over the main activity.
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, DidActivity.class));
            }

            @Override
            public String getName() {
                return LINK_BUY_NUMBER;
            }
        },
        LinkNumDetails() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
                // The user's own number details open over the main activity.
                activity.startActivity(new Intent(activity, UserDidNumberActivity.class));
            }

            @Override
            public String getName() {
                return LINK_NUMBER_DETAILS;
            }
        },
        // must precede LinkProfile, otherwise the "profile" prefix swallows it
        LinkProfileDetails() {
            @Override
            public void execute(Activity activity, String data) {
                // Opens DetailsActivity over the main activity; this differs from LinkProfile,
                // which opens MyProfileActivity.
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, DetailsActivity.class));
            }

            @Override
            public String getName() {
                return LINK_PROFILE_DETAILS;
            }
        },
        LinkProfile() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                // Receives every remaining link that starts with "profile", since
                // "profile_details" has already been taken by the constant above.
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, MyProfileActivity.class));
            }

            @Override
            public String getName() {
                return LINK_PROFILE;
            }
        },
        LinkSettings() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
                activity.startActivity(new Intent(activity, SettingsActivity.class));
            }

            @Override
            public String getName() {
                return LINK_SETTINGS;
            }
        },
        LinkFindFriends() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
            }

            @Override
            public String getName() {
                return LINK_FIND_FRIENDS;
            }
        },
        LinkInvite() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
                // The invite screen is TellFriendActivity, stacked over the main activity.
                activity.startActivity(new Intent(activity, TellFriendActivity.class));
            }

            @Override
            public String getName() {
                return LINK_INVITE;
            }
        },
        LinkRates() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
            }

            @Override
            public String getName() {
                return LINK_RATES;
            }
        },
        LinkTopup() {

            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
                // The top-up popup activity is shown over the main activity.
                activity.startActivity(new Intent(activity, TopUpPopUp.class));
            }

            @Override
            public String getName() {
                return LINK_TOPUP;
            }
        },
        LinkGC() {
            @Override
            public void execute(
                    final Activity activity,
                    final String data) {
                startMainActivity(activity);
                // Starts group chat creation over the main activity.
                activity.startActivity(new Intent(activity, GroupChatCreateActivity.class));
            }

            @Override
            public String getName() {
                return LINK_GC;
            }
        },
        LinkAccount() {

          @Override
          public void execute(
                  final Activity activity, final String data) {
              startMainActivity(activity);
              // The account screen opens over the main activity.
              activity.startActivity(new Intent(activity, AccountFragmentActivity.class));

          }

            @Override
            public String getName() {
                return LINK_ACCOUNT;
            }
        },
        LinkAddContact() {
          @Override
          public void execute(
                  final Activity activity, final String data) {
              // The intent comes from the contacts repository, and the main activity is not
              // started, so the contact editor opens directly over the calling activity.
              final Intent addContact =  VippieApplication.getContactsRepository().requestAddNew();
              activity.startActivity(addContact);

          }

            @Override
            public String getName() {
                return LINK_ADD_CONTACT;
            }
        };

        /**
         * Shared by most handlers. Builds the main activity intent and suppresses the transition
         * animation; FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance in
         * the task instead of stacking a new copy.
         */
        private static void startMainActivity(final Activity activity) {
            final Intent mainActivity =
                    TabsFragmentActivity.newInstance(activity);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(mainActivity);
        }

        /**
         * Same flags as above, but asks the main activity to open the given tab.
         */
        private static void startMainActivity(
                final Activity activity,
                final TabsFragmentActivity.Tabs tab) {
            final Intent mainActivity =
                    TabsFragmentActivity.newInstance(activity, tab);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(mainActivity);
        }

        /**
         * Adds a type code alongside the tab; only the voicemail link uses this overload, with
         * TYPE_VM.
         */
        private static void startMainActivity(
                final Activity activity,
                final TabsFragmentActivity.Tabs tab,
                final int type) {
            final Intent mainActivity =
                    TabsFragmentActivity.newInstance(activity, tab, type);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(mainActivity);
        }
    }
}
