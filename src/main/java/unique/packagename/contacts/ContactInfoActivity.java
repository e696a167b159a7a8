/*
 * Hosts the contact details screen and picks its fragment from the launching intent. A FoundUser
 * extra selects FoundUserInfoFragment; otherwise ContactInfoFragment is used. It also handles the
 * phone-permission result for REQUEST_CALL_PHONE. When that permission is granted, it places a
 * call to the number kept in the "callthru_number" shared preferences.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;

import unique.packagename.InnerActivity;
import unique.packagename.features.search.FoundUser;

public class ContactInfoActivity extends InnerActivity {

    public static final String EXTRA_LOOKUP_KEY = "EXTRA_LOOKUP_KEY";
    public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
    public static final String EXTRA_CONTACT_SIP_URI = "EXTRA_CONTACT_SIP_URI";
    public static final String EXTRA_NOT_A_CONTACT_NUMBER = "EXTRA_NOT_A_CONTACT_NUMBER";
    public static final String EXTRA_FAVORITE_STATE = "extra_favorite_state";
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";
    public static final String EXTRA_SHOW_VOICEMAIL = "extra_show_voicemail";
    public static final String EXTRA_CALL_LOG_LOGIN = "extra_call_log_login";
    public static final String EXTRA_CALL_LOG_IS_EXTERNAL = "extra_call_log_external";
    public static final String EXTRA_CALL_LOG_DISPLAYNAME = "extra_call_log_displayname";
    public static final String EXTRA_FOUND_USER = "EXTRA_FOUND_USER";

    private static final int REQUEST_CALL_PHONE = 777; // used to request phone permission for starting call

    /**
     * Builds the intent for a saved contact. Only the lookup key and id are set, so getFragment
     * finds no FoundUser and falls back to ContactInfoFragment.
     */
    public static Intent newInstance(Context c, Contact contact) {
        Intent i = new Intent(c, ContactInfoActivity.class);
        i.putExtra(EXTRA_LOOKUP_KEY, contact.getLookupKey());
        i.putExtra(EXTRA_CONTACT_ID, contact.getId());
        return i;
    }

    public static Intent newInstance(Context c, FoundUser foundUser) {
        Intent i = new Intent(c, ContactInfoActivity.class);
        i.putExtra(EXTRA_FOUND_USER, foundUser);
        return i;
    }

    /**
     * Reads the current intent each time it is called; a missing EXTRA_FOUND_USER selects the
     * contact fragment.
     */
    @Override
    public Fragment getFragment() {
        FoundUser found = (FoundUser) getIntent().getParcelableExtra(EXTRA_FOUND_USER);
        if(found == null) {
            return new ContactInfoFragment();
        } else {
            return FoundUserInfoFragment.newInstance(found);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_CALL_PHONE) {
            // An empty result array produces neither a call nor the denial toast.
            if(grantResults.length > 0) {
                boolean granted = true;
                // Every result must be granted; a single denial among several permissions counts
                // as denied for the whole request.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if(granted) {
                    // Yields an empty string when nothing is stored. The value is URL-decoded
                    // before it becomes the scheme-specific part of the tel: uri.
                    String callthruNumber = getSharedPreferences("callthru_number", 0).getString("callthru_number", "");
                    Intent callIntent;
                    callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", Uri.decode(callthruNumber), null));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Pins the call intent's package by API level: above 19 it goes to the telecom
                    // package, and at 19 or below to the phone package.
                    if(19 < Build.VERSION.SDK_INT) {
                        callIntent.setPackage("com.android.server.telecom");
                    } else {
                        callIntent.setPackage("com.android.phone");
                    }
                    startActivity(callIntent);
                } else {
                    Toast.makeText(this, "Required Phone permission to make this call",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        // The superclass is notified for every request code, including the one handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
