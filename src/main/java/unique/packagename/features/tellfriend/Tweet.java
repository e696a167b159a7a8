/*
 * Shows the tweet-compose web page in a WebView, prefilled with the text from EXTRA_MESSAGE, or
 * with the general invite text when that extra is missing or empty. JavaScript is enabled for the
 * loaded page, and Back closes the screen.
 */
package unique.packagename.features.tellfriend;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import unique.packagename.R;
import unique.packagename.VippieActivity;

public class Tweet extends VippieActivity {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		
		WebView webView = (WebView)findViewById(R.id.web_view_screen);
		 Intent intent = getIntent();
		    String message = intent.getStringExtra(EXTRA_MESSAGE);
		    
		    if(TextUtils.isEmpty(message))
		    	message=TellFriendUtils.getTellFriendText(this);
		    	
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://twitter.com/intent/tweet?text="+message);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
