/*
 * A fragment that shows a group chat's details and lets the user act on them: subject, creation
 * date and owner, avatar, and a member list fed by GroupChatMembersAdapter. Thread data arrives
 * through the arguments bundle or setData. setData runs determineMode, which calls setMode and
 * then updateView, so admin or normal mode decides which controls and dialog options appear. User
 * actions such as adding members, leaving, editing the subject and changing admins or members go
 * to the host activity through IGroupChatInfoListener, which onAttach takes from the context.
 * Scrolling the AppBarLayout swaps a collapsing header for a toolbar header. After a contact is
 * added, a broadcast receiver reloads the group once contact sync reports success.
 */
package unique.packagename.messages.groupchat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.action.GcJoinConferenceCancelRequestAction;
import unique.packagename.messages.groupchat.widget.GroupChatMembersAdapter;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.ActionBarView;
import unique.packagename.widget.CollapseActionBarView;
import unique.packagename.widget.PolicyOptionsGroupChatFragment;

/**
 * Implements OnOffsetChangedListener so that setupToolbarAndAppBarLayout can register this
 * fragment with the app bar and swap the two headers as the bar collapses.
 */
public class GroupChatInfoFragment extends VippieFragment implements AppBarLayout.OnOffsetChangedListener
{

    public static final String TAG = "GroupChatInfoFragment";
    /**
     * Bundle key under which newInstance stores the parcelable thread data and from which
     * onCreateView reads it back.
     */
    protected static final String EXTRA_GROUP_CHAT_DATA = "gcdata";
    /**
     * The group currently shown. setData replaces it, and setSubject writes an edited subject back
     * into it, so it must be non-null before the view is built.
     */
    public GroupChatThreadData groupChatData;
    protected TextView mGroupDate;
    protected ImageView mAddMemberIcon;
    protected LinearLayout mLeaveButton;
    protected RecyclerView mListView;
    /**
     * UNKNOWN_MODE only lasts until setMode first runs, which happens from determineMode or
     * setupLeaveGroupOption. Only ADMIN_MODE makes isAdminMode and isAdmin return true.
     */
    protected static final int UNKNOWN_MODE = -1;
    protected static final int NORMAL_MODE = 0;
    protected static final int ADMIN_MODE = 1;
    private CollapseActionBarView collapsingHeaderView;
    private IGroupChatInfoListener mGroupChatInfoListener;
    private TextView mParticipants;
    private TextView mNotParticipant;
    private TextView mSetSubject;
    /**
     * Owner display name used by setGroupDate. setData assigns it before prepareAndSetDate so the
     * "created by" text includes it.
     */
    private String mOwner;
    private RelativeLayout mTitleMembersContainer;
    private PolicyOptionsGroupChatFragment mPolicyOptionsFragment;
    private ImageView mAvatar;
    private PhoneBookActionsHandler mPhoneBookActionsHandler;
    protected GroupChatMembersAdapter mGroupChatMembersAdapter;
    /**
     * Non-null while a contact-sync receiver is still registered, which lets onDestroy know
     * whether it must unregister it.
     */
    private BroadcastReceiver syncActionsReceiver;
    private ActionBarView toolbarHeaderView;

    /**
     * True while the toolbar header is hidden. Flipping it on each swap means onOffsetChanged
     * changes visibility only when the scroll crosses the threshold, not on every offset callback.
     */
    private boolean isHideToolbarView = false;
    private int mMode = UNKNOWN_MODE;

    /**
     * Puts the data in the fragment arguments rather than a field, so the platform can restore it
     * when it recreates the fragment.
     */
    public static GroupChatInfoFragment newInstance(GroupChatThreadData groupChatData) {
        GroupChatInfoFragment fragment = new GroupChatInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_GROUP_CHAT_DATA,groupChatData);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Read on every view creation. Without arguments, groupChatData keeps whatever an earlier
        // setData stored.
        if(getArguments() != null) {
            groupChatData = getArguments().getParcelable(EXTRA_GROUP_CHAT_DATA);
        }

        View view = inflater.inflate(getContentLayoutId(), container, false);

        // A GridLayoutManager with a single span lays the members out as a plain vertical list.
        GridLayoutManager  layoutManager = new GridLayoutManager(getActivity(), 1);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mListView = (RecyclerView) view.findViewById(R.id.gc_drawer_list);
        mListView.setLayoutManager(layoutManager);
        mListView.setHasFixedSize(false);
        getActivity().registerForContextMenu(mListView);

        mAddMemberIcon = (ImageView) view.findViewById(R.id.gc_add_member_icon);
        mLeaveButton = (LinearLayout) view.findViewById(R.id.gc_leave_btn_container);
        mTitleMembersContainer = (RelativeLayout) view.findViewById(R.id.gc_members_layout);
        mParticipants = (TextView) view.findViewById(R.id.gc_participants_text);
        mNotParticipant = (TextView) view.findViewById(R.id.gc_not_participant);
        collapsingHeaderView = (CollapseActionBarView) view.findViewById(R.id.float_header_view);
        toolbarHeaderView = (ActionBarView) view.findViewById(R.id.toolbar_header_view);

        // The toolbar header may be absent from the inflated layout, so every later use of it is
        // guarded by a null check.
        if(toolbarHeaderView != null){
            toolbarHeaderView.hideBackBtn();
        }

        // When hosted by GroupChatInfoActivity, the subject and date go into the collapsing
        // header's title and subtitle views. Otherwise they go into the layout's own text views.
        // Either way, mSetSubject later receives the edit-subject click listener.
        if(getActivity() instanceof GroupChatInfoActivity) {
            mSetSubject = collapsingHeaderView.getTittleView();
            mGroupDate = collapsingHeaderView.getSubTittleView();
        } else {
            mSetSubject = (TextView)view.findViewById(R.id.gc_subject_edit);
            mGroupDate = (TextView) view.findViewById(R.id.gc_group_date);
        }

        mAvatar = (ImageView) view.findViewById(R.id.avatar_image);
        // Opens the photo change dialog. setupLeaveGroupOption removes this listener for groups
        // the user left or that were deleted.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoChangeDialogFragment photoDialog = PhotoChangeDialogFragment
                        .newInstance(true);
                photoDialog.show(getActivity().getSupportFragmentManager(), "photoChange");
            }
        });

        // displayAvatar reads groupChatData.getPhotoPath(), so the data must already be set by the
        // arguments or an earlier setData.
        displayAvatar();

        mAddMemberIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mGroupChatInfoListener != null) {
                    mGroupChatInfoListener.onAddMembers();
                }
            }
        });

        mLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupChatInfoListener != null) {
                    mGroupChatInfoListener.onLeaveGroup();
                }
            }
        });

        // The adapter must exist before setData, which hands it the member data.
        setUpAdapter();

        // Without data the fragment stays in UNKNOWN_MODE until setData is called later.
        if(groupChatData != null) {
            setData(groupChatData);
        }

        setupToolbarAndAppBarLayout(view);

        // Runs after setData so the policy fragment is created with the current groupChatData.
        initInfoOptions();

        return view;
    }

    /**
     * The policy options fragment is added only under GroupChatInfoActivity and only once per
     * instance. The null check stops a repeated onCreateView from replacing it again.
     */
    protected void initInfoOptions(){
        if (mPolicyOptionsFragment == null && getActivity() instanceof GroupChatInfoActivity){
            mPolicyOptionsFragment = PolicyOptionsGroupChatFragment.newInstance(groupChatData);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_policy_fragment, mPolicyOptionsFragment);
            transaction.commit();
        }
    }

    /**
     * Only InnerActivity hosts get the layout toolbar as their action bar with up navigation. The
     * offset listener is added for every host, so any layout used here must contain R.id.appbar.
     */
    protected void setupToolbarAndAppBarLayout(View view){
        if(getActivity() instanceof InnerActivity) {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            ((InnerActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((InnerActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        ((AppBarLayout)view.findViewById(R.id.appbar)).addOnOffsetChangedListener(this);
    }

    /**
     * Switches to the view for a group the user is no longer in. It hides the leave button and
     * members header, shows the not-participant label and forces NORMAL_MODE. The click listeners
     * are cleared after setMode because setMode calls updateView, which installs the subject
     * listener again.
     */
    void setupLeaveGroupOption() {
        mLeaveButton.setVisibility(View.GONE);
        mTitleMembersContainer.setVisibility(View.GONE);
        mNotParticipant.setVisibility(View.VISIBLE);
        setMode(NORMAL_MODE);
        mAvatar.setOnClickListener(null);
        mSetSubject.setOnClickListener(null);
    }

    /**
     * The subject is made visible and editable by click in every mode. Only the add-member icon
     * depends on admin mode.
     */
    private void updateView() {
        mSetSubject.setVisibility(View.VISIBLE);

        mSetSubject.setOnClickListener(getSubjectContainerListener());

        updateAddMember();
    }

    /**
     * INVISIBLE, not GONE, keeps the icon's space in the layout for non-admins.
     */
    protected void updateAddMember(){
        if (isAdminMode()) {
            mAddMemberIcon.setVisibility(View.VISIBLE);
        } else {
            mAddMemberIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Works out how far the bar has collapsed. With a scroll range of 400, an offset of -380 gives
     * 0.95, which shows the toolbar header if it is hidden. An offset of -200 gives 0.5, which
     * restores the collapsing header if the toolbar header is showing.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        int heightAppBar = appBarLayout.getTotalScrollRange();
        float currentScrollPercentage = Float.valueOf(Math.abs(verticalOffset)) / heightAppBar;

        if((currentScrollPercentage >= 0.9f) && isHideToolbarView) {

            toolbarHeaderView.setVisibility(View.VISIBLE);
            collapsingHeaderView.setVisibility(View.GONE);
            isHideToolbarView = !isHideToolbarView;

        } else if ((currentScrollPercentage < 0.9) && !isHideToolbarView) {

            toolbarHeaderView.setVisibility(View.GONE);
            collapsingHeaderView.setVisibility(View.VISIBLE);
            isHideToolbarView = !isHideToolbarView;
        }
    }

    /**
     * Same test as isAdmin: true only after setMode received ADMIN_MODE.
     */
    public boolean isAdminMode() {
        return mMode == ADMIN_MODE;
    }

    /**
     * Connects the member list to this fragment. Count changes update the participants label, and
     * a tap on a member opens that member's options dialog.
     */
    protected GroupChatMembersAdapter.IAdapterListener getAdapterListener() {
        return new GroupChatMembersAdapter.IAdapterListener() {

            @Override
            public void onUserCountChanged(int count) {
                setParticipantsCount(count);
            }

            @Override
            public void onUserClick(GroupChatMemberData data) {
                showUserProfileDialog(data);
            }
        };
    }

    /**
     * Taps on the user's own entry are ignored, found by comparing the member login with the
     * username from settings. The dialog's options depend on the thread data, the current mode and
     * the tapped member.
     */
    private void showUserProfileDialog(GroupChatMemberData member) {
        if (!member.getLogin().equals(VippieApplication.getSettings().getUserName())) {
            UserOptionsAdapter profileDialogAdapter = new UserOptionsAdapter(groupChatData, isAdminMode(), member);
            new AlertDialog.Builder(getActivity())
                    .setAdapter(profileDialogAdapter, getUserOptionsListener(profileDialogAdapter, member))
                    .show();
        }
    }

    /**
     * Adapter items are string resource IDs, so the switch maps the tapped row straight to its
     * action. Message opens a chat with a SipUri built from the member login. Call places an
     * outgoing call to the formatted URI. Cancel sends the conference-cancel request on an
     * HttpRequestAsyncTask. The admin and kick choices are forwarded to the host listener.
     */
    @NonNull
    private DialogInterface.OnClickListener getUserOptionsListener(final UserOptionsAdapter adapter, final GroupChatMemberData contact) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch ((Integer) adapter.getItem(which)) {
                    case R.string.gc_add_to_contacts:
                        addToContacts(contact);
                        break;
                    case R.string.gc_view_profile:
                        showContactDetails(contact);
                        break;
                    case R.string.gc_message:
                        SipUri destinationUri = new SipUri(contact.getLogin(), null, contact.getDisplayName(), null);
                        Intent intent = MessagesFragmentActivity.newInstance(getActivity(), destinationUri, null);
                        getActivity().startActivity(intent);
                        break;
                    case R.string.gc_call:
                        CallActivity.makeOutgoingCall(getActivity(), new SipUri(contact.getLogin(), ""
                                , contact.getDisplayName(), "").buildFormattedUri(), false);
                        break;
                    case R.string.gc_call_cancel:
                        new HttpRequestAsyncTask(getActivity())
                                .execute(new GcJoinConferenceCancelRequestAction(groupChatData, contact));
                        break;
                    case R.string.gc_make_admin:
                        mGroupChatInfoListener.onAddAdmin(contact);
                        break;
                    case R.string.gc_remove_admin:
                        mGroupChatInfoListener.onDelAdmin(contact);
                        break;
                    case R.string.gc_kick:
                        mGroupChatInfoListener.onRemoveMember(contact);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The handler is kept so onActivityResult can pass the contact-add result back to it.
     */
    private void addToContacts(GroupChatMemberData contact) {
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction()
                .setData(contact.getDisplayName(), null).perform(this);
    }

    /**
     * Looks the member up as a phone number by login, then opens ContactInfoActivity with the
     * found contact's ID and the member's display name.
     */
    private void showContactDetails(GroupChatMemberData contact) {
        Contact c = ContactsDAOProvider.getProvider().fetchByPhoneNumber(contact.getLogin(),
                false);
        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", c.getId());
        intent.putExtra("EXTRA_NOT_A_CONTACT_NUMBER", contact.getDisplayName());
        getActivity().startActivity(intent);
    }

    /**
     * Builds the subject edit dialog. OK stays disabled while the field is empty, so this dialog
     * cannot submit an empty subject. On OK the subject is applied locally first, then reported to
     * the host listener.
     */
    private View.OnClickListener getSubjectContainerListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PasswordDialogTheme);
                builder.setTitle(R.string.gc_dialog_title);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String subject = ((EditText) (((AlertDialog) dialog).findViewById(R.id.gc_subject_edit))).getText().toString();
                        setSubject(subject);
                        if (mGroupChatInfoListener != null) {
                            mGroupChatInfoListener.onSubjectChange(subject);
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.setView(R.layout.subject_groupchat_dialog);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // AlertDialog buttons exist only once the dialog is shown, so disabling OK must
                // come after show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                // The view set through setView is inflated by show(), so the field can be found
                // only from this point.
                EditText editText = (EditText) dialog.findViewById(R.id.gc_subject_edit);
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Re-evaluated after every edit. For example, typing one letter enables
                        // OK, and deleting it disables OK again.
                        if (TextUtils.isEmpty(s)) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }
                });
            }
        };
    }

    /**
     * Creates the adapter in INFO_MODE and sets its listener before attaching it to the list, so
     * the first count and click callbacks already reach this fragment.
     */
    protected void setUpAdapter() {
        mGroupChatMembersAdapter = new GroupChatMembersAdapter(getActivity(), GroupChatMembersAdapter.TypeMode.INFO_MODE);
        mGroupChatMembersAdapter.setAdapterListener(getAdapterListener());
        mListView.setAdapter(mGroupChatMembersAdapter);
    }

    /**
     * ADMIN_MODE is chosen only when a member's login matches the settings username and that
     * member is an admin. If the user is not found or is not an admin, the mode is NORMAL_MODE.
     * Both paths end in setMode, so updateView always runs.
     */
    protected void determineMode(GroupChatThreadData data) {
        for (GroupChatMemberData member : data.getMembers()) {
            if (member.getLogin().equals(VippieApplication.getSettings().getUserName())) {
                if (member.isAdmin()) {
                    setMode(ADMIN_MODE);
                    return;
                }
            }
        }
        setMode(NORMAL_MODE);
    }

    /**
     * Every mode change refreshes the subject and add-member controls right away.
     */
    protected void setMode(int mode) {
        mMode = mode;
        updateView();
    }

    /**
     * The count is inserted as a string into the participants format resource. For example, a
     * count of 5 fills the resource's placeholder with "5". A context is needed, so the fragment
     * must be attached.
     */
    public void setParticipantsCount(int count) {
        String participants = String.format(getContext().getString(R.string.gc_settings_participants),
                String.valueOf(count));
        mParticipants.setText(participants);
    }

    /**
     * Nothing happens for a null or empty timestamp. A 'T' between date and time becomes a space
     * before the value is parsed as UTC. A parse failure is only logged, and the date text stays
     * as it was.
     */
    private void prepareAndSetDate(String date) {
        if (!TextUtils.isEmpty(date)) {
            try {
                setGroupDate(DateAndTimeFormater.formatDateAsDateAndTime(getContext(),
                        DateAndTimeFormater.parseToDateFromUTC(date.replace("T", " "))));

            } catch (ParseException e1) {
                Log.e("Error with preparing group chat date:" + e1.getMessage());
            }
        }
    }

    /**
     * Formats in two steps: first the date into the created text, then that text and mOwner into
     * the created-by line. Both headers get the same subtitle, but only when the toolbar header
     * exists.
     */
    private void setGroupDate(String date) {
        String createdText = String.format(getContext().getString(R.string.gc_settings_date), date);
        String createdBy = String.format(getContext().getString(R.string.gc_created_by), createdText, mOwner);

        mGroupDate.setText(createdBy);

        if(toolbarHeaderView != null) {
            toolbarHeaderView.bindSubtitle(createdBy);
            collapsingHeaderView.bindSubtitle(createdBy);
        }
    }

    /**
     * The host context must implement IGroupChatInfoListener. If it does not, the cast failure is
     * rethrown with a message naming the context, and the attach fails.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mGroupChatInfoListener = (IGroupChatInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IGroupChatInfoListener");
        }
    }

    @Override
    public String getName(Context context) {
        return "";
    }

    /**
     * The data is always stored, but the view work is skipped until the fragment is added, because
     * it touches views and the context. determineMode runs before setSubject so the empty-subject
     * hint reflects admin mode. A LEFT or DELETED status finally overrides the mode set earlier.
     * The null check is needed because a switch on a null enum throws.
     */
    public void setData(GroupChatThreadData data) {
        this.groupChatData = data;
        if (!isAdded()) {
            return;
        }

        determineMode(data);
        mGroupChatMembersAdapter.setData(data);

        setSubject(data.getSubject());
        mOwner = data.getOwnerDisplayName();

        prepareAndSetDate(data.getTimeStamp());

        if (data.getStatus() != null) {
            switch (data.getStatus()) {
                case LEFT:
                case DELETED:
                    setupLeaveGroupOption();
                    break;
            }
        }
    }

    /**
     * Writes the subject into groupChatData first so the data matches what is shown. For an empty
     * subject, admins see a prompt to set one and others see a no-subject hint, and both headers
     * are cleared.
     */
    public void setSubject(String subject) {
        groupChatData.setSubject(subject);
        if (TextUtils.isEmpty(subject)) {
            mSetSubject.setHint(isAdminMode() ? R.string.gc_settings_setup_subject
                    : R.string.gc_settings_no_subject);
            mSetSubject.setText("");
            if(toolbarHeaderView != null) {
                collapsingHeaderView.bindTitle("");
                toolbarHeaderView.bindTittle("");
            }
        } else {
            mSetSubject.setText(subject);
            if(toolbarHeaderView != null) {
                collapsingHeaderView.bindTitle(subject);
                toolbarHeaderView.bindTittle(subject);
            }
        }
    }

    /**
     * Refreshes the member list from the adapter's current data.
     */
    public void notifyDataSetChanged() {
        mGroupChatMembersAdapter.notifyDataSetChanged();
    }

    /**
     * Detaches the adapter's listener so member count and click callbacks stop reaching this
     * fragment.
     */
    public void dispose() {
        mGroupChatMembersAdapter.setAdapterListener(null);
    }

    /**
     * Protected so a subclass can supply another layout. That layout must still contain every view
     * that onCreateView looks up.
     */
    protected int getContentLayoutId() {
        return R.layout.group_chat_drawer_for_info_group;
    }

    public boolean isAdmin() {
        return mMode == ADMIN_MODE;
    }

    /**
     * Loads the group photo into the avatar using the group thumbnail options, and into the
     * toolbar header too when that header exists.
     */
    protected void displayAvatar() {
        AppImageLoader.getInstance().displayImage(groupChatData.getPhotoPath(), mAvatar,
                AppImageLoader.OPTIONS_GC_THUMB_PHOTO);
        if(toolbarHeaderView != null) {
            toolbarHeaderView.bindAvatar(groupChatData.getPhotoPath(), true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Acts only if an add-contact action was started from this fragment. After a successful add,
     * it registers for the contact-sync broadcast before passing the result to the handler. The
     * handler receives the result for any request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mPhoneBookActionsHandler != null){
            if (requestCode == PhoneBookActionsHandler.REQUEST_CONTACT_ADD) {
                if (resultCode == Activity.RESULT_OK) {
                    syncActionsReceiver = getContactsSyncBroadcastReceiver();
                    getActivity().registerReceiver(syncActionsReceiver,
                            new IntentFilter("com.dalromex.whizxpress.CONTACTS_SYNC"));
                }
            }

            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * On an "ok" extra, reloads the group by ID and applies it through setData. The receiver then
     * unregisters itself and clears the field so that onDestroy does not unregister it a second
     * time. Any other value leaves it listening.
     */
    private BroadcastReceiver getContactsSyncBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra("com.dalromex.whizxpress.CONTACTS_SYNC");
                if (extra.equals("ok")) {
                    setData(GroupEntityImpl.getInstance().fetchGroup(getContext(), groupChatData.getGcId()));
                    getActivity().unregisterReceiver(syncActionsReceiver);
                    syncActionsReceiver = null;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters a receiver whose sync never reported success.
        if (syncActionsReceiver != null) {
            getActivity().unregisterReceiver(syncActionsReceiver);
        }
    }

    /**
     * Callbacks the host activity must implement. The fragment raises them from the add, leave,
     * subject and member-option actions.
     */
    public interface IGroupChatInfoListener {
        void onRemoveMember(GroupChatMemberData contact);

        void onAddMembers();

        void onAddAdmin(GroupChatMemberData contact);

        void onDelAdmin(GroupChatMemberData contact);

        void onSubjectChange(final String text);

        void onLeaveGroup();
    }


    /**
     * Builds the options of the member dialog as string resource IDs. getView uses each ID as a
     * format string filled with the member's name.
     */
    static class UserOptionsAdapter extends BaseAdapter {

        private List<Integer> mOptions;

        private final GroupChatThreadData mGroupChatDataData;

        private GroupChatMemberData mMember;

        public UserOptionsAdapter(GroupChatThreadData data, boolean isAdmin, GroupChatMemberData member) {
            mOptions = new ArrayList<>();
            mGroupChatDataData = data;
            mMember = member;
            // The full option set applies only to another member while the group status is JOINED.
            // For example, an admin tapping a non-admin member who has a contact and a connection
            // status other than 100 gets view profile, message, call, make admin and kick.
            if (!member.getLogin().equals(GroupChatFragment.getVippieLogin()) && mGroupChatDataData.getStatus() == GroupChatMemberData.Status.JOINED) {
                //connection status 100: offer to cancel the call
                if(member.getConnectionStatus() == 100) {
                    mOptions.add(R.string.gc_call_cancel);
                }

                if (member.getContact() == null) {
                    mOptions.add(R.string.gc_add_to_contacts);
                } else {
                    mOptions.add(R.string.gc_view_profile);
                }
                mOptions.add(R.string.gc_message);

                mOptions.add(R.string.gc_call);

                if (isAdmin) {
                    mOptions.add(member.isAdmin() ? R.string.gc_remove_admin : R.string.gc_make_admin);
                    // Kick is left out when the member's login equals the registration number from
                    // settings.
                    if (!member.getLogin().equals(VippieApplication.getSettings().getRegistrationNumber())) {
                        mOptions.add(R.string.gc_kick);
                    }
                }
            } else {
                // Outside a joined group, or for the user's own entry, only the basic options
                // appear. The user's own entry gets just view profile, and other members get the
                // contact, message and call options with no admin actions.
                if (member.getLogin().equals(GroupChatFragment.getVippieLogin())) {
                    mOptions.add(R.string.gc_view_profile);
                } else {
                    if (member.getContact() == null) {
                        mOptions.add(R.string.gc_add_to_contacts);
                    } else {
                        mOptions.add(R.string.gc_view_profile);
                    }
                    mOptions.add(R.string.gc_message);
                    mOptions.add(R.string.gc_call);
                }
            }
        }

        @Override
        public int getCount() {
            return mOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every ID is 0. The dialog listener identifies rows through getItem, not this ID.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused instead of inflated again.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.gc_member_options_list_row, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.gc_member_option_item);
            int option = (Integer) getItem(position);

            // Kick is shown in red and every other option in black. The colour is set on every
            // call because a recycled row may still carry the red colour.
            if (option == R.string.gc_kick) {
                Log.d("GC OPTION set color red");
                textView.setTextColor(parent.getContext().getResources().getColor(R.color.vippie_red));
            } else {
                textView.setTextColor(parent.getContext().getResources().getColor(R.color.vippie_black));
            }

            // The linked contact's display name is preferred over the member's own display name
            // when filling the option's format string.
            if (mMember.getContact() != null) {
                textView.setText(parent.getContext().getString(option, mMember.getContact().getDisplayName()));
            } else {
                textView.setText(parent.getContext().getString(option, mMember.getDisplayName()));
            }

            return convertView;
        }
    }
}
