/*
 * Shows and edits the details of one group chat. It hosts a GroupChatInfoFragment and turns the
 * fragment's user actions into group chat notification events that are saved for processing. The
 * group is taken from a parcelable extra or, failing that, fetched by id through GroupEntityImpl;
 * without a group the screen closes. Once the fragment exists, a content observer on the group's
 * notification URI and a broadcast receiver for SIP INFO bodies keep mGroupChatData and the
 * fragment current. Both are registered in onCreate and removed in onDestroy.
 */
package unique.packagename.messages.groupchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.groupchat.dialog.GroupChatDialogProvider;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatInfoActivity extends InnerActivity implements PhotoChangeDialogFragment.OnPhotoActionChosen, GroupChatInfoFragment.IGroupChatInfoListener
{
    private static final String TAG = "GroupChatInfoActivity";

    /**
     * Request code for the contact picker; onActivityResult matches it to turn picked contacts
     * into an add-member event.
     */
    private static final int REQUEST_PICK_CONTACTS_FOR_ADD = 1;

    /**
     * Holds the group id, which onCreate uses to fetch the group when no parcelable group is
     * passed.
     */
    private static final String EXTRA_GC_ID = "extra_gc_id";

    private static final String EXTRA_GC = "extra_gc";

    private static final String JSON_ACTION = "action";

    /**
     * Replaced whenever the observer refetches the group, then handed to the fragment again
     * through setData, so the two stay in step.
     */
    GroupChatThreadData mGroupChatData;

    private GroupChatInfoFragment mFragment;

    /**
     * The Handler is created while the activity is being constructed, so onChange is delivered on
     * that thread's looper.
     */
    private ContentObserver mNotificationObserver = new NotificationContentObserver(new Handler());

    /** {@code BroadcastReceiver} receiving SIP INFO messages with group chat updates. */
    private BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
            String body = intent.getStringExtra("EXTRA_SIP_INFO_BODY");
            try {
                final JSONObject obj = new JSONObject(body);
                if(obj.has(JSON_ACTION)) { // Only messages carrying an 'action' key in the json's root are handled
                    // The group update and the fragment refresh are posted to the UI thread
                    // because the fragment's views change.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mGroupChatData.updateViaSipInfo(obj);
                            mFragment.setData(mGroupChatData);
                        }
                    });
                }
            } catch (JSONException e) {
                Log.w("GroupChatInfoActivity", "Cannot parse json media state changes");
            }
        }
    };

    /**
     * Carries only the id, so onCreate must fetch the group itself.
     */
    public static Intent newInstance(Context context, String gcId) {
        final Intent i = new Intent(context, GroupChatInfoActivity.class);
        i.putExtra(EXTRA_GC_ID, gcId);
        return i;
    }

    /**
     * Carries both the parcelable group and its id; onCreate prefers the parcelable and reads the
     * id only if the group is absent.
     */
    public static Intent newInstance(Context context, GroupChatThreadData groupChatData) {
        final Intent i = new Intent(context, GroupChatInfoActivity.class);
        i.putExtra(EXTRA_GC, groupChatData);
        i.putExtra(EXTRA_GC_ID, groupChatData.getGcId());
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mGroupChatData = getIntent().getParcelableExtra(EXTRA_GC);
        if (mGroupChatData == null) {
            String gcId = getIntent().getStringExtra(EXTRA_GC_ID);

            if (!TextUtils.isEmpty(gcId)) {
                IGroupEntity provider = GroupEntityImpl.getInstance();
                mGroupChatData =  provider.fetchGroup(getContext(), gcId);
            }
        }
        // super.onCreate is still called before finishing, because Android requires every onCreate
        // to call through to its super even when the activity closes at once.
        if (mGroupChatData == null) {
            super.onCreate(savedInstanceState);
            Toast.makeText(this, "Cannot open Group Chat", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The fragment is built before super.onCreate, so getFragment already returns it if it is
        // asked for during that call.
        mFragment = unique.packagename.messages.groupchat.GroupChatInfoFragment.newInstance(mGroupChatData);

        super.onCreate(savedInstanceState);

        // Builds the notification content URI with the group id appended; passing false means
        // changes on deeper paths under it do not trigger the observer.
        Uri.Builder builder = EventsContract.GroupChatNotification.CONTENT_URI.buildUpon();
        builder.appendPath(mGroupChatData.getGcId());
        getContentResolver().registerContentObserver(builder.build(), false, mNotificationObserver);

        registerReceiver(mMediaStateReceiver, new IntentFilter("com.dalromex.whizxpress.SIP_INFO_MSG"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);

        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, which happens when onCreate finished early.
        try {
            unregisterReceiver(mMediaStateReceiver);
        }catch (IllegalArgumentException ex){
            // receiver was not registered
        }
    }

    @Override
    public String getName() {
        return mGroupChatData.getSubject();
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onSubjectChange(String newSubject) {
        setActionBarTitle(newSubject);

        // The stored copy is fetched before saveGroup so the event pairs the new subject with the
        // subject as it was stored; saving first would make both the same.
        GroupChatThreadData gcData = GroupEntityImpl.getInstance().fetchGroup(GroupChatInfoActivity.this.getContext(), mGroupChatData.getGcId());
        GroupChatNotificationEventData data = GroupChatNotificationEventData.newSubjectChange(mGroupChatData.getGcId(), newSubject, gcData.getSubject());
        data.saveForProcessing(this);

        GroupEntityImpl.getInstance().saveGroup(GroupChatInfoActivity.this.getContext(), mGroupChatData.getGcId(), mGroupChatData);
    }

    private String getPhotoFilePath() {
        // Gives one avatar file per group, for example the avatars folder plus "abc.jpg" for gcId
        // "abc"; onCrop overwrites it and deletePhotoChosen removes it.
        return StorageUtils.getFolder("avatars/") + mGroupChatData.getGcId() + ".jpg";
    }

    @Override
    public void deletePhotoChosen() {
        String path = getPhotoFilePath();

        File file = new File(path);
        // The cache entry is evicted only when a file was deleted. The fragment is still redrawn,
        // and an avatar-removed event is always saved.
        if (file.exists()) {
            file.delete();
            AppImageLoader.getInstance().removeFromCache(getPhotoFilePath());
        }

        mFragment.displayAvatar();

        GroupChatNotificationEventData data = GroupChatNotificationEventData.newAvatarChange(mGroupChatData.getGcId(), false);
        data.saveForProcessing(this);
    }

    @Override
    public void onCrop(String filePath) {
        try {
            // Evicting after the copy makes displayAvatar load the new file instead of a cached
            // bitmap. On IOException the avatar is not redrawn and no event is saved.
            StorageUtils.copyFile(filePath, getPhotoFilePath());
            AppImageLoader.getInstance().removeFromCache(getPhotoFilePath());
            mFragment.displayAvatar();
            GroupChatNotificationEventData data = GroupChatNotificationEventData.newAvatarChange(mGroupChatData.getGcId(), true);
            data.saveForProcessing(this);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void onAddMembers() {
        // Opens the multi-contact picker restricted to buddies; the result arrives in
        // onActivityResult with REQUEST_PICK_CONTACTS_FOR_ADD.
        startActivityForResult(ContactsFragmentActivity.newMutliChooserContacts(this, ContactsFilter.BUDDY), REQUEST_PICK_CONTACTS_FOR_ADD);
    }

    @Override
    public void onRemoveMember(GroupChatMemberData memberData) {
        // Only the event is saved; the member list is refreshed when the observer sees a member
        // change.
        GroupChatNotificationEventData data = GroupChatNotificationEventData.newDelMember(mGroupChatData.getGcId(), memberData.getLogin(), memberData.getDisplayName());
        data.saveForProcessing(this);
    }

    @Override
    public void onLeaveGroup() {
        showLeaveDialog();
    }

    @Override
    public void onAddAdmin(GroupChatMemberData memberData) {
        GroupChatNotificationEventData data = GroupChatNotificationEventData.newAddAdmin(mGroupChatData.getGcId(), memberData.getLogin(), memberData.getDisplayName());
        data.saveForProcessing(this);
    }

    @Override
    public void onDelAdmin(GroupChatMemberData memberData) {
        GroupChatNotificationEventData data = GroupChatNotificationEventData.newDelAdmin(mGroupChatData.getGcId(), memberData.getLogin(), memberData.getDisplayName());
        data.saveForProcessing(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks produce no event.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_CONTACTS_FOR_ADD:
                    Collection<GroupChatMemberData> members = wrapPickedContacts(data);
                    GroupChatNotificationEventData notificationData = GroupChatNotificationEventData.newAddMember(mGroupChatData.getGcId(), members);
                    notificationData.saveForProcessing(this);
                    break;
            }
        }
    }

    /**
     * Members are keyed by login, so duplicates collapse. For example, two picked contacts whose
     * first buddy phone has login "x" yield one member with the later contact's display name.
     * Contacts without a buddy phone are skipped.
     */
    private Collection<GroupChatMemberData> wrapPickedContacts(Intent data) {
        ArrayList<Contact> contacts = data.getParcelableArrayListExtra("key_multiple_contacts_picked");

        Map<String, GroupChatMemberData> result = new HashMap<String, GroupChatMemberData>(contacts.size());
        for (Contact contact : contacts) {
            Phone phone = contact.getFirstBuddyPhone();
            if (phone != null) {
                // The third argument is left empty for newly added members.
                result.put(phone.getLogin(), GroupChatMemberData.newInstance(phone.getLogin(), contact.getDisplayName(), ""));
            }
        }
        return result.values();
    }

    /**
     * Only a positive answer saves a leave-group event; a negative answer does nothing.
     */
    private void showLeaveDialog() {
        GroupChatDialogProvider.getLeaveDialog(this, new GroupChatDialogProvider.DialogListener() {
            @Override
            public void onPositive(DialogInterface dialog, int which) {
                dialog.dismiss();

                GroupChatNotificationEventData data = GroupChatNotificationEventData.newLeaveGroup(mGroupChatData.getGcId());
                data.saveForProcessing(GroupChatInfoActivity.this);
            }


            @Override
            public void onNegative() {

            }
        }).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Turns change notifications on the group's notification URI into fragment updates; the
     * subtype and its data arrive as query parameters of the changed URI.
     */
    class NotificationContentObserver extends ContentObserver {
        NotificationContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String subtypeStr = uri.getQueryParameter("subtype");
            // Notifications without a subtype are ignored. valueOf needs the exact name of a
            // SubType constant.
            if (!TextUtils.isEmpty(subtypeStr)) {
                EventsContract.GroupChatNotification.SubType subtype = EventsContract.GroupChatNotification.SubType.valueOf(subtypeStr);
                switch (subtype) {
                    case SUBJECT_CHANGE:
                        // For a subject change, data2 carries the new subject, which is shown
                        // without refetching the group.
                        String newSubject = uri.getQueryParameter("data2");
                        mFragment.setSubject(newSubject);
                        break;
                    case PHOTO_CHANGE:
                        mFragment.displayAvatar();
                        break;
                    case ADD_ADMINS:
                    case ADD_MEMBER:
                    case JOIN_GROUP:
                    case DEL_ADMINS:
                    case DEL_MEMBER:
                        // Member and admin changes refetch the whole group from GroupEntityImpl
                        // and pass it to the fragment.
                        mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatData.getGcId());
                        mFragment.setData(mGroupChatData);
                        break;
                    case LEAVE_GROUP:
                        String uriValue = uri.getQueryParameter("data1");
                        // data1 equal to "me" means the local user left, so only the leave option
                        // is reset; anyone else leaving changes the member list and is refetched.
                        if (uriValue.equals("me")) {
                            mFragment.setupLeaveGroupOption();
                        } else {
                            mGroupChatData = GroupEntityImpl.getInstance().fetchGroup(getContext(), mGroupChatData.getGcId());
                            mFragment.setData(mGroupChatData);
                        }
                        break;
                    case DEL_YOU:
                        // Being removed by others gets the same fragment update as leaving
                        // oneself.
                        mFragment.setupLeaveGroupOption();
                        break;
                }
            }
        }
    }

}
