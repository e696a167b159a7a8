/*
 * Opens the system contacts app's insert, pick, edit and view screens for an activity or fragment,
 * prefilled with a name, number and email taken from a contact, event, search result or plain
 * strings. A caller builds one of the nested actions, may chain setData, then calls perform, which
 * starts the screen and returns the handler that holds that data. The caller must keep that
 * handler and pass its activity results to handleActivityResult: a picked contact is then opened
 * for editing, and a saved add or edit may request an expedited contacts sync. Static helpers
 * delete a contact's raw contacts or open its preview without using handler state.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.data.EventData;
import unique.packagename.features.search.FoundUser;
import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookActionsHandler {

    private static final String TAG = "PhoneBookActionsHandler";

    private String mDisplayName;
    private String mNativeNumber;
    /**
     * Defaults to an empty string, and only the FoundUser overload of setData changes it, so the
     * other sources send an empty email.
     */
    private String mEmail = "";

    /**
     * Only AbstractContactAction creates handlers, one per action instance, so every perform call
     * returns the handler that action filled.
     */
    private PhoneBookActionsHandler() {
        // no-op
    }

    /**
     * Uses the first phone marked external, or an empty string if there is none, which later makes
     * shouldSyncContacts request a sync without querying.
     */
    private void setData(Contact contact) {
        mNativeNumber = getNumber(contact);
        mDisplayName = contact.getDisplayName();
    }

    /**
     * The event's display name is stored as the number; the name is only replaced when the event
     * has a thread, otherwise it keeps its earlier value.
     */
    private void setData(EventData data) {
        mNativeNumber = data.getDisplayName();
        if (data.getThread() != null)
            mDisplayName = data.getThread().getName();
    }

    /**
     * The user name wins when non-empty; otherwise first and last names are joined with a space,
     * e.g. "Ann" and "Lee" give "Ann Lee".
     */
    private void setData(FoundUser user) {
        mNativeNumber = user.getPhoneNumberWithPlus();
        if (!TextUtils.isEmpty(user.getUserName()))
            mDisplayName = user.getUserName();
        else
            mDisplayName = user.getFirstName() + " " + user.getLastName();
        mEmail = user.getEmail();
    }

    private String getNumber(Contact contact) {
        for (Phone p : contact.getPhones()) {
            if (p.isExternal()) {
                return p.getNumber();
            }
        }
        return "";
    }

    /**
     * Item indices follow the order of the items array in showOptionsDialog: 0 inserts a new
     * contact, 1 picks an existing one to edit.
     */
    private void performAddOrUpdate(final Activity activity) {
        showOptionsDialog(activity, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        performAddNewContact(activity);
                        break;
                    case 1:
                        performUpdateContact(activity);
                        break;
                }
            }
        });
    }

    /**
     * Same choice, but the screens are started from the fragment so results arrive in its
     * onActivityResult; the fragment must be attached for getActivity to give the dialog a
     * context.
     */
    private void performAddOrUpdate(final Fragment fragment) {
        showOptionsDialog(fragment.getActivity(), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        performAddNewContact(fragment);
                        break;
                    case 1:
                        performUpdateContact(fragment);
                        break;
                }
            }
        });
    }

    private void showOptionsDialog(Activity activity, DialogInterface.OnClickListener listener) {
        String addOption = activity.getResources().getString(R.string.menu_create_new_contact);
        String updateOption = activity.getResources().getString(R.string.menu_choose_existing_contact);
        // Reordering this array changes which index each listener's switch maps to add or update.
        String[] items = {addOption, updateOption};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_add_to_phonebook);
        builder.setItems(items, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void performAddNewContact(final Activity activity) {
        Intent intent = getCreateContactIntent();
        activity.startActivityForResult(intent, REQUEST_CONTACT_ADD);
    }

    private void performAddNewContact(final Fragment fragment) {
        Intent intent = getCreateContactIntent();
        fragment.startActivityForResult(intent, REQUEST_CONTACT_ADD);
    }

    /**
     * The pick result comes back as REQUEST_CONTACT_PICK, which handleActivityResult turns into an
     * edit of the chosen contact.
     */
    private void performUpdateContact(final Activity activity) {
        Intent intent = getPickContactIntent();
        activity.startActivityForResult(intent, REQUEST_CONTACT_PICK);
    }

    private void performUpdateContact(final Fragment fragment) {
        Intent intent = getPickContactIntent();
        fragment.startActivityForResult(intent, REQUEST_CONTACT_PICK);
    }

    private void performEditContact(final Activity activity, Uri contactUri) {
        Intent intent = getEditContactIntent(contactUri);
        activity.startActivityForResult(intent, REQUEST_CONTACT_EDIT);
    }

    private void performEditContact(final Fragment fragment, Uri contactUri) {
        Intent intent = getEditContactIntent(contactUri);
        fragment.startActivityForResult(intent, REQUEST_CONTACT_EDIT);
    }

    /**
     * Deletes, in one batch, every raw contact whose CONTACT_ID matches; returns true whenever
     * applyBatch does not throw, even if no row matched, and false after logging either exception.
     */
    public static boolean performDeleteContact(final Context context, long contactId) {
        boolean result = false;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] selectionsArgs = {
                String.valueOf(contactId)
        };
        ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(selection, selectionsArgs).build());
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            result = true;
        } catch (RemoteException e) {
            Log.e(TAG, "Error while deleting contact", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Error while deleting contact", e);
        }
        return result;
    }

    /**
     * Static and not tracked by request code, so no sync follows the preview.
     */
    public static void performPreviewContact(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Intent intent = getViewContactIntent(contactUri);
        context.startActivity(intent);
    }

    /**
     * Distinct request codes used to route results in handleActivityResult; any other code is
     * ignored there.
     */
    public static final int REQUEST_CONTACT_PICK = 10;
    public static final int REQUEST_CONTACT_ADD = 11;
    public static final int REQUEST_CONTACT_EDIT = 12;

    /**
     * A picked contact with RESULT_OK is reopened in the editor prefilled with the stored name and
     * number, so its result comes back as REQUEST_CONTACT_EDIT; an OK add or edit then asks
     * shouldSyncContacts whether to sync, and cancelled results do nothing.
     */
    public void handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONTACT_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    fragment.startActivityForResult(getEditContactIntent(data.getData()), REQUEST_CONTACT_EDIT);
                }
                break;
            case REQUEST_CONTACT_ADD:
            case REQUEST_CONTACT_EDIT:
                // The returned intent's data must hold the saved contact's URI, since
                // shouldSyncContacts reads the contact id from it when a number is stored.
                if (resultCode == Activity.RESULT_OK && shouldSyncContacts(fragment.getContext(), data.getData())) {
                    requestContactsSync(fragment.getContext());
                }
                break;
        }
    }

    /**
     * Same routing as the fragment overload, but results and the follow-up edit use the activity.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONTACT_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    activity.startActivityForResult(getEditContactIntent(data.getData()), REQUEST_CONTACT_EDIT);
                }
                break;
            case REQUEST_CONTACT_ADD:
            case REQUEST_CONTACT_EDIT:
                if (resultCode == Activity.RESULT_OK && shouldSyncContacts(activity, data.getData())) {
                    requestContactsSync(activity);
                }
                break;
        }
    }

    /**
     * Prefills name, phone and email for a new contact; the extra asks the contacts app to finish
     * after saving so the result returns to the caller.
     */
    private Intent getCreateContactIntent() {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, mDisplayName);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNativeNumber);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, mEmail);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
    }

    /**
     * Unlike the insert intent, only name and phone are prefilled, so the email is not passed on
     * when editing.
     */
    private Intent getEditContactIntent(Uri contactUri) {
        Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, mDisplayName);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNativeNumber);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
    }

    private static Intent getViewContactIntent(Uri contactUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
    }

    /**
     * Picking from the Contacts table returns a contact URI, which is then used directly as the
     * edit target.
     */
    private Intent getPickContactIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        return intent;
    }

    /**
     * An empty or null stored number always syncs; otherwise the id comes from the URI's last
     * segment, e.g. ".../contacts/42" gives 42, and the sync happens only if that contact still
     * has a phone equal to the stored number; the segment must parse as an int or parseInt throws.
     */
    private boolean shouldSyncContacts(Context context, Uri data) {
        if (TextUtils.isEmpty(mNativeNumber))
            return true; // contact without number - must SYNC
        int contactId = Integer.parseInt(data.getLastPathSegment());
        return hasContactNumber(context, contactId);
    }

    /**
     * Flags the sync as manual and expedited for the app's account on the contacts authority, so
     * it is queued right away instead of waiting for the usual schedule.
     */
    private void requestContactsSync(Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(Authenticator.getAccount(context), ContactsContract.AUTHORITY, extras);
    }

    /**
     * Walks every phone row of the contact, normalizing both the row's number and the stored
     * number with the configured country code, and returns true on the first equal pair after
     * closing the cursor; a null or empty cursor gives false.
     */
    private boolean hasContactNumber(final Context context, int contactId) {
        String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER};
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(contactId)};
        ContentResolver resolver = context.getContentResolver();
        Cursor phonesCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, selection, selectionArgs, null);
        if (phonesCursor != null && phonesCursor.moveToFirst()) {
            do {
                String phoneNumber = PhoneNumberVippie.normalizeNumber(phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), VippieApplication.getSettings().getCoutryCode());
                String number = PhoneNumberVippie.normalizeNumber(mNativeNumber, VippieApplication.getSettings().getCoutryCode());
                if (phoneNumber.equals(number)) {
                    phonesCursor.close();
                    return true;
                }
            } while (phonesCursor.moveToNext());
            phonesCursor.close();
        }
        return false;
    }

    /**
     * Shows the add-or-choose dialog and returns the handler at once, before the user picks an
     * option.
     */
    public static class AddOrUpdateContactAction extends AbstractContactAction<AddOrUpdateContactAction> {

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performAddOrUpdate(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performAddOrUpdate(fragment);
            return handler;
        }
    }

    /**
     * Skips the dialog and opens the insert screen directly.
     */
    public static class AddNewContactAction extends AbstractContactAction<AddNewContactAction> {

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performAddNewContact(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performAddNewContact(fragment);
            return handler;
        }
    }

    /**
     * Opens the picker; the edit screen follows once handleActivityResult sees the pick.
     */
    public static class UpdateContactAction extends AbstractContactAction<UpdateContactAction> {

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performUpdateContact(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performUpdateContact(fragment);
            return handler;
        }
    }

    /**
     * Each constructor ends with a contact URI; the Contact and id forms append the id to the
     * Contacts content URI.
     */
    public static class EditContactAction extends AbstractContactAction<EditContactAction> {

        private Uri contactUri;

        public EditContactAction(Contact contact) {
            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
        }

        public EditContactAction(Uri contactUri) {
            this.contactUri = contactUri;
        }

        public EditContactAction(long contactId) {
            contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        }

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performEditContact(activity, contactUri);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performEditContact(fragment, contactUri);
            return handler;
        }
    }

    /**
     * T is the concrete action type, so chained setData calls return that subclass; the unchecked
     * cast holds because each subclass passes itself as T.
     */
    public abstract static class AbstractContactAction<T extends AbstractContactAction> {
        PhoneBookActionsHandler handler;

        private AbstractContactAction() {
            handler = new PhoneBookActionsHandler();
        }

        public abstract PhoneBookActionsHandler perform(Activity activity);

        public abstract PhoneBookActionsHandler perform(Fragment fragment);

        public T setData(Contact contact) {
            handler.setData(contact);
            return (T) this;
        }

        public T setData(EventData data) {
            handler.setData(data);
            return (T) this;
        }

        public T setData(FoundUser user) {
            handler.setData(user);
            return (T) this;
        }

        /**
         * Sets number and name directly, leaving the email unchanged.
         */
        public T setData(String number, String name) {
            handler.mNativeNumber = number;
            handler.mDisplayName = name;
            return (T) this;
        }
    }
}
