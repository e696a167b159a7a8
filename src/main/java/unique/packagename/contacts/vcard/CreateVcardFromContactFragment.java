/*
 * Shows a device contact's name, avatar, phone numbers and emails, and lets the user pick which of
 * them to share as a vCard. onCreateView reads the contact's vCard from the contacts provider by
 * lookup key and fills the list adapter. onActivityCreated then makes the list multi-select and
 * checks every row. On Send, a new vCard is built from the formatted name, the checked rows, an
 * X-ID identifier and an optional X-PHOTO avatar reference. It is written to text and handed to a
 * hosting OnVCardSendChosen activity or returned as the CONTACT_VCARD result extra. The fields set
 * while loading are read when sending.
 */
package unique.packagename.contacts.vcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import ezvcard.Ezvcard;
import ezvcard.Ezvcard.WriterChainText;
import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Email;
import ezvcard.property.Telephone;
import ezvcard.property.VCardProperty;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieListFragment;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.vcard.AvatarCustomField.AvatarType;
import unique.packagename.events.data.EventData;
import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.features.avatarshape.AvatarShapeFactory;
import unique.packagename.util.StorageUtils;

public class CreateVcardFromContactFragment extends VippieListFragment {

    /**
     * Result extra key that carries the vCard text when the host activity does not implement
     * OnVCardSendChosen.
     */
    public static final String CONTACT_VCARD = "contact_vcard";

    private static final String KEY_CONTACT_ID = "contact_id";

    private PropertyAdapter mAdapter;
    /**
     * Set only after a vCard has been read; while it is null, the Send item does nothing.
     */
    private VCard mOrignalVcard;
    /**
     * Comes from the contacts repository first, otherwise from the vCard's first photo; whether it
     * is null decides which avatar reference is sent.
     */
    private Bitmap mAvatarBitmap;

    private static final String KEY_CONTACT_LOOKUP_KEY = "contact_lookup_key";
    /**
     * Fetched by contact id in loadAvatar and dereferenced in sendContact, so it must be non-null
     * by the time Send is used.
     */
    private Contact mContact;


    /**
     * Implemented by the host activity to receive the finished vCard text; if the host does not
     * implement it, the text goes back as an activity result.
     */
    interface OnVCardSendChosen {
        void onVCardSendChosen(String vCard);
    }

    public CreateVcardFromContactFragment() {
    }

    /**
     * Renders telephone and email properties as rows; adapter positions are the same positions the
     * list reports as checked in sendContact.
     */
    class PropertyAdapter extends ArrayAdapter<VCardProperty> {
        private final LayoutInflater layoutInflater;

        public PropertyAdapter(Context context, List<VCardProperty> objects) {
            super(context, 0, objects);
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VCardProperty property = getItem(position);

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.contact_details_share_row, null);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView type = (TextView) convertView.findViewById(R.id.type);

            if (property instanceof Telephone) {
                image.setImageResource(R.drawable.ic_call_log_io_selected);
                Telephone telephone = (Telephone) property;
                name.setText(telephone.getText());

                // Shows only the first TYPE parameter of the number, such as cell or home.
                if (telephone.getTypes().size() > 0)
                    type.setText(telephone.getTypes().iterator().next().getValue());

            } else if (property instanceof Email) {
                image.setImageResource(R.drawable.platform_pc);
                Email em = (Email) property;
                name.setText(em.getValue());

                if (em.getTypes().size() > 0)
                    type.setText(em.getTypes().iterator().next().getValue());

            } else {
                // Clears any other property kind; readViewFieldsFromVcard only ever adds
                // telephones and emails.
                image.setImageResource(0);
                name.setText("");
                type.setText("");
            }

            return convertView;
        }
    }

    /**
     * Keeps the id and lookup key as fragment arguments, where loadAvatar and loadContactView read
     * them.
     */
    public static CreateVcardFromContactFragment newInstance(long contactId, String contactLookupKey) {
        CreateVcardFromContactFragment createVcardFromContactFragment = new CreateVcardFromContactFragment();

        Bundle args = new Bundle();
        args.putLong(KEY_CONTACT_ID, contactId);
        args.putString(KEY_CONTACT_LOOKUP_KEY, contactLookupKey);
        createVcardFromContactFragment.setArguments(args);

        return createVcardFromContactFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_details_share, container, false);
        // Send is an options-menu item, so the fragment opts into the menu before the view is
        // returned.
        setHasOptionsMenu(true);
        loadContactView(v);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the adapter set in loadContactView already exists; with no
        // lookup key or vCard no adapter is set and no rows are checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ListView listView = getListView();
        for (int i = 0, e = getListAdapter() == null ? 0 : getListAdapter().getCount(); i < e; i++) {
            listView.setItemChecked(i, true);
        }



    }

    /**
     * An empty lookup key shows a toast and returns early, which leaves mOrignalVcard null and no
     * adapter set. Only the first vCard in the text is used, and a read failure is only logged.
     */
    private void loadContactView(View v) {
        String lookupKey = getArguments().getString(KEY_CONTACT_LOOKUP_KEY);
        if (TextUtils.isEmpty(lookupKey)) {
            Toast.makeText(getActivity(), "Missing contact lookup key", Toast.LENGTH_LONG).show();
            return;
        }
        String vcardString = readVCardFromContact(lookupKey);

        if (!TextUtils.isEmpty(vcardString)) {
            VCardReader vCardReader = new VCardReader(vcardString);
            try {
                readViewFieldsFromVcard(v, vCardReader.readNext());
                vCardReader.close();
            } catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * The header name falls back from the formatted name to the first phone number and then to the
     * first email. Rows list every phone before every email, so two phones and one email occupy
     * positions 0 and 1, then 2.
     */
    private void readViewFieldsFromVcard(View v, VCard vCard) {
        loadAvatar(v, vCard);
        List<VCardProperty> data = new ArrayList<>();

        List<Telephone> telephones = vCard.getTelephoneNumbers();
        TextView namel = (TextView) v.findViewById(R.id.name);

        if (vCard.getFormattedName() != null) {
            namel.setText(vCard.getFormattedName().getValue());
        }

        if (telephones != null && telephones.size() > 0) {
            data.addAll(telephones);
            if (TextUtils.isEmpty(namel.getText())) {
                namel.setText(telephones.get(0).getText());
            }
        }

        List<Email> emails = vCard.getEmails();

        if (emails != null && emails.size() > 0) {
            data.addAll(emails);
            if (TextUtils.isEmpty(namel.getText())) {
                namel.setText(emails.get(0).getValue());
            }
        }

        // Kept so sendContact can copy the formatted name into the vCard it builds.
        mOrignalVcard = vCard;
        mAdapter = new PropertyAdapter(getActivity(), data);
        setListAdapter(mAdapter);
    }

    /**
     * Opens the provider's vCard export for the lookup key and decodes the bytes with the platform
     * default charset. Returns null when the descriptor is null or when opening or reading fails.
     */
    private String readVCardFromContact(String lookupKey) {

        Uri selectedContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        AssetFileDescriptor fd;
        try {
            fd = getActivity().getContentResolver().openAssetFileDescriptor(selectedContactUri, "r");
            if (fd != null) {
                FileInputStream fis = fd.createInputStream();
                byte[] buf = readAsByteArray(fis);
                return new String(buf);
            }
        } catch (FileNotFoundException e) {
            Log.e("Vcard for the contact " + lookupKey + " not found", e);

        } catch (IOException e) {
            Log.e("Problem creating stream from the assetFileDescriptor.", e);
        }
        return null;
    }


    /**
     * Copies the stream in 1024-byte chunks until read returns -1; an empty stream yields an empty
     * array.
     */
    public byte[] readAsByteArray(FileInputStream stream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int readNum; (readNum = stream.read(buf)) != -1; ) {
            bos.write(buf, 0, readNum);
        }
        byte[] result = bos.toByteArray();
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no vCard read there is nothing to send.
        if (item.getItemId() == R.id.send && mOrignalVcard != null) {
            // With a bitmap and a buddy phone, the buddy's login is sent as a LOGIN reference.
            // With a bitmap but no buddy phone, the bitmap is saved and sent as TEMP_ID. With no
            // bitmap, no X-PHOTO property is added.
            if (mAvatarBitmap != null) {
                final SipUri buddyPhone = mContact.getFirstBuddyPhone();
                if (buddyPhone != null) {
                    final String id = buddyPhone.getUser();
                    final AvatarType type = AvatarType.LOGIN;
                    sendContact(type, id);
                } else {
                    sendAvatar();
                }
            } else {
                sendContact(null, null);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up mContact using the id argument, which is -1 when absent. It prefers the repository
     * photo over the vCard's first embedded photo and shows a placeholder when there is neither.
     */
    private void loadAvatar(View v, VCard vCard) {
        ImageView avatarImage = (ImageView) v.findViewById(R.id.avatar_image);
        AvatarShape avatarShape = AvatarShapeFactory.getDefaultAvatarShape();

        final long contactId = getArguments().getLong(KEY_CONTACT_ID, -1);
        mContact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);

        mAvatarBitmap = VippieApplication.getContactsRepository().getContactPhoto(mContact, null);
        if (mAvatarBitmap != null) {
            avatarShape.displayAvatar(avatarImage, mAvatarBitmap);
            return;
        }
        if (vCard.getPhotos().size() > 0) {
            byte[] originalImage = vCard.getPhotos().get(0).getData();
            // decodeByteArray returns null for bytes it cannot decode, and mAvatarBitmap is then
            // null on Send.
            mAvatarBitmap = BitmapFactory.decodeByteArray(originalImage, 0, originalImage.length);
            avatarShape.displayAvatar(avatarImage, mAvatarBitmap);
        } else {
            avatarImage.setImageResource(R.drawable.ic_profile_id);
        }
    }

    private void sendAvatar() {
        // Writes the bitmap as <id>.jpg under attachments/, so the TEMP_ID value names that local
        // file by its generated id.
        final String id = EventData.generateLocalAttId();
        final String filePath = StorageUtils.getFolder("attachments/") + "/" + id + ".jpg";
        StorageUtils.saveBitmapToPath(mAvatarBitmap, filePath);

        final AvatarType type = AvatarType.TEMP_ID;

        sendContact(type, id);
    }

    /**
     * avatarType and photoString are both null when no avatar reference is sent.
     */
    private void sendContact(AvatarType avatarType, String photoString) {
        VCard vCard = new VCard();
        // The formatted name is copied even when the user has unchecked every row.
        vCard.addProperty(mOrignalVcard.getFormattedName());

        // The sparse array can hold positions mapped to false, so each value is tested, and keyAt
        // gives the adapter position.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();

        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                vCard.addProperty(mAdapter.getItem(checked.keyAt(i)));
            }
        }

        // The chain only writes when go() runs, so scribes registered and properties added to
        // vCard below are still included in the output.
        WriterChainText chain = Ezvcard.write(vCard);

        IdentifierCustomFieldScribe identifierCustomFieldScribe = new IdentifierCustomFieldScribe();
        chain.register(identifierCustomFieldScribe);


        final SipUri buddyPhone = mContact.getFirstBuddyPhone();
        if (buddyPhone != null) {
            // Pairs the device contact id with the buddy's login; this is written out as X-ID.
            final IdCustomField identifierCustomField = IdCustomField.item(mContact.getId(), buddyPhone.getUser());
            vCard.addProperty(identifierCustomField);
        }

        if (avatarType != null) {
            AvatarCustomFieldScribe avatarCustomFieldScribe = new AvatarCustomFieldScribe();
            chain.register(avatarCustomFieldScribe);

            AvatarCustomField avatarCustomField = AvatarCustomField.item(avatarType, photoString);
            vCard.addProperty(avatarCustomField);
        }

        // go() runs once on each path, and either the host callback or the activity result
        // receives the text.
        if (getActivity() instanceof OnVCardSendChosen) {
            ((OnVCardSendChosen) getActivity()).onVCardSendChosen(chain.go());
        } else {
            Intent result = new Intent();
            result.putExtra(CONTACT_VCARD, chain.go());
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.send_contact);
    }
}
