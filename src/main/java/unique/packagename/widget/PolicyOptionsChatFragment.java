/*
 * Builds the options screen for one conversation. It reads a contact, login and number from its
 * arguments, fetches the matching Policy record, and binds views for mute, wallpaper, block,
 * save-media and navigation rows. Three cursor loaders count message rows for the conversation
 * number and write each count into a label. Mute, wallpaper and save-media choices are written
 * back through Policy.save. Blocking sends an HTTP request on a new thread and updates the local
 * contact only when the server answers OK. The group subclass changes behaviour by overriding
 * getChatType and the loader callbacks.
 */
package unique.packagename.widget;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.calling.CallbackActivity;
import unique.packagename.contacts.CustomNotificationsActivity;
import unique.packagename.contacts.PersonalDetailsActivity;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.features.gallery.GalleryActivity;
import unique.packagename.features.geolocation.MapActivityMultiMarkers;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.wallpaper.WallpaperChooserBottomDialog;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;

public class PolicyOptionsChatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, EasyPermissions.PermissionCallbacks {
    /**
     * Each selection binds mNumber as its single "?" argument in onCreateLoader; the subtype list
     * decides which message rows count toward the media, links and docs label.
     */
    private static final String IMAGE_AND_DOCS_SELECTIONS = "number=? AND subtype in (2,3,6,7,4)";
    private static final String RECENT_LOCATIONS_SELECTION = "number=? AND subtype in (1)";

    /**
     * Loader ids. onCreateLoader and onLoadFinished switch on them, and the group subclass reuses
     * them, so they must stay distinct.
     */
    protected final static int MESSAGES_COUNT_LOADER = 1;
    protected final static int STARRED_MESSAGES_COUNT = 2;
    protected  static  final int RECENT_LOCATIONS_COUNT =3;

    private static final String STARRED_MESSAGES_SELECTION = "number=? AND star=1 AND type in (3,4)";
    /**
     * A single aggregate column, so each loader returns one row whose count is read with
     * getInt(0).
     */
    private static final String[] PROJECTION = new String[]{"count(events._id)"};
    private static final String KEY_CONTACT = "contact";
    /**
     * newInstance here fills KEY_CONTACT and the group subclass fills KEY_GROUP_CHAT, so after
     * onCreate one of mContact and groupChatThreadData stays null.
     */
    protected static final String KEY_GROUP_CHAT = "groupchat";
    protected final static String KEY_NUMBER = "number";
    protected final static String KEY_LOGIN = "login";

    /**
     * Passed to setTargetFragment for the wallpaper chooser, and checked in onActivityResult to
     * recognise that chooser's results.
     */
    private static final int DIALOG_FRAGMENT_REQUEST_CODE = 0;

    private ImageView mBackgroundImage;
    private LinearLayout mBackgroundImageButton;

    private RelativeLayout mPersonalDetails;
    private RelativeLayout mStarredMessages;
    private RelativeLayout mRecentLocations;
    private TextView mMuteDate;
    private RelativeLayout mCustomNotifications;
    private TextView mMediaLinksDocsNumber;
    private RelativeLayout mMediaLinkAndDocs;
    private RelativeLayout mCallback;

    private SwitchCompat mSwitchCompatMute;
    private TextView mMStarredMessagesNumber;
    private TextView mRecentLocationsNumber;
    private SwitchCompat mBlockContactSwitch;
    private SwitchCompat mSaveMedia;
    private LinearLayout mBlockContact;

    private Contact mContact;
    private GroupChatThreadData groupChatThreadData;
    private String mLogin;
    /**
     * Fetched once in onCreate. The mute and wallpaper handlers change and save this instance,
     * while the save-media and setup code fetch a fresh copy through getPolicy.
     */
    private Policy mPolicy;
    protected String mNumber;

    private static final String MUTE_DIALOG_TAG = "MUTE_DIALOG_TAG";

    /**
     * Arguments survive fragment recreation, which is why onCreate reads all state back from the
     * bundle.
     */
    public static PolicyOptionsChatFragment newInstance(Contact contact, String login, String number) {
        final PolicyOptionsChatFragment fragment = new PolicyOptionsChatFragment();
        final Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_CONTACT, contact);
        arguments.putString(KEY_LOGIN, login);
        arguments.putString(KEY_NUMBER, number);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        mContact = arguments.getParcelable(KEY_CONTACT);
        // The literal key matches KEY_GROUP_CHAT.
        groupChatThreadData = (GroupChatThreadData) arguments.getParcelable("groupchat");
        mLogin = arguments.getString(KEY_LOGIN);
        mNumber = arguments.getString(KEY_NUMBER);
        // Must run after mLogin is set, because getPolicyFetchValues builds the lookup from mLogin
        // and getChatType.
        mPolicy = getPolicy();
    }

    /**
     * Overridden by the group subclass; the result drives setupChatType, getPolicyFetchValues and
     * the "chattype" extra sent to other screens.
     */
    protected ChatType getChatType() {
        return ChatType.FREE_CHAT;
    }

    public enum ChatType {
        FREE_CHAT, GROUP_CHAT;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.policy_linear_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMediaLinkAndDocs = (RelativeLayout) view.findViewById(R.id.contact_info_options_media_links_docs_button);
        mCallback = (RelativeLayout) view.findViewById(R.id.contact_info_options_callback);
        mMediaLinksDocsNumber = (TextView) view.findViewById(R.id.contact_info_options_media_links_docs_number);
        mPersonalDetails = (RelativeLayout) view.findViewById(R.id.contact_info_options_personal_details);
        mMStarredMessagesNumber = (TextView) view.findViewById(R.id.contact_info_options_starred_messages_number);
        mStarredMessages = (RelativeLayout) view.findViewById(R.id.contact_info_options_starred_messages);
        mCustomNotifications = (RelativeLayout) view.findViewById(R.id.contact_info_options_custom_notifacations);
        mSwitchCompatMute = (SwitchCompat) view.findViewById(R.id.contact_info_options_mute_switch);
        mMuteDate = (TextView) view.findViewById(R.id.contact_info_options_mute_date);
        mBackgroundImage = (ImageView) view.findViewById(R.id.contact_info_options_background_image_image);
        mBackgroundImageButton = (LinearLayout) view.findViewById(R.id.contact_info_options_background_image_button);
        mBlockContactSwitch = (SwitchCompat) view.findViewById(R.id.contact_info_block_contact_switch);
        mSaveMedia = (SwitchCompat) view.findViewById(R.id.contact_info_options_save_incoming_media_switch);
        mRecentLocations = (RelativeLayout) view.findViewById(R.id.contact_info_recent_location_button);
        mRecentLocationsNumber = (TextView) view.findViewById(R.id.contact_info_recent_location_count);
        mBlockContact = (LinearLayout) view.findViewById(R.id.contact_info_options_block_contact);
        // Every setup step writes to the views found above, so the views must be bound before this
        // call.
        loadDataDependentComponents();
    }

    private void loadDataDependentComponents() {
        // The block and mute states are set before setupButtonListeners attaches listeners, so the
        // first setChecked on the mute switch does not open the mute dialog.
        setupBlockCheckedState();
        invalidateMuteComponents();
        setupBackgroundImage();
        setupButtonListeners();
        setupChatType();
        setupSaveMediaSwitchState();
        // On recreation, initLoader reuses a loader with the same id and delivers its last result
        // instead of starting a new query.
        getLoaderManager().initLoader(MESSAGES_COUNT_LOADER,null,this);
        getLoaderManager().initLoader(STARRED_MESSAGES_COUNT,null,this);
        getLoaderManager().initLoader(RECENT_LOCATIONS_COUNT,null,this);
    }

    private void setupBlockCheckedState() {
        // Only the first buddy phone's blocked flag is checked; otherwise the switch keeps its
        // inflated state.
        if(mContact != null){
            Phone firstBuddyPhone = mContact.getFirstBuddyPhone();
            if(firstBuddyPhone != null && firstBuddyPhone.isBlocked()){
                mBlockContactSwitch.setChecked(true);
            }
        }
    }

    /**
     * Starts CallbackActivity with the destination number in the "DST_NUM" extra.
     */
    private static void vippieCallback(String destNumber, Context context) {
        final Intent callback = new Intent(context, CallbackActivity.class);
        callback.putExtra("DST_NUM", destNumber);
        context.startActivity(callback);
    }

    private void setupButtonListeners() {
        mCallback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the first phone from the contact's collection, so it needs a non-null
                // mContact with at least one phone.
                vippieCallback(mContact.getPhones().iterator().next().getNumber(),getActivity());
            }
        });
        mMediaLinkAndDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onClickMediaLinksDocs();
            }
        });
        mPersonalDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onClickPersonalDetails();
            }
        });
        mStarredMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 onClickStarredMessages();
            }
        });
        mCustomNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickCustomNotifications();
            }
        });
        // Checking opens the mute dialog. Unchecking clears the mute, saves it and refreshes the
        // date label.
        mSwitchCompatMute.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    createMuteDialog();
                }else{
                    mPolicy.resetMute();
                    mPolicy.save();
                    invalidateMuteComponents();
                }
            }
        });
        mBackgroundImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] perms = {Manifest.permission.READ_PHONE_STATE};
                // With the permission granted, the chooser opens at once; otherwise
                // EasyPermissions asks with request code 8, and onPermissionsGranted opens the
                // chooser later.
                if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                    // Already have permission
                    onClickBackgroundImage();
                } else {
                    // Do not have permissions, request them now
                    EasyPermissions.requestPermissions(PolicyOptionsChatFragment.this, "We require Camera Permission.",8,perms);
                }
            }
        });

        // A click listener, not a checked-change listener, so the programmatic setChecked in
        // setupBlockCheckedState sends no request.
        mBlockContactSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thread uses the application context, which outlives the activity.
                final Context context = getContext().getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Read after the click has toggled the switch, so this is the requested
                        // new block state.
                        Boolean checked = mBlockContactSwitch.isChecked();

                        BlockHttpAction action = new BlockHttpAction(checked, mContact.getFirstBuddyPhone().getLogin());
                        HttpActionResponse response = HttpRequestTask.execute(context, action);
                        // The local contact is changed only on an OK status; otherwise nothing is
                        // written locally.
                        if (response.getStatus() == HttpActionResponse.Status.OK) {
                            BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
                            ContactOperations contactOperations = ContactOperations.updateExistingContact(context, mContact.getBuddyRawId(), batchOperation);
                            contactOperations.updateBlockPhone(mContact.getFirstBuddyPhone(), checked, mContact);
                            // The block change queued in the batch is applied by this single
                            // execute.
                            batchOperation.execute();
                        }
                    }
                }).start();
            }
        });

        mSaveMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onCheckedSaveIncomingMedia(isChecked);
            }
        });
        mRecentLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRecentLocations();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then calls back onPermissionsGranted or onPermissionsDenied on this
        // fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only one permission request is made here, so any grant opens the wallpaper chooser.
        onClickBackgroundImage();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When the user has chosen not to be asked again, a dialog leading to the app settings is
        // shown instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    private void createMuteDialog() {
        // The dialog's result is handled in the listener below rather than through
        // onActivityResult.
        final MuteDialogFragment mMuteDialog = new MuteDialogFragment();
        mMuteDialog.setOnMuteDialogClickListener(new MuteDialogFragment.OnMuteDialogClickListener() {
            @Override
            public void onButtonClick(int which) {
                // Starts from now. For example, period 1 chosen on Monday at 10:00 gives the next
                // Monday at 10:00; period 0 adds 8 hours and period 2 adds one year. Any other
                // period leaves the date at now.
                Date muteDate = Calendar.getInstance().getTime();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        switch (mMuteDialog.getSelectedPeriod()) {
                            case 0:
                                muteDate = DateAndTimeFormater.appendDateHours(muteDate, 8);
                                break;
                            case 1:
                                muteDate = DateAndTimeFormater.appendDateDays(muteDate, 7);
                                break;
                            case 2:
                                muteDate = DateAndTimeFormater.appendDateYears(muteDate, 1);
                                break;
                        }
                        // The period id is stored alongside the computed end date.
                        mPolicy.setMutePeriodId(mMuteDialog.getSelectedPeriod());
                        mPolicy.setMuteDate(muteDate);
                        mPolicy.setShowNotifications(mMuteDialog.isShowNotifications());
                        mPolicy.save();
                        // falls through to refresh the mute views
                    case DialogInterface.BUTTON_NEGATIVE:
                        // On cancel this resets the switch from the stored policy, turning it back
                        // off when no valid mute exists.
                        invalidateMuteComponents();
                        break;
                }
            }
        });
        mMuteDialog.show(getChildFragmentManager(), MUTE_DIALOG_TAG);
    }

    private void onClickBackgroundImage() {
        final WallpaperChooserBottomDialog chooserDialog = new WallpaperChooserBottomDialog();
        chooserDialog.setArguments(getWallpaperChooserBundle());
        // The target lets the chooser send its result to onActivityResult with request code 0.
        chooserDialog.setTargetFragment(this, DIALOG_FRAGMENT_REQUEST_CODE);
        // Shown with a fixed tag so onAttach can find it again.
        chooserDialog.show(getActivity().getSupportFragmentManager(), "WallpaperChooserBottomDialog");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // reattach WallpaperChooserBottomDialog after reattaching fragment
        final WallpaperChooserBottomDialog chooserDialog = (WallpaperChooserBottomDialog) getFragmentManager().findFragmentByTag("WallpaperChooserBottomDialog");
        // After recreation the dialog survives but still targets the old fragment instance, so the
        // target is set again.
        if (chooserDialog != null) {
            chooserDialog.setTargetFragment(this, DIALOG_FRAGMENT_REQUEST_CODE);
        }
    }

    private Bundle getWallpaperChooserBundle() {
        final Bundle arguments = new Bundle();
        // The chooser gets the same login and chat-type values, so it addresses the same Policy
        // record.
        Policy.FetchValues.addPolicyFetchValues(arguments, getPolicyFetchValues());
        return arguments;
    }

    private void invalidateMuteComponents() {
        // When the mute is valid, the end date is shown as a single line and the switch is
        // checked; otherwise the label is hidden and the switch is unchecked.
        if(mPolicy.isMuteEnabledAndValidate()) {
            CharSequence muteDate = DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getActivity(), mPolicy.getMuteDate());
            mMuteDate.setText(muteDate);
            mMuteDate.setVisibility(View.VISIBLE);
            setMuteSwitchChecked(true);
        }else{
            mMuteDate.setVisibility(View.GONE);
            setMuteSwitchChecked(false);
        }
    }

    private void setupSaveMediaSwitchState() {
        // Reads a freshly fetched Policy rather than mPolicy.
        mSaveMedia.setChecked(getPolicy().enableSaveIncomingMedia());
    }

    private void setMuteSwitchChecked(boolean isChecked){
        mSwitchCompatMute.setChecked(isChecked);
    }

    /**
     * Creates a new repository on each call and returns the record keyed by the login and
     * chat-type values.
     */
    private Policy getPolicy() {
        final Policy.FetchValues values = getPolicyFetchValues();
        final PoliciesRepository policiesRepository = new PoliciesRepository();
        return policiesRepository.fetch(values);
    }

    private  void onClickCustomNotifications() {
        final Intent intent = new Intent(getActivity(), CustomNotificationsActivity.class);
        Policy.FetchValues.addPolicyFetchValues(intent, getPolicyFetchValues());
        // Uses the contact name in a one-to-one chat and the group name otherwise.
        String displayName = mContact == null ? groupChatThreadData.getName() : mContact.getDisplayName();
        intent.putExtra("EXTRA_NAME", displayName);
        getActivity().startActivity(intent);
    }

    private void onClickStarredMessages() {
        final Intent intent = new Intent(getActivity(), StarredMessagesActivity.class);
        intent.putExtra(KEY_NUMBER, mNumber);
        // The ChatType enum is sent as a Serializable extra.
        intent.putExtra("chattype", getChatType());
        getActivity().startActivity(intent);
    }

    private void onClickMediaLinksDocs() {
        final Intent intent = new Intent(getActivity(), GalleryActivity.class);
        intent.putExtra("contactnumber", mNumber);
        intent.putExtra("chattype", getChatType());
        getActivity().startActivity(intent);
    }
    private void onClickRecentLocations(){
        final Intent intent = new Intent(getActivity(), MapActivityMultiMarkers.class);
        intent.putExtra("contactnumber", mNumber);
        intent.putExtra("chattype", getChatType());
        getActivity().startActivity(intent);
    }

    private void onCheckedSaveIncomingMedia(boolean isChecked) {
        // Writes through a freshly fetched Policy rather than mPolicy.
        final Policy policy = getPolicy();
        policy.setSaveIncomingMedia(isChecked);
        policy.save();
    }

    /**
     * Zero shows the "none" string; any other count is shown as a number, for example 5 as "5".
     */
    protected void setMediaLinksAndDocsCount(int count){
        if(count==0){
            mMediaLinksDocsNumber.setText(R.string.contact_info_none);
        }else{
            mMediaLinksDocsNumber.setText(String.valueOf(count));
        }
    }
    protected void setStarredMessagesCount(int count){
        if(count==0){
            mMStarredMessagesNumber.setText(R.string.contact_info_none);
        }else{
            mMStarredMessagesNumber.setText(String.valueOf(count));
        }
    }
    protected void setRecentLocationsCount(int count){
        if(count==0){
            mRecentLocationsNumber.setText(R.string.contact_info_none);
        }else{
            mRecentLocationsNumber.setText(String.valueOf(count));
        }
    }

    private void onClickPersonalDetails() {
        final Intent intent = new Intent(getActivity(), PersonalDetailsActivity.class);
        PersonalDetailsActivity.setExtraLogin(intent, mLogin);
        getActivity().startActivity(intent);
    }

    private void setupChatType(){
        // A group chat hides the personal details and block rows and shows recent locations; a
        // one-to-one chat does the reverse.
        if(getChatType()== ChatType.GROUP_CHAT){
            mPersonalDetails.setVisibility(View.GONE);
            mRecentLocations.setVisibility(View.VISIBLE);
            mBlockContact.setVisibility(View.GONE);
        }else{
            mPersonalDetails.setVisibility(View.VISIBLE);
            mRecentLocations.setVisibility(View.GONE);
            mBlockContact.setVisibility(View.VISIBLE);
        }
    }

    private Policy.FetchValues getPolicyFetchValues() {
        // The login comes first; the second value is 0 for a free chat and 1 for a group chat.
        if(getChatType()== ChatType.FREE_CHAT){
            return new Policy.FetchValues(mLogin,0);
        }else{
            return new Policy.FetchValues(mLogin,1);
        }

    }

    private void setupBackgroundImage() {
        final String uri = getPolicy().getBackgroundImage();
        // After the wallpaper is cleared, an empty string is passed to the image loader.
        AppImageLoader.getInstance().displayImage(uri, mBackgroundImage, AppImageLoader.OPTIONS_POLICY_THUMB_WALLPAPER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 0 stores the URI from "extra_uri" as the new wallpaper, code 1 clears it to
        // an empty string, and other codes change nothing.
        if (requestCode == DIALOG_FRAGMENT_REQUEST_CODE) {
            switch (resultCode) {
                case 0:
                    final Uri uri = data.getParcelableExtra("extra_uri");
                    mPolicy.setBackgroundImage(uri.toString(), true);
                    mPolicy.save();
                    setupBackgroundImage();
                    break;
                case 1:
                    mPolicy.setBackgroundImage("", true);
                    mPolicy.save();
                    setupBackgroundImage();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id){
            case MESSAGES_COUNT_LOADER:
                return new CursorLoader(getActivity(),EventsContract.Message.CONTENT_URI,PROJECTION,IMAGE_AND_DOCS_SELECTIONS, new String[]{mNumber},null);
            case STARRED_MESSAGES_COUNT:
                return new CursorLoader(getActivity(),EventsContract.Message.CONTENT_URI,PROJECTION,STARRED_MESSAGES_SELECTION,new String[]{mNumber},null);
            case RECENT_LOCATIONS_COUNT:
                return new CursorLoader(getActivity(),EventsContract.Message.CONTENT_URI,PROJECTION,RECENT_LOCATIONS_SELECTION,new String[]{mNumber},null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
       switch (loader.getId()){
           case MESSAGES_COUNT_LOADER:
               // An empty cursor makes moveToFirst return false and leaves the label untouched.
               if(data.moveToFirst()){
                   setMediaLinksAndDocsCount(data.getInt(0));
               }
               break;
           case STARRED_MESSAGES_COUNT:
               if(data.moveToFirst()){
                   setStarredMessagesCount(data.getInt(0));
               }
               break;
           case RECENT_LOCATIONS_COUNT:
               if(data.moveToFirst()){
                   setRecentLocationsCount(data.getInt(0));
               }
               break;
       }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
