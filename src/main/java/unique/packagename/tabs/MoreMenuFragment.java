/*
 * Fragment that shows the user's avatar, a registration-state icon, the presence text, the first
 * and last name, and one clickable row per entry of a MenuList. onAttach requires a
 * TabsFragmentActivity host. onCreateView finds the views, registers a SIP listener and a
 * broadcast receiver for presence-text changes, and gets the profile. onResume and the receiver
 * later read those fields, so onCreateView must run first. onDestroyView removes the
 * registrations, and onStop closes the host's drawer while mHide is true.
 */
package unique.packagename.tabs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.StateIconHandler;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.avatar.IAvatarListener;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.menu.IMenuFragment;
import unique.packagename.menu.IMenuList;
import unique.packagename.menu.MenuList;
import unique.packagename.util.imageloader.AppImageLoader;

public class MoreMenuFragment extends Fragment{

	public static final int REQUEST_CODE_PROFILE = 15;
	private TabsFragmentActivity mTabsActivity;	
	
	private IAvatarListener mAvatarListener;
	
	private ImageView mAvatar;
	private StateIconHandler mStateIconHandler;

	/**
	 * Defaults to true, so onStop closes the drawer unless setIsHidden(false) was called first.
	 */
	private boolean mHide = true;
	private TextView mStatusText;
	private Boolean usernameChanged = false;
	
	private IUserProfile myProfile;
	private OnMyTextChangesReceiver mOnTextChanges;
	private TextView mProfileUsername;
	
	IMenuList mMenuList = new MenuList();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
        // The cast is checked here because onStop later calls setDrawerState on this host; a wrong
        // host fails at attach with a message naming it.
        try {
        	mTabsActivity = (TabsFragmentActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be TabsFragmentActivity");
        }
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		if (mHide) {
			mTabsActivity.setDrawerState(false);
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
    	// setMoreMenuAvatar calls getString, which needs the fragment attached to an activity.
    	if (isAdded()) {
        	setMoreMenuAvatar();
        	mStateIconHandler.updateRegistrationStatus();
        }
		if (!usernameChanged) { 
			usernameChanged = true;
		}
    	// Re-reads the profile kept since onCreateView, so changes made while paused show up; the
    	// name is split over two lines as first and last.
    	mStatusText.setText(myProfile.getPresenceText());
    	mProfileUsername.setText(myProfile.getFirstName()+"\n"+myProfile.getLastName());
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.more_fragment, container, false);
		
		mAvatar = (ImageView) layout.findViewById(R.id.avatar_image);
		mAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				PhotoChangeDialogFragment dialog = PhotoChangeDialogFragment.newInstance(true);
				dialog.show(getActivity().getSupportFragmentManager(), "photoChange");
			}
		});
		// Runs as soon as mAvatar is found, so the photo loads before the rest of the layout is
		// built.
		setMoreMenuAvatar();
		
		final ImageView moreIcon = (ImageView) layout.findViewById(R.id.avatar_status_icon);
		mStateIconHandler = new StateIconHandler(moreIcon);
		// Paired with unregisterSipListener in onDestroyView; without it the icon would not follow
		// registration changes.
		mStateIconHandler.registerSipListener();
		
		inflateMenuEntries(inflater, layout);
		
		String statusHint = getString(R.string.profile_my_status);
		mStatusText = (TextView) layout.findViewById(R.id.contact_info_status);
		mStatusText.setFocusable(false);
		mStatusText.setHint(statusHint);
		mStatusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("DialerTabsFragmentActivity: more edit text clicked");
				provideStatusOnClickAction(mStatusText, moreIcon, getActivity());
			}
		});
		
		// The returned profile is used right away for the receiver subscription; the listener only
		// refreshes the name view if a download finishes later.
		myProfile = UserProfileProvider.fetchMyProfileIfNeeded(getActivity(), new MyProfileDownloadedListener(), false);
		mOnTextChanges = new OnMyTextChangesReceiver();
		// Stays registered on the activity until onDestroyView unregisters it with the same
		// receiver object.
		getActivity().registerReceiver(mOnTextChanges, myProfile.subscribe().onPresenceText());
		mProfileUsername = (TextView)layout.findViewById(R.id.profile_top_username);
		
		return layout;
		
	}
	
	private class OnMyTextChangesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("OnMyTextChangesReceiver onReceive");
			// Posted to the UI thread because only that thread may change the TextView.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mStatusText.setText(myProfile.getPresenceText());
				}
			});
		}
	}
	
	/**
	 * Adds one row per MenuList entry, in list order, to the main_menu container, taking each
	 * row's icon and label from its entry.
	 */
	private void inflateMenuEntries(final LayoutInflater inflater, final View layout) {
		final ViewGroup menulayout = (ViewGroup) layout.findViewById(R.id.main_menu);
		for (final IMenuFragment menu : mMenuList.getMenuList()) {
			final View menuentry = inflater.inflate(R.layout.main_menu_entry, menulayout, false);
			ViewGroup action_menu_entry = (ViewGroup)menuentry.findViewById(R.id.main_menu_entry);
			action_menu_entry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// only entries without a fragment perform a direct action
					if (menu.getFragment() == null) {
						menu.performAction(getActivity());
					}
				}
			});

			ImageView menuIcon = (ImageView)menuentry.findViewById(R.id.main_menu_entry_icon);
			menuIcon.setImageResource(menu.getIconId());
			
			TextView menuLabel = (TextView)menuentry.findViewById(R.id.main_menu_entry_label);
			menuLabel.setText(menu.getTitle(getResources()));
			
			// Reuses the params that inflate(..., false) built from the row XML, so its size
			// settings are kept.
			menulayout.addView(menuentry, menuentry.getLayoutParams());
		}
	}
	
	
	@Override
	public void onDestroyView() {
		// Registrations are removed before super.onDestroyView, while getActivity still returns
		// the host.
		mStateIconHandler.unregisterSipListener();
		VippieApplication.getSipManager().getAvatarsManager().removeAvatarListener(mAvatarListener);
		getActivity().unregisterReceiver(mOnTextChanges);
		super.onDestroyView();
	}
	
	/**
	 * The context must be an Activity, since it is cast before being handed to MyProfileActivity.
	 */
	public void provideStatusOnClickAction(TextView textView, ImageView moreIcon, Context context) {
		
		MyProfileActivity.provideStatusOnClickAction(textView, moreIcon, (Activity) context);
	}
	
	
	void setMoreMenuAvatar() {
		String avatarImage = AvatarManager.getInstance().getMyAvatarUri();

        AppImageLoader.getInstance().displayPhoto(avatarImage, mAvatar, getString(R.string.message_me) );
	}
	
	/**
	 * Read and write the flag that decides whether onStop closes the drawer.
	 */
	public boolean isHiddenn() {
		return mHide;
	}
	public void setIsHidden(boolean value) {
		mHide = value;
	}

	class MyProfileDownloadedListener implements UserProfileProvider.OnProfileListener {

		@Override
		public void onProfileDownloaded(IUserProfile profile) {
			// Shows the downloaded name as first and last on two lines; onProfileError leaves the
			// current text unchanged.
			mProfileUsername.setText(profile.getFirstName()+"\n"+profile.getLastName());
		}

		@Override
		public void onProfileError() {
		}
	}
	
	
}
