/*
 * Call-through settings and dialling. The screen saves the enabled flag on every toggle and the
 * access number on every pause. The static makeCallChosenTypeFromSettings reads only the access
 * number: with one set, it builds a GSM dial string and places the call or asks for the phone
 * permission; otherwise it falls back to a call through the app.
 */
package unique.packagename.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;

/**
 * Call-through settings: when on, calls to phone numbers go out as a GSM call to the access number,
 * and the called number is dialled after it as tones. The screen turns the mode on or off and keeps
 * the access number; makeCallChosenTypeFromSettings places the calls.
 */
public class CallthroughActivity extends VippieActionBarActivity {

	/**
	 * The key SettingsEditor uses, so the screen and the dialling method read and write the same
	 * value.
	 */
	private static final String KEY_CALL_THRU_NUMBER = SettingsEditor.KEY_CALL_THRU_NUMBER;

	/**
	 * The dial string of the last call-through call, URI-encoded, is kept here so the call can be
	 * placed once the phone permission (request code 777) is granted.
	 */
	private static final String CALLTHRU_PREFERENCES = "callthru_number";
	private static final String CALLTHRU_PREFERENCES_NUMBER = "callthru_number";
	private static final int REQUEST_CALL_PHONE = 777;

	private CheckBox mEnabled;
	private EditText mAccessNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callthrough);

		AndroidSettings settings = VippieApplication.getSettings();
		mEnabled = (CheckBox) findViewById(R.id.callthru_enabled);
		mAccessNumber = (EditText) findViewById(R.id.callthru_access_number);

		mEnabled.setChecked(settings.isCallThruEnabled());
		// The access number is shown as stored, before any trimming.
		mAccessNumber.setText(settings.getEditor().get(KEY_CALL_THRU_NUMBER).getValue());
		// The field can be edited only while call-through is on, both at start and after each
		// toggle.
		mAccessNumber.setEnabled(mEnabled.isChecked());
		mEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAccessNumber.setEnabled(isChecked);
				// The flag is saved at once, while the access number waits for onPause.
				VippieApplication.getSettings().setCallThruEnabled(isChecked);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// The number is saved on every pause, so leaving the screen any way keeps the last text.
		// Trimming makes " 0800 " store as "0800".
		if (editor.setSetting(KEY_CALL_THRU_NUMBER, mAccessNumber.getText().toString().trim())) {
			editor.commit();
		}
	}

	@Override
	public String getName() {
		return getString(R.string.callthru_title);
	}

	/**
	 * Places a call to a phone number the way the settings choose: with an access number set, a
	 * GSM call to "access,00number#"; without one, the call goes out through the app. Without the
	 * phone permission it is asked for, and the activity places the call from its result.
	 */
	public static void makeCallChosenTypeFromSettings(Activity activity, SipFormattedUri formattedUri, Contact contact) {
		String accessNumber = VippieApplication.getSettings().getEditor().get(KEY_CALL_THRU_NUMBER).getValue();
		// The choice rests on the access number alone: a null, empty or all-blank one places the
		// call through the app.
		if (accessNumber == null || accessNumber.trim().isEmpty()) {
			CallActivity.makeOutgoingSipToGsmCallWithoutCallThru(activity, formattedUri, contact);
			return;
		}

		// The number is international without its prefix ("+44 20 7946 0000" is "442079460000"), so
		// the international prefix "00" goes before it; one kept as dialled ("000...") goes as it is.
		String number = formattedUri.getNormalizedNumber();
		// Example: "+48123456789" loses the plus, then gets "00" to become "0048123456789". A
		// number already starting with "0" is left as it is.
		if (number.startsWith("+")) {
			number = number.substring(1);
		}
		if (!number.startsWith("0")) {
			number = "00" + number;
		}
		// With access number "0800111" this gives "0800111,0048123456789#". The comma is a
		// dialling pause, and the digits after it go out as tones.
		String dialString = accessNumber.trim() + "," + number + "#";
		Log.d("CallthroughActivity: call-through to " + dialString);

		// Saved before the permission check, and with the synchronous commit, so the value is
		// there when the permission result arrives. Uri.encode keeps the ',' and '#' intact in the
		// stored text.
		activity.getSharedPreferences(CALLTHRU_PREFERENCES, 0).edit()
				.putString(CALLTHRU_PREFERENCES_NUMBER, Uri.encode(dialString)).commit();

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			// Uri.fromParts encodes the dial string, so '#' stays part of the number instead of
			// starting a URI fragment.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dialString, null));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The same handler as the permission results of the dialer and contact screens.
			if (19 < Build.VERSION.SDK_INT) {
				callIntent.setPackage("com.android.server.telecom");
			} else {
				callIntent.setPackage("com.android.phone");
			}
			activity.startActivity(callIntent);
		} else {
			// No call is placed here. The result returns to the activity with request code 777.
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
		}
	}
}
