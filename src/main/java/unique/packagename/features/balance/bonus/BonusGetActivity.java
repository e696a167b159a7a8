/*
 * Shows a web page in a popup layout and stacks any windows the page opens as child WebViews
 * inside the main one. The back key steps back in the topmost child's history, or the main view's,
 * unless a load error has occurred. A URL containing "#exit" closes the activity. A progress bar
 * follows page loading. When the activity is destroyed it asks the balance handler to refresh, so
 * the balance and bonuses are fetched again after the user leaves.
 */
package unique.packagename.features.balance.bonus;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

public class BonusGetActivity extends VippieActivity {
	
	protected WebView mWebview;
	private boolean mBack;
	private CookieSyncManager mCookieSyncMgr;
	private ProgressBar mProgressBar;
	private Context mContext;


	// ACTIVITY CALLBACKS
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Once a load error sets this, back no longer navigates history and falls through to the
		// superclass; onResume clears it again.
		mBack = false;
		
		// Android requires window features to be requested before setContentView, which
		// setupLayout calls next.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setupLayout();
		mContext = this;
		
		mCookieSyncMgr = CookieSyncManager.createInstance(this);
		mCookieSyncMgr.startSync();
		CookieManager.getInstance().setAcceptCookie(true);
		
		mWebview = (WebView) findViewById(R.id.web_view_screen);
		// This hook sets mProgressBar, which onProgressChangedActivity dereferences, so a subclass
		// that overrides it must still set the bar before loading starts.
		afterViewCreatedActions();
		
		mWebview.setWebViewClient(new MyWebViewClient());
		mWebview.setWebChromeClient(new MyChromeClient());

		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// With multiple windows supported, a page that opens a new window goes through
		// MyChromeClient.onCreateWindow instead of replacing the current page.
		mWebview.getSettings().setSupportMultipleWindows(true);
		mWebview.getSettings().setAppCacheEnabled(false);

		setExitButton();
		setupTitle();

		 
		mWebview.postUrl("https://www.voip-bonus.example/mbonusl", null);
    }
	
	protected void afterViewCreatedActions() {
		setupProgressBar();

	}

	private void setupTitle(){
		TextView title = (TextView) findViewById(R.id.dialog_title);
		title.setText(R.string.account_get_more_title);
	}
	
	/**
	 * Overridable, but any replacement layout must contain the web view, progress bar, title and
	 * close-button ids that are looked up later.
	 */
	protected void setupLayout() {
		setContentView(R.layout.webview_popup);
	}

	private void setExitButton() {
		ImageView closeBtn = (ImageView) findViewById(R.id.message_notification_close_btn);
		closeBtn.setOnClickListener(finishOnClick());
	}

	private View.OnClickListener finishOnClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		};
	}
	

	@Override
	public void onResume() {
		super.onResume();
		mBack = false;
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();

		// The refresh runs after super.onDestroy, so the balance is fetched again once this screen
		// is gone.
		recheckBalance();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    	WebView wv = null;
    	
    	try{
    	 // getChildAt returns the newest popup; with no children the index is -1, getChildAt
    	 // yields null and the main view is used. A child that is not a WebView throws
    	 // ClassCastException, which is caught and logged.
    	 wv = (WebView)mWebview.getChildAt(mWebview.getChildCount()-1);
    	} catch(Throwable t) {
    		Log.e("BonusGetActivity onKeyDown ",t);
    	}
    	
    	if(wv == null) // if no subwebviews, get the top one
    		wv = mWebview;
    	
        // With one popup open, back steps back in that popup's history while it can; otherwise the
        // key goes to the superclass.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && wv.canGoBack() && !mBack) {

        	wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}

	//WEB UTILITIES
	class MyWebViewClient extends WebViewClient {

		private MyWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true stops the load and closes the screen; false lets the WebView load the
			// URL itself.
			if (url.contains("#exit")) {
				finish();
				return true;
			}

			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// Any load error, in the main view or a popup, disables back-navigation until the next
			// onResume.
			mBack = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("w onPagefinished poszedl url: " + url);

			if (url.contains("#exit")) {
				finish();
				return;
			}
			// Runs a script that passes the document's inner HTML to window.cpjs.onPageLoaded.
			// Popups use this client too, so it also runs for every page they load.
			view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
		}
	}
	
	/**
	 * Receiver for the page HTML sent by the script run in onPageFinished
	 */
    public class IJavascriptHandler {
        IJavascriptHandler() {
        }

        public void onPageLoaded(String html) {

       }

	}

	protected void recheckBalance(){
		IBalanceHandler balance = VippieApplication.getFeaturesManager().getBalanceHandler();
		if(balance != null){
			balance.check(this, IBalanceHandler.OnAction.REFRESH);
		}
	}
	
	private void setupProgressBar() {
		mProgressBar = (ProgressBar) findViewById(R.id.web_progress_bar);
	}	

	public void onProgressChangedActivity(WebView view, int progress, MyChromeClient chromeclient) {
		// At 30 the bar is shown if it was hidden and set to 30. At 100 it is set and then hidden
		// again.
		if(progress < 100 && mProgressBar.getVisibility() == View.GONE)
			mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setProgress(progress);
		if(progress == 100)
			mProgressBar.setVisibility(View.GONE);
	}
	
	final class MyChromeClient extends WebChromeClient {
		
		@Override
	    public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			// Popups share the app-wide cookie store, so a session started in the main page
			// carries into them.
			mCookieSyncMgr.startSync();
			CookieManager.getInstance().setAcceptCookie(true);         
			        
			WebView newWebview = new WebView(getContext());
			newWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			newWebview.getSettings().setSupportMultipleWindows(true);
		    newWebview.getSettings().setJavaScriptEnabled(true);
			// The same chrome client is reused, so windows opened from a popup are also added to
			// mWebview, not nested inside the popup.
			newWebview.setWebChromeClient(this);
			newWebview.setWebViewClient(new MyWebViewClient());
			
			mWebview.addView(newWebview); //Add to mainwebview 
			// The new view is handed back through the transport message; sending it lets the
			// WebView load the window's content there, and returning true signals that a window
			// was created.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebview);
			resultMsg.sendToTarget();
	    return true;
	    }
		
		@Override
		public final void onCloseWindow(WebView window) {	
			// Removes the most recently added child, whichever window asked to close.
			BonusGetActivity.this.mWebview.removeViewAt(mWebview.getChildCount()-1);			
		}

		@Override
		public final void onProgressChanged(WebView view, int progress) {
			onProgressChangedActivity(view, progress, this);
		}

	}

}
