/*
 * Hosts GroupChatBadgeFragment in a title-less activity: newInstance puts the group id in the
 * intent, and onCreate hands it to the fragment inside the layout's frame container.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import unique.packagename.R;

public class GroupChatBadgeFragmentActivity extends AppCompatActivity {

	public static Intent newInstance(Context context, @NonNull String groupId) {
		Intent result = new Intent(context, GroupChatBadgeFragmentActivity.class);
		result.putExtra(EXTRA_GROUP_ID, groupId);

		return result;
	}

	/**
	 * The intent uses this key, distinct from the fragment's own argument key; onCreate reads it
	 * and passes the value on.
	 */
	public static final String EXTRA_GROUP_ID = "extra_address";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede setContentView, since window features cannot be requested after content is
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.details_dialog_activity);

		String groupId = getIntent().getStringExtra(EXTRA_GROUP_ID);

		if (savedInstanceState == null) {
			GroupChatBadgeFragment fragment = GroupChatBadgeFragment.newInstance(groupId);

			// Adds the fragment on first creation only; after recreation the restored one is kept.
			getSupportFragmentManager().beginTransaction().add(R.id.frame, fragment).commit();
		}
	}
}
