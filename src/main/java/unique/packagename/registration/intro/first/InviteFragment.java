/*
 * Shows an intro page with an info text naming the app, a skip button and an offer button. Skip
 * ends the intro through the host IntroActivity. The offer button opens a web page in whichever
 * app handles ACTION_VIEW. Views are bound in onCreateView, and the text and listeners are set in
 * onActivityCreated, which runs after it.
 */
package unique.packagename.registration.intro.first;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.registration.intro.IntroActivity;

public class InviteFragment extends VippieFragment {
	private LinearLayout mSkip;
	private LinearLayout mOffer;
	private TextView mInfo;
	private Activity mActivity;

	@Override
	public String getName(Context context) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.intro_invite, container, false);
		
		mSkip = (LinearLayout)v.findViewById(R.id.skip);
		mOffer = (LinearLayout)v.findViewById(R.id.offer);
		mInfo = (TextView)v.findViewById(R.id.info_text);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment invite activity created");
		// The activity is stored before the listeners are attached below, so the offer click
		// always runs after this assignment.
		mActivity = getActivity();
		// The app name is inserted into intro_invite by String.format, and the result is rendered
		// as HTML.
		mInfo.setText(Html.fromHtml(String.format(mActivity.getString(R.string.intro_invite), mActivity.getString(R.string.app_name))));

		setupBtnListeners();
		super.onActivityCreated(savedInstanceState);
	}

	private void setupBtnListeners() {
		// The host must be an IntroActivity, or this cast throws ClassCastException.
		mSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((IntroActivity)getActivity()).skipIntro();
			}
			
		});
		
		mOffer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startOfferPage();
			}
		});
	}
	
	/**
	 * Opens the offer address with an implicit view intent. startActivity throws
	 * ActivityNotFoundException if no installed app can handle it.
	 */
	protected void startOfferPage() {
		Uri uri = Uri.parse("http://www.offers.example/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
	}
}
