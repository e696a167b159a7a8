/*
 * Translucent full-screen dialog that shows the progress of a number lookup: still searching,
 * found an app user, or an ordinary number. Its state is driven by messages sent to the handler
 * from getHandler. Each message code sets title and text, makes exactly one of three layout
 * sections visible and shows the dialog if it is hidden. Buttons in the layout call back through
 * IBuddyDialog and then dismiss. dismiss also drops any queued state messages so a late one cannot
 * reopen the dialog. The constructor sets the content view before initDialog because every view
 * lookup needs that layout.
 */
package unique.packagename.dialer;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;

public class BuddyDialog extends Dialog {

	/**
	 * The caller implements this interface. Each method runs from one of the dialog's buttons, and
	 * the dialog is dismissed right after.
	 */
	public interface IBuddyDialog {	
		public void inviteBySMS();
		public void makePaidCall();
		public void makeFreeCall();
		public void makeFreeVideoCall();
	}

	//buddy dialog messages
	public static final int WAIT_FOR_SEARCH_RESULT = 0;
	/**
	 * These values are matched against Message.what in mSearchHandler.
	 */
	public static final int FOUND_VIPPIE = 1;
	public static final int NORMAL_NB = 2;
	public static final long SEARCH_MESSAGE_MIN_SHOW_TIME = 2500;

	/**
	 * These views are assigned in initDialog and then used by the handler and the listeners.
	 */
	TextView title;
	TextView close;
	TextView useOut;
	LinearLayout nonVippieMsgSection;
	LinearLayout foundVippieMsgSection;
	LinearLayout searchingMsgSection;

	private TextView msgTV;
	private IBuddyDialog callback;
	private Context mContext;

	public BuddyDialog (Context context, IBuddyDialog callback){
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		setContentView(R.layout.searching_dialog);
		mContext = context;
		this.callback = callback;
		initDialog();
	}

	//switches the dialog sections according to the search state
	private Handler mSearchHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//still searching
			case WAIT_FOR_SEARCH_RESULT:
				Log.d("BuddyDialog: handling wait for search result");
				title.setText(R.string.calling_searching);
				setMessage(R.string.dialer_msg_searching_number);
				
				searchingMsgSection.setVisibility(View.VISIBLE);
				foundVippieMsgSection.setVisibility(View.GONE);
				nonVippieMsgSection.setVisibility(View.GONE);
				
				// show() runs only when the dialog is hidden, so repeated messages just update its
				// content.
				if (!isShowing()) {
					show();
				}
				break;
				//found Vippie message
			case FOUND_VIPPIE: 
				Log.d("BuddyDialog: handling found Vippie");
				// The app name is inserted into the localized title format.
				title.setText(String.format(mContext.getString(R.string.calling_found_vippie), mContext.getString(R.string.app_name)));
				setMessage(String.format(mContext.getString(R.string.dialer_msg_number_is_vippie, mContext.getString(R.string.app_name))));
				
				searchingMsgSection.setVisibility(View.GONE);
				foundVippieMsgSection.setVisibility(View.VISIBLE);
				nonVippieMsgSection.setVisibility(View.GONE);

				// When the dialog is not showing, FOUND_VIPPIE shows it.
				if (!isShowing()) { 
					show();
				}
				break;
				//number is not a Vippie user
			case NORMAL_NB: 
				Log.d("BuddyDialog: handling normal number");
				title.setText(String.format(mContext.getString(R.string.calling_found_nonvippie), mContext.getString(R.string.app_name)));

				// For NORMAL_NB the message text comes from msg.obj.toString(). A null obj leaves
				// the previous text, such as the searching message, in place.
				if(msg.obj != null) { 
					msgTV.setText(msg.obj.toString());
				}
				
				searchingMsgSection.setVisibility(View.GONE);
				foundVippieMsgSection.setVisibility(View.GONE);
				nonVippieMsgSection.setVisibility(View.VISIBLE);
				
				if (!isShowing()) {
					show();
				}
				break;
			}
		}
	};
    /**
     * Callers change the dialog through this handler, for example by sending
     * obtainMessage(FOUND_VIPPIE) or a delayed WAIT_FOR_SEARCH_RESULT.
     */
    public Handler getHandler(){
    	return mSearchHandler;
    }
	private void initDialog(){

		Log.d("init dialog in handler");
		title = (TextView) findViewById(R.id.dialog_title_custom);
		useOut = (TextView) findViewById(R.id.dialer_msg_search_out);
		msgTV = (TextView) findViewById(R.id.dialer_mgs_search_tv);
		title.setText(R.string.callmode_dialog_title);

		// The fallback line has the app name inserted into its string resource.
		useOut.setText(mContext.getString(R.string.dialer_msg_searching_out,mContext.getText(R.string.app_name)));

		searchingMsgSection = (LinearLayout) findViewById(R.id.search_msg_section);
		foundVippieMsgSection = (LinearLayout) findViewById(R.id.found_vippie_msg_section);
		nonVippieMsgSection = (LinearLayout) findViewById(R.id.non_vippie_msg_section);
		close = (TextView) findViewById(R.id.search_close_btn);
		
		setDialogListeners();
	}

	public void setMessage(String msg){
		msgTV.setText(msg);
	}

	public void setMessage(int msgRes){
		msgTV.setText(msgRes);
	}

	private void setDialogListeners(){
		//invite dialog listeners
		ImageButton invite = (ImageButton) findViewById(R.id.invite_dialog);
		invite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.inviteBySMS();
				dismiss();
			}
		});

		// paid call listeners
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.makePaidCall();
				dismiss();
			}
		};		
		
		ImageButton paidcall = (ImageButton) findViewById(R.id.paid_call);
		paidcall.setOnClickListener(l);		
		ImageButton paidaudio = (ImageButton) findViewById(R.id.callmode_dialog_audio);
		paidaudio.setOnClickListener(l);		
		paidaudio = (ImageButton) findViewById(R.id.callmode_dialog_audio_vippie);
		paidaudio.setOnClickListener(l);

		//freecall listener
		ImageButton freecall = (ImageButton) findViewById(R.id.callmode_dialog_freeaudio);
		freecall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.makeFreeCall();
				dismiss();
			}
		});
		ImageButton freevideo = (ImageButton) findViewById(R.id.callmode_dialog_freevideo);
		freevideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.makeFreeVideoCall();
				dismiss();
			}
		});

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	}
	/**
	 * All three message codes are removed after dismissing. Otherwise a message still queued would
	 * call show() again on a dialog the user had just closed.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		mSearchHandler.removeMessages(NORMAL_NB);
		mSearchHandler.removeMessages(FOUND_VIPPIE);
		mSearchHandler.removeMessages(WAIT_FOR_SEARCH_RESULT);
	}
}
