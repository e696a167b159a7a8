/*
 * Renders a message row that carries a shared contact card and wires its buttons. bindView lets
 * the base class fill holder.data, highlights the card name against the search query, loads an
 * avatar and sets the actions. A card without a contact login takes its avatar from a stored photo
 * path and gets an invite button. Otherwise the avatar comes from a lookup of that login, and the
 * button opens a message screen. The right button saves the card into a chosen account's phone
 * book through ezvcard's ContactOperations.
 */
package unique.packagename.events.entry;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import ezvcard.VCard;
import ezvcard.android.ContactOperations;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.IContactLoaderCallback;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.entry.cache.IEntryCache;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.SendingProgressImageView;

public class ContactVCardEventEntry extends EventEntry {
    /**
     * Resolved once when the class loads, so the application context must already be available.
     * The localized label is used as both the name and the type of the extra local account offered
     * when saving.
     */
    private static final String LEGACY_PHONE_TYPE = VippieApplication.getContext().getString(R.string.account_phone);

    /**
     * Overwritten on every bind that starts a lookup. Each loader keeps its own holder, so a
     * result is written to the row it was started for.
     */
    private ContactVCardLoader mVCardContactLoader;

    public ContactVCardEventEntry() {
    }

    @Override
    protected ViewHolder getViewHolderInstance(final IEntryCache cache) {
        return new ViewHolder(cache);
    }

    @Override
    public View newView(final LayoutInflater inflater, final ViewGroup parent, final Cursor cursor,
            final IEntryTypeProvider.ViewMode viewMode, final IEntryCache cache) {
        View view = inflateWrappedView(inflater, parent, cursor, R.layout.messages_contact_vcard, viewMode, cache);

        // The card layout has its own date and state views, so they are looked up here alongside
        // the name, avatar and action views.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.nameVCard = (TextView) view.findViewById(R.id.name_contact_vCard);
        holder.vcardPicture = (ImageView) view.findViewById(R.id.contact_avatar_image);
        holder.date = (TextView) view.findViewById(R.id.date);
        holder.state = (SendingProgressImageView) view.findViewById(R.id.state);
        holder.actionLeft = (TextView) view.findViewById(R.id.action_left);
        holder.actionRight = (TextView) view.findViewById(R.id.action_right);
        holder.tinyComponent = (FrameLayout) view.findViewById(R.id.tiny_component);
        return view;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, EventsSearchQuery eventsSearchQuery,
            IEntryCache cache) {
        // holder.data is read right after this call and is not assigned anywhere in this class, so
        // the base bind must run first.
        super.bindView(v, context, cursor, eventsSearchQuery, cache);
        ViewHolder holder = (ViewHolder) v.getTag();

        // The cast throws if the row's data is not a card event.
        final ContactVCardEventData data = (ContactVCardEventData) holder.data;

        // The "data2" value is both the shown name and the fallback text passed to the avatar
        // loader.
        highlightText(holder.nameVCard, data.getData("data2"), eventsSearchQuery);

        loadAvatar(holder, data);
        setActionsButton(context, data, data.isIncoming(), holder);
    }

    private void loadAvatar(final ViewHolder holder, final ContactVCardEventData data) {
        // TextUtils.isEmpty treats both null and "" as having no login.
        if (TextUtils.isEmpty(data.getContactLogin())) {
            holder.imageLoader.displayPhoto(data.resolvePhotoPath(), holder.vcardPicture,
                    data.getData("data2"));
        } else {
            loadBuddyContactForVCard(holder, data.getContactLogin());
        }
    }

    /**
     * Without a phone the loader is created but no lookup runs, so the avatar keeps whatever it
     * showed before.
     */
    protected void loadBuddyContactForVCard(final ViewHolder holder, final String phone) {
        mVCardContactLoader = new ContactVCardLoader(holder);
        if (!TextUtils.isEmpty(phone)) {
            mContactDAO.fetchByPhoneNumber(phone, false, mVCardContactLoader);
        }
    }

    /**
     * Runs from the lookup callback. A null contact falls back to an image built from the name
     * text currently shown in the row.
     */
    private void onVCardContactLoaded(final ViewHolder holder) {
        if (holder.vcardContact != null) {
            holder.imageLoader.displayPhoto(holder.vcardContact.getThumbnailUri(), holder.vcardPicture,
                    holder.vcardContact.getDisplayName());
        } else {
            holder.imageLoader.displayPhoto(null, holder.vcardPicture,
                    String.valueOf(holder.nameVCard.getText()));
        }
    }

    private void setActionsButton(final Context context, final ContactVCardEventData contactVCardEventData,
            final boolean isIncomming, final ViewHolder holder) {
        // A card without a login cannot be messaged, so the left button becomes an invite instead.
        if (TextUtils.isEmpty(contactVCardEventData.getContactLogin())) {
            holder.actionLeft.setVisibility(View.VISIBLE);
            holder.actionLeft.setText(R.string.share_contact_action_invite);
            holder.actionLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Intent inviteBuddy = new Intent(context, TellFriendActivity.class);
                    getFirstNoEmptyTelNumber(contactVCardEventData.getVCard());
                    context.startActivity(inviteBuddy);
                }
            });
        } else {
            holder.actionLeft.setVisibility(View.VISIBLE);
            holder.actionLeft.setText(R.string.push_notyfication_sms);
            holder.actionLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The login and the card's first non-empty number together build the SipUri
                    // for the message screen.
                    goToSendMessagePage(contactVCardEventData.getContactLogin(), contactVCardEventData.getVCard(),
                            context);
                }
            });
        }

        // The save action is set on every bind, whatever the direction or login state.
        holder.actionRight.setText(R.string.save_contact);
        holder.actionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showDialogWithAccounts(context, contactVCardEventData.getVCard(), contactVCardEventData);
            }
        });
    }

    private void goToSendMessagePage(String contactLogin, VCard vCard, Context context) {
        String tel = getFirstNoEmptyTelNumber(vCard);
        Intent newIntent = MessagesFragmentActivity.newInstance(context, new SipUri(contactLogin, null, tel, null),
                null);
        context.startActivity(newIntent);
    }

    /**
     * Returns the text of the first telephone entry with non-empty text, or null when none has
     * any. For example, numbers "" and "123" give "123". A null result reaches the SipUri
     * unchanged.
     */
    private String getFirstNoEmptyTelNumber(VCard vCard) {
        for (Telephone element : vCard.getTelephoneNumbers()) {
            if (!TextUtils.isEmpty(element.getText())) {
                return element.getText();
            }
        }
        return null;
    }

    private void showDialogWithAccounts(final Context context, final VCard vcard,
            final ContactVCardEventData contactVCardEventData) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.contact_add_choose_account);
        final AccountManager accountManager = AccountManager.get(context);
        // copyOf pads the array with one null slot, which the next line fills. For example, two
        // Google accounts become an array of three, with the local account last.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        accounts = Arrays.copyOf(accounts, accounts.length + 1);
        accounts[accounts.length - 1] = new Account(LEGACY_PHONE_TYPE, LEGACY_PHONE_TYPE);

        final AccountArrayAdapter adapter = new AccountArrayAdapter(context, 0, accounts);

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // which is the clicked position in the adapter, so it indexes straight into the
                // accounts array.
                final Account account = adapter.getItem(which);
                saveContactToNativePhoneBook(account, vcard, contactVCardEventData, context);
            }
        });

        builder.show();
    }

    private void saveContactToNativePhoneBook(final Account account, final VCard vcard,
            final ContactVCardEventData contactVCardEventData, final Context context) {
        // The contact is inserted under the chosen account's name and type.
        final ContactOperations contactOperations = new ContactOperations(context, account.name, account.type);
        try {
            final File avatar = new File(contactVCardEventData.resolvePhotoPath());
            // The photo is attached as JPEG only when the file exists, so a card without a saved
            // avatar is still inserted.
            if (avatar.exists()) {
                vcard.addPhoto(new Photo(avatar, ImageType.JPEG));
            }
            contactOperations.insertContact(vcard);
            Toast.makeText(context, R.string.save_contact_success, Toast.LENGTH_SHORT).show();
        } catch (RemoteException | OperationApplicationException | IOException e) {
            Log.e(e);
        }
    }

    /** Wrapper for row data. */
    public static class ViewHolder extends EventEntry.ViewHolder {
        /**
         * vcardContact holds the last lookup result for this row and may be null when no contact
         * matched.
         */
        TextView nameVCard;
        ImageView vcardPicture;

        View actionComponent;
        SendingProgressImageView state;
        TextView actionLeft;
        TextView actionRight;
        Contact vcardContact;
        TextView date;

        public ViewHolder(IEntryCache cache) {
            super(cache);
        }
    }

    /** And adapter class for showing account with their name */
    class AccountArrayAdapter extends ArrayAdapter<Account> {

        private LayoutInflater layoutInflater;

        /**
         * Passing 0 as the resource id works because getView is overridden and inflates its own
         * layout.
         */
        public AccountArrayAdapter(final Context context, final int textViewResourceId, final Account[] objects) {
            super(context, textViewResourceId, objects);
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Account account = this.getItem(position);

            // Recycled rows are reused. A new row is inflated without a parent and only its
            // account-name text is set.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.select_dialog_account_choice, null);
            }
            ((TextView) convertView.findViewById(R.id.choice_account_name)).setText(account.name);

            return convertView;
        }
    };

    /**
     * Bridges the contact lookup back to the row: it stores the result in the captured holder and
     * then refreshes the avatar.
     */
    class ContactVCardLoader implements IContactLoaderCallback {
        private final ViewHolder mHolder;

        public ContactVCardLoader(final ViewHolder holder) {
            mHolder = holder;
        }

        @Override
        public void onContactLoaded(final Contact contact) {
            mHolder.vcardContact = contact;
            onVCardContactLoaded(mHolder);
        }
    }

}
