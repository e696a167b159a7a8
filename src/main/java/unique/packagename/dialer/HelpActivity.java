/*
 * Wires the four help rows of the help layout to their targets and fills in the version line. The
 * FAQ opens inside the app's own web view and feedback opens an app screen. The social pages go to
 * whatever app handles a VIEW intent for the link.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.version.VParameters;

/**
 * Help: the FAQ page, feedback to the team, the app's Facebook and Twitter pages, and the app
 * version.
 */
public class HelpActivity extends VippieActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		// findViewById results are used without null checks, so the help layout must contain all
		// four rows and the version text.
		findViewById(R.id.help_faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HelpActivity.this, SimpleWebView.class);
				// The FAQ address travels on the intent for SimpleWebView to load, instead of
				// going to an outside browser.
				SimpleWebView.setWebViewUri(intent, VParameters.HELP_LINK_FAQ);
				startActivity(intent);
			}
		});
		findViewById(R.id.help_send_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HelpActivity.this, FeedbackActivity.class));
			}
		});
		findViewById(R.id.help_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInBrowser(VParameters.HELP_LINK_FACEBOOK);
			}
		});
		findViewById(R.id.help_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openInBrowser(VParameters.HELP_LINK_TWITTER);
			}
		});
		((TextView) findViewById(R.id.help_version)).setText(getString(R.string.help_version, VippieApplication.getAppVersion()));
	}

	private void openInBrowser(String link) {
		// An implicit VIEW intent, so the system picks the app that opens the link, such as a
		// browser or the service's own app.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	@Override
	public String getName() {
		return getString(R.string.more_help);
	}
}
