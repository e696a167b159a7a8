/*
 * Hosts ContactsTreeFragment in a bare activity, writes three groups for the app's account, and
 * walks into one group and back. rows reads each list row's label from either its group text or
 * its contact name. path reads the navigation bar, naming any non-text child "Home". The account
 * must be registered before the groups are inserted, and the phone book must change before the
 * first rows are read.
 */
package unique.packagename.contacts.view.tree;

import android.accounts.Account;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.contacts.PhoneBookProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.operations.GroupOperations;
import unique.packagename.contacts.sync.BatchOperation;

import static org.junit.Assert.assertEquals;

/** The contacts tree: the groups of the app's account, navigated down and back up. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTreeFragmentTest {

    /** Nothing in the app opens the tree, so a plain inner activity hosts it. */
    public static class TreeHost extends InnerActivity {
        @Override
        public Fragment getFragment() {
            // The tree is created with the BUDDY filter.
            return ContactsTreeFragment.newInstance(ContactsFilter.BUDDY);
        }
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Group rows carry R.id.text, while contact rows have only contacts_row_name, so
            // either kind yields a label.
            TextView text = row.findViewById(R.id.text) != null ? (TextView) row.findViewById(R.id.text)
                    : (TextView) row.findViewById(R.id.contacts_row_name);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private static List<String> path(LinearLayout bar) {
        List<String> nodes = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View node = bar.getChildAt(i);
            // The bar's first child is not a TextView, so it is recorded as "Home"; separators and
            // group names are text views.
            nodes.add(node instanceof TextView ? ((TextView) node).getText().toString() : "Home");
        }
        return nodes;
    }

    @Test
    public void groupsAreNavigated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneBookProvider.install();
        Authenticator.registerAppAccount(app, "48600300500", "secret", "secret");
        // The account returned here owns the groups, so registering it must come first.
        Account account = Authenticator.getAccount(app);
        // the groups as the PBX contacts download writes them
        BatchOperation batch = new BatchOperation(app, app.getContentResolver());
        // Europe's second value, 1, equals Sales's first value, and it shows only under Sales; the
        // two groups with 0 form the top level.
        GroupOperations.insertGroup(account, new Group(1, 0, "Sales", true), batch);
        GroupOperations.insertGroup(account, new Group(2, 1, "Europe", false), batch);
        GroupOperations.insertGroup(account, new Group(3, 0, "Support", false), batch);
        // Nothing is written until execute applies the queued inserts.
        batch.execute();

        TreeHost host = Robolectric.buildActivity(TreeHost.class).setup().get();
        ListView list = host.findViewById(android.R.id.list);
        // the groups are read when the phone book changes
        PhoneBookProvider.addContact("Carol White", "+48 500 600 700");
        // Lets the main looper deliver the reload caused by the change.
        ShadowLooper.idleMainLooper();
        LinearLayout bar = host.findViewById(R.id.navigation_bar);
        assertEquals(Arrays.asList("Sales", "Support"), rows(list));

        // No view is needed for the click; position 0 is Sales.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Europe"), rows(list));
        // After descending, the bar shows Home, a "/" separator and the group's name.
        assertEquals(Arrays.asList("Home", "/", "Sales"), path(bar));

        // Going up restores the top-level groups, and the bar shrinks back to Home.
        host.findViewById(R.id.navigation_up).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Sales", "Support"), rows(list));
        assertEquals(Arrays.asList("Home"), path(bar));
    }
}
