/*
 * Shows a search box and a result list for finding users on the server, and opens a contact screen
 * for a chosen result. A search starts from the button or from the keyboard's search action. Both
 * go through performSearch, which checks the text, clears old rows and hands the text to a
 * UserSearch. UserSearch delivers results from its own threads, so each callback that touches
 * views posts to mHandler. The list adapter holds the latest result list, and a tap looks the
 * chosen user up in local contacts by phone number.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;

public class SearchContactFragment extends VippieFragment {

    private EditText mSearchText;
    private TextView mSearchBtn;
    private SearchListAdapter mSearchListAdapter;
    private ListView mSearchList;
    private UserSearch mSearcher;
    /**
     * Created with the fragment, so posted work runs on the thread that constructed the fragment;
     * showUserList and onUpdateView use it to reach the list from UserSearch callbacks.
     */
    private Handler mHandler = new Handler();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_contact_fragment, container, false);
        mSearchText = (EditText) view.findViewById(R.id.add_contact_search_box);
        mSearchText.setOnEditorActionListener(getEditorActionListener());

        TextView tv = (TextView) view.findViewById(R.id.search_text);
        tv.setText(getString(R.string.add_contact_search_description, "DemoPhone"));

        // Type 1 is SearchListAdapter.TYPE_VIPPIE_ID, so each row shows the user name on top and a
        // fallback detail below.
        mSearchListAdapter = new SearchListAdapter(getActivity(), 1);
        mSearchList = (ListView) view.findViewById(R.id.search_results_list);
        mSearchList.setAdapter(mSearchListAdapter);
        mSearchList.setOnItemClickListener(getListItemClickListener());

        mSearchBtn = (TextView) view.findViewById(R.id.add_contact_search_button);
        mSearchBtn.setOnClickListener(getSearchButtonListener());

        // Created after the adapter and list exist because its callbacks write to them; a new
        // searcher and callback are made each time the view is built.
        mSearcher = new UserSearch(getSearcherCallback());

        return view;
    }

    @Override
    public String getName(Context applicationContext) {
        return getString(R.string.add_contact_search_tab);
    }

    private View.OnClickListener getSearchButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        };
    }

    private TextView.OnEditorActionListener getEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            // Returns true only for the search action, so the keyboard's other actions keep their
            // default handling.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        performSearch();
                        handled = true;
                        break;
                }

                return handled;
            }
        };
    }

    private AdapterView.OnItemClickListener getListItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current entries, which are the list last
                // passed to showUserList.
                FoundUser user = (FoundUser) mSearchListAdapter.getItem(position);
                Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(user.getPhoneNumber(), false);
                Intent i;
                // A missing contact maps to -1, so both null and a non-positive id take the
                // found-user branch; for example, no local match gives -1 and opens the screen
                // built from the FoundUser.
                long contactId = contact != null ? contact.getId() : -1;

                if (contactId > 0) {
                    i = ContactInfoActivity.newInstance(getActivity(), contact);
                } else {
                    i = ContactInfoActivity.newInstance(getActivity(), user);
                }

                getActivity().startActivity(i);

            }
        };
    }

    /**
     * Only the four result callbacks and onUpdateView change the screen; onFoundUserAdd, onError,
     * onStart and onEnd just log.
     */
    private IUserSearch getSearcherCallback() {
        return new IUserSearch() {
            @Override
            public void onEmail(ArrayList<FoundUser> entries) {
                Log.d("SearchContactFragment onEmail()");
                showUserList(entries);
            }

            @Override
            public void onNumber(ArrayList<FoundUser> entries) {
                Log.d("SearchContactFragment onNumber()");
                showUserList(entries);
            }

            @Override
            public void onVippieId(ArrayList<FoundUser> entries) {
                Log.d("SearchContactFragment onVippieId()");
                showUserList(entries);
            }

            @Override
            public void onAllQueryUsersFound(ArrayList<FoundUser> entry) {
                Log.d("SearchContactFragment onAllQueryUsersFound()");
                showUserList(entry);
            }

            @Override
            public void onFoundUserAdd(FoundUser user) {
                Log.d("SearchContactFragment onFoundUserAdd()");

            }

            @Override
            public void onError() {
                Log.d("SearchContactFragment onError()");
            }

            @Override
            public void onUpdateView() {
                Log.d("SearchContactFragment onUpdateView()");
                // UserSearch calls this from its message handler after each avatar download, so
                // the notification is posted to the fragment's thread; rows are then rebuilt and
                // read their avatar files again.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSearchListAdapter.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void onStart() {
                Log.d("SearchContactFragment onStart()");
            }

            @Override
            public void onEnd() {
                Log.d("SearchContactFragment onEnd()");
            }
        };
    }

    private void performSearch() {
        // Lowercased before the length check, so the server always gets the lowercase form;
        // UserSearch picks the search type from this same text.
        String text = mSearchText.getText().toString().toLowerCase();

        // Fewer than three characters is rejected with a toast: "ab" stops here and "abc" goes on.
        // Spaces count toward the length.
        if (TextUtils.isEmpty(text) || text.length() < 3) {
            Toast.makeText(getActivity(), R.string.add_min_char, Toast.LENGTH_LONG).show();
            return;
        }
        hideKeyboard();
        // Empties the previous result list in place, so old rows vanish before the new results
        // arrive asynchronously.
        mSearchListAdapter.clearAdapter();

        // Returns at once; results come back through the callbacks from getSearcherCallback.
        mSearcher.search(text);
    }

    private void hideKeyboard() {
        mSearchText.clearFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    private void showUserList(final ArrayList<FoundUser> foundUserList) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("SearchContactFragment showUserList() found list size: " + foundUserList.size());
                // An empty list, which includes a reply that was not a JSON array, hides the list;
                // the adapter keeps the entries that performSearch already cleared.
                if (foundUserList.size() <= 0) {
                    mSearchList.setVisibility(View.GONE);

                    return;
                }
                mSearchList.setVisibility(View.VISIBLE);
                // The adapter keeps this same list object, so the next clearAdapter empties it.
                mSearchListAdapter.setEntries(foundUserList);
                mSearchListAdapter.notifyDataSetChanged();

            }
        });
    }

}
