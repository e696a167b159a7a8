/*
 * Guides the user through creating a group chat. A multi-choice buddy picker comes first, and the
 * chosen contacts, together with the user, become the members of a new group thread whose subject
 * and avatar are then edited on a create screen. Confirming saves a create notification for
 * processing. A content observer, registered in onCreate and removed in onDestroy, waits for the
 * matching new group notification, opens the new chat's message thread and closes this screen.
 * Avatar changes are written to the thread's photo path and the image cache entry is dropped so
 * the new file is shown.
 */
package unique.packagename.messages.groupchat;

import android.app.ProgressDialog;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.groupchat.widget.GroupChatCreateFragment;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.StringUtils;
import unique.packagename.util.Utils;
import unique.packagename.util.imageloader.AppImageLoader;

public class GroupChatCreateActivity extends InnerActivity implements ContactsMultipleChoiceFragment.OnMultipleChoiceListener,
								 PhotoChangeDialogFragment.OnPhotoActionChosen, GroupChatInfoFragment.IGroupChatInfoListener, GroupChatCreateFragment.OnGroupChatCreateListener {

	private static final String TAG = "GroupChatCreateAct";
	private GroupChatThreadData mGroupChatData;	
	private ContentObserver mNotificationObserver;
	private GroupChatCreateFragment mCreateGCFragment;
	private ProgressDialog mProgressDialog;
	
	/**
	 * The Handler is made on the thread that builds the activity, so observer callbacks run on
	 * that thread's looper.
	 */
	public GroupChatCreateActivity() {
		mNotificationObserver = new NotificationContentObserver(new Handler());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Registration below uses notifyForDescendants true, so changes to any URI under the
		// notification content URI, including those with a path segment and query parameters,
		// reach the observer.
		mProgressDialog = new ProgressDialog(getContext());
		
		//START observing content changes
		getContext().getContentResolver().registerContentObserver(EventsContract.GroupChatNotification.CONTENT_URI,
																  true, mNotificationObserver);		
	}
	
	@Override
	public void onDestroy() {
		// Unregistering here matches the registration in onCreate, so no callbacks arrive after
		// the activity is destroyed.
		super.onDestroy();
		
		//STOP observing content changes
		getContext().getContentResolver().unregisterContentObserver(mNotificationObserver);		
	}

	/**
	 * The first screen offers only buddies and lets the user pick several; its result comes back
	 * through onContactsChosen.
	 */
	@Override
	public Fragment getFragment() {
		Fragment createGroupChatFragment = ContactsMultipleChoiceFragment.newInstance(ContactsFilter.BUDDY, 
																							   ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER);
		return createGroupChatFragment;
	}
	
	/**
	 * Members are keyed by login, so duplicates collapse; for example, three contacts, one without
	 * a buddy phone, give a map of three: the user plus two. A contact whose login equals the
	 * user's name replaces the user's own entry.
	 */
	private ConcurrentHashMap<String, GroupChatMemberData> wrapContactMembers(ArrayList<Contact> contacts) {
		ConcurrentHashMap<String, GroupChatMemberData> members = new ConcurrentHashMap<String, GroupChatMemberData>(contacts.size());
		//add our user as the first member
		//store ID as unique key
		members.put(VippieApplication.getSettings().getUserName(), 
					GroupChatMemberData.newInstance(VippieApplication.getSettings().getUserName(), 
												    VippieApplication.getSettings().getDisplayName(), ""));
		
		//add every contact that has a buddy phone, keyed by its login
		for (Contact contact : contacts) {
			final Phone buddyPhone = contact.getFirstBuddyPhone();
			if (buddyPhone != null) {
				members.put(buddyPhone.getLogin(), GroupChatMemberData.newInstance(buddyPhone.getLogin(), contact.getDisplayName(), ""));
			}
		}
		
		return members;
	}
	
	private void showProgressDialog(int stringId) {
		mProgressDialog.setMessage(getText(stringId));
		mProgressDialog.show();
	}
	
	/**
	 * Dismissing only when the dialog is showing means a finish with no dialog open does nothing
	 * here.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null &&
			mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onContactsChosen(ArrayList<Contact> contacts) {		
		// The current time in milliseconds, turned into a string, serves as the group id; every
		// other method that touches the avatar or subject needs mGroupChatData set here first.
		mGroupChatData = GroupChatThreadData.newInstance(String.valueOf(new Date().getTime()), GroupChatFragment.getLocalName(), 
													 	 wrapContactMembers(contacts));
		//because we create the group, we join it
		mGroupChatData.setStatus(GroupChatMemberData.Status.JOINED);
		//show create group chat fragment (subject, members, etc.)
		mCreateGCFragment = GroupChatCreateFragment.newInstance(mGroupChatData);
		// Stacked over the picker, so going back returns to contact selection.
		addToBackStack(mCreateGCFragment, null, null);		
	}
	
	/**
	 * Called when the user confirms creating the group chat.
	 */
	@Override
	public void onGroupChatCreateChosen(GroupChatThreadData groupChatData) {
		//check subject
		if (StringUtils.isNullOrEmpty(groupChatData.getSubject())) {
			// An empty subject stops creation before anything is saved.
			VippieApplication.showToast(getString(R.string.gc_subject_empty));
			return;
		}
		
		GroupChatNotificationEventData groupChatEventData = GroupChatNotificationEventData.newCreateGroupChat(groupChatData.getGcId(), 
																											  groupChatData.getSubject(),
																											  groupChatData.getMembers());

		// With a network the screen stays open behind a progress dialog until the observer sees
		// the result; without one the event is still queued, and the screen closes at once.
		if (Utils.isNetworkAvailable(this)) {	
			showProgressDialog(R.string.gc_creating_msg);
			//the notification observer closes this screen once the group is created
			groupChatEventData.saveForProcessing(this);
		} else {
			groupChatEventData.saveForProcessing(this);
			//no network, finish without waiting for the result
			finish();
		}		
	}
	
	private void showGroupChatMessagesThread(String groupChatId) {
		//start messages thread for this group chat
		startActivity(GroupChatActivity.newInstance(this, groupChatId));
	}	
	
	@Override
	public void deletePhotoChosen() {		
		// The file is read from the thread's photo path; the cache entry is only cleared if a file
		// was really deleted.
		final File file = new File(getAvatarFilePath());
		if (file.exists()) {
			file.delete();
			
			AppImageLoader.getInstance().removeFromCache(getAvatarFilePath());
		}
		
		if (mCreateGCFragment != null) {
			mCreateGCFragment.displayAvatar();
		}
	}

	private String getAvatarFilePath() {
		return mGroupChatData.getPhotoPath();
	}

	@Override
	public void onCrop(String pathToPhoto) {
		try {
			// The cropped image is copied over the thread's photo path; if the copy fails, the
			// error is only logged and the old avatar stays on screen.
			StorageUtils.copyFile(pathToPhoto, getAvatarFilePath());			
			
			//to get the avatar display on screen, not from cache...
			AppImageLoader.getInstance().removeFromCache(getAvatarFilePath());
			
			if (mCreateGCFragment != null) {	
				mCreateGCFragment.displayAvatar();
			}
		} catch (IOException ex) {			
			Log.e(TAG, "", ex);
		}		
	}

	@Override
	public void onSubjectChange(String subject) {
		// Subject edits before a thread exists are dropped.
		if (mGroupChatData != null) {
			mGroupChatData.setSubject(subject);
		}		
	}
	
	@Override	
	public void onAddAdmin(GroupChatMemberData member) {
		//not used
	}	
	@Override
	public void onDelAdmin(GroupChatMemberData member) {
		//not used
	}	
	@Override
	public void onAddMembers() {
		//not used
	}	
	@Override
	public void onRemoveMember(GroupChatMemberData member) {
		//not used
	}
	@Override
	public void onLeaveGroup() {
		//not used
	}

	//observes when group chat is created
	//then we start messages screen for that newly created chat
	class NotificationContentObserver extends ContentObserver {
		
		NotificationContentObserver(Handler handler) {
			super(handler);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {				
			if (mGroupChatData != null) {
				// Only notifications that carry a subtype are handled, and of those only
				// NEW_GROUP; valueOf throws for a subtype name the enum does not have.
				final String type = uri.getQueryParameter("subtype");
				if (!TextUtils.isEmpty(type)) {
					switch (EventsContract.GroupChatNotification.SubType.valueOf(type)) {
					case NEW_GROUP: {
						//this is the same group we have created
						if (uri.getQueryParameter("data2").equals(mGroupChatData.getSubject())) {
							final String error = uri.getQueryParameter("error");
							// On error no thread is opened, but the dialog is still dismissed and
							// the screen closed.
							if (TextUtils.isEmpty(error)) {
								//uri.getLastPathSegment() is the newly created group chat id
								showGroupChatMessagesThread(uri.getLastPathSegment());								
							}
							
							dismissProgressDialog();
							
							finish();
						}
						break;
					}	
					}
				}
			}
		}
	}
}
