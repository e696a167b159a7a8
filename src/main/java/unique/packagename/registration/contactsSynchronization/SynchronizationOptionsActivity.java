/*
 * One-time choice after activation. The radio button's state at the moment Continue is tapped goes
 * to two places: the app settings and the app account's user data. Main is then started and this
 * screen closes.
 */
package unique.packagename.registration.contactsSynchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;

/**
 * Asked once after activation: whether the phone book is synchronized with the app. The choice
 * sets contact sync in the settings and contact upload on the app account, then the app starts.
 */
public class SynchronizationOptionsActivity extends VippieActionBarActivity {

    /**
     * Only its checked state is read, and only when Continue is tapped.
     */
    private RadioButton mSyncEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synchronization_options);

        mSyncEnabled = (RadioButton) findViewById(R.id.sync_options_enable);
        findViewById(R.id.sync_options_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChoiceAndStart(mSyncEnabled.isChecked());
            }
        });
    }

    private void saveChoiceAndStart(boolean syncEnabled) {
        VippieApplication.getSettings().setContactSyncEnable(syncEnabled);
        Account account = Authenticator.getAccount(this);
        if (account != null) {
            // Account user data holds strings, so the flag is stored as "true" or "false". With no
            // account, only the settings flag changes.
            AccountManager.get(this).setUserData(account, "contacts_sync_upload_contact_enable",
                    String.valueOf(syncEnabled));
        }

        Intent intent = new Intent(this, Main.class);
        // CLEAR_TOP removes the activities above a Main instance already in the task. finish then
        // removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public String getName() {
        return getString(R.string.sync_options_title);
    }
}
