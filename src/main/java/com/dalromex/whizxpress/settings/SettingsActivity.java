/*
 * Shows the app's settings screen, backed by the account registry. onCreate copies the registry
 * into the default shared preferences, and onPause copies the edited values back and saves them.
 * While the screen is in front, each preference change sets pending flags. When the SIP service is
 * running, onPause acts on those flags by reloading settings and reconnecting, by re-registering,
 * or by updating the account. The screen also builds the callthru country and number lists, and it
 * handles the logout and deactivation dialogs. Deactivation sends a background HTTP request, and
 * results are handed back to the UI through uiHandler.
 */
package com.dalromex.whizxpress.settings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.dalromex.whizxpress.BasePreferenceActivity;
import com.dalromex.whizxpress.R;
import com.dalromex.whizxpress.VippieApplication;
import com.dalromex.whizxpress.dialer.SimpleWebView;
import com.dalromex.whizxpress.features.voicemail.MainVoicemailActivity;
import com.dalromex.whizxpress.net.HttpPostClient;
import com.dalromex.whizxpress.registration.data.AccountStore;
import com.dalromex.whizxpress.util.DeviceInfo;
import com.dalromex.whizxpress.util.StringUtils;
import com.jalvatra.config.AccountConfig;
import com.jalvatra.config.Registry;
import com.jalvatra.media.audio.device.BluetoothAudio;
import com.jalvatra.sip.SipService;
import com.jalvatra.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Activity responsible for allowing user to set and change his preferences like
 * sip account and various application settings. All preferences are stored as
 * strings and conversion from and to int is done where needed. Take into
 * consideration that some preferences may store multiple values.
 */
public class SettingsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Maps a country to its array of callthru numbers. updateCallthruNumbers and
	 * saveCallthruNumbers read each value as a CharSequence or String array.
	 */
	Map					callthruNumbers;
	/**
	 * Set at the end of onCreate from getActivityContext. openWebsite passes it to launchWebsite.
	 */
	Context				context;
	private Map			callthruNumbersCache = new HashMap();

	/**
	 * Set by almost every preference change. onPause re-registers only when this is true and
	 * needsSipReconfigure is false.
	 */
	private boolean		needsReregister;
	/**
	 * Takes precedence over needsReregister in onPause. When true, the service reloads its
	 * settings and reconnects instead of re-registering.
	 */
	private boolean		needsSipReconfigure;
	/**
	 * Checked separately in onPause. When true, the account manager is updated with the current
	 * account.
	 */
	private boolean		needsAccountUpdate;
	private boolean		presenceChanged;

	/**
	 * The background deactivation thread posts its completion runnables here, so they are not run
	 * on that worker thread.
	 */
	Handler				uiHandler			= new SettingsHandler(this);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The registry is written into the default preferences before the XML preferences are
		// inflated, so each inflated preference picks up the stored value rather than its XML
		// default.
		VippieApplication.getAccountConfig().getRegistry()
				.writeTo(PreferenceManager.getDefaultSharedPreferences(this));

		super.onCreate(savedInstanceState);
		addPreferencesFromResource( R.layout.settings );
		// Must follow addPreferencesFromResource, because every lookup by key in initPreferences
		// needs the inflated hierarchy.
		initPreferences();
		
		// Sets the initial enabled state of the STUN server field from the stored STUN mode.
		updateStunServerState();

		// All pending flags start cleared for this instance; onPause acts only on changes made
		// after this point.
		needsReregister = false;
		needsSipReconfigure = false;
		needsAccountUpdate = false;

		context = getActivityContext();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The change listener is active only between onResume and onPause, so only edits made
		// while the screen is in front set the pending flags.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// Paired with unregisterLogoutReceiver in onPause; Android throws IllegalArgumentException
		// if a receiver that is not registered is unregistered.
		registerLogoutReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		AccountConfig accountConfig = VippieApplication.getAccountConfig();
		Registry registryEntries = accountConfig.getRegistry();
		// On every pause, all preference values are copied back into the registry and persisted,
		// whether or not anything changed.
		registryEntries.readFrom(getPreferenceScreen().getSharedPreferences());
		registryEntries.save();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		// The flags only cause service-side work while the SIP service is running; otherwise the
		// changes are only saved in the registry.
		if (accountConfig.isServiceRunning()) {
			try {
				SipService service = VippieApplication.getSipService();

				try {
					// Codecs are re-initialised on every pause. A failure here is logged and does
					// not stop the reconfigure or re-register steps below.
					service.getCodecs().initCodecs();
				} catch (Exception e) {
					Logger.warn(
							"SettingsActivity call initCodecs: " + e);
				}

				// Because of the if/else, a pending re-registration is not done separately when a
				// reconfigure is also pending; the service reloads its settings and then calls
				// reconnect(false).
				if (needsSipReconfigure) {
					service.reloadSettings();
					service.reconnect(false);
				} else if (needsReregister) {
					Logger.debug(
							"SettingsActivity onPause() reregistering");
					
					// The account is unregistered first and then registered again, so the
					// registrar sees the changed settings.
					VippieApplication.unregister();
					Logger.debug("Register triggered by settings activity close");
					
					VippieApplication.register();
				}

				// Independent of the branches above, so an account update can happen together with
				// either a reconfigure or a re-registration.
				if (needsAccountUpdate) {
					VippieApplication.getAccountManager()
							.update(accountConfig.getAccount());
				}

			} catch (Exception e) {
				// Any failure in the service work is logged and swallowed, so the receiver below
				// is still unregistered.
				Logger.error(e);
			}
		}

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		unregisterLogoutReceiver();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sp,
			final String key) {

		// Any key other than these three presence and push keys marks a re-registration as needed,
		// including the callthru keys handled below. For example, changing
		// "settings_key_transport" sets both flags, and onPause then takes the reconfigure branch.
		if ( !key.equals( "settings_key_push_notifications" )
				&& !key.equals( "settings_key_sip_presence_status" )
				&& !key.equals( "settings_key_sip_presence" ) ) {
			needsReregister = true;
		}

		// At most one branch of this chain runs for a given key.
		if (key.equals("settings_key_outbound_proxy")
				|| key.equals("settings_key_transport")
				|| key.equals("settings_key_call_security_mode")
				|| key.equals("settings_disable_auto_server")) {

			needsSipReconfigure = true;
		} else if ( key.equals( "settings_key_stun_mode" ) ) {
			// The STUN server field is enabled or disabled at once, so the user sees the effect of
			// the new mode before leaving the screen.
			updateStunServerState();
			needsSipReconfigure = true;
		} else if (key.equals("settings_key_stun_server")
				|| key.equals("settings_key_enabled_ice")
				|| key.equals("settings_key_enabled_turn")
				|| key.equals("settings_key_turn_realm")
				|| key.equals("settings_key_turn_server")
				|| key.equals("settings_key_turn_username")) {
			
			needsSipReconfigure = true;
		} else if (key.equals("settings_key_sip_presence_publish_method")) {
			needsSipReconfigure = true;
		} else if (key.equals("settings_key_push_notifications")) {
			// Push notification changes are applied immediately rather than deferred to onPause.
			VippieApplication.updatePushNotifications();
		} else if (key.equals("settings_key_video_bps")
				|| key.equals("settings_key_video_res")
				|| key.equals("settings_key_video_fps")) {
			needsSipReconfigure = true;
		} else if (key.equals("settings_key_sip_presence")
				|| key.equals("settings_key_sip_presence_status")) {
			
			presenceChanged = true;
		} else if ( VippieApplication.isCallthruDownloadEnabled()
				&& key.equals( "settings_key_callthru_country" ) ) {
			PreferenceScreen preferenceScreen = this.getPreferenceScreen();

			// Update callthru numbers based on selected country
			ListPreference countryListPref = (ListPreference) preferenceScreen
					.findPreference( "settings_key_callthru_country" );
			String selectedCountry = countryListPref.getValue();
			// Replaces the number list for the chosen country and also stores that country's
			// joined numbers.
			updateCallthruNumbers( selectedCountry );

			// Enable callthru
			ListPreference callthruListPref = (ListPreference) preferenceScreen
					.findPreference( "settings_key_callthru_number" );
			// The number list becomes selectable once a country has been picked.
			callthruListPref.setEnabled( true );
		} else if (key.equals("settings_key_callthru_number")) {
			// Save phone number value to different settings
			String phoneNumberValue = ( (ListPreference) this
					.getPreferenceScreen().findPreference(
							"settings_key_callthru_number" ) ).getValue();
			// The chosen number is also stored under a second key. That commit fires this listener
			// again with the new key, which matches no branch here but still sets needsReregister
			// and refreshes the summaries.
			saveAndUpdatePreference("settings_key_callthru_number_value",
					phoneNumberValue);
		}

		// Summaries are refreshed after every change, whatever the key.
		updateSummaries();

		if ("settings_key_xmpp_server_list".equals(key)) {
			updateXmppServerList();
		}
	}

	/**
	 * The STUN server is editable only if user explicitly enables it
	 */
	private void updateStunServerState() {
		// The STUN server preference may be absent from the screen, so a null result is skipped.
		Preference stunServer = getPreferenceScreen().findPreference("settings_key_stun_server");

		if ( stunServer != null ) {
			// The mode falls back to 0 when the stored value is missing or not a number. An empty
			// default makes parseInt throw, the exception is logged, and the field ends up
			// disabled.
			int stunMode = 0;
			try {
				stunMode = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("settings_key_stun_mode", ""));
			} catch (Exception e) {
				Logger.error(e);
			}
			
			// The field is enabled only when the parsed mode is exactly 2. For example, a stored
			// "2" enables it and a stored "1" disables it.
			stunServer.setEnabled( stunMode == 2 );
		}
	}

	/**
	 * Read all preferences from xml file and initialize
	 */
	private void initPreferences() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();

		/*
		 * Remove SMS ringtone setting where it is not supported
		 */
		if ( !DeviceInfo.supportsSmsRingtone() ) {
			// removePreferenceFromScreen does nothing when the named sub-screen is not found.
			removePreferenceFromScreen( "settings_sms_key_ringtone", "settings_screen_audio", preferenceScreen );
		}
		
		/*
		 * Remove recently selected servers section
		 */
		removePreferenceFromScreen( "settings_key_category_sip_server", "settings_screen_sip", preferenceScreen );

		/*
		 * Remove whole SIP settings screen
		 */
		PreferenceScreen sip = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_screen_sip" );
		// Once the SIP screen is removed, findPreference no longer returns it. Any later
		// removePreferenceFromScreen call that names "settings_screen_sip" then finds no
		// sub-screen and does nothing.
		if ( sip != null ) {
			preferenceScreen.removePreference( sip );
		}

		/*
		 * Remove sections whose bit is not set in the binary visibility mask
		 */
		if ( !"".equals( "" ) ) {
			try {
				int binaryRepresentation = Integer.parseInt( "", 2 );
				for (SettingsSection section : SettingsSection.values()) {
					if ( ( section.getMask() & binaryRepresentation ) == 0x0 ) {
						section.removeFrom( preferenceScreen );
					}
				}
			} catch ( NumberFormatException e ) {
				Logger.error( "SettingActivity Cannot convert binary to int", e );
			}
		}
		
		/* 
		 * Remove username if necessary
		 */
		if ( !"".equals( "" ) ) {
			removePreferenceFromScreen( "settings_key_user_name", "settings_screen_sip", preferenceScreen );
		}
		
		/*
		 * Remove audio auto-answer setting
		 */
		removePreferenceFromScreen( "settings_key_auto_answer_audio", "settings_screen_sip", preferenceScreen );
		
		/*
		 * Remove video auto-answer setting
		 */
		removePreferenceFromScreen( "settings_key_auto_answer_video", "settings_screen_sip", preferenceScreen );
		
		/*
		 * Remove unused password from SIP screen
		 */
		if ( !"".equals( "" ) ) {
			removePreferenceFromScreen( "settings_key_password", "settings_screen_sip", preferenceScreen );
		}
		
		/*
		 * Remove XMPP settings
		 */
		PreferenceScreen xmpp = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_screen_xmpp" );
		// The XMPP screen is removed whenever it is present in the inflated hierarchy.
		if ( xmpp != null ) {
			preferenceScreen.removePreference( xmpp );
		}
		
		// Preference for enabling notifications in push mode
		if ( DeviceInfo.getSdkVersion() < 8 ) {
			Preference prefNotifications = preferenceScreen.findPreference( "settings_key_push_notifications" );
			if ( prefNotifications != null ) {
				preferenceScreen.removePreference( prefNotifications );
			}
		}

		/*
		 * Hide Bluetooth if it is not available
		 */
		if ( !BluetoothAudio.isAvailable() ) {
			// The lookup result is passed straight to removePreference, so this relies on the
			// Bluetooth preference being in the root screen's hierarchy.
			Preference bluetoothPref = (Preference) preferenceScreen
					.findPreference( "settings_key_bluetooth" );
			preferenceScreen.removePreference( bluetoothPref );
		}

		PreferenceScreen subscriptions = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_screen_presence_subscriptions" );

		/*
		 * Deactivate account button
		 */
		PreferenceScreen disableAccountPreferenceScreen = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_deactivate_acount" );
		// Clicks go to onPreferenceClick, which shows the deactivation dialog. The summary is
		// built by formatting the app name into a resource string.
		disableAccountPreferenceScreen.setOnPreferenceClickListener( this );
		disableAccountPreferenceScreen.setSummary( String.format(
				getString( R.string.settings_deactivate_info ),
				getString( R.string.app_name ) ) );

		/*
		 * Logout button
		 */
		PreferenceScreen logoutAccountPreferenceScreen = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_logout_acount" );
		// Clicks go to onPreferenceClick, which shows the logout confirmation dialog.
		logoutAccountPreferenceScreen.setOnPreferenceClickListener( this );
		logoutAccountPreferenceScreen.setSummary( String.format(
				getString( R.string.settings_logout_info ),
				getString( R.string.app_name ) ) );
		
		/*
		 * Version screen
		 */
		PreferenceScreen versionPreferenceScreen = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_key_version" );
		// The version screen only shows the version name as its summary.
		versionPreferenceScreen.setSummary( VippieApplication.getVersionName() );
		
		/*
		 * Website screen
		 */
		PreferenceScreen websitePreferenceScreen = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_key_website" );
		// The website and EULA entries are handled by onPreferenceClick, which opens them instead
		// of a sub-screen.
		websitePreferenceScreen.setOnPreferenceClickListener(this);
		
		/*
		 * EULA screen
		 */
		PreferenceScreen eulaPreferenceScreen = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_key_legal" );
		eulaPreferenceScreen.setOnPreferenceClickListener(this);
		
		CheckBoxPreference useCustomRingtone = (CheckBoxPreference) preferenceScreen
				.findPreference( "settings_use_vippie_ringtone" );
		// The title and summary are built by formatting the app name into resource strings, the
		// same way as for the SMS ring checkbox below.
		useCustomRingtone.setTitle( String.format(
				getString( R.string.settings_use_vippie_ringtone ),
				getString( R.string.app_name ) ) );
		useCustomRingtone.setSummary( String.format( getString( R.string.settings_use_vippie_ringtone_summary ), getString( R.string.app_name ) ) );

		CheckBoxPreference useCustomSmsRing = (CheckBoxPreference) preferenceScreen
				.findPreference( "settings_use_vippie_sms_ring" );
		useCustomSmsRing.setTitle( String.format(
				getString( R.string.settings_use_vippie_sms_ring ),
				getString( R.string.app_name ) ) );
		useCustomSmsRing.setSummary( String.format( getString( R.string.settings_use_vippie_sms_ring_summary ), getString( R.string.app_name ) ) );
		

		PreferenceScreen systemPreferenceScreen = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_screen_system" );

		/*
		 * Callthru settings are either loaded in the background
		 * or shown with stored values
		 */
		PreferenceScreen callthruPreferenceScreen = (PreferenceScreen) preferenceScreen
				.findPreference( "settings_screen_callthru" );
		// The callthru screen itself is dereferenced without a check, so it must exist in the
		// layout; the two lists inside it may be null.
		ListPreference countryListPref = (ListPreference) callthruPreferenceScreen
				.findPreference( "settings_key_callthru_country" );
		ListPreference numberListPref = (ListPreference) callthruPreferenceScreen
				.findPreference( "settings_key_callthru_number" );
		// In download mode the lists are filled by a CallthruNumbersTask started with this
		// activity. This happens only when both lists are present.
		if ( VippieApplication.isCallthruDownloadEnabled() ) {
			if ( countryListPref != null && numberListPref != null ) {
				countryListPref.setOnPreferenceClickListener( this );
				numberListPref.setOnPreferenceClickListener( this );
				new CallthruNumbersTask( this ).execute();
			}
		} else {
			// Without download, the saved country, the selected number and the bar-joined number
			// list are read straight from the registry.
			Registry registryEntries = VippieApplication.getAccountConfig().getRegistry();
			String savedCountry = registryEntries.getEntry( "settings_key_callthru_country" ).getValue();
			String savedNumber = registryEntries.getEntry( "settings_key_callthru_number" ).getValue();
			String savedCallthruNumbers = registryEntries.getEntry( "settings_key_callthru_save_numbers" ).getValue();

			// If either the country or the saved numbers are empty, the callthru switch and both
			// lists are disabled. This only happens when all three preferences are found.
			if ( StringUtils.isEmpty( savedCountry )
					|| StringUtils.isEmpty( savedCallthruNumbers ) ) {
				// Disable callthru
				Preference callthruEnabledPreference = callthruPreferenceScreen
						.findPreference( "settings_key_callthru_enabled" );
				if ( countryListPref != null && numberListPref != null && callthruEnabledPreference != null ) {
					countryListPref.setEnabled( false );
					numberListPref.setEnabled( false );
					callthruEnabledPreference.setEnabled( false );					
				}
			} else {
				// Display callthru-settings
				countryListPref.setOnPreferenceClickListener( this );
				numberListPref.setOnPreferenceClickListener( this );

				// The country list offers only the saved country, as both label and value.
				countryListPref.setEntries( new String[] { savedCountry } );
				countryListPref.setEntryValues( new String[] { savedCountry } );

				// The split uses the format written by saveCallthruNumbers. For example,
				// "111|222|" gives {"111","222"}, because String.split drops trailing empty
				// strings.
				String[] savedCallthruNumbersArray = savedCallthruNumbers
						.split( "\\|" );
				numberListPref.setEntries( savedCallthruNumbersArray );
				numberListPref.setEntryValues( savedCallthruNumbersArray );
				// A saved number is selected only when one exists; otherwise the list keeps
				// whatever value it had.
				if ( !StringUtils.isEmpty( savedNumber ) )
					numberListPref.setValue( savedNumber );
			}
		}

		// Both ringtone checkboxes get this activity as click listener, so toggling them can
		// enable or disable the matching ringtone picker.
		CheckBoxPreference useVippieRingtone = (CheckBoxPreference) preferenceScreen.findPreference( "settings_use_vippie_ringtone" );
		if ( useVippieRingtone != null ) {
			useVippieRingtone.setOnPreferenceClickListener( this );
		}
		
		useVippieRingtone = (CheckBoxPreference) preferenceScreen.findPreference( "settings_use_vippie_sms_ring" );
		if ( useVippieRingtone != null ) {
			useVippieRingtone.setOnPreferenceClickListener( this );
		}

		// Sets the initial enabled state of both ringtone pickers from the stored checkbox values.
		updateRingtoneEnabled();
		updateSmsRingtoneEnabled();
		
		updateSummaries();

		updateXmppServerList();
	}

	/**
	 * Update summaries for all preferences.
	 */
	private void updateSummaries() {

		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();

		// Text values are shown as their own summary, or as a fallback resource string when they
		// are null or empty.
		String val = sharedPreferences.getString( "settings_key_user_name", "" );
		Preference pref = preferenceScreen.findPreference( "settings_key_user_name" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_user_name_summary ) : val );
		}

		val = sharedPreferences.getString( "settings_key_display_name", "" );
		pref = preferenceScreen.findPreference( "settings_key_display_name" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_display_name_summary ) : val );
		}

		val = sharedPreferences.getString( "settings_key_sip_server", "" );
		pref = preferenceScreen.findPreference( "settings_key_sip_server" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_server_summary )
					: val );
		}

		val = sharedPreferences.getString( "settings_key_sip_port", "" );
		pref = preferenceScreen.findPreference( "settings_key_sip_port" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_sip_port_summary )
					: val );
		}

		pref = preferenceScreen.findPreference( "settings_key_transport" );
		if ( pref != null ) {
			// List preferences show the label of the selected value; ListPreference.getEntry
			// returns null when the stored value matches none of the entries.
			pref.setSummary( ( (ListPreference) pref ).getEntry() );
		}

		pref = preferenceScreen.findPreference( "settings_key_call_security_mode" );
		if ( pref != null ) {
			pref.setSummary( ( (ListPreference) pref ).getEntry() );
		}

		pref = preferenceScreen.findPreference( "settings_key_dtmf_mode" );
		if ( pref != null ) {
			pref.setSummary( ( (ListPreference) pref ).getEntry() );
		}

		pref = preferenceScreen.findPreference( "settings_key_message_type" );
		if ( pref != null ) {
			pref.setSummary( ( (ListPreference) pref ).getEntry() );
		}

		val = sharedPreferences.getString( "settings_key_auth_user_name", "" );
		pref = preferenceScreen.findPreference( "settings_key_auth_user_name" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_auth_user_name_summary )
					: val );
		}

		val = sharedPreferences.getString( "settings_key_outbound_proxy", "" );
		pref = preferenceScreen.findPreference( "settings_key_outbound_proxy" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_outbound_proxy_summary )
					: val );
		}

		pref = preferenceScreen.findPreference( "settings_key_stun_mode" );
		if ( pref != null ) {
			pref.setSummary( ( (ListPreference) pref ).getEntry() );
		}

		val = sharedPreferences.getString( "settings_key_stun_server", "" );
		pref = preferenceScreen.findPreference( "settings_key_stun_server" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_stun_server_summary )
					: val );
		}

		val = sharedPreferences.getString( "settings_key_turn_server", "" );
		pref = preferenceScreen.findPreference( "settings_key_turn_server" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_turn_server_summary )
					: val );
		}

		val = sharedPreferences.getString( "settings_key_turn_realm", "" );
		pref = preferenceScreen.findPreference( "settings_key_turn_realm" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_turn_realm_summary )
					: val );
		}

		val = sharedPreferences.getString( "settings_key_turn_username", "" );
		pref = preferenceScreen.findPreference( "settings_key_turn_username" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_turn_user_summary )
					: val );
		}

		val = sharedPreferences.getString( "settings_key_turn_realm", "" );
		pref = preferenceScreen.findPreference( "settings_key_turn_realm" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_turn_pass_summary )
					: val );
		}

		// Presence
		pref = preferenceScreen.findPreference( "settings_key_sip_presence" );
		if ( pref != null ) {
			pref.setSummary( ( (ListPreference) pref ).getEntry() );
		}

		val = sharedPreferences.getString( "settings_key_sip_presence_status", "" );

		// Publish method
		pref = preferenceScreen.findPreference( "settings_key_sip_presence_publish_method" );
		if ( pref != null ) {
			pref.setSummary( ( (ListPreference) pref ).getEntry() );
		}
		
		/*
		 * Voice
		 */
		val = sharedPreferences.getString( "settings_key_voice", "" );
		pref = preferenceScreen.findPreference( "settings_key_voice" );
		if ( pref != null ) {
			pref.setSummary( isEmptyValue( val ) ? getString( R.string.settings_key_voice_summary )
					: val );
		}
		
		/*
		 * Default call
		 */
		pref = preferenceScreen.findPreference( "settings_key_default_call" );
		if ( pref != null ) {
			pref.setSummary( ((ListPreference) pref).getEntry() );
		}

		/*
		 * Video
		 */
		pref = preferenceScreen.findPreference( "settings_key_video_bps" );
		if ( pref != null ) {
			pref.setSummary( ((ListPreference) pref).getEntry() );
		}
		pref = preferenceScreen.findPreference( "settings_key_video_res" );
		if ( pref != null ) {
			pref.setSummary( ((ListPreference) pref).getEntry() );
		}
		pref = preferenceScreen.findPreference( "settings_key_video_fps" );
		if ( pref != null ) {
			pref.setSummary( ((ListPreference) pref).getEntry() );
		}
		
		/*
		 * Native call mode
		 */
		pref = preferenceScreen.findPreference( "settings_key_native_call_mode" );
		if ( pref != null ) {
			pref.setSummary( ((ListPreference) pref).getEntry() );
		}
		
		// Update summary for advanced preferences
		updateAdvancedSummaries();
	}

	/**
	 * Remove preference from given screen
	 * @param preferenceId preference to remove
	 * @param screenId id of the preference screen
	 * @param parent parent preference screen
	 */
	private void removePreferenceFromScreen( String preferenceId, String screenId, PreferenceScreen parent ) {
		// The sub-screen and the preference are both looked up from the root, which searches
		// nested groups. The preference is then removed from the sub-screen, which changes nothing
		// unless it is a direct child of that sub-screen.
		PreferenceScreen screen = (PreferenceScreen) parent
				.findPreference( screenId );
		if ( screen != null ) {
			screen.removePreference( parent.findPreference( preferenceId ) );
		}
	}

	/**
	 * Update advanced settings summaries
	 */
	private void updateAdvancedSummaries() {

	}

	/**
	 * Update the XMPP server list in settings.
	 */
	private void updateXmppServerList() {

	}

	/**
	 * Commits the value synchronously, so any registered change listener fires, and onPause later
	 * copies the value into the registry. An on-screen preference with the same key is then
	 * refreshed.
	 */
	private void saveAndUpdatePreference(String preferenceKey, String value) {
		// Save to shared prefs
		SharedPreferences.Editor editor = this.getPreferenceScreen().getSharedPreferences()
				.edit();
		editor.putString( preferenceKey, value );
		editor.commit();

		// Update view
		Preference pref = this.getPreferenceScreen().findPreference(
				preferenceKey );
		if ( pref != null ) {
			setEditTextPreferenceValue( pref, value );
		}
	}

	/**
	 * Only an EditTextPreference is updated, and its setText also persists the value. Other
	 * preference types are left as they are, and any exception is logged at debug level.
	 */
	private void setEditTextPreferenceValue( Preference editTextPreference, String value ) {
		try {
			if ( editTextPreference instanceof EditTextPreference ) {
				( (EditTextPreference) editTextPreference ).setText( value );
			}
		} catch ( Exception e ) {
			Logger.debug( e );
		}
	}

	private boolean isEmptyValue( String str ) {
		// Treats both null and the empty string as empty.
		return str == null || str.equals( "" );
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false below leaves the rest of the click handling to the framework. For the
		// checkboxes, the framework toggles the check state before calling this listener, so the
		// update methods read the new value.
		String preferenceKey = preference.getKey();
		if ("settings_deactivate_acount".equals(preferenceKey)) {
			// Display dialog
			showDeactivateDialog();
		} else if ("settings_logout_acount".equals(preferenceKey)) {
			// Display dialog
			showLogoutDialog();
		} else if("settings_key_website".equals(preferenceKey)) {
			openWebsite();
		} else if("settings_key_legal".equals(preferenceKey)) {
			openEula();
		} else if ("settings_use_vippie_ringtone".equals(preferenceKey)) {
			updateRingtoneEnabled();
		} else if ("settings_use_vippie_sms_ring".equals(preferenceKey)) {
			updateSmsRingtoneEnabled();
		}
		
		return false;
	}
	
	private void updateSmsRingtoneEnabled() {
		// The SMS ringtone picker is disabled while the app's own SMS ring is checked. The picker
		// is removed on devices without SMS ringtone support, hence the null check.
		CheckBoxPreference pref = (CheckBoxPreference) this.findPreference( "settings_use_vippie_sms_ring" );
		Preference ringtonePref = this.findPreference( "settings_sms_key_ringtone" );
		boolean checked = pref.isChecked();
		
		if ( ringtonePref != null ) {
			ringtonePref.setEnabled( !checked );
		}
	}
	
	private void updateRingtoneEnabled() {
		// The call ringtone picker is disabled while the app's ringtone is checked. There is no
		// null check here, so both preferences must be on the screen.
		CheckBoxPreference pref = (CheckBoxPreference) this.findPreference( "settings_use_vippie_ringtone" );
		Preference ringtonePref = this.findPreference( "settings_key_ringtone" );
		boolean checked = pref.isChecked();
		
		ringtonePref.setEnabled( !checked );
	}

	public void showLogoutDialog() {
		// Yes and Cancel are handled by LogoutConfirmListener and LogoutCancelListener, each given
		// this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_logout_title);
		builder.setMessage(getString(R.string.settings_logout_msg));

		builder.setPositiveButton(R.string.button_yes, new LogoutConfirmListener(this));

		builder.setNegativeButton(R.string.button_cancel, new LogoutCancelListener(this));

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void registerLogoutReceiver() {
		// Listens for the logout callback broadcast with logoutReceiver while the screen is
		// resumed.
		IntentFilter filter = new IntentFilter(
				"com.google.android.c2dm.intent.LOGOUT_CALLBACK");
		this.registerReceiver(logoutReceiver, filter);
	}

	private void unregisterLogoutReceiver() {
		this.unregisterReceiver(logoutReceiver);
	}

	/**
	 * Created when the activity is constructed, so it exists before onResume first registers it.
	 */
	private BroadcastReceiver logoutReceiver = new LogoutReceiver(this);

	public void showDeactivateDialog() {
		// Yes and Cancel are handled by DeactivateConfirmListener and DeactivateCancelListener,
		// each given this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_deactivate_title);
		builder.setMessage(getString(R.string.settings_deactivate_msg));

		builder.setPositiveButton(R.string.button_yes,
				new DeactivateConfirmListener(this));

		builder.setNegativeButton(R.string.button_cancel,
				new DeactivateCancelListener(this));

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public static void launchWebsite(Context context) {
		// Opens the website URL from resources with ACTION_VIEW. startActivity throws
		// ActivityNotFoundException if no installed app can handle it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse(context.getString(R.string.dialer_website)));
	    context.startActivity(intent);
	}
	
	private void openWebsite() {
		// Uses the context field set in onCreate.
		launchWebsite( context );
	}
	
	private void openEula() {
		// The EULA opens in the in-app SimpleWebView with its title shown, not in an external
		// browser.
		String url = getString(R.string.dialer_eula);
		Intent eula = new Intent(this, SimpleWebView.class);
		SimpleWebView.putUrl(eula, url);
		SimpleWebView.putShowTitle(eula, true);
		startActivity(eula);
	}

	/**
	 * Mark the account as deactivated and notify the UI
	 */
	final void onDeactivationConfirmed() {
		// The deactivated flag is set before the UI is told, so the posted runnable sees it
		// already set.
		VippieApplication.setDeactivated(true);

		postDeactivationToUi();
	}

	/**
	 * Start background thread which launches request
	 */
	final void runDeactivationInBackground() {
		// DeactivationRunnable runs on a new plain thread rather than the UI thread. Results must
		// come back to the UI through uiHandler.
		Thread thread = new Thread(new DeactivationRunnable(this));
		thread.start();
	}

	/**
	 * Send deactivation request to server for specific SIP account
	 * @return server response, or null if the request failed
	 */
	final String sendDeactivationRequest() {
		// Stays null if the POST throws, so callers must treat null as a failed request.
		String response = null;
		List valuePairs = new ArrayList(2);
		AccountConfig sipAccountData = VippieApplication.getAccountConfig();
		// The account login and password are sent as the form fields "l" and "p".
		valuePairs
				.add(new BasicNameValuePair("l", sipAccountData.getLogin()));
		valuePairs.add(new BasicNameValuePair("p", sipAccountData.getPassword()));
		HttpPostClient client = new HttpPostClient();
		try {
			// The POST blocks until it completes or fails, which is why it is called from the
			// background thread.
			response = client.post(valuePairs,
					"https://rcs.voip-provider.example/remove.ashx");
		} catch (Exception e) {
			Logger.warn(
					"Error deactivating account ", e);
		}

		return response;
	}

	final void postDeactivationToUi() {
		// Moves the completion step onto the thread that owns uiHandler.
		uiHandler.post(new DeactivationFinishedRunnable(this));
	}

	private void postAccountClearedToUi() {
		uiHandler.post(new AccountClearedRunnable(this));
	}

	public void clearAccountData() {
		Logger.info("VippieApplication: deactivating dialer! ");

		// Clears the registry, persists it, and writes it into the preferences first. The other
		// stores are cleared after that, and the UI is notified last. An exception from any step
		// stops the steps after it.
		Registry entries = VippieApplication.getAccountConfig().getRegistry();
		
		/*
		 * Clear registry entries
		 */
		entries.clear();
		entries.save();
		// The emptied registry is written back into the default preferences. Otherwise onPause,
		// which reads the registry back from those preferences, could restore the old values.
		entries.writeTo(PreferenceManager
				.getDefaultSharedPreferences(this));

		/*
		 * Clear database
		 */
		Logger.info("VippieApplication: clearing database! ");
		clearDatabase();

		/*
		 * Clear folders
		 */
		Logger.info("VippieApplication: clearing folders! ");
		clearFolders();
		
		/*
		 * Clear call log
		 */
		clearCallLog();
		
		/*
		 * Clear SIP account data
		 */
		clearSipAccountData();
		
		/*
		 * Clear voicemail
		 */
		clearVoicemail();

		postAccountClearedToUi();
	}

	private void clearDatabase() {
		// The whole database clear is delegated to the application with the flag set to true.
		VippieApplication.clearDatabase( true );
	}
	
	private void clearSipAccountData() {
		// The message account store is pointed at id "-1", then cleared and saved.
		AccountStore msgAccount = new AccountStore( this );
		msgAccount.setAccountId( "-1" );
		msgAccount.clear();
		msgAccount.save();
	}

	private void clearFolders() {
	}

	private void clearCallLog() {
		// Clears the call log held by the SIP service, so the service must be available at this
		// point.
		SipService service = VippieApplication.getSipService();
		service.getCallLog().clear();
	}
	
	private void clearVoicemail() {
		// Voicemails are cleared through a static call, without needing a voicemail screen
		// instance.
		MainVoicemailActivity.clearVoicemails();
	}

	/**
	 * Retrieve callthru numbers for selected country
	 * @param selectedCountry
	 */
	final void updateCallthruNumbers( String selectedCountry ) {
		// A null or empty country is ignored. Otherwise the country's numbers from callthruNumbers
		// are loaded into the number list and then stored.
		if ( !StringUtils.isEmpty( selectedCountry ) ) {
			ListPreference phoneListPref = (ListPreference) this.getPreferenceScreen().findPreference( "settings_key_callthru_number" );

			// Entries are replaced only when the country is in the map, while entry values are set
			// from the map lookup in either case.
			boolean cached = callthruNumbers.containsKey( selectedCountry );
			if ( cached ) {
				// Update preference
				phoneListPref.setEntries( (CharSequence[]) callthruNumbers.get( selectedCountry ) );
			}
			phoneListPref.setEntryValues( (CharSequence[]) callthruNumbers.get( selectedCountry ) );
			
			saveCallthruNumbers( selectedCountry );
		}
	}
	
	/**
	 * Save callthru numbers for selected country
	 */
	private void saveCallthruNumbers( String selectedCountry ) {
		// Each number is followed by a bar, so {"111","222"} becomes "111|222|". The string is
		// saved under "settings_key_callthru_save_numbers", where initPreferences reads it back
		// when download is off.
		if ( !StringUtils.isEmpty( selectedCountry ) ) {
			String callthruNumbersString = "";
			String[] callthruNumbersArray = (String[]) callthruNumbers.get( selectedCountry );
			for ( String callthruNumber : callthruNumbersArray ) {
				callthruNumbersString += callthruNumber + "|";
			}

			saveAndUpdatePreference( "settings_key_callthru_save_numbers", callthruNumbersString );
		}
	}
}
