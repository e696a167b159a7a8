/*
 * Screen that lists the logins the server reports as blocked and lets the user unblock them one at
 * a time. Both server calls run on plain background threads. Their results come back to the UI
 * thread through mHandler, and each posted runnable checks isFinishing before it touches views.
 * The adapter is created in onCreate and is the only copy of the list. An unblock therefore
 * changes it only after the server answers OK, and at that point the matching phone-book contact
 * is also marked unblocked.
 */
package unique.packagename.block;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

/**
 * The users this account has blocked, as the server keeps them. Tapping one offers to unblock it;
 * once the server agrees, the user leaves the list and its contact is marked unblocked.
 */
public class BlockListActivity extends VippieActionBarActivity {

    private static final String TAG = "BlockListActivity";

    /**
     * Created on the UI thread during construction, so the runnables it posts run on the UI
     * thread, where the adapter and views may be touched.
     */
    private final Handler mHandler = new Handler();
    private ArrayAdapter<String> mAdapter;
    private View mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_list);

        mProgress = findViewById(R.id.block_list_progress);
        ListView list = (ListView) findViewById(R.id.block_list);
        list.setEmptyView(findViewById(R.id.block_list_empty));
        // Backed by a resizable ArrayList because the adapter's clear, addAll and remove all
        // change the list itself.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showUnblockDialog(mAdapter.getItem(position));
            }
        });

        loadBlockList();
    }

    private void loadBlockList() {
        mProgress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The blocking action with a null login reads the list here, and unblock() uses
                // the same action with a login.
                HttpActionResponse response = HttpRequestTask.execute(BlockListActivity.this, new BlockHttpAction(false, null));
                final List<String> logins = new ArrayList<String>();
                final boolean ok = response.getStatus() == HttpActionResponse.Status.OK;
                if (ok) {
                    try {
                        // A body that fails to parse is logged, but ok stays true. The screen then
                        // shows the empty view instead of the error toast.
                        logins.addAll(parseBlockedLogins((String) response.getObj()));
                    } catch (JSONException e) {
                        Log.e(TAG + ": wrong block list " + response.getObj(), e);
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The answer can arrive after the user has left the screen, and then the
                        // views are no longer updated.
                        if (isFinishing()) {
                            return;
                        }
                        mProgress.setVisibility(View.GONE);
                        if (ok) {
                            // The whole list is replaced on each load, so an earlier load cannot
                            // leave stale or duplicate rows.
                            mAdapter.clear();
                            mAdapter.addAll(logins);
                        } else {
                            Toast.makeText(BlockListActivity.this, R.string.block_list_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The block list is a JSON array of logins, e.g. ["alice","bob"]; entries given as objects
     * carry the login under "l". The plain "200" answer means the list is empty.
     */
    private static List<String> parseBlockedLogins(String body) throws JSONException {
        List<String> logins = new ArrayList<String>();
        // Any body that is not a JSON array, including null or "200", means no blocked users.
        if (body == null || !body.trim().startsWith("[")) {
            return logins;
        }
        JSONArray array = new JSONArray(body);
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            // For ["alice",{"l":"bob"}] the result is [alice, bob]. An object without "l" makes
            // getString throw, and that discards the whole list.
            logins.add(item instanceof JSONObject ? ((JSONObject) item).getString("l") : String.valueOf(item));
        }
        return logins;
    }

    private void showUnblockDialog(final String login) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.block_list_unblock_question, login))
                .setPositiveButton(R.string.block_list_unblock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        unblock(login);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    private void unblock(final String login) {
        mProgress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing changes locally before the server replies. A failed request leaves both
                // the list row and the contact untouched.
                HttpActionResponse response = HttpRequestTask.execute(BlockListActivity.this, new BlockHttpAction(false, login));
                final boolean ok = response.getStatus() == HttpActionResponse.Status.OK;
                if (ok) {
                    // The contact update runs here on the worker thread, before the UI is told. It
                    // happens only when the server confirmed the unblock.
                    markContactUnblocked(login);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        mProgress.setVisibility(View.GONE);
                        if (ok) {
                            // Removes the row whose text equals the login. Nothing happens if it
                            // is already gone.
                            mAdapter.remove(login);
                        } else {
                            Toast.makeText(BlockListActivity.this, R.string.block_list_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The same update as the block switch of a chat makes, for the contact of this login if the
     * phone book has one.
     */
    private void markContactUnblocked(String login) {
        // The login is tried both as a login and as a phone number.
        Contact contact = ContactsDAOProvider.getProvider().fetchByLoginOrPhoneNumber(login, login, false);
        // The block flag is kept on the contact's first buddy phone, so a contact without one has
        // nothing to update.
        if (contact == null || contact.getFirstBuddyPhone() == null) {
            return;
        }
        BatchOperation batchOperation = new BatchOperation(this, getContentResolver());
        ContactOperations contactOperations = ContactOperations.updateExistingContact(this, contact.getBuddyRawId(), batchOperation);
        contactOperations.updateBlockPhone(contact.getFirstBuddyPhone(), false, contact);
        // The operations queued by ContactOperations on the batch are applied to the content
        // resolver only here.
        batchOperation.execute();
    }

    @Override
    public String getName() {
        return getString(R.string.block_list_title);
    }
}
