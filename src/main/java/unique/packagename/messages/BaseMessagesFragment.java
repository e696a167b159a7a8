/*
 * Drives a conversation screen: a list of message events fed by loaders, a compose bar for text,
 * voice clips and attachments, and a contextual action bar for acting on selected messages.
 * onCreateView reads the receiver URI before building widgets, because the compose bar's send and
 * record buttons depend on it. onActivityCreated restores the unsent text, wires up the list and
 * starts the ALL_MESSAGES loader. Outgoing events of every kind are built, marked blocked when
 * needed, linked to the current reply preview and saved for processing, which then clears the
 * preview. Upload and download progress reaches the screen through the event bus, and sync status
 * reaches it through a broadcast receiver and account user data.
 */
package unique.packagename.messages;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.VippieListFragment;
import unique.packagename.attachement.Progress;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.events.sync.ThreadsEventsSyncAdapter;
import unique.packagename.events.tiny.entry.ITinyEntryTypeProvider;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.events.view.EventsWithSectionAdapter;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.messages.picker.MessageActionPickerFragment;
import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerListener;
import unique.packagename.messages.picker.MessageActionPickerTypes;
import unique.packagename.messages.widget.EmotIconsPicker;
import unique.packagename.messages.widget.HorizontalEmotIconsPicker;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.KeyguardUtil;
import unique.packagename.util.ObjectUtil;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.DefocusableEditText;

/**
 * Abstract base for the conversation screens. A subclass supplies the loaders for the ids declared
 * below, along with the entry views, the message type, plain-text sending, the blocked check, the
 * background image, the current contact, the sync permission check and the thread type.
 */
public abstract class BaseMessagesFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, Recorder.OnStateChangedListener, EmotIconsPicker.IEmotIconPickedListener,
        EasyPermissions.PermissionCallbacks {


    /**
     * Loader ids. JUMP_TO_POSITION and the two search ids are always started with a Bundle of
     * extras, and ALL_MESSAGES is started with none.
     */
    public static final int ALL_MESSAGES = 0;
    public static final int JUMP_TO_POSITION = 1;
    public static final int GO_TO_POSITION = 2;
    public static final int FORWARD_SEARCH = 3;
    public static final int BACKWARD_SEARCH = 4;
    /**
     * Bundle keys for the search loaders: the timestamp the search starts from and the text to
     * match.
     */
    protected static final String EXTRA_SEARCH_TIMESTAMP = "EXTRA_SEARCH_TIMESTAMP";
    protected static final String EXTRA_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";
    /**
     * Row filter for text search, with six placeholders, one per subtype clause, so the caller
     * must bind the pattern six times.
     */
    protected static final String SEARCH_SELECTION = "((data1 like ? AND subtype==0 ) OR (data5 like ? AND subtype==6 ) OR (data1 like ? AND subtype==7 ) OR (data5 like ? AND subtype==2 ) OR (data5 like ? AND subtype==3 ) OR (data2 like ? AND subtype==5 ))";
    /**
     * Request codes for startActivityForResult. Each is matched in onActivityResult to decide how
     * the returned data becomes an outgoing message.
     */
    public static final int PICK_AUDIO_FROM_RECORD = 0;
    public static final int PICK_IMAGE_FROM_CAMERA = 2;
    public static final int PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY = 3;
    public static final int CROP_FROM_CAMERA = 6;
    public static final int PICK_LOCATION_FROM_MAPS = 8;
    public static final int PICK_MULTI_ATTACHMENTS = 9;
    public static final int PICK_VCARD_CONTACT = 10;
    public static final int PICK_VIDEO_FROM_RECORD = 5;

    public final static int PICK_CONTACT_FOR_SHARE = 31;
    public static final int PICK_DOCUMENT = 32;
    public static final String MULTI_CAPTURE_URIS = "multi_uris";

    /**
     * Back stack name for the transaction that shows the attachment picker above the list.
     */
    private static final String BACK_STACK_EXTRA_FRAGMENT = "BACK_STACK_EXTRA_FRAGMENT";
    /**
     * Bundle key that handleSaveInstanceState reads the unsent draft text from.
     */
    private static final String SAVED_MSG = "saved_msg";
    private static final boolean SHOW_CALL_ACTION_IN_CAB = false;

    private static final int RECORD_MAX_TIME = 30; // 30s
    /**
     * Horizontal finger travel in pixels between press and release on the record button. Travel
     * further left than this discards the clip instead of sending it.
     */
    private static final float SWIPE_DISCARD_REC_MIN_DISTANCE = -500.0f;
    /**
     * Minutes and zero-padded seconds, e.g. "1:05".
     */
    private static final String RECORD_TIME_FORMAT = "%s:%s";
    public static final String GOOGLE_PHOTOS_PROVIDER = "content://com.google.android.apps.photos.content";
    public static final String MEDIA_PROVIDER = "content://com.android.providers.media.documents";

    /**
     * In the contextual action bar, the first this-many items are forced visible. Later ones show
     * only if there is room.
     */
    private static final int MAX_CAB_ACTION_ITEMS = 5;

    /**
     * Each menu constant below is a single distinct bit, so the add*Action helpers can return one
     * bit or none and the results can be combined with bitwise AND.
     */
    private static final int MENU_NO_ITEM = 0;
    // Reserve bits 0-9 for single messages.
    private static final int MENU_ITEM_CALL = 1;
    private static final int MENU_ITEM_RESEND = 2;
    private static final int MENU_ITEM_DELETE = 4;
    private static final int MENU_ITEM_COPY = 8;
    private static final int MENU_ITEM_STAR = 16;
    private static final int MENU_ITEM_UNSTAR = 32;
    private static final int MENU_ITEM_SHARE = 64;
    private static final int MENU_ITEM_INFO = 128;
    /**
     * Bit values need not follow declaration order. REPLAY is 512 and FORWARD is 256, and both
     * stay within the reserved bits.
     */
    private static final int MENU_ITEM_REPLAY = 512;
    private static final int MENU_ITEM_FORWARD = 256;

    // Actions handled once for the whole selection instead of per message.
    private static final int MENU_COLLECTION_HANDLE_ITEMS = MENU_ITEM_COPY | MENU_ITEM_SHARE | MENU_ITEM_INFO |
            MENU_ITEM_FORWARD | MENU_ITEM_REPLAY;

    /**
     * All bits 0 to 9 set (1+2+4+...+512 = 1023). This is the start value that buildContextMenu
     * narrows by AND.
     */
    private static final int MENU_ALL_ITEMS = 1023;

    private static final String TAG = BaseMessagesFragment.class.getSimpleName();
    public static final String EXTRA_PLAIN_TEXT_ATTACHMENT = "EXTRA_PLAIN_TEXT_ATTACHMENT";
    public static final String EXTRA_TEXT = "EXTRA_TEXT";
    public static final String EXTRA_ATTACHMENT = "EXTRA_ATTACHMENT";
    /**
     * Static, so the URI chosen for a camera capture or shared image is still there when
     * onActivityResult or startImageCropIntent reads it back.
     */
    protected static Uri mPhotoImageUri;
    public static final String EXTRA_CONTACT = "EXTRA_CONTACT";
    public static final String EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP = "EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP";
    /**
     * Only type accepted by getOutputMediaFile. Any other value gives null.
     */
    private static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Posts the recording timer ticks and the delayed re-enable of history sync onto the main
     * thread.
     */
    protected Handler mHandler = new Handler();

    /**
     * Output target of the last video capture, passed on to the attachments screen when
     * PICK_VIDEO_FROM_RECORD returns.
     */
    private Uri mVideoFileUri;
    private RelativeLayout mInfoBar;


    protected EventsWithSectionAdapter mAdapter;
    private SipUri mReceiverUri;
    private MessageActionPickerFragment messageActionPickerFragment;
    protected View mBottomMainPanel;
    protected EditText mMessageEditText;
    protected boolean mIsTyping;
    protected View activityRootView;
    private ImageButton mMessageAttachmentButton;
    protected ImageButton mMessageSendButton;
    protected ImageButton mMessagePicoCandyButton;
    private EventsSearchQuery mQueryParams;
    private ImageButton mRecordVoiceButton;
    private Recorder mRecorder = null;
    private LinearLayout mRecProgressContainer;
    private HorizontalEmotIconsPicker mEmotIconsPicker;
    private TextView mRecTime;
    private ProgressBar mRecProgressBar;
    /**
     * Timestamp from the launching intent to jump to after the first load. -1 means no jump is
     * pending.
     */
    private long mJumpToTimestamp = -1;

    /**
     * Start point for the next search step. -1 makes the search start from the visible rows
     * instead.
     */
    protected long search_timestamp = -1;
    protected ActionMode.Callback mActionModeSearchCallback = new SearchCallback();

    protected ViewEnableController mViewEnableController;
    /**
     * Toggled by handlePicoClick. It is only a flag here, and no view is shown or hidden by it.
     */
    private boolean candyBoxVisible;
    private RelativeLayout mHttpInfoBar;
    private TextView mHttpInfoText;

    protected String getMessageEditTextMessage() {
        return mMessageEditText.getText().toString();

    }

    protected final void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private FrameLayout mReplayLayout;
    /**
     * Message currently shown in the reply preview. Every send path attaches it to the new event,
     * and hideReplay clears it.
     */
    protected EventData eventDataReplay;
    private View replayView;

    private SharedPreferences prefs;
    /**
     * Cached result of chechIsPosibilityToSync. It is refreshed whenever the sync preferences
     * change, and the scroll listener reads it before starting a history sync.
     */
    private boolean isPosibilityToSync;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener;

    protected SipUri getReceiverUri() {
        return mReceiverUri;
    }

    /**
     * Listens to the sync preference file so that writes made by the scroll listener and by the
     * delayed runnable refresh the cached sync flag. The listener is removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        prefs = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);

        sharedPreferenceListener = (sharedPreferences, key) -> {
            isPosibilityToSync = chechIsPosibilityToSync();
        };
        prefs.registerOnSharedPreferenceChangeListener(sharedPreferenceListener);

        super.onCreate(savedInstanceState);
    }

    /**
     * handleUri must run before initBasicWidgets, because the widgets read
     * getReceiverUri().isExternal().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handleUri();
        // Built before the layout is inflated, so showReplay can look up preview views by subtype.
        tinyEntryTypeProvider = new TinyEntryTypeProvider();
        View view = inflater.inflate(getLayout(), container, false);
        KeyguardUtil.addPermanentUnlockParams(getActivity());

        initVariables();
        initBasicWidgets(view);

        return view;
    }

    /**
     * True when the list is empty or its first child's top edge sits exactly at the list's top,
     * meaning the view is scrolled fully up.
     */
    private boolean listIsAtTop() {
        if (getListView().getChildCount() == 0)
            return true;
        return getListView().getChildAt(0).getTop() == 0;
    }

    /**
     * Fragment arguments take precedence over the activity intent. In either source the parcelable
     * EXTRA_URI is tried first, then the string form is deserialized through ObjectUtil.
     */
    private void handleUri() {
        if (getArguments() != null) {
            mReceiverUri = getArguments().getParcelable("EXTRA_URI");

            if (mReceiverUri == null) {
                String uriString = getArguments().getString("EXTRA_URI_STRING");
                mReceiverUri = (SipUri) ObjectUtil.stringToObject(uriString, SipUri.class);
            }
        } else {
            mReceiverUri = getActivity().getIntent().getParcelableExtra("EXTRA_URI");
            if (mReceiverUri == null) {
                String uriString = getActivity().getIntent().getStringExtra("EXTRA_URI_STRING");
                mReceiverUri = (SipUri) ObjectUtil.stringToObject(uriString, SipUri.class);
            }
        }


    }

    /**
     * With no custom URI the gradient resource is used. If the file cannot be decoded the gradient
     * is also used, but if the file is gone the current background is left unchanged.
     */
    protected void setupBackgroundImage() {
        Uri imgUri = getBackgroundUriPath();

        if (imgUri == null) {
            setBackgroundDefault();
        } else {
            // Only the URI's path is checked on disk, so the existence test fits file-style URIs.
            File file = new File(imgUri.getPath());

            if (file.exists()) {
                try {
                    Bitmap bmp = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imgUri);
                    @SuppressWarnings("deprecation")
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
                    if (activityRootView != null) {
                        activityRootView.setBackgroundDrawable(bd);

                    }
                } catch (IOException e) {
                    Log.e(TAG, "setupBackgBackground ", e);
                    setBackgroundDefault();
                }
            } else {
                return;
            }
        }

    }

    private void setBackgroundDefault() {
        if (activityRootView != null)
            activityRootView.setBackgroundResource(R.drawable.bg_gradient);
    }

    /**
     * The draft text is restored and the list configured before the message loader starts. Any
     * jump timestamp read here is acted on in onLoadFinished.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        handleSaveInstanceState(savedInstanceState);
        setupListView();
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(ALL_MESSAGES, null, this);
        //handle jump by position from search messages activity
        mJumpToTimestamp = getActivity().getIntent().getLongExtra(BaseMessagesFragment.EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, -1);
        // Primes the cached sync flag. After this, the preference listener keeps it current.
        isPosibilityToSync = chechIsPosibilityToSync();
    }

    /**
     * Sets up touch handling that drops the keyboard, multi-select with a contextual action bar,
     * and the row selector drawable.
     */
    protected void setupListView() {
        registerForContextMenu(getListView());
        getListView().setOnTouchListener(getOnTouchListView());
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                if (i == 0) {
                    if (listIsAtTop()) {

                    }
                }
            }
        });
        // Pauses image loading during scrolls and flings. Its onScroll also starts loading older
        // history.
        getListView().setOnScrollListener(new PauseAndListenOnScrollListener(AppImageLoader.getInstance(), true, true));
        // A long press starts the multi-select action mode handled by the listener below.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setSelector(R.drawable.messages_row_bg_selector);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                return true;
            }

            // Rebuilds the menu from scratch for the current selection every time the mode is
            // invalidated. Returning false when nothing valid is selected leaves the menu empty.
            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                menu.clear();
                List<EventData> events = getSelectedEvents();
                if (events.size() > 0) {
                    mode.setTitle(String.valueOf(events.size()));
                    buildContextMenu(menu, events);
                    return true;
                }
                return false;
            }

            // handleContextMenuWrapped always returns true, so every action click ends the
            // selection mode.
            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                boolean b = handleContextMenuWrapped(item, getSelectedEvents());
                if (b) {
                    mode.finish();
                }
                return b;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {

            }

            // Invalidating re-runs onPrepareActionMode, so the title count and the common actions
            // follow each check or uncheck.
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                mode.invalidate();
            }
        });
    }

    /**
     * Converts checked list positions into event objects in ascending position order, because
     * SparseBooleanArray keeps its keys sorted.
     */
    private ArrayList<EventData> getSelectedEvents() {
        ArrayList<EventData> events = new ArrayList<EventData>();
        // Entries whose value is false are unchecked rows that the array still holds, so they are
        // skipped below.
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions().clone();
        for (int i = 0; i < checkedItems.size(); ++i) {
            if (checkedItems.valueAt(i)) {
                int position = checkedItems.keyAt(i);
                Cursor cursor = (Cursor) mAdapter.getItem(position);
                // Cursor columns 6 and 7 select the factory. A row with no factory is left out, so
                // the result can be shorter than the checked count.
                IEventFactory baseMsgFactory = EventFactoryProvider.getFactoryByType(cursor.getInt(6), cursor.getInt(7));
                if (baseMsgFactory != null) {
                    events.add(baseMsgFactory.newData(cursor));
                }
            }
        }
        return events;
    }

    /**
     * Collection actions run once with the whole list. Every other action runs once per selected
     * event.
     */
    private boolean handleContextMenuWrapped(MenuItem item, ArrayList<EventData> events) {
        if (isCollectionHandleMenuItem(item)) {
            handleMessagesByMenuItemId(item, events);
        } else {
            for (EventData data : events)
                handleMsgByMenuItemId(item, data);
        }
        return true;
    }

    /**
     * Works because each item id is one bit. For example COPY (8) AND the collection mask
     * (8|64|128|256|512) is non-zero.
     */
    private boolean isCollectionHandleMenuItem(MenuItem item) {
        return (item.getItemId() & MENU_COLLECTION_HANDLE_ITEMS) != 0;
    }

    /**
     * Handle Multi-select conversation items.
     */
    private boolean handleMessagesByMenuItemId(MenuItem item, ArrayList<EventData> events) {
        // Check for items that can be handled as a collection.
        int itemId = item.getItemId();
        // Reply, info and share act only on the first selected event, while forward and copy take
        // the whole list.
        switch (itemId) {
            case MENU_ITEM_CALL:
                makeCall();
                return true;

            case MENU_ITEM_FORWARD:
                forwardAttachments(events);
                return true;

            case MENU_ITEM_REPLAY:
                EventData data = events.get(0);
                showReplay(data);
                return true;

            case MENU_ITEM_INFO:
                showMessageInfo(events.get(0));
                return true;
            case MENU_ITEM_SHARE:

                shareAttachment(events.get(0));
                return true;

            case MENU_ITEM_COPY:

                copyMessageToClipboard(events);

                return true;
        }
        return false;
    }

    private void showMessageInfo(EventData eventData) {
        startActivity(EventDetailsActivity.newInstance(getActivity(), eventData));
    }

    /**
     * Joins the data1 value of each event with newlines and no trailing newline. For example,
     * three messages "a", "b", "c" become "a\nb\nc".
     */
    private void copyMessageToClipboard(List<EventData> events) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < events.size(); ++i) {
            sb.append(events.get(i).getData("data1"));
            if (i < events.size() - 1) {
                sb.append("\n");
            }
        }
        clipboard.setText(sb.toString());
    }

    /**
     * menu.size() already counts the item just added, so the 1st to 5th items are pinned to the
     * bar and the 6th and later show only if there is room.
     */
    private MenuItem setParamsForActionMenu(Menu menu, int itemId, int intDrawable) {
        MenuItem item = menu.findItem(itemId).setIcon(intDrawable);
        if (menu.size() <= MAX_CAB_ACTION_ITEMS) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return item;
    }

    /**
     * Creates the recorder with a file path made from the attachments folder, the current Date's
     * toString and ".wav". It is called once per view creation, so every clip recorded in this
     * view uses that one path.
     */
    protected void initVariables() {

        mHandler = new Handler();
        Calendar calendar = Calendar.getInstance();
        String output_file = StorageUtils.getFolder("attachments/") + calendar.getTime() + ".wav";
        File f = new File(output_file);
        String fileLocation = Uri.fromFile(f).getPath();
        mRecorder = new Recorder(fileLocation);
        mRecorder.setOnStateChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupBackgroundImage();
        setupInfoBar();

        // Registered here and unregistered in onPause, so sync broadcasts update the info bar only
        // while the screen is resumed.
        getActivity().registerReceiver(mEventsSyncBroadcastReceiver,
                new IntentFilter("com.dalromex.whizxpress.EVENTS_SYNC"));
    }

    /**
     * When the fragment is visible, a context menu call item is consumed here. Everything else
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (menuInfo != null && getUserVisibleHint() == true) {
            if (item.getItemId() == MENU_ITEM_CALL) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Each add*Action is called once with a null menu to get its bit for every event, then once
     * with the real menu for actions common to all. The menu is built from the first event, so
     * labels such as star or unstar follow that event.
     */
    protected void buildContextMenu(Menu menu, List<EventData> eList) {
        boolean shouldReplay = showButtonReplay(eList);
        EventData e = eList.get(0);
        int commonActions = MENU_ALL_ITEMS;
        for (EventData event : eList) {
            // Each helper returns one distinct bit or 0, so this sum equals a bitwise OR.
            int actions = addCopyToClipboardAction(null, event)
                    + addResendAction(null, event)
                    + addShareAction(null, event)
                    + addStarAction(null, event)
                    + addDeleteAction(null, event)
                    + addInfoAction(null, event)
                    + addForwardAction(null, event);
            if (shouldReplay)
                actions += addReplayAction(null, event);


            // Keeps only actions every event supports. For example, a starred and an unstarred
            // message give UNSTAR (32) and STAR (16), whose AND is 0, so no star item appears.
            commonActions &= actions;
        }
        // The order of these calls fixes the menu order, and with setParamsForActionMenu it
        // decides which items are pinned to the bar.
        if (shouldReplay && needAction(commonActions, MENU_ITEM_REPLAY))
            addReplayAction(menu, e);
        if (needAction(commonActions, MENU_ITEM_SHARE))
            addShareAction(menu, e);
        if (needAction(commonActions, MENU_ITEM_STAR | MENU_ITEM_UNSTAR))
            addStarAction(menu, e);
        if (needAction(commonActions, MENU_ITEM_DELETE))
            addDeleteAction(menu, e);
        if (needAction(commonActions, MENU_ITEM_INFO))
            addInfoAction(menu, e);
        if (needAction(commonActions, MENU_ITEM_FORWARD))
            addForwardAction(menu, e);
        if (needAction(commonActions, MENU_ITEM_COPY))
            addCopyToClipboardAction(menu, e);
        if (needAction(commonActions, MENU_ITEM_RESEND))
            addResendAction(menu, e);

    }

    /**
     * Only a single selection can be replied to. Incoming messages always qualify, and outgoing
     * ones qualify only in the states listed below.
     */
    private boolean showButtonReplay(List<EventData> eList) {
        int actions = 0;
        if (eList.size() == 1) {
            EventData data = eList.get(0);
            if (!data.isIncoming()) {
                // outgoing messages can be replied to once they reached state 1, 2 or 3
                actions += (data.getState() == 1 || data.getState() == 2 || data.getState() == 3) ? 1 : 0;
                return actions > 0;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Every event can be deleted, so this bit never narrows the common set.
     */
    protected int addDeleteAction(Menu menu, EventData e) {
        if (menu != null) {
            menu.add(Menu.NONE, MENU_ITEM_DELETE, 0, R.string.menu_delete);
            setParamsForActionMenu(menu, MENU_ITEM_DELETE, R.drawable.ic_delete);
        }
        return MENU_ITEM_DELETE;
    }

    /**
     * Offered only for an outgoing message when exactly one row is checked. It re-reads the
     * selection from the cursor to count it.
     */
    protected int addInfoAction(Menu menu, EventData e) {
        if (e.isIncoming() || getSelectedEvents().size() != 1) {
            return MENU_NO_ITEM;
        } else {
            if (menu != null) {
                menu.add(Menu.NONE, MENU_ITEM_INFO, 0, R.string.messages_menu_info_label);
                setParamsForActionMenu(menu, MENU_ITEM_INFO, R.drawable.ic_info);
            }
            return MENU_ITEM_INFO;
        }
    }

    /**
     * Offered for every event, so it never narrows the common set.
     */
    protected int addForwardAction(Menu menu, EventData e) {
        if (menu != null) {
            menu.add(Menu.NONE, MENU_ITEM_FORWARD, 0, R.string.menu_forward);


            setParamsForActionMenu(menu, MENU_ITEM_FORWARD, R.drawable.ic_forward);

        }
        return MENU_ITEM_FORWARD;
    }

    /**
     * Generate a CAB menu entry for call if the message is voice call log event.
     */
    protected int addCallAction(Menu menu, EventData e) {
        if (SHOW_CALL_ACTION_IN_CAB || e.getType() == 3 || e.getType() == 4) {
            if (menu != null) {
                menu.add(Menu.NONE, MENU_ITEM_CALL, 0, R.string.menu_call);
                setParamsForActionMenu(menu, MENU_ITEM_CALL, R.drawable.contact_info_free_call);
            }
            return MENU_ITEM_CALL;
        } else {
            return MENU_NO_ITEM;
        }
    }

    /**
     * Only subtype 0 can be copied. This is the exact complement of addShareAction, so a mixed
     * selection offers neither.
     */
    protected int addCopyToClipboardAction(Menu menu, EventData e) {
        if (e.getSubtype() == 0) {
            if (menu != null) {
                menu.add(Menu.NONE, MENU_ITEM_COPY, 0, R.string.menu_copy_to_clipboard);

                setParamsForActionMenu(menu, MENU_ITEM_COPY, R.drawable.ic_copy);

            }
            return MENU_ITEM_COPY;
        } else {
            return MENU_NO_ITEM;
        }
    }

    /**
     * Offered only for failed outgoing events of type 3 or 4.
     */
    protected int addResendAction(Menu menu, EventData e) {
        if (e.isError() && !e.isIncoming()) {
            switch (e.getType()) {
                case 3:
                case 4:
                    if (menu != null) {
                        menu.add(Menu.NONE, MENU_ITEM_RESEND, 0, R.string.menu_resend);

                        setParamsForActionMenu(menu, MENU_ITEM_RESEND, R.drawable.ic_action_notification_sms_failed);

                    }
                    return MENU_ITEM_RESEND;
            }
        }
        return MENU_NO_ITEM;
    }

    protected int addReplayAction(Menu menu, EventData e) {
        if (menu != null) {
            menu.add(Menu.NONE, MENU_ITEM_REPLAY, 0, R.string.menu_resend);

            setParamsForActionMenu(menu, MENU_ITEM_REPLAY, R.drawable.ic_replay);

        }
        return MENU_ITEM_REPLAY;
    }

    /**
     * Any subtype other than 0 gets a share item. shareAttachment then acts only on image
     * attachments.
     */
    protected int addShareAction(Menu menu, EventData e) {
        if (e.getSubtype() != 0) {
            if (menu != null) {
                menu.add(Menu.NONE, MENU_ITEM_SHARE, 0, getString(R.string.contact_info_share));

                setParamsForActionMenu(menu, MENU_ITEM_SHARE, R.drawable.ic_share);
            }
            return MENU_ITEM_SHARE;
        } else {
            return MENU_NO_ITEM;
        }
    }

    /**
     * Returns UNSTAR for a starred event and STAR otherwise, so a selection mixing both loses the
     * item in buildContextMenu.
     */
    protected int addStarAction(Menu menu, EventData e) {
        if (e.isStar()) {
            if (menu != null) {
                menu.add(Menu.NONE, MENU_ITEM_UNSTAR, 0, R.string.button_start_gc);

                setParamsForActionMenu(menu, MENU_ITEM_UNSTAR, R.drawable.ic_starred_message_off);

            }
            return MENU_ITEM_UNSTAR;
        } else {
            if (menu != null) {
                menu.add(Menu.NONE, MENU_ITEM_STAR, 0, R.string.button_start_gc);

                setParamsForActionMenu(menu, MENU_ITEM_STAR, R.drawable.ic_starred_message);
            }
            return MENU_ITEM_STAR;
        }
    }

    /**
     * Shows a compact view of the message being replied to above the compose bar and stores it as
     * eventDataReplay for the next send. Its cancel callback clears the reply.
     */
    protected void showReplay(EventData data) {

        TinyEventEntry eventEntries = tinyEntryTypeProvider.getEntryByType(data.getSubtype());

        eventEntries.setTinyEventEntryListener(new TinyEventEntry.TinyEventEntryListener() {
            @Override
            public void cancel() {
                hideReplay();
            }
        });

        // Removes the previous preview, so only one reply is shown at a time.
        if (replayView != null) {
            mReplayLayout.removeAllViewsInLayout();
        }

        replayView = eventEntries.newView(LayoutInflater.from(getContext()), mReplayLayout);
        eventDataReplay = data;
        eventEntries.bindView(replayView, data);

        mReplayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the stored reply so later messages are not linked to it, then hides the preview.
     */
    protected void hideReplay() {
        eventDataReplay = null;
        mReplayLayout.setVisibility(View.GONE);
    }

    private TinyEntryTypeProvider tinyEntryTypeProvider;

    /**
     * Row taps go to the adapter, which decides per entry type what opening a message means.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mAdapter.onItemSelected(position, v, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops an active recording so it does not keep running after the screen leaves the
        // foreground.
        if (mRecorder.isRecording()) {
            mRecorder.stop(getContext());
        }
        getActivity().unregisterReceiver(mEventsSyncBroadcastReceiver);
    }


    /**
     * Per-event handler for actions that are not in MENU_COLLECTION_HANDLE_ITEMS.
     */
    private boolean handleMsgByMenuItemId(MenuItem item, EventData e) {
        int itemId = item.getItemId();
        switch (itemId) {
            case MENU_ITEM_DELETE:
                addToDeleteMessage(e);
                return true;

            case MENU_ITEM_STAR:
                addStarToMessage(e);
                return true;

            case MENU_ITEM_SHARE:
                shareAttachment(e);
                return true;


            case MENU_ITEM_UNSTAR:
                removeStarFromMessage(e);
                return true;

            case MENU_ITEM_COPY:
                copyMessageToClipboard(e);
                return true;

            case MENU_ITEM_CALL:
                makeCall();
                return true;
            case MENU_ITEM_RESEND:
                resendMessage(e);
                return true;
        }
        return false;
    }

    /**
     * Star, unstar and delete each change one flag and persist it with saveAndFinishProcessing. A
     * delete sets a flag and does not remove the row.
     */
    private void removeStarFromMessage(EventData e) {
        e.setStar(false);
        e.saveAndFinishProcessing(getContext());
    }

    private void addStarToMessage(EventData e) {
        e.setStar(true);
        e.saveAndFinishProcessing(getContext());
    }

    private void addToDeleteMessage(EventData e) {
        e.setDeleted(true);
        e.saveAndFinishProcessing(getContext());
    }

    protected void shareAttachment(EventData e) {
        ImageAttachmentEventData event = e instanceof ImageAttachmentEventData ? (ImageAttachmentEventData) e : null;
        if (event != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("file://" + event.getOrigPath()));
            share.setType(event.getAttachmentContentType());
            startActivity(Intent.createChooser(share, getResources().getText(
                    R.string.menu_quit)));
        } else {
            Toast.makeText(getActivity(), getString(R.string.share_document_failed),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The whole selection is handed to the forward screen at once.
     */
    protected void forwardAttachments(ArrayList<EventData> e) {
        startActivity(ForwardMessagesActivity.newInstance(getActivity(), e));
    }

    private void copyMessageToClipboard(EventData e) {
        copyMessageToClipboard(arrayFromMessage(e));
    }

    /**
     * Wraps one event in a new list, so the list-based clipboard method can serve a single
     * message.
     */
    @NonNull
    protected List<EventData> arrayFromMessage(EventData e) {
        List<EventData> l = new ArrayList<EventData>();
        l.add(e);
        return l;
    }

    /**
     * Detaches the scroll listener before destroying the adapter, so no sync check or image pause
     * runs against a destroyed adapter.
     */
    @Override
    public void onDestroyView() {
        getListView().setOnScrollListener(null);
        mAdapter.destroy();
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        // Removes the listener registered in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(sharedPreferenceListener);
        super.onDestroy();
    }

    /**
     * Initializes compose-bar related controls.
     *
     * @param root the fragment's inflated view.
     */
    protected void initBasicWidgets(View root) {
        activityRootView = root.findViewById(R.id.messages_layout);
        mBottomMainPanel = (RelativeLayout) root.findViewById(R.id.messages_bottom_bar);

        mMessageEditText = (DefocusableEditText) root.findViewById(R.id.edt_message_content);
        mReplayLayout = (FrameLayout) root.findViewById(R.id.replay_component);
        // The reply preview starts hidden and only appears through showReplay.
        mReplayLayout.setVisibility(View.GONE);

        mMessageSendButton = (ImageButton) root.findViewById(R.id.btn_message_send);
        mMessageSendButton.setOnClickListener(this);

        mMessagePicoCandyButton = (ImageButton) root.findViewById(R.id.btn_messages_pico_candy);
        mMessagePicoCandyButton.setOnClickListener(this);

        mBottomMainPanel = root.findViewById(R.id.main_panel);


        // The send button's enabled state is tied to the message field watched by this controller.
        mViewEnableController = new ViewEnableController(mMessageSendButton);
        mViewEnableController.addMonitoredView(mMessageEditText);

        // Search text starts as null. The adapter shares this object, so search text set on it
        // later shows as highlighting once the adapter is notified.
        mQueryParams = new EventsSearchQuery(null, R.color.yellow);
        mAdapter = new EventsWithSectionAdapter(getActivity(), getEntryTypeProvider(), mQueryParams);
        // Tapping the quoted part of a reply reloads the list aimed at the quoted message's
        // timestamp. restartLoader is used so new arguments replace any earlier jump.
        mAdapter.setOnClickReplayListener(new EventEntry.OnClickReplayListener() {
            @Override
            public void onClickReplay(EventData eventData) {
                Bundle bundle = new Bundle();
                bundle.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, eventData.getTimestamp());
                getLoaderManager().restartLoader(JUMP_TO_POSITION, bundle, BaseMessagesFragment.this);
            }
        });
        setListAdapter(mAdapter);

        mMessageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                handleEditTextFocus(hasFocus);
            }
        });

        mMessageEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closePicoCandy(false);
            }
        });


        // Send and Done from the keyboard go through the same path as tapping the send button.
        mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    mMessageSendButton.performClick();
                    return true;
                }
                return false;
            }
        });

        mRecordVoiceButton = (ImageButton) root.findViewById(R.id.btn_message_rec_voice);
        // Press and hold records a voice clip, and release sends it unless the finger slid far
        // enough left. recordStart makes sure a release only acts on a press that actually began
        // recording.
        mRecordVoiceButton.setOnTouchListener(new View.OnTouchListener() {
            private float mLastTouchX = 0f;
            private boolean recordStart = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchX = event.getX();
                        // Both microphone and storage permissions are needed. The request uses
                        // code 9, and granting it starts nothing, so the user has to press again.
                        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            recordStart = true;
                            startRecording();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), "We require Microphone and Storage Permissions.", 9, perms);
                        }
                        // Consuming DOWN keeps the following UP event coming to this listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (recordStart) {
                            recordStart = false;
                            // For example, press at x=600 and release at x=50 gives dx=-550, which
                            // is below -500, so the clip is dropped. Releasing at x=200 gives
                            // -400, so the clip is sent.
                            float x = event.getX();
                            float dx = x - mLastTouchX;
                            stopRecording();
                            // a long swipe to the left discards the recording
                            if (dx > SWIPE_DISCARD_REC_MIN_DISTANCE) {
                                saveAndSendSample();
                            }
                        }
                        return true;
                    default:
                        return false;
                }

            }
        });

        // For external receivers the send button always shows. For others, send and record swap
        // places depending on whether the field is empty.
        if (getReceiverUri().isExternal()) {
            setVisibleSendButton(true);
        } else {
            setVisibleSendButton(false);

            mMessageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    // An empty field shows the record button, and any text shows send. Clearing
                    // the field after a send therefore brings record back.
                    if (s.length() == 0) {
                        setVisibleSendButton(false);
                    } else {
                        setVisibleSendButton(true);
                    }
                }
            });
        }

        mRecProgressContainer = (LinearLayout) root.findViewById(R.id.msg_compose_progress_container);
        mRecTime = (TextView) root.findViewById(R.id.msg_compose_rec_time);
        mRecProgressBar = (ProgressBar) root.findViewById(R.id.msg_compose_rec_progress_bar);
        mRecProgressBar.setProgress(40);
        mEmotIconsPicker = (HorizontalEmotIconsPicker) root.findViewById(R.id.emot_icons_picker);
        mEmotIconsPicker.setEmotIconPickedListener(this);

        mInfoBar = (RelativeLayout) root.findViewById(R.id.info_bar);

        mHttpInfoBar = (RelativeLayout) root.findViewById(R.id.http_info_bar);

        mHttpInfoText = (TextView) root.findViewById(R.id.http_info_text);

    }

    /**
     * Supplies the row views for each event type shown in the list adapter.
     */
    protected abstract IEntryTypeProvider getEntryTypeProvider();

    /**
     * Hides the timer panel, then returns whatever the recorder reports from stopping.
     */
    protected boolean stopRecording() {
        mRecProgressContainer.setVisibility(View.GONE);
        return mRecorder.stop(getContext());
    }

    /**
     * Clips with zero length are not sent.
     */
    private void saveAndSendSample() {

        if (mRecorder.sampleLength() > 0) {
            sendAttachementTypedMessage(mRecorder.sampleFile().getAbsolutePath(), 4);
        }
    }

    /**
     * Recording needs mounted external storage and an audio mode of MODE_NORMAL. Any other mode is
     * treated as a call holding the microphone. Starting also begins the once-a-second timer
     * updates.
     */
    private void startRecording() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AudioManager audioMngr = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
            boolean isInCall = audioMngr.getMode() != AudioManager.MODE_NORMAL;

            if (!isInCall) {
                mRecProgressContainer.setVisibility(View.VISIBLE);
                mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, ".wav", getActivity());
                updateTimerView();
            } else {
                Toast.makeText(getActivity(),
                        getActivity().getString(R.string.microphone_used_by_other_application),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            mRecProgressContainer.setVisibility(View.GONE);
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.insert_sd_card),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Handles button events.
     */
    @Override
    public void onClick(View v) {
        // Text containing a web URL anywhere is sent as a link event, and other text is sent by
        // the subclass. Afterwards the field is cleared, the sent tone plays and the list scrolls
        // down.
        if (v == mMessageSendButton) {
            String body = getMessageEditTextMessage();

            if (hasLinkInside(body)) {
                sendLinkMessage(body);
            } else {
                sendSimpleMessage(body);
            }
            updateViewsAfterMessageSend();
            playMessageSent();
            scroolToBottom();
        } else if (v == mMessageAttachmentButton) {
            requestMessageActionPicker();
        } else if (v == mMessagePicoCandyButton) {
            handlePicoClick();
        }

    }

    /**
     * Empty hook. It is called from the attachment button path and from
     * performClickOnAttachmentsBtn.
     */
    protected void requestMessageActionPicker() {
    }

    /**
     * When true, each outgoing event built in this class is saved with state -2.
     */
    protected abstract boolean checkIsBlocked();

    protected abstract Uri getBackgroundUriPath();

    private void handleEmotClick() {
        setEmotIconsPickerVisible(!isEmotIconsPickerVisible(), true);
        closePicoCandy(false);
    }

    private boolean isEmotIconsPickerVisible() {
        return mEmotIconsPicker.getVisibility() == View.VISIBLE;
    }

    /**
     * Showing the picker hides the keyboard. Hiding it can bring the keyboard back, and clearing
     * focus before requesting it again puts the field through a focus change that the focus
     * listener reacts to.
     */
    private void setEmotIconsPickerVisible(boolean visible, boolean showKeyboardIfNeeded) {
        mEmotIconsPicker.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            hideKeyboard();
            closePicoCandy(false);
        } else if (showKeyboardIfNeeded) {
            showKeyboard();
            mMessageEditText.clearFocus();
            mMessageEditText.requestFocus();
        }
    }

    /**
     * Stored as the type of every outgoing event. deleteMessages also uses it to pick the table: 3
     * for messages, 4 for group chats.
     */
    protected abstract int getMessagesType();

    protected abstract void sendSimpleMessage(String text);

    /**
     * find() matches a URL anywhere in the text, not only when the whole text is a URL.
     */
    private boolean hasLinkInside(String text) {
        Matcher matcher = MessageHtmlFormater.WEB_URL_PATTERN.matcher(text);
        return matcher.find();
    }

    private void playMessageSent() {
        ISipMediaManager mm = VippieApplication.getSipManager().getMediaManager();
        // play the sent tone only when conversation tones are enabled
        if (mm != null && VippieApplication.getSettings().enableConversationTones()) {
            mm.playMessageSent();
        }
    }

    private void setVisibleSendButton(boolean visible) {
        if (visible) {
            mMessageSendButton.setVisibility(View.VISIBLE);
            mRecordVoiceButton.setVisibility(View.GONE);
        } else {
            mMessageSendButton.setVisibility(View.GONE);
            mRecordVoiceButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateViewsAfterMessageSend() {
        mMessageEditText.setText("");
    }

    /**
     * Ensures that we close the keyboard and lose the focus from edit text
     * when we start scrolling the messages list. Otherwise keyboard will spoil
     * our UI.
     *
     * @return listener.
     */
    protected View.OnTouchListener getOnTouchListView() {
        // Returning false lets the list still scroll and click. The picker fragment is popped on
        // every touch event, not only on DOWN.
        return new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Focus-related cleanup happens only at the start of a gesture and only if the
                // message field had focus.
                if (mMessageEditText.hasFocus()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mMessageEditText.clearFocus();
                        hideKeyboard();
                        closePicoCandy(false);
                        setEmotIconsPickerVisible(false, false);
                        setPagerKeyboardVisible(false);
                    }
                }
                dismissLastExtraFragment();
                return false;
            }
        };
    }

    /**
     * Handle one of the supporting shared Intents.
     *
     * @param intent shared intent containing stream on one hand.
     */
    protected void handleShareIntent(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        String plainText = null;
        if (imageUri != null) {
            mPhotoImageUri = Uri.parse(fixImagePath(getPath(imageUri)));
            if (TextUtils.isEmpty(mPhotoImageUri.toString())) {
                mPhotoImageUri = intent.getData();
            }

            startImageCropIntent();
        }

        // Plain text from the share intent replaces the current draft.
        plainText = intent.getStringExtra(EXTRA_PLAIN_TEXT_ATTACHMENT);
        if (plainText != null) {
            mMessageEditText.setText(plainText);
        }
    }

    /**
     * Restores the unsent message text from the saved state.
     */
    private void handleSaveInstanceState(Bundle savedInstanceState) {
        // Runs from onActivityCreated, after the field exists. Empty saved text leaves the field
        // as it is.
        if (savedInstanceState != null) {
            String savedMsg = savedInstanceState.getString(SAVED_MSG);
            if (!TextUtils.isEmpty(savedMsg)) {
                mMessageEditText.setText(savedMsg);
            }
        }
    }

    /**
     * Toggles the picker: it is dismissed if visible and otherwise created fresh.
     */
    protected void resolverShowDismissMessageActionPicker() {
        if (messageActionPickerFragment != null && messageActionPickerFragment.isVisible()) {
            dismissMessageActionPicker();
        } else {
            showMessageActionPicker();
        }
    }

    /**
     * Shows attachment choose dialog fragment.
     */
    protected void showMessageActionPicker() {

        messageActionPickerFragment = MessageActionPickerFragment.newInstance(getMessageActionPickerItemList());
        messageActionPickerFragment.setMessageActionPickerListener(getMessageActionPickerListener());

        // showExtraFragment pops any earlier extra fragment first, so a new picker replaces the
        // old one instead of stacking.
        showExtraFragment(messageActionPickerFragment);

    }

    private void dismissMessageActionPicker() {
        dismissLastExtraFragment();
    }

    /**
     * Fixed order of the six picker entries.
     */
    private ArrayList<MessageActionPickerItem> getMessageActionPickerItemList() {
        ArrayList<MessageActionPickerItem> messageActionPickerItems = new ArrayList<>();
        messageActionPickerItems.add(new MessageActionPickerItem(MessageActionPickerTypes.GALLERY));
        messageActionPickerItems.add(new MessageActionPickerItem(MessageActionPickerTypes.PHOTO));
        messageActionPickerItems.add(new MessageActionPickerItem(MessageActionPickerTypes.VIDEO));
        messageActionPickerItems.add(new MessageActionPickerItem(MessageActionPickerTypes.LOCATION));
        messageActionPickerItems.add(new MessageActionPickerItem(MessageActionPickerTypes.CONTACT));
        messageActionPickerItems.add(new MessageActionPickerItem(MessageActionPickerTypes.DOCUMENT));
        return messageActionPickerItems;
    }

    private MessageActionPickerListener getMessageActionPickerListener() {
        return new MessageActionPickerListener() {
            @Override
            public void onMessageActionPicker(MessageActionPickerItem item) {
                // Camera photo and video ask for permissions with request codes 7 and 8, which
                // onPermissionsGranted uses to resume the capture. The picker is dismissed after
                // every choice.
                switch (item.getMessageActionPickerType()) {
                    case PHOTO:
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            startImageCaptureIntent();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), "We require Camera and Storage Permissions.", 7, perms);
                        }
                        break;
                    case VIDEO:
                        String[] perms2 = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms2)) {
                            startVideoRecordIntent();
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), "We require Camera and Storage Permissions.", 8, perms2);
                        }
                        break;
                    case LOCATION:
                        startLocationIntent();
                        break;
                    case GALLERY:
                        startImageGalleryChooseIntent();
                        break;
                    case CONTACT:
                        Intent vcardPicker = ContactsFragmentActivity.newInstance(getContext(), ContactPickMode.PICK_CONTACT_ID, ContactsFilter.ALL);
                        startActivityForResult(vcardPicker, PICK_CONTACT_FOR_SHARE);
                        break;
                    case DOCUMENT:
                        openChooserFile();
                        break;
                }
                dismissMessageActionPicker();
            }

            @Override
            public void onDismiss() {
                dismissMessageActionPicker();
            }
        };
    }

    /**
     * Displays new fragment inside content area of the messages,
     * for example the attachment chooser.
     *
     * @param fragment fragment to be displayed.
     */
    private void showExtraFragment(Fragment fragment) {
        // Pops first, then replaces the content and pushes one back stack entry, so the back key
        // closes the extra fragment.
        dismissLastExtraFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_extra_fragment, fragment);
        ft.addToBackStack(BACK_STACK_EXTRA_FRAGMENT);
        ft.commit();
    }

    /**
     * popBackStack removes the top entry of this fragment manager's stack. It is skipped when the
     * fragment is not attached, because getFragmentManager would then have nothing to act on.
     */
    protected void dismissLastExtraFragment() {
        if (isAdded()) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The attachment request is posted to the root view, so it runs after the current layout pass.
     */
    protected void handleAttachmentExtra(Intent intent) {
        if (intent != null && intent.getBooleanExtra(EXTRA_ATTACHMENT, false)) {
            performClickOnAttachmentsBtn();
        }
    }

    protected void handleTextExtra(Intent i) {
        if (i != null) {
            String usersText = i.getStringExtra(EXTRA_TEXT);
            if (!TextUtils.isEmpty(usersText)) {
                mMessageEditText.setText(usersText);
            }
        }
    }

    private void performClickOnAttachmentsBtn() {
        activityRootView.post(new Runnable() {
            @Override
            public void run() {
                requestMessageActionPicker();
            }
        });
    }

    /**
     * Marks every row for this conversation as deleted and flagged for sync. The rows are matched
     * by the receiver's search reference, and types other than 3 and 4 change nothing.
     */
    protected void deleteMessages() {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("sync", 1);
        if (getMessagesType() == 3) {
            getActivity().getContentResolver().update(EventsContract.Message.CONTENT_URI,
                    values,
                    "number=?",
                    new String[]{getReceiverUri().getSearchEventReference()});
        } else if (getMessagesType() == 4) {
            getActivity().getContentResolver().update(EventsContract.GroupChat.CONTENT_URI,
                    values,
                    "number=?",
                    new String[]{getReceiverUri().getSearchEventReference()});
        }
    }

    /**
     * Accepts any MIME type. PICK_DOCUMENT handling turns the chosen URI into file metadata.
     */
    private void openChooserFile() {
        Intent intent = new Intent();
        try {
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_DOCUMENT);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "", e);
        }

    }

    @Override
    public void onEmotIconPicked(EmotIcons.Entry entry) {
        int start = mMessageEditText.getSelectionStart();
        int stop = mMessageEditText.getSelectionEnd();
        String newStr = entry.emotString() + " ";
        // Replaces the selection, or inserts at the cursor, with the emoticon text and a space.
        // Min and max handle a selection made backwards, e.g. end 3 to start 8 becomes 3..8.
        mMessageEditText.getText().replace(Math.min(start, stop), Math.max(start, stop), newStr, 0, newStr.length());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return here without reaching the superclass.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        String picturePath = null;
        ArrayList<Uri> uris = new ArrayList<>();
        switch (requestCode) {
            // Markers, zoom and place details from the map screen are packed into JSON and sent as
            // a location message.
            case PICK_LOCATION_FROM_MAPS:
                Bundle bundle = data.getExtras();
                List<unique.packagename.features.geolocation.VippieMark> markers = (List<unique.packagename.features.geolocation.VippieMark>) bundle.get("intent_markers");
                sendLocationMessage(GeolocationManager.createLocationInJsonFormat(markers, bundle.getFloat("intent_zoom"),
                        bundle.getString("intent_place_url"), bundle.getString("intent_place_name"), bundle.getString("intent_place_address")));

                break;
            // Camera photos, gallery picks and recorded videos all go to the attachments screen
            // along with the current reply and contact. Its result, PICK_MULTI_ATTACHMENTS, only
            // clears the reply preview.
            case PICK_IMAGE_FROM_CAMERA:
                uris.add(mPhotoImageUri);
                startActivityForResult(MultiAttachmentsActivity.newInstance(getActivity(), uris, getReceiverUri(),
                                getMessagesType(), eventDataReplay, getCurrentContact()),
                        BaseMessagesFragment.PICK_MULTI_ATTACHMENTS);
                break;

            // The gallery screen returns its picks under MULTI_CAPTURE_URIS. A null intent sends
            // nothing.
            case PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY:
                if (data != null) {
                    ArrayList<Uri> multiAtt = data.getParcelableArrayListExtra(BaseMessagesFragment.MULTI_CAPTURE_URIS);
                    startActivityForResult(MultiAttachmentsActivity.newInstance(getActivity(), multiAtt, getReceiverUri(),
                                    getMessagesType(), eventDataReplay, getCurrentContact()),
                            BaseMessagesFragment.PICK_MULTI_ATTACHMENTS);
                }
                break;
            case PICK_VIDEO_FROM_RECORD:
                uris.add(mVideoFileUri);
                startActivityForResult(MultiAttachmentsActivity.newInstance(getActivity(), uris, getReceiverUri(),
                                getMessagesType(), eventDataReplay, getCurrentContact()),
                        BaseMessagesFragment.PICK_MULTI_ATTACHMENTS);
                break;
            case PICK_AUDIO_FROM_RECORD:
                picturePath = data.getStringExtra("path");
                sendAttachementTypedMessage(picturePath, 4);
                break;
            // The cropped file's path is sent as an attachment of type 2.
            case CROP_FROM_CAMERA:
                handleCroppedImage(data.getData());
                break;
            case PICK_MULTI_ATTACHMENTS:
                hideReplay();
                break;
            // The document's URI and MIME type are read into metadata. When that fails the user
            // sees a toast and nothing is sent.
            case PICK_DOCUMENT:
                StorageUtils.FileMetadata metadata = StorageUtils.dumpImageMetaData(getActivity(), data.getData(), data.getType());
                if(metadata != null) {
                    sendDocumentMessage(metadata);
                } else {
                    Toast.makeText(getActivity(), R.string.share_document_failed, Toast.LENGTH_LONG).show();
                }
                break;

            // The picked contact's id (-1 if absent) and lookup key go to the vCard screen. Its
            // result, PICK_VCARD_CONTACT, only clears the reply.
            case PICK_CONTACT_FOR_SHARE:
                startActivityForResult(CreateVcardFromContactActivity.newInstance(getActivity(), data.getLongExtra("contact_id", -1),
                        data.getStringExtra("contact_lookup_key"), getReceiverUri(), getMessagesType(), eventDataReplay, getCurrentContact()), PICK_VCARD_CONTACT);
                break;

            case PICK_VCARD_CONTACT:
                hideReplay();
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected String fixImagePath(String picturePath) {
        String imagePath = picturePath;
        if (!imagePath.startsWith("file://")) {
            imagePath = "file://" + imagePath;
        }

        return imagePath;
    }

    protected void handleCroppedImage(Uri photoImageUri) {
        sendAttachementTypedMessage(photoImageUri.getPath(), 2);
    }

    /**
     * Resets the event's processing and saves it, so it goes through sending again.
     */
    private void resendMessage(EventData e) {
        e.resetProcessAndSave(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
        // A pending jump from the intent runs once, after the first cursor arrives. Resetting it
        // to -1 stops later reloads from jumping again.
        if (mJumpToTimestamp > -1) {
            Bundle bundle = new Bundle();
            bundle.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, mJumpToTimestamp);
            // initLoader keeps an existing JUMP_TO_POSITION loader if one is running. The
            // reply-tap path uses restartLoader instead.
            getLoaderManager().initLoader(JUMP_TO_POSITION, bundle, this);
            mJumpToTimestamp = -1;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter no longer reads from a closed data set.
        mAdapter.changeCursor(null);
    }

    /**
     * Same steps as the other send helpers: build an outgoing event addressed to the receiver, set
     * the message type, attach the reply, mark it if blocked, save it for processing and clear the
     * reply. onClick does the scrolling for this one.
     */
    private void sendLinkMessage(String body) {
        EventData linkEvent = LinkEventData.newOutgoingLink(getReceiverUri().buildFormattedUri(), body);
        linkEvent.setType(getMessagesType());
        linkEvent.setEventDataReplay(eventDataReplay);

        if (checkIsBlocked()) linkEvent.setState(-2);

        linkEvent.saveForProcessing(getActivity());
        hideReplay();
    }

    protected void sendDocumentMessage(StorageUtils.FileMetadata file){
        EventData fileEvent = FileEventData.newOutgoingFile(getReceiverUri().buildFormattedUri(), file);
        fileEvent.setType(getMessagesType());
        fileEvent.setEventDataReplay(eventDataReplay);
        if (checkIsBlocked()) fileEvent.setState(-2);
        fileEvent.saveForProcessing(getContext());
        scroolToBottom();
        hideReplay();

    }

    /**
     * Called only when mIsTyping changes, with true when the field gains focus and false when it
     * loses it.
     */
    protected abstract void sendTyping(boolean active);

    /**
     * The base version ignores type and always builds an audio attachment from the path.
     */
    protected EventData newOutgoingData(String path, int type) {
        return AudioAttachmentEventData.newOutgoingAttachment(getReceiverUri().buildFormattedUri(), path);
    }

    /**
     * A null event sends nothing, but the list still scrolls to the bottom.
     */
    private void sendAttachementTypedMessage(String photoPath, int attachementType) {
        EventData imgEvent = newOutgoingData(photoPath, attachementType);
        if (imgEvent != null) {
            imgEvent.setType(getMessagesType());
            imgEvent.setEventDataReplay(eventDataReplay);
            if (checkIsBlocked()) imgEvent.setState(-2);

            imgEvent.saveForProcessing(getActivity());
            hideReplay();
        }
        scroolToBottom();
    }

    /**
     * Runs after 500 ms. isAdded guards against the fragment being detached during the delay.
     */
    private void scroolToBottom() {
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    getListView().setSelection(mAdapter.getCount());
                }
            }
        }, 500);
    }

    /**
     * If the location cannot be encoded, the error is logged and nothing is sent, but the list
     * still scrolls.
     */
    private void sendLocationMessage(JSONArray locationObject) {
        try {
            String body = GeolocationManager.buildLocationMessage(locationObject);
            EventData locationEvent = LocationEventData.newOutgoingMessage(getReceiverUri().buildFormattedUri(), body);
            locationEvent.setType(getMessagesType());
            locationEvent.setEventDataReplay(eventDataReplay);
            if (checkIsBlocked()) locationEvent.setState(-2);
            locationEvent.saveForProcessing(getActivity());
            hideReplay();

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "cannot encode JSON location to base64");
        }
        scroolToBottom();
    }

    /**
     * mIsTyping makes sure only real transitions are reported. A second focus gain while already
     * typing sends nothing.
     */
    private void handleEditTextFocus(boolean hasFocus) {
        if (!mIsTyping && hasFocus) {
            mIsTyping = true;
            sendTyping(mIsTyping);
            closePicoCandy(false);
            setPagerKeyboardVisible(true);
        } else if (mIsTyping && !hasFocus) {
            mIsTyping = false;
            sendTyping(mIsTyping);
            setPagerKeyboardVisible(false);
        }

    }

    /**
     * The no-argument form passes true for fromServer.
     */
    protected void makeCall() {
        CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), true);
    }

    protected void makeCall(boolean fromServer) {
        CallActivity.makeOutgoingCall(getActivity(), getReceiverUri().buildFormattedUri(), fromServer);
    }

    public String getPath(Uri uri) {
        String path = StorageUtils.getPathOld(getActivity(), uri);

        return path;
    }

    /**
     * Every capture targets the same file in external storage through the FileProvider, so each
     * one overwrites the last. The URI is kept in the static field that onActivityResult reads.
     */
    private void startImageCaptureIntent() {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        mPhotoImageUri = FileProvider.getUriForFile(
                getActivity(),
                "com.dalromex.whizxpress.provider",
                new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoImageUri);
        try {
            startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null output URI from getOutputMediaFile still starts the capture, without EXTRA_OUTPUT
     * pointing anywhere.
     */
    private void startVideoRecordIntent() {
        mVideoFileUri = getOutputMediaFile(MEDIA_TYPE_VIDEO);

        Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is in seconds, so recordings stop at 10 s.
        intent.putExtra(android.provider.MediaStore.EXTRA_DURATION_LIMIT, 10);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mVideoFileUri);
        startActivityForResult(intent, PICK_VIDEO_FROM_RECORD);
    }

    /**
     * Crops mPhotoImageUri into a new JPEG named by a generated local attachment id in the
     * attachments folder. Subclasses can change the size extras through setCropIntentDimensions.
     */
    private void startImageCropIntent() {
        System.gc();
        Intent intent = new Intent(getActivity(), CropImageActivity.class);
        intent.setDataAndType(mPhotoImageUri, "image/jpeg");
        setCropIntentDimensions(intent);
        intent.putExtra("scale", true);
        File file = new File(StorageUtils.getFolder("attachments/"), EventData.generateLocalAttId() + ".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, BaseMessagesFragment.CROP_FROM_CAMERA);
    }

    protected void setCropIntentDimensions(Intent intent) {
        intent.putExtra("outputX", 1280);
        intent.putExtra("outputY", 768);
        intent.putExtra("aspectX", 16);
        intent.putExtra("aspectY", 9);
    }

    private void startLocationIntent() {
        final Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("intent_markers", true);
        startActivityForResult(intent, PICK_LOCATION_FROM_MAPS);
    }

    private void startImageGalleryChooseIntent() {
        Intent intent = new Intent();
        try {
            intent = new Intent(getContext(), MediaPickerActivity.class);
            startActivityForResult(intent, PICK_IMAGE_VIDEO_FROM_MEDIA_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a content URI for a new video file in the attachments folder.
     */
    public Uri getOutputMediaFile(int type) {
        // Makes the attachments folder if needed and returns null if that fails. A video file
        // named "VID_" plus a yyyyMMdd_HHmmss timestamp and ".mp4" is exposed through the
        // FileProvider.
        if (Environment.getExternalStorageState() != null) {
            File mediaStorageDir = new File(StorageUtils.getFolder("attachments/"));

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {

                    return null;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File mediaFile;
            if (type == MEDIA_TYPE_VIDEO) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                        "VID_" + timeStamp + ".mp4");

                return FileProvider.getUriForFile(
                        getActivity(),
                        "com.dalromex.whizxpress.provider",
                        mediaFile);
            } else {
                return null;
            }
        }
        return null;
    }


    /**
     * Toggles the soft keyboard with SHOW_FORCED. Any failure is only logged.
     */
    protected void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception ex) {
            Log.e(TAG, "Problem showing keyboard, will not show", ex);
        }
    }

    /**
     * Warns only when SIP is unregistered and the app was not started from a push. The toast is
     * posted to the UI thread, so this can be called from any thread.
     */
    protected void checkSipAction() {
        boolean sipRegistered = VippieApplication.getSipManager().isRegistered();
        boolean startedFromPush = VippieApplication.getSipManager().isStartedFromPushNotification();

        if ((!sipRegistered && !startedFromPush)) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getActivity().getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    /**
     * Called when compose view needs updating of the timer.
     * It is called once a second while the recorder is active.
     *
     */
    private void updateTimerView() {

        // States 1 and 2 count as ongoing and show live progress. Other states show the finished
        // clip's length.
        int state = mRecorder.state();
        boolean ongoing = (state == 1 || state == 2);

        // For example, time 75 gives "1:15" and a bar of 15*100/30 = 50. Time 7 gives "0:07" and a
        // bar of 23.
        long time = ongoing ? mRecorder.progress() : (mRecorder.sampleLength());
        int timeS = (int) (time % 60);
        String mins = String.valueOf(time / 60);
        String secs = timeS < 10 ? "0" + String.valueOf(timeS) : String.valueOf(timeS);
        String t = String.format(RECORD_TIME_FORMAT, mins, secs);

        int visibleProgress = (timeS * 100) / RECORD_MAX_TIME;
        mRecProgressBar.setProgress(visibleProgress);
        mRecTime.setText(t);
        // Reschedules itself every second while recording, and at 30 s or more it stops the
        // recording.
        if (ongoing) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateTimerView();
                }
            }, 1000);
        }
        if (time >= RECORD_MAX_TIME) {
            stopRecording();
        }
    }


    @Override
    public void onStateChanged(int state) {
        //do nothing right now
    }

    /**
     * Called when an error occured.
     *
     * @param error the error code
     */
    @Override
    public void onError(int error) {
        // Codes 1 and 2 get a toast. Other codes are ignored.
        String message = null;
        Resources res = getResources();
        switch (error) {
            case 1:
                message = res.getString(R.string.error_sdcard_access);
                break;
            case 2:
                message = res.getString(R.string.error_app_internal);
                break;
        }
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    //PICO or CANDY
    private void handlePicoClick() {
        // Each click flips candyBoxVisible. Closing from here also brings back the keyboard.
        if (!candyBoxVisible) {
            openPicoCandy();
        } else {
            closePicoCandy(true);
        }
    }

    /**
     * Hides the emoticon picker without showing the keyboard, then hides the keyboard.
     */
    @NonNull
    protected void openPicoCandy() {
        setEmotIconsPickerVisible(false, false);
        candyBoxVisible = true;
        hideKeyboard();
    }

    /**
     * Refocusing after showing the keyboard runs the field's focus listener again.
     */
    protected void closePicoCandy(boolean keyboardShow) {
        candyBoxVisible = false;
        if (keyboardShow) {
            showKeyboard();
            mMessageEditText.clearFocus();
            mMessageEditText.requestFocus();
        }

    }

    private void sendSticker(String sticker) {
    }


    @Override
    public String getName(Context context) {
        return "";
    }

    /**
     * Search bar for the action mode: a text field plus previous and next buttons inside a custom
     * view.
     */
    class SearchCallback implements ActionMode.Callback {
        public EditText mEditText;

        private SearchCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            View searchView = LayoutInflater.from(getActivity()).inflate(R.layout.messages_search_cab_layout, null);
            mode.setCustomView(searchView);
            mEditText = (EditText) searchView.findViewById(R.id.menu_search_item);
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // New text restarts the search from the visible rows and re-highlights matches
                    // through the shared query object.
                    search_timestamp = -1;
                    mQueryParams.setTextSearchQuery(s.toString());
                    mAdapter.notifyDataSetChanged();
                }
            });

            // Both buttons go through handleClickId by view id, the same path the menu items use.
            searchView.findViewById(R.id.menu_search_prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClickId(v.getId());
                }
            });
            searchView.findViewById(R.id.menu_search_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClickId(v.getId());
                }
            });
            return true;
        }

        /**
         * Focuses the search field and opens the keyboard each time the mode is prepared.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mEditText.requestFocus();
            UIHelper.showKeyboardForView(mEditText);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return handleClickId(item.getItemId());
        }

        protected boolean handleClickId(int itemId) {
            switch (itemId) {
                case R.id.menu_search_next:
                    forwardSearch();
                    return true;
                case R.id.menu_search_prev:
                    backwardSearch();
                    return true;

            }
            return false;
        }

        /**
         * Closing search clears the query, which removes the highlights, and hides the keyboard.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mEditText.clearFocus();
            VippieActivity.hideKeyboard(getActivity());
            mQueryParams.setTextSearchQuery(null);
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Starts from search_timestamp when set, otherwise from the timestamp in column 8 of the first
     * visible row. FORWARD_SEARCH is restarted so the new bundle takes effect.
     */
    protected void forwardSearch() {
        String intString = mQueryParams.getTextSearchQuery();
        // With empty search text a toast is shown and nothing is searched.
        if (TextUtils.isEmpty(intString)) {
            Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
            return;
        }
        Bundle bundle = new Bundle();
        if (search_timestamp > -1) {
            bundle.putLong(EXTRA_SEARCH_TIMESTAMP, search_timestamp);
        } else {
            int position = getListView().getFirstVisiblePosition();
            Cursor c = (Cursor) getListAdapter().getItem(position);
            bundle.putLong(EXTRA_SEARCH_TIMESTAMP, c.getLong(8));
        }
        bundle.putString(EXTRA_SEARCH_TEXT, intString);
        getLoaderManager().restartLoader(FORWARD_SEARCH, bundle, this);
    }


    /**
     * Mirror of forwardSearch, except that the fallback start is the last visible row.
     */
    protected void backwardSearch() {
        //start backward search
        String intString = mQueryParams.getTextSearchQuery();
        if (TextUtils.isEmpty(intString)) {
            Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
            return;
        }
        Bundle bundle = new Bundle();
        if (search_timestamp > -1) {
            bundle.putLong(EXTRA_SEARCH_TIMESTAMP, search_timestamp);
        } else {
            int position = getListView().getLastVisiblePosition();
            Cursor c = (Cursor) getListAdapter().getItem(position);
            bundle.putLong(EXTRA_SEARCH_TIMESTAMP, c.getLong(8));
        }
        bundle.putString(EXTRA_SEARCH_TEXT, intString);
        getLoaderManager().restartLoader(BACKWARD_SEARCH, bundle, this);
    }

    /**
     * Subclasses can supply another layout, but it must contain every view id that
     * initBasicWidgets looks up.
     */
    protected int getLayout() {
        return R.layout.messages;
    }

    /**
     * Receives transfer progress on the main thread and redraws rows only when the adapter reports
     * a change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress progress) {
        // track progress with adapter
        boolean changed = mAdapter.onProgressChanged(progress);
        if (changed) {
            mAdapter.notifyDataSetChanged();
        }
        // show progress status
        String type = "";
        // Subtypes 4, 2, 3 and 6 get a label. Any other subtype leaves the label empty.
        switch (progress.getEventSubType()) {
            case 4:
                type = getString(R.string.att_type_audio);
                break;
            case 2:
                type = getString(R.string.att_type_photo);
                break;
            case 3:
                type = getString(R.string.att_type_video);
                break;
            case 6:
                type = getString(R.string.att_type_file);
                break;
        }
        String action;
        String prep;
        if (progress.isIncoming()) {
            action = getString(R.string.downloading);
            prep = "from";
        } else {
            action = getString(R.string.uploading);
            prep = "to";

        }

        // For example: "<uploading text> <photo text> 40%/100% to <name>".
        String progressMessage = action + " " + type + " " + progress.getPercentProgress() + "%/100% " + prep + " " + progress.getDisplayName();
        mHttpInfoText.setText(progressMessage);

        // The bar hides only above 99, so 100 hides it and 99 still shows it.
        if (progress.getPercentProgress() > 99) {
            mHttpInfoBar.setVisibility(View.GONE);
        } else {
            mHttpInfoBar.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Registers with the event bus here and unregisters in onStop, so progress events arrive only
     * while the screen is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads sync flags stored as "true" strings in the account's user data. For example, first
     * sync not done and failed shows both the bar and the retry dialog, while first sync done
     * hides the bar and shows no dialog.
     */
    private void setupInfoBar() {
        Account account = Authenticator.getAccount(getActivity());
        AccountManager am = AccountManager.get(getActivity());
        boolean firstSyncFinished = "true".equals(am.getUserData(account, "com.dalromex.whizxpress.EVENTS_FIRST_TIME_SYNC_FINISHED"));
        boolean syncFinished = "true".equals(am.getUserData(account, "com.dalromex.whizxpress.EVENTS_SYNC_FINISHED"));
        boolean syncFailed = "true".equals(am.getUserData(account, "com.dalromex.whizxpress.EVENTS_SYNC_FAILED"));

        if (!firstSyncFinished && !syncFinished) {
            mInfoBar.setVisibility(View.VISIBLE);

        } else {
            mInfoBar.setVisibility(View.GONE);
        }

        if (!firstSyncFinished && syncFailed) {
            displayEventsSyncFailedDialog(am, account);
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. Retry restarts the sync service and shows
     * the bar again, and cancel stores "false" under a custom sync key.
     */
    private void displayEventsSyncFailedDialog(AccountManager am, Account account) {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.history_sync_fail_message)
                .setPositiveButton(R.string.history_sync_failed_retry,
                        (dialog, which) -> {
                            EventsSyncService.startService(getActivity());
                            dialog.dismiss();
                            mInfoBar.setVisibility(View.VISIBLE);
                        }).setNegativeButton(android.R.string.cancel,
                (dialog, which) -> {
                    dialog.dismiss();
                    am.setUserData(account, "com.dalromex.whizxpress.EVENTS_SYNC_CUSTOM", "false");
                }).setCancelable(false).create().show();
    }


    /**
     * Maps each message subtype to its compact preview view for the reply bar.
     */
    static class TinyEntryTypeProvider implements ITinyEntryTypeProvider {
        static final LinkedHashMap<Integer, TinyEventEntry> sTinyEventsMap = new LinkedHashMap<>();

        static {
            // Built once per class load from the factory provider's subtype map. LinkedHashMap
            // keeps that map's iteration order.
            for (Map.Entry<Integer, IEventFactory> entry : EventFactoryProvider.getMessageSubEventTypeMap().entrySet())
                sTinyEventsMap.put(entry.getKey(), entry.getValue().getTinyEventEntry());
        }

        private TinyEntryTypeProvider() {
        }

        @Override
        public TinyEventEntry getEntryByType(Integer eventType) {
            return sTinyEventsMap.get(eventType);
        }

        /**
         * One view type per registered subtype.
         */
        @Override
        public int getViewTypeCount() {
            return sTinyEventsMap.size();
        }
    }


    /**
     * Empty hook called when the message field gains or loses focus and when the list is touched.
     */
    public void setPagerKeyboardVisible(boolean pager) {

    }

    /**
     * EasyPermissions turns the raw result into calls to onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Codes 7 and 8 resume the photo or video capture that asked for permission. Code 9, from the
     * record button, starts nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        switch (requestCode) {
            case 7:
                startImageCaptureIntent();
                break;
            case 8:
                startVideoRecordIntent();
                break;
            case 9:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Only permanently denied permissions lead to the system settings dialog. Other denials do
        // nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    protected abstract Contact getCurrentContact();

    /**
     * Its result is cached in isPosibilityToSync and refreshed whenever the sync preferences
     * change.
     */
    protected abstract boolean chechIsPosibilityToSync();

    /**
     * Passed as a string to the thread sync adapter when older history is loaded.
     */
    protected abstract int getThreadType();

    /**
     * True if any bit of the mask is set. For example STAR|UNSTAR is 48, which matches either
     * state.
     */
    private boolean needAction(int actions, int steakAction) {
        return (actions & steakAction) != 0;
    }


    /**
     * Keeps the image loader's pause-while-scrolling behaviour and adds a trigger for loading
     * older history.
     */
    public class PauseAndListenOnScrollListener extends PauseOnScrollListener {

        PauseAndListenOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling) {
            super(imageLoader, pauseOnScroll, pauseOnFling);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // && binds before ||, so this fires when sync is allowed and either the list is
            // scrolled fully to the top or it holds 1 to 14 rows.
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            // load older history when scrolled to the top or when the thread holds only a few events
            if (isPosibilityToSync && (firstVisibleItem == 0 && listIsAtTop() || mAdapter.getCount() != 0 && mAdapter.getCount() < 15)) {

                Account account = Authenticator.getAccount(getActivity());
                AccountManager am = AccountManager.get(getActivity());
                boolean firstSyncFinished = "true".equals(am.getUserData(account, "com.dalromex.whizxpress.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                boolean syncFinished = "true".equals(am.getUserData(account, "com.dalromex.whizxpress.EVENTS_SYNC_FINISHED"));
                // History is fetched only after both the first-time and the regular sync have
                // finished.
                if (firstSyncFinished && syncFinished) {

                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
                    // Schedules the re-enable runnable for 10 s later. If the sync thread returns
                    // before then, it removes that runnable.
                    mHandler.postDelayed(runnable, 10000);

                    // Writing the preference fires the change listener from onCreate. The field is
                    // also cleared at once so further scroll callbacks do not start a second sync.
                    sharedPreferences.edit().putBoolean("EnableToSync", false).apply();
                    isPosibilityToSync = false;

                    // Runs the sync adapter on a separate thread with this conversation's user,
                    // thread type and external flag.
                    new Thread(() -> {

                        ThreadsEventsSyncAdapter adapter =
                                ThreadsEventsSyncAdapter.getInstance(getContext(), true, getReceiverUri().getUser(),
                                        String.valueOf(getThreadType()), getReceiverUri().isExternal());

                        adapter.onPerformSync(Authenticator.getAccount(getContext()), null, null, null, new SyncResult());

                        mHandler.removeCallbacks(runnable);
                    }).start();

                }

            }
        }
    }


    /**
     * Sets the preference back to true if the fragment is still attached. The change listener then
     * refreshes isPosibilityToSync.
     */
    Runnable runnable = () -> {
        if (getActivity() != null)
            getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE).edit().putBoolean("EnableToSync", true).apply();
    };

    /**
     * Reacts to sync status broadcasts while the screen is resumed: a finished sync hides the info
     * bar and a started sync shows it.
     */
    private BroadcastReceiver mEventsSyncBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalromex.whizxpress.EVENTS_SYNC_FINISHED".equals(intent.getStringExtra("com.dalromex.whizxpress.EVENTS_SYNC"))) {
                mInfoBar.setVisibility(View.GONE);

                Account account = Authenticator.getAccount(getActivity());
                AccountManager am = AccountManager.get(getActivity());
                // Any non-empty value counts as finished here. If the first sync has not finished,
                // the retry dialog is shown.
                boolean firSyncFinished = !TextUtils.isEmpty(am.getUserData(account, "com.dalromex.whizxpress.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                if (!firSyncFinished) {
                    displayEventsSyncFailedDialog(am, account);
                }
            }
            if ("com.dalromex.whizxpress.EVENTS_SYNC_STARTED".equals(intent.getStringExtra("com.dalromex.whizxpress.EVENTS_SYNC"))) {
                mInfoBar.setVisibility(View.VISIBLE);
            }
        }
    };
}
