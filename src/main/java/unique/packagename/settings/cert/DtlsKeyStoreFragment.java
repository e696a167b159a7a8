/*
 * Screen for editing the two PEM texts kept by DtlsKeyStore. When the view is created, both fields
 * are filled from storage, and Save writes both back and closes the host activity. Each field has
 * a context menu for paste, load from file and clear; the menu group id carries the field's view
 * id to tell the two fields apart. A file picker result is routed to a field by its request code
 * and loaded through DtlsKeyStore.readFromFile.
 */
package unique.packagename.settings.cert;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.util.StorageUtils;

public class DtlsKeyStoreFragment extends VippieFragment {
    /**
     * Request codes for the file picker that tell onActivityResult which field receives the file
     * text.
     */
    private static final int FILE_SELECT_PRIV_FILE = 1;
    private static final int FILE_SELECT_PUB_FILE = 0;
    private EditText privateKeyTxt;
    private EditText publicKeyTxt;
    private DtlsKeyStore keyStore = new DtlsKeyStore();

    /**
     * Item ids for the context menu, separate from the request codes above.
     */
    private static final int MENU_ITEM_PASTE = 0;
    private static final int MENU_ITEM_FILE_PICKER = 1;
    private static final int MENU_ITEM_CLEAR = 2;

    @Override
    public String getName(Context context) {
        return context.getString(R.string.settings_dtls_key_store);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.cert_chooser_activity, container, false);
        privateKeyTxt = (EditText) result.findViewById(R.id.private_key_pem);
        publicKeyTxt = (EditText) result.findViewById(R.id.public_key_pem);
        // A missing key file reads as "", so the field starts empty.
        privateKeyTxt.setText(keyStore.readPrivateKey(getActivity()));
        publicKeyTxt.setText(keyStore.readPublicKey(getActivity()));

        Button save = (Button) result.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveStoreKeys();
            }
        });

        return result;
    }

    private void saveStoreKeys() {
        keyStore.storeKeys(getActivity(), privateKeyTxt.getText().toString(), publicKeyTxt.getText().toString());
        // The host activity closes right after the write; a failed write is only logged by
        // DtlsKeyStore.
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run after onCreateView, which assigns both fields.
        registerForContextMenu(privateKeyTxt);
        registerForContextMenu(publicKeyTxt);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The group id is set to the field's view id, so onContextItemSelected can tell which
        // field opened the menu.
        menu.add(v.getId(), MENU_ITEM_PASTE, 0, R.string.menu_paste);
        menu.add(v.getId(), MENU_ITEM_FILE_PICKER, 0, R.string.menu_from_file);
        menu.add(v.getId(), MENU_ITEM_CLEAR, 0, R.string.menu_clear);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_PASTE:
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (item.getGroupId() == R.id.private_key_pem) {
                    privateKeyTxt.setText(clipboard.getText());
                }
                else if (item.getGroupId() == R.id.public_key_pem) {
                    publicKeyTxt.setText(clipboard.getText());
                }
                break;
            case MENU_ITEM_FILE_PICKER:
                if (item.getGroupId() == R.id.private_key_pem) {
                    showFileChooser(FILE_SELECT_PRIV_FILE);
                }
                else if (item.getGroupId() == R.id.public_key_pem) {
                    showFileChooser(FILE_SELECT_PUB_FILE);
                }
                break;
            case MENU_ITEM_CLEAR:
                if (item.getGroupId() == R.id.private_key_pem) {
                    privateKeyTxt.setText("");
                }
                else if (item.getGroupId() == R.id.public_key_pem) {
                    publicKeyTxt.setText("");
                }
                break;
        }
        // Every item is also passed to the superclass, whether or not it was handled above.
        return super.onContextItemSelected(item);
    }

    private void showFileChooser(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, limited to content that can be opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    requestCode);
        } catch (ActivityNotFoundException ex) {
            // Shown when no app can handle ACTION_GET_CONTENT.
            Toast.makeText(getActivity(), "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Log.d("File Uri: " + uri.toString());
            // When StorageUtils finds no file path for the URI, both fields are left unchanged.
            String path = StorageUtils.getPath(getActivity(), uri);
            if (path != null) {
                Log.d("File Path: " + path);
                // Any request code other than FILE_SELECT_PUB_FILE fills the private-key field.
                if (requestCode == FILE_SELECT_PUB_FILE) {
                    publicKeyTxt.setText(keyStore.readFromFile(new File(path)));
                }
                else {
                    privateKeyTxt.setText(keyStore.readFromFile(new File(path)));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
