/*
 * Hosts a MsgThreadsFragment created with true, for archived events, inside the shared
 * inner-activity shell, and titles the screen from a string resource.
 */
package unique.packagename.features.archive;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.messages.MsgThreadsFragment;

public class ArchivedEventsActivity extends InnerActivity {

    @Override
    public Fragment getFragment() {
        return MsgThreadsFragment.newInstance(true);
    }

    @Override
    public String getName() {
        return getString(R.string.archive_chat_tittle);
    }
}
