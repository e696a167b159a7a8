/*
 * Lets the user write feedback and hands it to a mail app. A background image shows only while the
 * text field is empty. On send, a stored email goes straight to composing the mail. With no stored
 * email, a dialog asks for one; a worker thread then tries to register it through the profile
 * manager and composes the mail whatever the outcome. Toasts go through a Handler, so they can be
 * shown from worker threads. doFeedback posts the text and account and device details to a server
 * endpoint instead.
 */
package unique.packagename.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileManager;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StringUtils;
import unique.packagename.util.UserEmailFetcher;

public class FeedbackActivity extends VippieActionBarActivity{

    /**
     * Relative path; doFeedback turns it into a full address through the server provider's
     * createUri.
     */
    private static final String WS_FEEDBACK_LINK = "/feedback.ashx";

    private EditText mFeedback;
	private LinearLayout mSendButton;
	private TextView mCaractersLeft;
	private Context mContext;
	private ImageView mBg;

	/**
	 * Created when the activity is built on the main thread, so it posts to the main looper; the
	 * show*Msg methods rely on this to raise toasts from worker threads.
	 */
	Handler mHandler = new Handler();


	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_feedback);
		mContext = this;
		mFeedback = (EditText) findViewById(R.id.feedback_text);
		mCaractersLeft = (TextView) findViewById(R.id.feedback_caracters_left);
		mSendButton = (LinearLayout) findViewById(R.id.feedback_send);
		mBg = (ImageView) findViewById(R.id.feedback_bg);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                handleFeedback();
			}
		});
		
		// Only onTextChanged acts; the other two callbacks are required by the interface.
		mFeedback.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any non-empty text hides the background image, and clearing the field shows it
				// again; e.g. deleting the last character makes the length 0, so the image
				// returns.
				if (s.length() > 0) {
					mBg.setVisibility(View.INVISIBLE);
				}else{
					mBg.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Decides between asking for an email first and composing the mail at once.
	 */
	private void handleFeedback(){
        String email = new MyProfileManager().getEmailFromSettings(this);
		// The literal is on the left, so a null email does not throw; null is not equal to "" and
		// goes on to sendFeedback like a stored address.
		if("".equals(email)){// we dont have email
			showSendFeedbackAlert();
			return;
		}
        sendFeedback();
	}
	
	private void showSendFeedbackAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.feedback_email_alert_title);
		alert.setMessage(R.string.feedback_email_alert_text);
		// The field starts out holding the address UserEmailFetcher finds, so the user can usually
		// just confirm it.
		final EditText input = getEditTextWithEmail(mContext);
		alert.setView(input);

		alert.setPositiveButton(R.string.feedback_email_alert_ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
		    // Whatever is typed, including an empty string, is passed on without checks.
		    String email = input.getText().toString();
			handleFeedbackSend(email);
		  }
		});

		// Cancel only closes the dialog; nothing is sent and the activity stays open.
		alert.setNegativeButton(R.string.feedback_email_alert_cancel, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

	alert.show();
	}
	
	@SuppressWarnings({ "unused", "deprecation" })
	private void handleFeedbackSend(final String email) {
		// Registering the email and composing the mail run on this worker thread; failures reach
		// the user only through the posted toast.
		new Thread(){
			public void run() {
				// A false result shows the error toast, but sendFeedback below still runs, so the
				// mail is composed even without a stored email.
				if(!sendEmailToWA(email)){ // false means the email could not be set
                    showEmailSetErrorMsg();
				}
				sendFeedback();
			};
		}.start();
	}

	/**
	 * Static so other screens can build the same prefilled email input; the input type asks for an
	 * email keyboard.
	 */
	public static EditText getEditTextWithEmail(Context mContext) {
		String value = UserEmailFetcher.getEmail(mContext);
		EditText input = new EditText(mContext);

		input.setText(value);
		input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		return input;
	}
	
	@Override
	public String getName(){
		return getString(R.string.help_feedback);
		
	}
	
	/**
	 * Each show*Msg posts its toast to mHandler, so it is safe to call from the thread in
	 * doFeedback.
	 */
	protected void showOkMsg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, getString(R.string.feedback_sent_ok), Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showEmailSetErrorMsg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, getString(R.string.feedback_email_sent_error), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	protected void showFeedbackErrorMsg() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, getString(R.string.feedback_sent_error), Toast.LENGTH_LONG).show();
			}
		});
	}

    // this method try to send email to WA
    protected boolean sendEmailToWA(String email) {
        // Returns true only when setEmail yields 200; any other code or any exception gives false.
        int response;
        MyProfileManager myProfileManager = new MyProfileManager();
        try {
            response = myProfileManager.setEmail(email);
            // The int is turned into a string and compared with "200"; e.g. 200 becomes "200" and
            // matches, while 404 does not.
            if ("200".equals(String.valueOf(response))) {
                // Saving only on success means the next send will ask for an email again if
                // registration failed.
                myProfileManager.saveEmailIntoSettings(this, email);
                return true; // marks success
            }
        } catch (Exception e) {
        }
        return false; //when anything goes wrong
    }

    /**
     * A null or empty text skips the mail but still closes the screen.
     */
    private void sendFeedback(){
        final String feedbackText = mFeedback.getText().toString();
        if(!StringUtils.isNullOrEmpty(feedbackText)) {
            doMailFeedback(feedbackText);
        }
        // close if email was set or if we could not set email
        finish();
    }

    private void doMailFeedback(String feedbackText) {
        String email = new MyProfileManager().getEmailFromSettings(this);

        // The mailto has no recipient; Uri.encode escapes the body, e.g. "hi there" becomes
        // "hi%20there", so spaces and & in the text cannot break the query.
        String mailUrl = "mailto:?subject=" + Uri.encode("Feedback") + "&body=" + Uri.encode(feedbackText);
        TellFriendUtils.sendEmail(this, mailUrl);
    }


    /**
     * Builds form fields for login, password, OS, OS release, device, app version and message. It
     * posts them on a new thread and shows the ok toast only when the response string is exactly
     * "200". An exception is logged and shows no toast.
     */
    public void doFeedback(final String feedbackText) {
        new Thread() {

            @Override
            public void run() {
                Settings settings = VippieApplication.getSettings();
                List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
                parameters.add(new BasicNameValuePair("l", settings.getUserName()));
                parameters.add(new BasicNameValuePair("p", settings.getPassword()));
                parameters.add(new BasicNameValuePair("os", "and"));
                parameters.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
                parameters.add(new BasicNameValuePair("d", Build.DEVICE));
                parameters.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
                parameters.add(new BasicNameValuePair("msg", feedbackText));

                FastPostHttp http = new FastPostHttp();
                String response = "";
                try {
                    response = http.request(parameters, VippieApplication.getWAServersProvider().createUri(WS_FEEDBACK_LINK));
                    if ("200".equals(response)) {
                        // show ok message
                        showOkMsg();
                    }else{
                        showFeedbackErrorMsg();
                    }
                    Log.d("FeedbackActivity: feedback send response" + String.valueOf(response));
                } catch (Exception e) {
                    Log.e("Error setting voicemail attachmend send email ", e);
                }
            }
        }.start();
    }
}
