/*
 * Opens the details screen for one message. The EventData is passed in the launching Intent and
 * read back in onCreate, getFragment wraps it in an EventDetailsFragment, and the screen name
 * comes from a string resource.
 */
package unique.packagename.messages.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.events.data.EventData;

public class EventDetailsActivity extends InnerActivity {
    private static final String EXTRA_MESSAGE = "message";

    private EventData message;

    public static Intent newInstance(Context context, @NonNull EventData message) {
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that message is already set if the base class asks for
        // the fragment during its own onCreate.
        this.message = getIntent().getParcelableExtra(EXTRA_MESSAGE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment getFragment() {
        return EventDetailsFragment.newInstance(message);
    }

    @Override
    public String getName() {
        return getString(R.string.messages_menu_info_label);
    }
}
