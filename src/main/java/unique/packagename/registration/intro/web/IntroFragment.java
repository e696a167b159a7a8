/*
 * Base for intro pages that show a remote HTML page in a WebView, with a load progress bar and one
 * button that advances the pager. Subclasses only supply the address and a page number.
 * onCreateView binds the views, then onActivityCreated labels and wires the button, starts loading
 * the page and attaches progress tracking. The button calls the host's setNextPage, which scrolls
 * on or ends the intro.
 */
package unique.packagename.registration.intro.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.registration.intro.IntroActivity;

@SuppressLint("ValidFragment")
public abstract class IntroFragment extends VippieFragment {
	private LinearLayout mSkip;
	private TextView mGo;
	private WebView mView;
	private ProgressBar mProgressBar;
	private String mUrl;

	private ImageView mDots;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.intro_web, container, false);
		
		mGo = (TextView)v.findViewById(R.id.go);
		mView = (WebView)v.findViewById(R.id.view);
		mSkip = (LinearLayout)v.findViewById(R.id.skip);
		mDots = (ImageView) v.findViewById(R.id.dots);
		mProgressBar = (ProgressBar)v.findViewById(R.id.progress);

		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("Fragment rate activity created");

		setupBtnListeners();
		setupView();
		setupProgressBar();
		super.onActivityCreated(savedInstanceState);
	}

	private void setupDots() {
		mDots.setImageResource(getDotsDrawableId());
	}

	private void setupView() {
		mUrl = getPageUrl();
		mView.loadUrl(mUrl);
	}

	private void setupBtnListeners() {
		// Page number 1 shows the end label and every other number shows the next label, whatever
		// the pager's page count is.
		if (getPageNumber() == 1) {
			mGo.setText(R.string.intro_end);
		} else {
			mGo.setText(R.string.intro_next);
		}
		// The host must be an IntroActivity, or this cast throws ClassCastException.
		mSkip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((IntroActivity)getActivity()).setNextPage();
			}
			
		});
	}
	
	/**
	 * Page numbers 1 to 3 map to their own dots image. Any other number, such as 0 or 4, falls
	 * back to the third image.
	 */
	private int getDotsDrawableId() {
		switch (getPageNumber()) {
		case 1:
			return R.drawable.intro_dots1;
		case 2:
			return R.drawable.intro_dots2;
		case 3:
			return R.drawable.intro_dots3;
		default:
			return R.drawable.intro_dots3;
		}
	}

	private void setupProgressBar() {
		mView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Makes a hidden bar visible again when a new load starts. For example, progress
				// 30 after GONE shows the bar, and reaching 100 hides it.
				if (newProgress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
					mProgressBar.setVisibility(ProgressBar.VISIBLE);
				}

				mProgressBar.setProgress(newProgress);
				if (newProgress == 100) {
					mProgressBar.setVisibility(ProgressBar.GONE);
				}

			}

		});
	}

	public abstract String getPageUrl();

	public abstract int getPageNumber();
}
