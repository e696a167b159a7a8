/*
 * Hosts the contact badge fragment in a titleless activity and hands it the SIP uri and contact
 * taken from the intent extras. It also reports its foreground state to the application on resume
 * and pause, tagged with this class's simple name.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.R;
import unique.packagename.VippieApplication;

public class ContactBadgeFragmentActivity extends AppCompatActivity {
    private static final String EXTRA_CONTACT = "EXTRA_CONTACT";
    private static final String EXTRA_URI = "EXTRA_URI";

    /**
     * Builds the launch intent; the contact is added as a parcelable extra and may be null.
     */
    public static Intent newInstance(Context context, SipFormattedUri uri, @Nullable Contact contact) {
        Intent intent = new Intent(context, ContactBadgeFragmentActivity.class);
        intent.putExtra(ContactBadgeFragmentActivity.EXTRA_CONTACT, contact);
        intent.putExtra(ContactBadgeFragmentActivity.EXTRA_URI, uri);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.details_dialog_activity);
        SipFormattedUri uri = getIntent().getParcelableExtra(EXTRA_URI);
        Contact contact = getIntent().getParcelableExtra(EXTRA_CONTACT);
        // A null contact extra passes through; the fragment then falls back to the uri for its
        // display name.
        // On recreation, super.onCreate restores the fragment already added, so none is added here.
        if (savedInstanceState == null) {
            DetailsDialogFragment fragment = ContactBadgeFragment.newInstance(uri, contact);
            getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        // Foreground is marked before super.onResume runs and cleared after super.onPause returns.
        VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
        super.onResume();
    }

}
