/*
 * Drives the app's settings screen: headers loaded from XML open either preference fragments or
 * other activities, and a few headers start account actions instead. Logout sends the cloud
 * messaging token to the API server with false, and the listener callbacks continue from there:
 * onUnRegistered runs logout(), which queues MESSAGE_CLEAR_DATA. Deactivation posts the login and
 * password to the server on a worker thread, and a "200" reply enters the same clear path.
 * mHandler is the shared hand-off back to the main thread, and deleteAppAccount() loops until no
 * account is left, then exits the app. The nested fragments each load one preference XML, and
 * isValidFragment admits only these fragments and the base fragment.
 */
package unique.packagename.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.block.BlockListActivity;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.voicemail.Voicemail;
import unique.packagename.http.FastPostHttp;
import unique.packagename.service.cloud.CloudMessagingRegistrationListener;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.preference.CustomHeaderAdapter;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.settings.preference.VippiePrefenceFragment;
import unique.packagename.settings.preference.VippiePreferenceActivity;

public class SettingsActivity extends VippiePreferenceActivity implements EasyPermissions.PermissionCallbacks,CloudMessagingRegistrationListener {
	public static final String LOGOUT_STATE = "logout_state";

	/**
	 * Request code for UserDidNumberActivity; onActivityResult stores the action string of its
	 * result as the display name.
	 */
	private static final int ACTION_GET_DISPLAY_NAME = 10;

	/**
	 * Message codes dispatched by msg.what in mHandler, so the three values must stay distinct.
	 */
	public static final int MESSAGE_TRY_DEACTIVATE = 0;
	public static final int MESSAGE_CLEAR_DATA = 1;
	public static final int MESSAGE_EXIT = 2;

	/**
	 * Path passed to the server provider's createUri by deactivateAccount().
	 */
	public static final String DEACTIVATE_WS_LINK = "/remove.ashx";
	/**
	 * Compared as an exact string with the response body; any other non-null body is treated as an
	 * error.
	 */
	public static final String WS_RESPONSE_OK = "200";
	/**
	 * Set in onAttachFragment when the system fragment is attached.
	 */
	private SystemPreferences systemPreferences;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, which
	 * is the main thread. Worker threads can therefore post here to reach the UI.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SettingsActivity.MESSAGE_TRY_DEACTIVATE:
				tryDeactivateAccount();
				break;
			// Starts the account removal loop, which ends by exiting the app.
			case SettingsActivity.MESSAGE_CLEAR_DATA:
				deleteAppAccount();
				break;
			case SettingsActivity.MESSAGE_EXIT:
				exitDialer();
				break;
			default:
				break;
			}
		}

		private void exitDialer() {
			VippieApplication.exitApp();
		}
	};

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// Boolean values from bindPreferenceSummaryToValueBoolean are turned into "true" or
			// "false" here. A checkbox that is not a list or ringtone preference therefore falls
			// through to the last branch and shows that text as its summary.
			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// Returns -1 when the value is not among the entry values, and the summary is then
				// cleared.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index]
						: null);

			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);

				} else {
					// Parses the stored URI string and asks RingtoneManager for the ringtone; a
					// failed lookup gives null and is handled below.
					Ringtone ringtone = RingtoneManager.getRingtone(
							preference.getContext(), Uri.parse(stringValue));

					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			}
			else if ("settings_key_password".equals(preference.getKey())) {
				// The password itself is never shown; only a masked placeholder.
				preference.setSummary(TextUtils.isEmpty(stringValue) ? "" : "********");
			}
			else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			// Returning true lets the preference store the new value; false would reject the
			// change.
			return true;
		}
	};

	/**
	 * Header list shared by onBuildHeaders, which assigns the framework's target list, and
	 * setListAdapter, which trims and wraps it.
	 */
	private List<PreferenceActivity.Header> mHeaders;
	/**
	 * Used both as a header position in setListAdapter and as a request code in onActivityResult.
	 */
	private static final int ACTION_CALL_THRU = 2;
	/**
	 * "eula" is appended with no separator, so the trailing slash is what separates host and path.
	 */
	private static final String WEB_SERVICE_HOST = "http://www.sample-voip.example/";
	private static final String WEB_PAGE_MORE_INFO = "http://www.sample-voip.example/";

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks screenLayout down to its size class before comparing. Large (3) is below XLARGE
		// (4) and gives false, so only xlarge screens count.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				preference.getSharedPreferences().getString(preference.getKey(),
						""));
	}

	/**
	 * Boolean counterpart of bindPreferenceSummaryToValue. The key must be stored as a boolean,
	 * because SharedPreferences.getBoolean throws ClassCastException on a value of another type; a
	 * missing key reads as false.
	 */
	private static void bindPreferenceSummaryToValueBoolean(Preference preference) {
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				preference.getSharedPreferences().getBoolean(preference.getKey(),
						false));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Copies the current app settings into the profile's SharedPreferences before the fragments
		// read them, so the screens show the live values.
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.saveToPreferences(editor.getSharedPreferences());

		setupActionBar();
	}

	/**
	 * getSupportActionBar can return null when no action bar is present, so the Up button is only
	 * enabled when one exists.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Reached from onUnRegistered after the cloud token call succeeds. The restart flag is set
	 * before the clear flow so it is in place when exitApp runs.
	 */
	private void logout() {
		VippieApplication.setRestartOnExit(true);

		postClearMessage();
	}

	/* removes the app account one by one, then exits the app */
	private void deleteAppAccount() {
		// With a null handler, AccountManager runs the callback on the main thread. Each callback
		// clears the app data and calls this method again, so the loop repeats until
		// Authenticator.getAccount returns null and the app exits.
		AccountManager manager = AccountManager.get(this);
		Account account = Authenticator.getAccount(this);
		if (account != null) {
			// Cancels any running contacts sync for the account before the account is removed.
			ContentResolver.cancelSync(account, "com.android.contacts");
			manager.removeAccount(account, new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					VippieApplication.clearData(SettingsActivity.this);
					deleteAppAccount();
				}
			}, null);
		} else {
			VippieApplication.exitApp();
		}
	}


	@Override
	public void onHeaderClick(Header header, int position) {
		// The base class is called first, so headers that name a fragment still open it; the
		// checks below add behaviour for headers without one.
		super.onHeaderClick(header, position);
		if (header.id == R.id.settings_preferences_messages) {
			Intent intent = new Intent(this, StarredMessagesActivity.class);
			intent.putExtra("all", true);
			startActivity(intent);
		} else if (header.id == R.id.settings_preferences_system_configuration) {
			startActivity(new Intent(this, SettingsNotificationsActivity.class));

		} else if (header.id == R.id.settings_privacy_display_name) {
			changeDisplayName();
		} else if (header.id == R.id.settings_preferences_logout) {
			showSureLogoutDialog();
		} else if (header.id == R.id.settings_preferences_deleteaccount) {
			showSureDeactivateDialog();
		} else if (header.id == R.id.settings_preferences_more_info) {
			String uriString = WEB_PAGE_MORE_INFO;
			if (!uriString.startsWith("http://"))
				uriString = "http://" + uriString;

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uriString));
			startActivity(intent);
		} else if (header.id == R.id.settings_preferences_callthru) {
			startActivity(new Intent(this, CallthroughActivity.class));
		} else if (header.id == R.id.settings_preferences_contacts) {
			startActivity(new Intent(this, BlockListActivity.class));

		}

	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		// When mHeaders is null, each adapter item is copied into a new list: index
		// ACTION_CALL_THRU falls through to the final else and is added like the rest.
		if (mHeaders == null) {
			mHeaders = new ArrayList<PreferenceActivity.Header>();
			int count = adapter.getCount();
			for (int n = 0; n < count; n++) {
				if (n != ACTION_CALL_THRU) {
					mHeaders.add((PreferenceActivity.Header) adapter.getItem(n));
				} else if (n == 3) {
					if (VippieApplication.getSettings().isCallThruEnabled()) {
						mHeaders
								.add((PreferenceActivity.Header) adapter
										.getItem(n));
					}
				} else {
					mHeaders.add((PreferenceActivity.Header) adapter.getItem(n));
				}
			}

		}
		// Drops the first and last header before wrapping. mHeaders may be the same list
		// onBuildHeaders filled, so that list shrinks too. The list needs at least two entries, or
		// remove throws IndexOutOfBoundsException.
		mHeaders.remove(0);
		mHeaders.remove(mHeaders.size() - 1);

		// Replaces the framework adapter with CustomHeaderAdapter, which draws each header using
		// the divider layout.
		super.setListAdapter(new CustomHeaderAdapter(this, mHeaders,
				R.layout.custom_header_view_with_divider, true));
	}

	/**
	 * The new name comes back through onActivityResult under ACTION_GET_DISPLAY_NAME.
	 */
	private void changeDisplayName() {
		startActivityForResult(new Intent(this, UserDidNumberActivity.class),
				ACTION_GET_DISPLAY_NAME);
	}

	/**
	 * Opens WEB_SERVICE_HOST plus "eula" in the in-app SimpleWebView with zooming forced on.
	 */
	private void openLegalWebView() {
		Intent intent = new Intent(this, SimpleWebView.class);
		SimpleWebView.setWebViewUri(intent, WEB_SERVICE_HOST + "eula");
		SimpleWebView.setWebZoomingForce(intent, true);
		startActivity(intent);
	}

	/* show sure dialog for delete account from our service */
	public void showSureDeactivateDialog() {
		// Confirming does not deactivate directly; it queues MESSAGE_TRY_DEACTIVATE so the handler
		// starts the worker thread. Cancel has an empty listener and only closes the dialog.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_deactivate_title);
		builder.setMessage(getString(R.string.settings_deactivate_msg));
		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mHandler.sendEmptyMessage(MESSAGE_TRY_DEACTIVATE);
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/* show sure dialog for notify logout */
	private void showSureLogoutDialog() {
		// Confirming only starts the token call. The activity implements the registration
		// listener: onUnRegistered continues with logout() and onFailed shows the abort toast, so
		// no data is cleared if that call fails.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_logout_title);
		builder.setMessage(getString(R.string.settings_logout_msg));
		builder.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CloudMessagingUtil.sendCloudTokenToAPIServer(false, SettingsActivity.this);
					}
				});
		builder.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * execute delete service and account
	 */
	private void tryDeactivateAccount(){
		// deactivateAccount does blocking HTTP, so it runs on a new thread, and results reach the
		// UI through mHandler.
		new Thread(new Runnable() {
			public void run() {
				String result = deactivateAccount();
				Log.d("SettingsActivity: ws response after deactivate: " + result);
				// A null result, produced when deactivateAccount caught an exception, ends here
				// with only the log line above.
				if (null != result) {
					if (WS_RESPONSE_OK.equals(result)) {
						onApiDeactivated();
					}else {
						onApiError();
					}
				}
			}

			/* error callback */
			private void onApiError() {
				// A Toast must be shown from the main thread, so the error is posted to mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SettingsActivity.this, getText(R.string.error_deactivating), Toast.LENGTH_LONG).show();
		            }
				});
			}

			/* callback after success */
			private void onApiDeactivated() {
				// Enters the same clear-and-exit path as logout, but without setting the restart
				// flag.
				postClearMessage();				
			}
		}).start();
	}

	/* send delete request to ws */
	private String deactivateAccount() {
		// Sends the user name under "l" and the password under "p" as form pairs to the provider
		// URI plus DEACTIVATE_WS_LINK. Any exception is logged and yields null; otherwise the
		// response text is returned as is.
		String result = null;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
		Settings settings = VippieApplication.getSettings();
		pairs.add(new BasicNameValuePair("l", settings.getUserName()));
		pairs.add(new BasicNameValuePair("p", settings.getPassword()));

		FastPostHttp http = new FastPostHttp();
		try {
			result = http.request(pairs,
					VippieApplication.getWAServersProvider().createUri(DEACTIVATE_WS_LINK));
		} catch (Exception e) {
			Log.e("Error deactivating account ", e);
		}

		return result;
	}

	/*
	 * send message to handler to remove the account, clear the data
	 * and exit from dialer.
	 */
	private void postClearMessage() {
		// Posts a runnable that then sends MESSAGE_CLEAR_DATA, so this can be called from any
		// thread. The clear step runs on the main thread after messages already queued there.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MESSAGE_CLEAR_DATA);
			}

		});
	}

	@Override
	public void onUnRegistered() {
		logout();
	}

	@Override
	public void onFailed() {
		// The callback's thread is not fixed here, so the toast is routed through runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SettingsActivity.this, R.string.settings_logout_abort_msg,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onRegistered() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// Results other than RESULT_OK are ignored. Both branches read from data, so a
			// successful result must carry an Intent.
			if (resultCode == RESULT_OK) {
				if (requestCode == ACTION_GET_DISPLAY_NAME) {
					VippieApplication.getSettings()
							.getEditor()
							.setSetting("settings_key_display_name",
									data.getAction());
				}
				// Writes the "enable_callthru" extra (default false) straight into the screen's
				// shared preferences through setPreferenceValue.
				if (requestCode == ACTION_CALL_THRU) {
					setPreferenceValue(
							"settings_key_callthru_enabled",
							data.getBooleanExtra("enable_callthru",
									false));
				}
			}
	}

	private void setPreferenceValue(String key, boolean value) {
		SharedPreferences.Editor editor = getPreferenceScreen().getSharedPreferences().edit();
		editor.putBoolean(key, value);
		// commit() writes synchronously, so the value is stored before onActivityResult returns.
		editor.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up finishes this activity; the fragments below handle Up by starting a new
		// SettingsActivity instead.
		if (id == android.R.id.home) {
			finish();
			return (true);
		}
		return (super.onOptionsItemSelected(item));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		return isXLargeTablet(this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.settings, target);
		// Keeps a reference to the framework's list, so later changes through mHeaders (here and
		// in setListAdapter) affect the headers shown.
		mHeaders = target;
		Header callthruHeader = null;
		for (Header header : target) {
			if (header.id == R.id.settings_preferences_system) {
				header.summary = VippieApplication.getAppVersion();
			}
			if (header.id == R.id.settings_preferences_callthru) {
				// The call-through header is dropped when parameters do not enable it; if several
				// headers matched, only the last one would be kept.
				if (!VippieApplication.getSettings().isCallThruEnabledFromParameters()) {
					callthruHeader = header;
				}
			}
			if (header.id == R.id.settings_preferences_more_info) {
				header.summary = WEB_PAGE_MORE_INFO;
			}
		}
		// When no header matched, callthruHeader is null and removing null from the list changes
		// nothing.
		mHeaders.remove(callthruHeader);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Fragment names not listed here are rejected by PreferenceActivity, so each new fragment
		// class has to be added to this check.
		return VippiePrefenceFragment.class.getName().equals(fragmentName)
				|| SettingsActivity.SipPreferences.class.getName().equals(
						fragmentName)
				|| SettingsActivity.ScreenVideoPreferences.class.getName()
						.equals(fragmentName)
				|| SettingsActivity.VoiceMailPreferences.class.getName()
						.equals(fragmentName)
				|| SettingsActivity.ContactsSynchronizationPreferences.class.getName()
						.equals(fragmentName)
				|| SettingsActivity.SystemPreferences.class.getName()
						.equals(fragmentName);
	}

	/**
	 * This fragment shows the SIP account preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SipPreferences extends VippiePrefenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Summaries are bound after the XML is loaded because findPreference needs the
			// inflated hierarchy.
			addPreferencesFromResource(R.xml.sip_preferences);
			setHasOptionsMenu(true);
			// Stored as a boolean, so it uses the boolean binder; the keys below are read with
			// getString and must hold strings.
			SettingsActivity.bindPreferenceSummaryToValueBoolean(findPreference("settings_key_save_calllogs_to_file"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_user_name"));
			// The shared listener masks this key's summary instead of showing the stored value.
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_password"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_display_name"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_sip_server"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_sip_port"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_auth_user_name"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_outbound_proxy"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_transport"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_dtmf_mode"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_message_type"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_stun_server"));

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				// Up starts a fresh SettingsActivity over the current one instead of popping the
				// fragment.
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This fragment shows the video preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ScreenVideoPreferences extends VippiePrefenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.screen_video_preferences);
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_video_resolution"));
			SettingsActivity.bindPreferenceSummaryToValue(findPreference("settings_key_video_frame_rate"));

			// The same bitrate preference is captured by the checkbox listener below, which turns
			// it on and off.
			Preference bitrate = findPreference("settings_key_video_bitrate");
			SettingsActivity.bindPreferenceSummaryToValue(bitrate);

			setHasOptionsMenu(true);
			CheckBoxPreference bitrateEnabled = (CheckBoxPreference)findPreference("settings_key_video_bitrate_enabled");
			// Sets the initial enabled state from the stored checkbox; the listener keeps it in
			// step afterwards.
			bitrate.setEnabled(bitrateEnabled.isChecked());
			bitrateEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// Non-Boolean values leave the bitrate state unchanged but are still accepted.
					if (newValue instanceof Boolean) {
						if ((Boolean) newValue == true) {
							bitrate.setEnabled(true);
						} else {
							bitrate.setEnabled(false);
						}
					}
					return true;
				}
			});
			Preference codecListBtn = findPreference("settings_key_video_codecs");
			codecListBtn
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Opens the codec list limited to video codecs.
							CodecActivity
									.startActivity(getActivity(), Codec.TYPE.VIDEO);
							return true;
						}
					});
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * This fragment shows the voicemail preferences.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static class VoiceMailPreferences extends VippiePrefenceFragment {

		/**
		 * Handed to each send task as it is created; when true, the task finishes the host
		 * activity after sending. Both click paths below set it to false first.
		 */
		private boolean isFinishAfterSnedVoicemailSetting = true;

		/**
		 * Fetches the server's voicemail settings on the background thread into mSettings, then
		 * applies them on the UI thread or shows an error toast when nothing came back.
		 */
		class RetrieveVoicemailSettingsAsyncTask extends VoicemailAsyncTask {

			private Voicemail.Settings mSettings;

			public RetrieveVoicemailSettingsAsyncTask(Activity activity,
					String title, String description) {
				super(activity, title, description);
			}

			@Override
			protected Void doInBackground(Void... params) {
				mSettings = Voicemail.retrieveVoicemailSettings();
				return null;
			}

			@Override
			protected boolean isTaskCancellable() {
				return true;
			}

			@Override
			protected void onPostExecute() {
				final Voicemail.Settings settings = mSettings;
				Log.d("MainVoicemailActivity retrieved settings : " + settings);

				if (settings == null) {
					Toast.makeText(mActivity,
							R.string.voicemail_error_retrieving_settings,
							Toast.LENGTH_LONG).show();
				} else {
					// Applies the stored mSettings, the same object the null check above tested
					// through its copy.
					VoiceMailPreferences.this.setVoicemailSettings(mSettings);
				}
			}

		}

		/**
		 * Single slot shared by the retrieve and send tasks: while it is non-null, start requests
		 * for either task are dropped. handleTaskFinished resets it.
		 */
		public VoicemailAsyncTask mVoicemailAsyncTask;
		/**
		 * Set by changeVoicemailSettings and cleared when a send completes; sendVoicemailSetting
		 * starts a send only while it is true.
		 */
		private boolean isChangeVoicemailSetting = false;

		class SendVoicemailSettingsAsyncTask extends VoicemailAsyncTask {

			private Voicemail.Settings mSettings;
			private boolean mResult;
			private boolean isFinishAfterSnedVoicemailSetting;

			public SendVoicemailSettingsAsyncTask(Activity activity,
					Voicemail.Settings settings, String title, String description, boolean isFinishAfterSnedVoicemailSetting) {
				super(activity, title, description);
				this.mSettings = settings;
				this.isFinishAfterSnedVoicemailSetting = isFinishAfterSnedVoicemailSetting;
			}

			@Override
			protected boolean isTaskCancellable() {
				return true;
			}

			@Override
			protected void onPostExecute() {
				// A failed send shows a toast but still clears the change flag and refreshes the
				// dependent preferences.
				if (!mResult) {
					Toast.makeText(mActivity,
							R.string.voicemail_error_saving_settings,
							Toast.LENGTH_LONG).show();
				}
				isChangeVoicemailSetting = false;
				if (isFinishAfterSnedVoicemailSetting) {
					mActivity.finish();
				}
				// Re-applies the enabled state of the email and greeting preferences to match the
				// checkbox after the send.
				handleVoicemailEnable();
			}

			@Override
			protected Void doInBackground(Void... params) {
				mResult = Voicemail.sendVoicemailSettings(mSettings);
				return null;
			}

			@Override
			protected void onCancelled() {
				// finish() runs before super, so the base onCancelled sees the activity finishing
				// and leaves the progress dialog alone before releasing the task slot.
				mActivity.finish();
				super.onCancelled();
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.voicemail_preferences);
			setHasOptionsMenu(true);
			((CheckBoxPreference) findPreference("settings_key_voicemail_enable"))
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Marks a change and sends immediately, without finishing the activity
							// afterwards.
							changeVoicemailSettings();
							isFinishAfterSnedVoicemailSetting = false;
							sendVoicemailSetting();
							return true;
						}
					});

			findPreference("settings_key_voicemail_email")
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference, Object value) {
							// The summary is set before sending because getVoicemailSettingsLocal
							// reads the email from the summary, not from the stored value.
							preference.setSummary((String) value);
							changeVoicemailSettings();

							isFinishAfterSnedVoicemailSetting = false;
							sendVoicemailSetting();
							return true;
						}
					});

			// Retrieval starts before the placeholder logic below; its result arrives later
			// through setVoicemailSettings.
			startRetrieveVoicemailSettingsAsyncTask();

			String notSetEmail = findPreference("settings_key_voicemail_email").getSummary().toString();
			EditTextPreference editTextPreference = (EditTextPreference) findPreference("settings_key_voicemail_email");
			if (editTextPreference != null) {
				// An empty summary is replaced by the "set email" prompt;
				// getVoicemailSettingsLocal maps that prompt text back to an empty email.
				editTextPreference.setSummary( TextUtils.isEmpty(notSetEmail)  ? getString(R.string.settings_key_voicemail_set_email) : notSetEmail );
			}
		}

		private void changeVoicemailSettings() {
			isChangeVoicemailSetting = true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			if (id == android.R.id.home) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		private void startRetrieveVoicemailSettingsAsyncTask() {
			// only one task may run at a time
			if (mVoicemailAsyncTask == null) {
				// The description passed is non-null, so the progress dialog is shown while the
				// task runs.
				mVoicemailAsyncTask = new RetrieveVoicemailSettingsAsyncTask(
						getActivity(), getText(R.string.please_wait).toString(), "");
				mVoicemailAsyncTask.execute();
			}
		}

		private boolean sendVoicemailSetting() {
			// Returns whether a send was started; nothing is sent unless a change was marked
			// first.
			boolean isChanged = isChangeVoicemailSetting;
			if (isChanged) {
				startSendVoicemailSettingsAsyncTask(getVoicemailSettingsLocal());
			}
			return isChanged;
		}

		private void startSendVoicemailSettingsAsyncTask(Voicemail.Settings settings) {
			if (mVoicemailAsyncTask == null) {
				mVoicemailAsyncTask = new SendVoicemailSettingsAsyncTask(getActivity(), settings,
						getText(R.string.please_wait).toString(), "", isFinishAfterSnedVoicemailSetting);
				mVoicemailAsyncTask.execute();
			}
		}

		private Voicemail.Settings getVoicemailSettingsLocal() {
			Voicemail.Settings settings = new Voicemail.Settings();

			String emailText = findPreference("settings_key_voicemail_email").getSummary().toString();

			
			// Example: a summary equal to the prompt string yields email "", and any other summary
			// text is sent as the address.
			settings.email = emailText.equals(getString(R.string.settings_key_voicemail_set_email)) ? "" : emailText;
			// Mode "0" means enabled and "-1" disabled; setVoicemailSettings reads them back the
			// same way.
			settings.mode = ((CheckBoxPreference) findPreference("settings_key_voicemail_enable")).isChecked() ? "0"
					: "-1";

			// When voicemail is disabled, building the settings also asks the greeting manager to
			// delete the recorded greeting, so this is more than a read.
			if (!((CheckBoxPreference) findPreference("settings_key_voicemail_enable")).isChecked()) {
				((PreferenceGreetingVoicemail) findPreference("settings_key_voicemail_record")).greetingManager
						.sendDeleteFile();
			}
			return settings;
		}

		private void setVoicemailSettings(Voicemail.Settings settings) {
			((CheckBoxPreference) findPreference("settings_key_voicemail_enable"))
					.setChecked(!(settings.mode.equals("-1")) ? true : false);
			// An empty email leaves the current summary (the prompt or an earlier address)
			// untouched.
			if (!settings.email.isEmpty()) {
				findPreference("settings_key_voicemail_email").setSummary(settings.email);
			}

			handleVoicemailEnable();
		}

		private void handleVoicemailEnable() {
			CheckBoxPreference voicemailEnableSettings = (CheckBoxPreference) findPreference("settings_key_voicemail_enable");
			// The email and greeting preferences can only be edited while voicemail is enabled.
			findPreference("settings_key_voicemail_email").setEnabled(
					voicemailEnableSettings.isChecked());
			findPreference("settings_key_voicemail_record").setEnabled(
					voicemailEnableSettings.isChecked());
		}

		/**
		 * Base for both voicemail tasks. It shows a progress dialog from construction onward,
		 * cancels itself when that dialog is dismissed, skips the subclass hook when the host is
		 * finishing, and releases the shared task slot at the end.
		 */
		abstract class VoicemailAsyncTask extends AsyncTask<Void, Void, Void>
				implements DialogInterface.OnDismissListener {

			private String mTitle;
			private String mDescription;
			ProgressDialog mProgressDialog;
			protected Activity mActivity;

			public VoicemailAsyncTask(Activity activity, String title,
					String description) {
				super();
				this.mDescription = description;
				this.mTitle = title;
				// Shows the dialog already at construction, before execute().
				updateHostActivity(activity);
			}

			public void updateHostActivity(Activity activity) {
				this.mActivity = activity;
				setProgressDialogVisible(true);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				setProgressDialogVisible(false);
				handleTaskFinished();
			}

			@Override
			protected final void onPostExecute(Void result) {
				super.onPostExecute(result);
				setProgressDialogVisible(false);
				// The subclass hook runs only while the activity is alive, but the task slot is
				// released either way.
				if (!mActivity.isFinishing()) {
					onPostExecute();
				}
				handleTaskFinished();
			}

			protected abstract void onPostExecute();

			protected abstract boolean isTaskCancellable();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Callers pass "" rather than null, so this path runs; showProgressBar does
				// nothing when the dialog from construction already exists.
				if (mDescription != null) { // do not bother if we are not
																// showing
																// anything
					setProgressDialogVisible(true);
				}
			}

			/**
			 * update progress display according to status of task and the passed
			 * in value
			 * 
			 * @param show
			 *            true if the progress should be showing.
			 */
			private void setProgressDialogVisible(boolean show) {
				// Returns without touching the dialog when the host is finishing.
				if (mActivity.isFinishing()) {
					return;
				}
				if (show) { // we are being requested to show the progress
					showProgressBar();
				} else {
					hideProgressBar();
				}
			}

			private void showProgressBar() {
				// Created at most once per task. Back-cancel follows isTaskCancellable, and any
				// dismissal reaches onDismiss, which cancels the task.
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(mActivity, mTitle,
							mDescription);
					// make sure we cancel the task if the user ever cancel the
					// progress dialog
					mProgressDialog.setCancelable(isTaskCancellable());
					mProgressDialog.setOnDismissListener(this);
				}
			}

			private void hideProgressBar() {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) {
						dimmissProgressBar();
					}
					// The reference is dropped even if the dialog was not showing, so a later show
					// creates a fresh dialog.
					mProgressDialog = null;
				}
			}

			private void dimmissProgressBar() {
				try {
					mProgressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// ignored, the dialog may no longer be attached to the window
					Log.e("VoicemailAsyncTask ", e);
				}
			}

			/** Cancels the task when the progress dialog is dismissed. */
			public final void onDismiss(DialogInterface dialog) {
				// hideProgressBar's own dismiss also lands here after the task has finished;
				// cancelling an AsyncTask that has already completed has no effect.
				cancel(true);
			}

			/**
			 * Resetting the slot lets the next retrieve or send start; the activity reference is
			 * dropped as well.
			 */
			private void handleTaskFinished() {
				// delete reference for GC
				mVoicemailAsyncTask = null;
				mActivity = null;
			}
		}
	}

	/**
	 * This fragment shows the contacts synchronization preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class ContactsSynchronizationPreferences extends
			VippiePrefenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.contact_sync_preferences);

			final CheckBoxPreference checkBoxContactsSyncEnable = (CheckBoxPreference) findPreference("settings_key_contact_sync_upload_enable");

			final AccountManager am = AccountManager.get(getActivity());
			final Account account = Authenticator.getAccount(getActivity());
			// Without an account the checkbox keeps its stored state. The click handler below
			// skips storing the value then, but still requests the sync.
			if (account != null) {
				// Stored as the string "true" or "false"; a missing or empty value shows the box
				// unchecked.
				String isChecked = am.getUserData(account, "contacts_sync_upload_contact_enable");
				checkBoxContactsSyncEnable.setChecked(TextUtils.isEmpty(isChecked) ? false : Boolean.valueOf(isChecked));
			}

			checkBoxContactsSyncEnable
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							if (account != null) {
								// Called after the click has toggled the box, so isChecked() is
								// the new state.
								am.setUserData(
										account,
										"contacts_sync_upload_contact_enable",
										String.valueOf(checkBoxContactsSyncEnable
												.isChecked()));
							}
							// Manual and expedited extras ask the sync framework to run this
							// contacts sync right away rather than waiting for its schedule.
							Bundle settingsBundle = new Bundle();
							settingsBundle.putBoolean(
									ContentResolver.SYNC_EXTRAS_MANUAL, true);
							settingsBundle.putBoolean(
									ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
							ContentResolver
									.requestSync(
											account,
											"com.android.contacts",
											settingsBundle);
							return true;
						}
					});
		}

	}

	/**
	 * This fragment shows the system preferences.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SystemPreferences extends VippiePrefenceFragment {

		private CheckBoxPreference contactsSyncEnable;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.screen_system_settings);

			contactsSyncEnable = (CheckBoxPreference) findPreference("settings_contacts_sync_enable");
			// The summary string is formatted with the app's label as its argument.
			contactsSyncEnable.setSummary(getResources()
					.getString(R.string.settings_key_contacts_sync_summary,
							getActivity().getApplicationInfo()
									.loadLabel(getActivity().getPackageManager())));
			// Without READ_CONTACTS the stored sync setting is forced off, whatever the user chose
			// before.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
				VippieApplication.getSettings().setContactSyncEnable(false);
			}
			// The box starts unchecked and is set from the stored setting below only when both
			// contacts permissions are held.
			contactsSyncEnable.setChecked(false);
			contactsSyncEnable
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							// The change listener runs before the new value is set, so isChecked()
							// here still returns the state from before the click.
							CheckBoxPreference c = (CheckBoxPreference) preference;
							if (c.isChecked()) {
								VippieApplication.getSettings().setContactSyncEnable(c.isChecked());
								// Clears the account's finished-sync marker to an empty string,
								// then relaunches the app's launch activity with CLEAR_TOP and
								// finishes this one.
								Account account = Authenticator.getAccount(getActivity());
								AccountManager.get(getActivity()).setUserData(account,
										"com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC", "");

								Intent i = getActivity().getPackageManager()
										.getLaunchIntentForPackage(getActivity().getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								getActivity().finish();
							}
							return true;
						}
					});

			// Both read and write contacts permissions are checked and requested together.
			final String[] finalPerms = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
			if (EasyPermissions.hasPermissions(getActivity(), finalPerms)) {
				contactsSyncEnable.setChecked(VippieApplication.getSettings()
						.isContactSyncEnable());
				contactsSyncEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The click listener runs after the toggle, so the stored setting follows
						// the new state, and enabling restarts the app as above.
						VippieApplication.getSettings().setContactSyncEnable(
								contactsSyncEnable.isChecked());
						if (contactsSyncEnable.isChecked()) {
							Account account = Authenticator.getAccount(getActivity());
							AccountManager.get(getActivity()).setUserData(account,
									"com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC", "");

							Intent i = getActivity().getPackageManager()
									.getLaunchIntentForPackage(getActivity().getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
							getActivity().finish();
						}
						return true;
					}
				});
			} else {
				contactsSyncEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Request code 13 must match the check in onPermissionsGranted. The box is
						// unchecked, and false is returned, until permission is granted.
						EasyPermissions.requestPermissions(getActivity(), "We require Contact Permission.",
								13, finalPerms);
						((CheckBoxPreference) preference).setChecked(false);
						return false;
					}
				});
			}
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		// 13: contacts permission request from SystemPreferences
		if (requestCode == 13) {
			// Clears the sync marker and restarts the app like the enable path, without writing
			// the sync setting itself.
			AccountManager.get(this).setUserData(Authenticator.getAccount(this),
					"com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC", "");
			Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		// When a permission is permanently denied, the system prompt no longer appears, so a
		// dialog is shown that leads to the app's system settings.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions turns the raw result into calls to onPermissionsGranted and
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}


	@Override
	public void onAttachFragment(Fragment fragment) {
		// Keeps a reference to the system fragment when it attaches, before the base class handles
		// the attach.
		if (fragment instanceof  SystemPreferences){
			systemPreferences = (SystemPreferences)fragment;
			android.util.Log.e("TESTY","FRAGMENT TO SYSTEM FARGMENT");
		}
		super.onAttachFragment(fragment);
	}
}
