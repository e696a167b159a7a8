/*
 * Reads the all-threads flag and the contact number from the launching intent and stores them
 * before super.onCreate runs, so getFragment sees them even if it is called during base creation.
 * getFragment then builds the starred-messages fragment from those two values plus the chat type
 * extra.
 */
package unique.packagename.features.starredmessages;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class StarredMessagesActivity extends InnerActivity {
	public static final String ALL_THREAD_EXTRA = "all";
	public static final String SET_CONTACT_NUMBER = "number";
	public static final String SET_CHAT_TYPE = "chattype";

	private boolean allThreadFlag = false;
	private String mNumber;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		allThreadFlag = getIntent().getBooleanExtra(ALL_THREAD_EXTRA, false);
		mNumber = getIntent().getStringExtra(SET_CONTACT_NUMBER);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Fragment getFragment() {
		// Unlike the other two values, the chat type is not cached. It is read from the intent
		// extras and cast every time a fragment is built.
		return StarredMessagesFragment.newInstance(mNumber,allThreadFlag,(PolicyOptionsChatFragment.ChatType)getIntent().getExtras().get(SET_CHAT_TYPE));
	};

	@Override
	public String getName() {
		return getString(R.string.contact_info_starred_messages);
	}

}
