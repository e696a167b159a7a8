/*
 * Shows an intro page with a formatted info text, two share buttons and a skip button.
 * onCreateView inflates the layout and keeps its views. onActivityCreated, which runs afterwards,
 * builds the sharing helper from the host activity, fills in the text and wires the buttons. The
 * share buttons go through TellFriendUtils, and skip hands control to the host IntroActivity.
 */
package unique.packagename.registration.intro.first;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.registration.intro.IntroActivity;

public class FreeCallFragment extends VippieFragment {
	private ImageButton mTweetBtn;
	private TellFriendUtils mTFUtils = null;
	private ImageButton mFaceBtn;
	private LinearLayout mSkip;
	private TextView mInfo;
	private Activity mActivity;

	@Override
	public String getName(Context context) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.intro_free_call, container, false);
		
		mTweetBtn = (ImageButton)v.findViewById(R.id.tweet);
		mFaceBtn = (ImageButton)v.findViewById(R.id.face);
		mSkip = (LinearLayout)v.findViewById(R.id.skip);
		mInfo = (TextView)v.findViewById(R.id.info_text);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment call activity created");
		mActivity = getActivity();
		if (mActivity != null) {
			// The helper is only created when getActivity() is non-null, so the share listeners
			// depend on this branch having run.
			mTFUtils = new TellFriendUtils(mActivity);
		}
		// String.format substitutes the app name into intro_free_calls, and the result is then
		// parsed as HTML before it is shown.
		mInfo.setText(Html.fromHtml(String.format(mActivity.getString(R.string.intro_free_calls), mActivity.getString(R.string.app_name))));

		setupBtnListeners();
		super.onActivityCreated(savedInstanceState);
	}

	private void setupBtnListeners() {
		mTweetBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTFUtils.tellByTwitter();
			}
		});
		mFaceBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTFUtils.tellByFacebook();
			}
		});
		// Casts the host, so this fragment must sit inside an IntroActivity, or the click throws
		// ClassCastException.
		mSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((IntroActivity)getActivity()).skipIntro();
			}
			
		});
	}
}
