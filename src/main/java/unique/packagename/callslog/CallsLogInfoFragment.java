/*
 * Shows the details of one call-log event that arrives as a parcelable argument: a name header, a
 * save-as-contact panel, action buttons and a list of the calls that match the event. onCreate
 * reads the event and registers for rate callbacks, onCreateView binds the views and asks for a
 * rate, and onViewCreated wires the buttons and starts the cursor loader. Paid events get the
 * "int" SMS and call buttons, and all other events get the free SMS, call and video buttons. A
 * rate comes back through onCheckRate, is cached in mRatesMap under its prefix with "int" removed,
 * and is shown when that key equals the event's number.
 */
package unique.packagename.callslog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.widget.LinearListView;

public class CallsLogInfoFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor>, ICheckRateHandler.ICheckRateListener {

    private static final String TAG = "CallsLogInfoFragment";

    public static final int REQUEST_INSERT = 0;
    public static final int REQUEST_VIEW = 1;
    public static final int REQUEST_EDIT = 3;
    private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;
    /**
     * Bundle key under which newInstance stores the EventData and onCreate reads it back.
     */
    protected static final String KEY_EVENT_DATA = "event_data";
    protected LinearLayout mAddUserSection;

    protected TextView mName;

    private LinearLayout mAddUserCreateNew;
    private LinearLayout mAddUserAddExisting;

    private LinearLayout mCallSection;
    private LinearListView mCallsLogView;
    private EventsAdapter mCallsLogAdapter;
    private AppBarLayout mAppBarLAyout;
    private ICheckRateHandler mCheckRateHandler;
    /**
     * True while the app bar is not fully collapsed, so the toolbar title is set only once each
     * time the bar goes from expanded to collapsed.
     */
    private boolean mIsAppBarDisplayed = false;
    /**
     * Keyed by the answer's prefix with "int" removed, but every lookup uses
     * eventData.getNumber(), so a cached rate is shown only when the two strings are equal.
     */
    public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<String, ICheckRateHandler.RateInfo>();
    /**
     * Set once a rate request has been issued; resetRatesCheck clears it so that a new request can
     * be made.
     */
    private boolean mIsCheckingRates = false;

    private static final int CALLS_LOADER = 1;
    /**
     * Both placeholders must match, so the list holds only the rows with the event's number and
     * the same timestamp date.
     */
    private static final String CALLS_SELECTIONS = "number=? AND date= ?";

    protected EventData eventData;
    protected Buttons mButtons = new Buttons();

    /**
     * View holder filled in onCreateView; the free_* views serve non-paid events and the int_*
     * views serve paid ones.
     */
    protected class Buttons {
        LinearLayout free_sms, free_call, free_vid;
        LinearLayout int_sms, int_call;
        TextView free_options_text;
        TextView smsRate, callRate;

    }

    public CallsLogInfoFragment() {
    }

    private PhoneBookActionsHandler mPhoneBookActionsHandler;


    /**
     * @param data Event data to be shown
     */
    public static CallsLogInfoFragment newInstance(@NonNull EventData data) {
        // onCreate reads the arguments bundle without a check, so the fragment needs the arguments
        // that this factory sets.
        final CallsLogInfoFragment fragment = new CallsLogInfoFragment();
        final Bundle args = new Bundle();
        args.putParcelable(KEY_EVENT_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rate handler is optional, so a null one just means this fragment gets no rate
        // callbacks; onDestroy unregisters it again. checkRate still uses mCheckRateHandler
        // inside its try, and any exception there is only logged.
        mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
        if (mCheckRateHandler != null) {
            mCheckRateHandler.registerListener(this);
        }
        // Read here because onCreateView and every later callback use eventData.
        eventData = getArguments().getParcelable(KEY_EVENT_DATA);
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate so the handler stops calling back into a destroyed
        // fragment.
        if (mCheckRateHandler != null) {
            mCheckRateHandler.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.callslog_info, container, false);

        mCallSection = (LinearLayout) view.findViewById(R.id.actions_row);
        mCallsLogView = (LinearListView) view.findViewById(R.id.contact_callog_incoming);

        mAddUserSection = (LinearLayout) view.findViewById(R.id.panel_found_user_save);
        mAddUserCreateNew = (LinearLayout) view.findViewById(R.id.panel_found_user_add_new);
        mAddUserAddExisting = (LinearLayout) view.findViewById(R.id.panel_found_user_add_existing);

        mButtons.free_sms = (LinearLayout) view.findViewById(R.id.freesms);
        mButtons.free_call = (LinearLayout) view.findViewById(R.id.freecall);
        mButtons.free_vid = (LinearLayout) view.findViewById(R.id.freevid);
        mButtons.int_sms = (LinearLayout) view.findViewById(R.id.int_sms);
        mButtons.int_call = (LinearLayout) view.findViewById(R.id.int_call);
        mButtons.callRate = (TextView) view.findViewById(R.id.call_rate);
        mButtons.smsRate = (TextView) view.findViewById(R.id.sms_rate);
        mName = (TextView) view.findViewById(R.id.callslog_info_name);
        mAppBarLAyout = (AppBarLayout) view.findViewById(R.id.appbar);
        mButtons.free_options_text = (TextView) view.findViewById(R.id.free_options_text);

        // INVISIBLE rather than GONE, so the section keeps its space in the layout.
        view.findViewById(R.id.callslog_info_presence_text_section).setVisibility(View.INVISIBLE);
        mName.setText(getName());
        mAddUserSection.setVisibility(View.VISIBLE);
        setupSaveFoundUserListener();

        setupToolbar(view);

        // This order matters on first creation: mIsCheckingRates is still false, so
        // setupCallCheckrate shows nothing and setupSmsCheckrate then issues the request. On a
        // later view with the flag set and the number cached, both calls fill their labels from
        // mRatesMap.
        setupCallCheckrate(eventData.getNumber());
        setupSmsCheckrate(eventData.getNumber());
        return view;
    }

    @Override
    public void onCheckRate(ICheckRateHandler.RateInfo rateInfo, String destination) {
        // Answers with an empty call rate are dropped and never cached.
        if (!"".equals(rateInfo.mRate)) {
            setObtainedRate(rateInfo);
            // rates are stored without the "int" prefix
            ICheckRateHandler.RateInfo rate = mRatesMap.get(eventData.getNumber());
            // Null when the answer's stripped prefix differs from the event's number. For example,
            // prefix "int48" cached as "48" is not found for number "48123".
            if (rate != null) {
                mButtons.smsRate.setText(Money.getFormatedValueCurrency(rate.mSmsRate));
                mButtons.callRate.setText(Money.getFormatedValueCurrency(rate.mRate));
            }
        }
    }

    /**
     * Null input is ignored. replace removes every "int" in the prefix, so "int48123" is stored as
     * "48123".
     */
    public void setObtainedRate(ICheckRateHandler.RateInfo rateInfo) {
        if (rateInfo == null)
            return;
        String code = rateInfo.mPrefix;
        code = code.replace("int", "");
        mRatesMap.put(code, rateInfo);
    }

    private void setupSmsCheckrate(String destination) {
        // Issues a request unless a check was already started and the destination is cached. For
        // example, flag false means a request, and flag true with "48123" cached shows the cached
        // SMS rate instead.
        if (!mIsCheckingRates || !mRatesMap.containsKey(destination)) {
            mIsCheckingRates = true;
            // The request carries the "int" prefix, which setObtainedRate strips from the answer
            // before caching.
            checkRate("int".concat(String.valueOf(destination)));
        } else {
            mButtons.smsRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(destination).mSmsRate));
        }
    }

    /**
     * The result is not returned here; it arrives later through the listener's onCheckRate. Null
     * or empty destinations return without a request, and the user name and password from the
     * settings go with each request.
     */
    protected final void checkRate(final String destination) {
        if (destination == null || destination.length() == 0)
            return;
        try {
            AndroidSettings settings = VippieApplication.getSettings();
            mCheckRateHandler.check(getActivity(), settings.getUserName(), settings.getPassword(), destination);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Only shows a cached call rate and never issues a request itself.
     */
    private void setupCallCheckrate(String destination) {
        if (mIsCheckingRates && mRatesMap.containsKey(destination)) {
            mButtons.callRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(destination).mRate));
            mButtons.callRate.invalidate();
        }
    }

    /**
     * After this call, the next setupSmsCheckrate sends a fresh request even when the number is
     * already cached.
     */
    public void resetRatesCheck() {
        mIsCheckingRates = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the buttons and the list view are already bound.
        loadCallSections();
        loadCalls();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handler exists only after the user has chosen add or update, and it gets the result
        // first.
        if (mPhoneBookActionsHandler != null) {
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
        // Any successful result, whatever its request code, closes the hosting activity.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    private void setupToolbar(View view) {
        // The toolbar and the collapse listener are set up only inside an InnerActivity.
        if (getActivity() instanceof InnerActivity) {
            final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            ((InnerActivity) getActivity()).setSupportActionBar(toolbar);

            final ActionBar ab = ((InnerActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            mAppBarLAyout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The offset runs from 0 down to minus the scroll range, so a sum of 0 means
                    // fully collapsed. For example, with a range of 200, an offset of -200 shows
                    // the title and -50 hides it.
                    if (appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
                        if (mIsAppBarDisplayed) {
                            ab.setDisplayShowTitleEnabled(true);
                            mIsAppBarDisplayed = false;
                            ab.setTitle(getName());
                            ab.setSubtitle(getSubTitle());
                        }
                    } else {
                        ab.setDisplayShowTitleEnabled(false);
                        mIsAppBarDisplayed = true;
                    }
                }
            });

        }
    }

    /**
     * Empty by default, so the collapsed toolbar shows no subtitle unless a subclass overrides
     * this.
     */
    protected String getSubTitle() {
        return "";
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    /**
     * Only a null display name falls back to the number; an empty one is returned as it is.
     */
    protected String getName() {
        if (eventData.getDisplayName() != null) {
            return eventData.getDisplayName();
        }
        return eventData.getNumber();
    }

    private void setupSaveFoundUserListener() {

        mAddUserCreateNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creating a new contact closes the activity at once, while updating waits for
                // onActivityResult.
                createNewContact();
                getActivity().finish();
            }
        });
        mAddUserAddExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExistingContact();
            }
        });

    }

    private void updateExistingContact() {
        // The returned handler is kept so that onActivityResult can pass the result on to it.
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.UpdateContactAction().setData(eventData).perform(this);
    }

    private void createNewContact() {
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().setData(eventData).perform(this);
    }

    private static void invite(final Activity activity, final String number) {
        new TellFriendUtils(activity).tellBySms(number);
    }

    private View.OnClickListener provideInviteOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteCurrentNumber();
            }
        };
    }

    /**
     * Sends an invite by SMS to the event's number through TellFriendUtils.
     */
    private void inviteCurrentNumber() {
        final String number = eventData.getNumber();
        invite(getActivity(), number);
    }

    private void loadCalls() {
        // With CallsEntryTypeProvider, every row is drawn as a CallEventEntry; the cursor arrives
        // later in onLoadFinished.
        mCallsLogAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
        mCallsLogView.setAdapter(mCallsLogAdapter);
        eventData.getNumber();
        // initLoader reuses a loader already running under this id and calls onCreateLoader only
        // when none exists.
        getLoaderManager().initLoader(CALLS_LOADER, null, this);
    }

    private void loadCallSections() {
        mCallSection.setVisibility(View.VISIBLE);
        // Only one button set is wired and made visible; the other keeps the visibility the layout
        // gives it.
        if (eventData.isPay())
            setupIntCallsLogButtons();
        else
            setupFreeCallsLogButtons();
    }

    protected void setupFreeCallsLogButtons() {
        mButtons.free_sms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Free actions address the remote SIP URI, not the plain number.
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null));
            }
        });
        mButtons.free_sms.setVisibility(View.VISIBLE);
        mButtons.free_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), false);
            }
        });
        mButtons.free_call.setVisibility(View.VISIBLE);
        mButtons.free_vid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), true);
            }
        });
        mButtons.free_vid.setVisibility(View.VISIBLE);
    }

    protected void setupIntCallsLogButtons() {
        mButtons.int_sms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null));
            }
        });
        mButtons.int_sms.setVisibility(View.VISIBLE);
        mButtons.int_call.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Paid calls go through the SIP-to-GSM call path.
                CallActivity.makeOutgoingSipToGsmCall(getActivity(), eventData.getRemoteSipUri(), null);
            }
        });
        mButtons.int_call.setVisibility(View.VISIBLE);
        // On first display the cache is usually empty, so this label is filled later by
        // onCheckRate.
        if (mRatesMap.get(eventData.getNumber()) != null) {
            mButtons.callRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(eventData.getNumber()).mRate));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case CALLS_LOADER:
                // Arguments follow the placeholder order: the number, then the timestamp date as a
                // decimal string. Rows are sorted newest first.
                return new CursorLoader(getActivity(), EventsContract.Call.CONTENT_URI, EventsContract.DataColumns.PROJECTION, CALLS_SELECTIONS, new String[]{eventData.getNumber(), Long.toString(eventData.getTimestampDate())}, "timestamp DESC");
        }
        // Any other loader id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case CALLS_LOADER:
                // Gives the adapter the finished cursor, which replaces the list contents.
                mCallsLogAdapter.changeCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case CALLS_LOADER:
                // Drops the adapter's cursor once the loader resets, so the list no longer reads
                // from it.
                mCallsLogAdapter.changeCursor(null);
        }
    }

    @Override
    public void onError() {

    }

    /**
     * Maps every row to a single entry type: base type 1 gives a CallEventEntry, and the subtype
     * is ignored. The view type count is 1, and getIndexOfType returns 0 for base 1 and -1 for any
     * other base.
     */
    static class CallsEntryTypeProvider implements IEntryTypeProvider {

        private CallsEntryTypeProvider() {
        }

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
        static final List<Integer> sEventsList;

        static {
            sEventsMap.put(1, new CallEventEntry());
            // Built from the map's keys in insertion order, so a key's list index matches its
            // position in getEventTypeMap.
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        @Override
        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer base, Integer sub) {
            return sEventsMap.get(base);
        }

        @Override
        public int getIndexOfType(final Integer base, final Integer sub, final Cursor c) {
            return sEventsList.indexOf(base);
        }
    }

}
