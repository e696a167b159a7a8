/*
 * Runs contact sync for an account on the framework's sync thread. It broadcasts a start status,
 * then checks settings and permissions: if contact sync is disabled or WRITE_CONTACTS is not
 * granted, it reports success without doing any work. Otherwise it hands off to the buddy upload
 * provider and broadcasts ok or fail, depending on whether the SyncResult collected soft or hard
 * errors. The broadcast uses one constant as both the action and the extra key, and an ok status
 * also records a finished flag in the account's user data. Two other providers are reachable
 * through private helpers with the same shape.
 */
package unique.packagename.contacts.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.jalvatra.settings.Settings;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.BuddyContactSyncProvider;
import unique.packagename.contacts.sync.provider.DownloadPbxContactToNativePhoneBookSyncProvider;
import unique.packagename.contacts.sync.provider.IContactSyncProvider;
import unique.packagename.contacts.sync.provider.PayCallToAllPhoneBookContactSyncProvider;

/**
 * SyncAdapter implementation for synchronizing Phone contacts to the AccountManager.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Serves both as the broadcast action and as the extra key whose value is one of the SYNC_*
     * status strings.
     */
    public static final String CONTACTS_SYNC_ACTION = "com.dalromex.whizxpress.CONTACTS_SYNC";
    /**
     * Account user-data key that is set to "true" each time an ok status is sent.
     */
    public static final String CONTACTS_FINISHED_SYNC = "com.dalromex.whizxpress.CONTACTS_FINISHED_SYNC";
    public static final String SYNC_RESULT_OK = "ok";
    public static final String SYNC_RESULT_FAILED = "fail";
    public static final String SYNC_STARTED ="start";
    private static final String TAG = "ContactsSyncAdapter";

    public ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        notifySync(account, SYNC_STARTED);
        final Settings settings = VippieApplication.getSettings();
        // A disabled setting or a missing WRITE_CONTACTS permission is reported as ok, not fail.
        // Receivers therefore see a completed sync, and the finished flag is set as well.
        if (!settings.isContactSyncEnable() ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
            notifySync(account, SYNC_RESULT_OK);
            return;
        }

        syncUploadPhones(account, extras, syncResult);

        // The outcome is decided only by the error counters the provider wrote into syncResult.
        // Exceptions thrown by the provider are not caught here.
        if (!syncResult.hasSoftError() && !syncResult.hasHardError()) {
            notifySync(account, SYNC_RESULT_OK);
        } else {
            notifySync(account, SYNC_RESULT_FAILED);
        }
    }

    /**
     * Runs the PBX download provider with the same arguments the upload path uses.
     */
    private void syncDownloadContact(Account account, Bundle extras, SyncResult syncResult) {
        IContactSyncProvider contactSyncProvider = new DownloadPbxContactToNativePhoneBookSyncProvider();
        contactSyncProvider.contactSync(getContext(), account, extras, syncResult);
    }

    private void notifySync(Account account, String status) {
        // Only the ok status writes the finished flag. Start and fail leave any earlier value
        // unchanged.
        if (status.equals(SYNC_RESULT_OK)) {
            AccountManager.get(getContext()).setUserData(account, CONTACTS_FINISHED_SYNC, Boolean.toString(true));
        }
        Intent intent = new Intent(CONTACTS_SYNC_ACTION);
        intent.putExtra(CONTACTS_SYNC_ACTION, status);
        getContext().sendBroadcast(intent);
    }

    private void assignPayCallToAllPhoneBookContacts(Account account, Bundle extras, SyncResult syncResult) {
        IContactSyncProvider contactSyncProvider = new PayCallToAllPhoneBookContactSyncProvider();
        contactSyncProvider.contactSync(getContext(), account, extras, syncResult);
    }

    private void syncUploadPhones(Account account, Bundle extras, SyncResult syncResult) {
        IContactSyncProvider contactSyncProvider = new BuddyContactSyncProvider();
        contactSyncProvider.contactSync(getContext(), account, extras, syncResult);
    }
}
