/*
 * Sends an app invitation by SMS, email, a Facebook wall post or a tweet. The invite text is built
 * from string resources, and when a phone number is known, from a referral short link. Each
 * instance wraps one Activity, which starts every intent and hosts every dialog. The static text
 * and email helpers take any Context. processInvitation maps a channel constant to one of the
 * tellBy methods. For SMS with no number, it first opens a contact picker, whose result comes back
 * to the hosting Activity's onActivityResult under PICK_INVITE_SMS_NUMBER.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.facebook.FacebookUtility;
import unique.packagename.util.StringUtils;

public class TellFriendUtils {
	/**
	 * Channel codes switched on by processInvitation; any other value makes it send nothing.
	 */
	public static final int TYPE_EMAIL = 2;
	public static final int TYPE_FB = 3;
	public static final int TYPE_TWITTER = 4;
	public static final int TYPE_SMS = 6;
	
	/**
	 * Static, so it is shared by all instances; processInvitation stores the SMS invite text here
	 * before the contact picker opens.
	 */
	private static String INVITE_TEXT = "";
	
	// Activity request codes (used for onActivityResult)
	protected static final int PICK_INVITE_SMS_NUMBER = 2;
	
	
	private Activity mActivity;
	
	
	public TellFriendUtils(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Opens an SMS app with no recipient and the general invite text.
	 */
	public void tellBySms() {
		tellBySms(null);
	}
	
	public void tellBySms(String phoneNumber) {
		// The message is the general-link text whatever number is passed.
		tellBySms(phoneNumber, TellFriendUtils.getTellFriendText(mActivity));
	} 
	
	public void tellBySms(String phoneNumber, String message) {
		TellFriendUtils.getTellFriendText(mActivity, phoneNumber);
		
		Intent intent;
		// From KitKat on, ACTION_SENDTO with an smsto: URI targets messaging apps, while older
		// releases use ACTION_VIEW with sms:. With an empty or null number no data URI is set at
		// all.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_SENDTO);
			if(!TextUtils.isEmpty(phoneNumber)) 
				intent.setData(Uri.parse("smsto:"+phoneNumber));
			// sms_body is the extra that messaging apps read as the prefilled text.
			intent.putExtra("sms_body", message);
		} else {
			intent = new Intent(Intent.ACTION_VIEW);
			if(!TextUtils.isEmpty(phoneNumber)) 
				intent.setData(Uri.parse("sms:"+phoneNumber));
			intent.putExtra("sms_body", message);
		}
	
		// A failure to start, such as no app handling the intent, is only logged, so the caller
		// gets no signal.
		try {
			mActivity.startActivity(intent);
		} catch(Exception ex){
			Log.e(ex);
		}
	}
	
	/**
	 * Use this method only when you know the contact's phone number
	 * @param inviteNumber
	 */
	public void tellByEmailWithInviteNumber(String inviteNumber) {
		tellByEmail("",inviteNumber);
	}
	
	public void tellByEmail() {
		tellByEmail("", "");
	}
	
	public void tellByEmail(String to) {
		tellByEmail(to, "");
	}
	
	/**
	 * With a number, the body holds the referral short-link text, which itself falls back to the
	 * general text; without one, the body holds the general text.
	 */
	public void tellByEmail(String to, String inviteNumber) {
		String tillFriendText = "";
		if(StringUtils.isNullOrEmpty(inviteNumber) ==false) {
			 tillFriendText = TellFriendUtils.getTellFriendText(mActivity, inviteNumber);
		} else 
			tillFriendText = TellFriendUtils.getTellFriendText(mActivity);
	    
	    // Subject and body are URI-encoded but to is inserted as given; with an empty to the URI
	    // begins mailto:?subject= and the mail app opens with no recipient.
	    String uriStr = "mailto:"+ to +
	                    "?subject="
	                  + Uri.encode(mActivity.getString(R.string.tell_friends_email_title,mActivity.getString(R.string.app_name)))
	                  + "&body="
	                  + Uri.encode(tillFriendText);
	    
	    TellFriendUtils.sendEmail(mActivity,uriStr);
	}
	
	
	/**
	 * Returns tell friend text, including a short link, or a general link 
	 * @see TellFriendUtils#getTellFriendText(Context)
	 * @param context
	 * @param inviteNumber - the invitee's phone number
	 * @return
	 */
	public static String getTellFriendText(Context context, String inviteNumber) {
		String ret = "";
		// The resource string is formatted with the app name and this per-number link, in the same
		// slot the one-argument overload fills with the general link.
		String shortLink = ReferUtil.getReferLink(inviteNumber);
		if(StringUtils.isNullOrEmpty(shortLink) ==false) {
			ret = String.format(context.getString(R.string.contact_sms_invite_text),
											context.getString(R.string.app_name),
											shortLink);
		} else {
			// If shortlink is empty - then fallback to ordinary text
			ret =  getTellFriendText(context);
		}
		
		return ret;
	}

	/**
	 * Open Email client by given mailto uri
	 * @param uriStr
	 */
	public static void sendEmail(Context context, String uriStr) {
		
		Uri uri = Uri.parse(uriStr);
		
		// SENDTO with mailto: data limits the chooser to apps that handle mailto:, and the chooser
		// lets the user pick one.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(uri);
				
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(i, "Send email"));
	}	
	
	public void tellByFacebook() {
		// The fixed wall-post question, formatted with the app name, is what FacebookUtility's
		// dialog receives.
		String postOnWallQuestion =String.format(mActivity.getResources().getString(R.string.facebook_post_on_wall_question),
										mActivity.getResources().getString(R.string.app_name));
	
		FacebookUtility.getInstance().postOnWallDialogBox(mActivity, postOnWallQuestion);
	}

	public void tellByFacebook(String msg) {	
		// msg goes where the no-argument overload passes the question text.
		FacebookUtility.getInstance().postOnWallDialogBox(mActivity, msg);
	}
	
	public void tellByTwitter() {
		String postOnWallQuestion =String.format(mActivity.getResources().getString(R.string.twitter_post_on_wall_question),
				mActivity.getResources().getString(R.string.app_name));
			
		showTwittSureDialog(mActivity, postOnWallQuestion);
	}
	public void tellByTwitter(String msg) {	
		showTwittSureDialog(mActivity, msg);
	}
	
	/**
	 * The dialog always shows the fixed Twitter question whatever invitation holds; invitation is
	 * only the text handed to the Tweet screen when the user taps Yes.
	 */
	private void showTwittSureDialog(final Activity activity, final String invitation) {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
		String postOnWallQuestion = String.format(activity.getResources().getString(R.string.twitter_post_on_wall_question),
				activity.getResources().getString(R.string.app_name));
		
		builder1.setMessage(postOnWallQuestion);
		builder1.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(
								activity.getApplicationContext(),
								Tweet.class);
						// Twitt it
						intent.putExtra(Tweet.EXTRA_MESSAGE, invitation);
						// Every shown caller passes mActivity as activity, so Tweet starts from
						// the same Activity that hosts the dialog.
						mActivity.startActivity(intent);
					}
				});
		
		builder1.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// No just closes the dialog and nothing is posted.
						dialog.cancel();
					}
				});
		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	/** 
	 * Generates Tell a Friend text with the general link
	 */
	public static String getTellFriendText(Context context) {
		// The link is fixed, so this text is the same for every invitee.
		return String.format(context.getString(R.string.contact_sms_invite_text),
				context.getString(R.string.app_name), "http://www.invite-link.example/");
	}
	
	
    public void processInvitation(Context activity, int channel, @Nullable String inviteNumber) {
    	// Built from the activity argument, while the intents below go through mActivity; the
    	// email branch ignores this value and builds its own text, and inviteNumber is used only
    	// for SMS.
    	String inviteMessage = TellFriendUtils.getTellFriendText(activity); 
    	
    	switch(channel) {
    	case TellFriendUtils.TYPE_EMAIL: {
    		// The no-argument tellByEmail puts the same general invite text in the body and leaves
    		// the recipient empty.
    		tellByEmail();
    		break;
    	}
    	case TellFriendUtils.TYPE_FB: {
    		tellByFacebook(inviteMessage);
    		break;
    	}
    	case TellFriendUtils.TYPE_TWITTER: {
    		tellByTwitter(inviteMessage);
    		break;
    	}
    	case TellFriendUtils.TYPE_SMS: {
    		INVITE_TEXT = inviteMessage;
    		// With no number, the contact list opens in phone-picking mode and its result returns
    		// to mActivity's onActivityResult with PICK_INVITE_SMS_NUMBER; REORDER_TO_FRONT brings
    		// a running ContactsFragmentActivity forward rather than creating another.
    		if(TextUtils.isEmpty(inviteNumber)) {
    			Intent pickPhoneNumberIntent = new Intent(mActivity, ContactsFragmentActivity.class).
    					addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			ContactMode.setTypeFilter(pickPhoneNumberIntent, 2);
    			ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL_SMS, pickPhoneNumberIntent);
    			mActivity.startActivityForResult(pickPhoneNumberIntent, PICK_INVITE_SMS_NUMBER);
    		} else {
    			tellBySms(inviteNumber,inviteMessage);
    		}
    		break;
    	}
    	}
	}
}
