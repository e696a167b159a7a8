/*
 * Wraps Facebook login, session persistence and wall posting behind one lazily created shared
 * instance. Construction builds the Facebook client and async runner, then reloads any saved token
 * and expiry from the app settings. login opens the authorization dialog, and on completion
 * LoginDialogListener writes the new session back to settings before calling the caller's
 * callback. Posting goes either through a ShareDialog with link content or through the older feed
 * dialog, whose result UpdateStatusListener reports as a toast.
 */
package unique.packagename.facebook;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

public class FacebookUtility {
	
	private static FacebookUtility mFacebookUtility;
	private Facebook mFacebook;
	private String mPermissions[];
	private AsyncFacebookRunner mAsyncRunner;
	
	public interface OnCallbackAction {
		void onSuccess(Activity activity);
	}

	/**
	 * Lazy creation without locking; the first call also triggers a session restore through the
	 * constructor.
	 */
	public static FacebookUtility getInstance() {
		if (mFacebookUtility == null) {
			mFacebookUtility = new FacebookUtility();
		}
		return mFacebookUtility;
	}

	private FacebookUtility() {
		mPermissions = new String[] { "publish_stream" };
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		restoreSession();
	}

	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}

	public void login(Activity activity, OnCallbackAction action) {
		// FORCE_DIALOG_AUTH asks the SDK for its in-app dialog flow rather than single sign-on;
		// the session is stored only when the listener's onComplete runs.
		mFacebook.authorize(activity, mPermissions, Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener(activity, action));
	}

	public void postOnWallDialogBox(Activity mActivity, String description) {
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("http://www.appsite.example/"))
				.setQuote(description)
				.build();
		ShareDialog shareDialog = new ShareDialog(mActivity);
		shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
	}

	public void postOnWall(Activity mActivity) {
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("https://developers.facebook.com"))
				.build();
		ShareDialog shareDialog = new ShareDialog(mActivity);
		shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
	}

	/**
	 * Uses the legacy feed dialog with a parameter bundle; the app name resource becomes the
	 * post's name.
	 */
	public void postOnWall(Activity activity, String description) {
		Resources resources = activity.getResources();
		Bundle bundle = new Bundle();
		bundle.putString("link", "http://www.appsite.example/");
		bundle.putString("description", description);
		bundle.putString("picture", "");
		bundle.putString("name", resources.getString(R.string.app_name));
		mFacebook.dialog(activity, "feed", bundle, new UpdateStatusListener(activity));
	}

	public class UpdateStatusListener extends BaseDialogListener {

		public UpdateStatusListener(Activity activity) {
			super(activity);
		}

		@Override
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			// A missing post_id is reported as not posted, even though onComplete was reached.
			if (postId != null) {
				Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_done), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mActivity, mActivity.getResources().getText(R.string.facebook_post_on_wall_not_done), Toast.LENGTH_SHORT).show();
			}
		}
	}

	final class LoginDialogListener extends BaseDialogListener {
		
		private final OnCallbackAction onCallbackAction;

		public LoginDialogListener(Activity activity, OnCallbackAction onCallbackAction) {
			super(activity);
			this.onCallbackAction = onCallbackAction;
		}

		/**
		 * Persists the token and expiry before handing control to the caller's callback.
		 */
		public final void onComplete(Bundle values) {
			storeSession();
			onCallbackAction.onSuccess(mActivity);
		}
	}

	private boolean restoreSession() {
		final SettingsEditor editor = VippieApplication.getSettings().getEditor();
		final String token = editor.get("settings_key_facebook_token").getValue();
		// Expiry is kept as the text of its epoch milliseconds, as other time settings are.
		final long expires = Long.parseLong(editor.get("settings_key_facebook_expires").getValue());
		// Only a non-empty token is applied; the result is the client's own validity check, so an
		// expired stored token still yields false.
		if (!"".equals(token)) {
			mFacebook.setAccessToken(token);
			mFacebook.setAccessExpires(expires);
		}
		return isSessionValid();
	}

	private void storeSession() {
		final SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_facebook_token", mFacebook.getAccessToken());
		// Expiry is saved as decimal text so restoreSession can read it back with Long.parseLong.
		editor.setSetting("settings_key_facebook_expires", String.valueOf(mFacebook.getAccessExpires()));
		editor.commit();
	}
}
