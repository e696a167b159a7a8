/*
 * Shows an intro page whose skip button ends the intro through the host IntroActivity, and whose
 * rates button opens a rates web page through an implicit view intent. Views are found in
 * onCreateView, and listeners are attached in onActivityCreated after the host activity is stored.
 */
package unique.packagename.registration.intro.first;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.registration.intro.IntroActivity;

public class RateFragment extends VippieFragment {
	private LinearLayout mSkip;
	private LinearLayout mRates;
	private Activity mActivity;

	@Override
	public String getName(Context context) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.intro_rates, container, false);
		
		mSkip = (LinearLayout)v.findViewById(R.id.skip);
		mRates = (LinearLayout)v.findViewById(R.id.rates);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment rate activity created");
		// startRatePage uses this reference, which is assigned before the listeners that call it
		// are attached.
		mActivity = getActivity();

		setupBtnListeners();
		super.onActivityCreated(savedInstanceState);
	}

	private void setupBtnListeners() {
		mSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((IntroActivity)getActivity()).skipIntro();
			}
			
		});
		
		mRates.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startRatePage();
			}
		});
	}
	
	/**
	 * Launches the rates address with ACTION_VIEW from the stored activity. It throws if no app
	 * handles it.
	 */
	protected void startRatePage() {
		Uri uri = Uri.parse("http://www.voip-app.example/check-rates/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mActivity.startActivity(intent);
	}
}
