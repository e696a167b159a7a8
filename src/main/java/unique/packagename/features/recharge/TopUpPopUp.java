/*
 * Shows the top-up page in a pop-up layout with a close button, a title picked from the KEY_SHOW
 * extra, and a progress bar that follows page loading. It uses the parent's hooks: setupLayout
 * swaps the layout, afterViewCreatedActions finds the progress bar, and onProgressChangedActivity
 * updates it. The balance is rechecked whenever the pop-up is destroyed.
 */
package unique.packagename.features.recharge;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class TopUpPopUp extends TopUpActivity {

	private ProgressBar mProgressBar;	
	
	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Both need views that only exist after super.onCreate has set the layout.
		setExitButton();
		setupTitle();
	}
	
    @Override
    public void onDestroy() {
      super.onDestroy();
      
      // Runs on every close, including cancel. After an approval, the parent has already checked
      // the balance once.
      recheckBalance();
    }
	
	
	@Override
	protected void afterViewCreatedActions() {
		// Must run here, inside super.onCreate, so mProgressBar is set before MyChromeClient is
		// attached and reports progress; otherwise the progress hook would hit a null bar.
		setupProgressBar();
        super.afterViewCreatedActions();
	}
	
    private void setupProgressBar() {
        mProgressBar = (ProgressBar) findViewById(R.id.web_progress_bar);		
	}
    
    @Override
    protected void onProgressChangedActivity(final WebView view, final int progress, final TopUpActivity.MyChromeClient myChromeClient) {
		// Example: progress 40 shows a hidden bar and sets it to 40. Progress 100 sets the value
		// and then hides the bar.
		if(progress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE){
			mProgressBar.setVisibility(ProgressBar.VISIBLE);
		}
		mProgressBar.setProgress(progress);
		if(progress == 100) {
			mProgressBar.setVisibility(ProgressBar.GONE);
		}
	}

	private void setupTitle(){
		final TextView title = ((TextView)findViewById(R.id.dialog_title));
		title.setText(R.string.recharge_title);
		
		final int key = getIntent().getIntExtra(KEY_SHOW, KEY_DEFAULT);
		
		// Keys not listed here, including KEY_DEFAULT when the extra is missing, get the fixed
		// default title.
		switch(key){
			case KEY_RECHARGE:
				title.setText(R.string.recharge_entry_text);					
			break;
			case KEY_BALANCE:
				title.setText(R.string.account_your_balance);
			break;
			
			case KEY_PLANS:
				title.setText(R.string.account_plans);
			break;

			case KEY_VOUCHER:
				title.setText(R.string.recharge_voucher);
			break;			
			
			case KEY_RATES:
				title.setText(R.string.account_rates);
			break;			
			
			default:
				title.setText("Example Voice");
			break;			

		}		
	}

	
	@Override
	protected void setupLayout(){
		setContentView(R.layout.webview_popup);
	}
	
	private void setExitButton() {
		 ImageView exit_btn = (ImageView)findViewById(R.id.message_notification_close_btn);	
		 exit_btn.setOnClickListener(finishOnClick());
	}
	
	private View.OnClickListener finishOnClick() {
		 return new View.OnClickListener() {
			 @Override
		     public void onClick(final View v) {
				 TopUpPopUp.this.finish();
	         }
		 };
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent){
		Log.d("can go back?");
		// Only mWebview's own history is used here; pop-up children and mBack are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack() ) {
			Log.e("go back");
			mWebview.goBack();
			return true;
			}
		else
			return super.onKeyDown(keyCode, keyEvent);
	}
}
