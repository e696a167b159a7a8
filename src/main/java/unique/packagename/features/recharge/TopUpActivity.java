/*
 * Shows a web top-up page in a WebView and drives it through a JavaScript bridge named "cpjs".
 * onCreate posts the user name to a recharge URL filled in with that user name and the currency.
 * After every page load, MyWebViewClient injects script that hands the page markup to
 * IJavascriptHandler.onPageLoaded, which looks for cancel, approve and transaction markers to
 * close the activity and refresh the balance. Pop-up windows opened by the page become child
 * WebViews of mWebview, and the back key and onCloseWindow act on the newest child. Subclasses
 * change the layout, URL and progress display through protected hooks.
 */
package unique.packagename.features.recharge;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvatra.util.Log;

import org.apache.http.util.EncodingUtils;

import unique.packagename.R;
import unique.packagename.VippieActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.StringUtils;

public class TopUpActivity extends VippieActivity {
	public static final String EXTRA_URL = "extra_url";
	public static final String KEY_SHOW = "key_show";
	

	/**
	 * Values for the KEY_SHOW intent extra. KEY_DEFAULT is used when the extra is absent.
	 */
	public static final int KEY_DEFAULT				=	-1;
	
	public static final int KEY_RECHARGE			=	0;
	public static final int KEY_PLANS				=	1;
	public static final int KEY_VOUCHER				=	2;
	public static final int KEY_VBA_SERVICES		=	3;
	public static final int KEY_RATES				=	4;
	public static final int KEY_SPECIAL_SERVICES	=	5;
	public static final int KEY_DISTRIBUTOR_SERVICES=	6;
	public static final int KEY_LIVE_HELP			=	7;
	public static final int KEY_BALANCE				=	8;
	public static final int KEY_BUY_CREDIT			=	9;
	public static final int KEY_EULA				=	10;
	public static final int KEY_PRIVACY				=	11;
	public static final int KEY_CONTACTS			=	12;
	public static final int KEY_CODE				=	13;
	public static final int KEY_FAQ					=	9;
	private static final String SALT 				= "SALT_PLACEHOLDER";
	
	protected WebView mWebview;
	private CookieSyncManager mCookieSyncMgr;
	private Context mContext;
	/**
	 * When true, the back key no longer steps back through WebView history and goes to the
	 * activity's normal back handling instead.
	 */
	private boolean mBack;
	
	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mBack = false;
		// Must come before setupLayout, because a window feature cannot be requested after
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);	        
        setupLayout();
        
		mContext = this;
		mCookieSyncMgr = CookieSyncManager.createInstance(this);
		mCookieSyncMgr.startSync();
		CookieManager.getInstance().setAcceptCookie(true);
        mWebview = (WebView) findViewById(R.id.web_view_screen);
        
        // Runs after the layout is set and before the clients are attached, so subclasses can look
        // up their views before any progress callback arrives.
        afterViewCreatedActions();
        mWebview.setWebViewClient(new MyWebViewClient());	 
        mWebview.setWebChromeClient(new MyChromeClient());	 
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setSupportMultipleWindows(true);
        IJavascriptHandler myJavaScriptInterface = new IJavascriptHandler(); 
		// This name must match the window.cpjs call injected in onPageFinished.
		mWebview.addJavascriptInterface(myJavaScriptInterface, "cpjs");
		mWebview.getSettings().setAppCacheEnabled(false);
        String postData = getLoginData();
        AndroidSettings settings = VippieApplication.getSettings();
		// String.replace swaps every occurrence of "login" and "currency" in the template, so
		// those words must not appear anywhere else in the URL.
		final String url = getRechargeUrl()
				.replace("login", settings.getUserName())
				.replace("currency", getCurrency().toUpperCase());
		mWebview.postUrl(url, EncodingUtils.getBytes(postData, "base64"));
	}
	
	private String getCurrency() {
		String cc = VippieApplication.getSettings().getCoutryCode();
		// An empty country code is passed on as -1. A non-numeric code makes parseInt throw
		// NumberFormatException.
		int ccode = -1;
		if(!StringUtils.isNullOrEmpty(cc))
			ccode = Integer.parseInt(cc);		
		
		return Money.getCurrencyForCC(ccode);
	}

	private String getLoginData() {
		return getVippieLikeLoginData();
	}
	
	private String getCustomLoginData() {
		return "login="  + VippieApplication.getSettings().getUserName() + "&password=" + VippieApplication.getSettings().getPassword();
	}
	
	private String getVippieLikeLoginData() {
		return "l="  + VippieApplication.getSettings().getUserName();	}
	

	protected void setupLayout() {
		setContentView(R.layout.web_view);
	}

	class MyWebViewClient extends WebViewClient{
		
		private MyWebViewClient() {}
		
	    @Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url){
	    
	    	// Any URL carrying "#exit" closes the activity instead of loading.
	    	if(url.contains("#exit")){
	    		finish();
	    		return true;
	    	}
	    	else
	    		return false;
	    }
	    
	    @Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl){
	    	
	    	// After a load error, the back key leaves the activity rather than stepping back into
	    	// a failed history.
	    	mBack = true;
	    	super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	    
	    @Override
		public void onPageFinished(final WebView view, final String url){
	    	Log.d("w onPagefinished poszedl url: " + url);
	    	
	    	// Also catches "#exit" on pages that finish loading without going through
	    	// shouldOverrideUrlLoading.
	    	if(url.contains("#exit"))
	    		finish();
	    	else
	    		// hand the page markup back to IJavascriptHandler.onPageLoaded
	    		view.loadUrl("javascript:window.cpjs.onPageLoaded('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
	    }	    
	}

	final class MyChromeClient extends WebChromeClient {

		@Override
		public final boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture,
				final Message resultMsg) {
			
			// Builds a child WebView with the same settings and clients, stacks it on mWebview,
			// and hands it back through WebViewTransport; sendToTarget completes the window
			// creation.
			mCookieSyncMgr.startSync();
			CookieManager.getInstance().setAcceptCookie(true);			
			
			final WebView wv = new WebView(getContext());
			wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			wv.getSettings().setSupportMultipleWindows(true);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebChromeClient(this);
			wv.setWebViewClient(new MyWebViewClient());
			mWebview.addView(wv);
			((WebView.WebViewTransport) resultMsg.obj).setWebView(wv);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public final void onCloseWindow(final WebView window) {
			// Removes the newest child, matching the stacking order used in onCreateWindow.
			final int index = mWebview.getChildCount()-1;
			
			if(index >= 0)
				mWebview.removeViewAt(index);
		}
		
	    @Override
		public final void onProgressChanged(final WebView view, final int progress){
	    	onProgressChangedActivity(view, progress, this);
	    }
	}
	
	public class IJavascriptHandler {

		IJavascriptHandler() {}

		public void onPageLoaded(final String html) {	
		
			// The checks run in order (cancel, then approve, then "<transaction>"), and only the
			// first that matches acts. mBack is still updated afterwards, even when finish has
			// been called.
			if(html.contains("canceled")){
				handleCanceled(html);
				
				TopUpActivity.this.finish();
			}
			else if (html.contains("approved")) {
				
				Toast.makeText(getApplicationContext(), "Transaction approved", 1).show();

				TopUpActivity.this.onTransactionApproved();
				TopUpActivity.this.finish();
			}
			else if(html.contains("<transaction>")){
				TopUpActivity.this.finish();
			}
			// Pages without "Previous" in their markup block WebView back navigation.
			if(!html.contains("Previous"))
				mBack = true;
			else
				mBack = false;
		}
		
		public void handleCanceled(final String html){
						
			if(html != null)
			{
				try{
					// result code has the form "<main>_<reason>"
					final String keyword = "<resultcode>";
					CharSequence msg;
					// Takes the text between the result code tags. If the tags are missing, the
					// indexes are invalid, substring throws, and the catch block shows no toast.
					final String code = html.substring(html.indexOf(keyword) + keyword.length(), html.indexOf("</resultcode>"));			
					
					// Example: "41_7" gives mainCode "41" and reason "7", which shows the
					// voucher-used text. A code with no underscore, or with one at the start, gets
					// the generic cancel message.
					if(code.indexOf("_") > 0){
						final String mainCode = code.substring(0, code.indexOf("_"));
						final String reason = code.substring(code.indexOf("_") + 1);

						msg = getText(R.string.transaction_canceled);
						
						if("41".equals(mainCode) && reason != null){
							if("1".equals(reason))
								msg = getText(R.string.transaction_voucher_wrong);
							else if("7".equals(reason))
								msg = getText(R.string.transaction_voucher_used);
							else
								msg = getText(R.string.transaction_unknown);
						}
						
						Toast.makeText(getApplicationContext(), msg, 1).show();
						Log.d("TopUp cancel error code: " + code +" " + mainCode + " " + reason);
					}
					else
						Toast.makeText(getApplicationContext(), getText(R.string.transaction_canceled), 1).show();
				}catch(final Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the activity allows back navigation again until a page or an error blocks
		// it.
		mBack = false;
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent){
		WebView wb = null;
		
		try{
			// getChildAt returns null when there are no children. A child that is not a WebView
			// throws on the cast, which is caught; either way the code falls back to mWebview.
			wb = (WebView) mWebview.getChildAt(mWebview.getChildCount() - 1);
		}
		catch(final Throwable ex){
			Log.e("TopUpActivity onKeyDown ", ex);
		}
		
		if(wb == null)
			wb = mWebview;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wb.canGoBack() && !mBack) {
			wb.goBack();
			return true;
			}
		else
			return super.onKeyDown(keyCode, keyEvent);
	}
	
	public void onTransactionApproved() {
		recheckBalance();
	}
				

	protected void recheckBalance() {
		final IBalanceHandler balance = (VippieApplication.getFeaturesManager().getBalanceHandler());
		// With no balance handler, the refresh is skipped.
		if(balance != null)
			balance.check(this, IBalanceHandler.OnAction.REFRESH);
	}
	
	protected void afterViewCreatedActions() {}

	@NonNull
	protected String getRechargeUrl() {
		return "https://voip.provider.example/VUP/topup?l=login&ct=currency";
	}
	
	protected void onProgressChangedActivity(final WebView view, final int progress, final TopUpActivity.MyChromeClient myChromeClient){
	}
	
}
