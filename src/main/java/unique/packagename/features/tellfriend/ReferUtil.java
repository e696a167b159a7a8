/*
 * Builds shareable referral links and reports, once per install, who referred this user. A link is
 * "l=<user name>&n=<number>" encoded as UTF-8, then Base64 without line wraps, and placed into a
 * "GetDialer?%s" pattern. checkRefering runs only while settings say no referral has been
 * recorded. It reads the referrer URI from the activity's intent, builds a JSON body with the
 * referrer name, device id, registration number and country code, and posts it in the background.
 * A response, or onReferCompleted, marks the settings as referred, which stops later checks.
 */
package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ReferalHttpAction;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;

public class ReferUtil
{
	private static final String REFERRER_SCHEME = "referrer";
	private static final String PARAM_NAME = "referralUserName";
	private static final String PARAM_UDID = "refereeUdid";
	private static final String PARAM_NUMBER = "refereePhoneNumber";
	private static final String PARAM_CC = "refereeCountryCode";
	
	@Nullable
	public static String getReferLink()
	{
		String protocol = "";
		if(StringUtils.isNullOrEmpty(protocol))
		{
			return null;
		}
		
		String urlPattern = protocol + "/" + "GetDialer?%s";
		
		AndroidSettings settings = VippieApplication.getSettings();
		
		StringBuilder linkBuilder = new StringBuilder();
		linkBuilder.append("l=")
					.append(settings.getUserName())
					.append("&n=")
					.append(settings.getRegistrationNumber());		
		// encoding
		byte[] byteArray = new byte[0];
		try
		{
			byteArray = linkBuilder.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(e);
		}
		String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				
		String link = String.format(String.format(urlPattern, encoded));
		return link;
		
	}
	
	@Nullable
	public static String getReferLink(String phoneNumber)
	{
		String protocol = "";
		if(StringUtils.isNullOrEmpty(protocol))
		{
			return null;
		}
		
		String urlPattern = protocol + "/" + "GetDialer?%s";
		
		// Unlike the no-argument variant, the "n" value is the caller's normalized phone number
		// rather than this user's registration number.
		phoneNumber = PhoneNumberVippie.normalizeNumber(phoneNumber);
		AndroidSettings settings = VippieApplication.getSettings();
		
		StringBuilder linkBuilder = new StringBuilder();
		linkBuilder.append("l=")
					.append(settings.getUserName())
					.append("&n=")
					.append(phoneNumber);		
		// encoding
		byte[] byteArray = new byte[0];
		try
		{
			byteArray = linkBuilder.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(e);
		}
		String encoded = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				
		String link = String.format(urlPattern, encoded);
		return link;
		
	}
	
	public static void checkRefering(Activity activity)
	{
		Log.d("ReferUtil: Checking referrer");
		// The referred flag gates the whole check, so the request is sent at most until a response
		// or onReferCompleted sets it.
		if (!VippieApplication.getSettings().hasReferred())
		{
			Uri referrerUri = getReferrer(activity);
			Log.d("ReferUtil: referrer uri: " + referrerUri);
			
			String referrer = "";
			if(referrerUri != null && REFERRER_SCHEME.equals(referrerUri.getScheme()))
			{
				referrer = referrerUri.getHost();
			}
						
			// Runs without a progress dialog. The JSON is serialized into the single-element
			// params array that doInBackground sends as the request body.
			FinalizeReferAction finalizeRefering = new FinalizeReferAction(false, activity, new String[] {getReferralObject(activity, referrer).toString() });
			finalizeRefering.execute();
		}		
	}
        
	private static Uri getReferrer(Activity activity)
	{
		Intent intent = activity.getIntent();
        // The parcelable referrer extra is preferred. The string name extra is parsed only when it
        // is absent, and null is returned when neither is present.
        Uri referrer = (Uri)intent.getParcelableExtra("android.intent.extra.REFERRER");
		if(referrer != null)
		{
			return referrer;
		}
		
		String referrerName = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
        if (referrerName != null)
        {
        	try
        	{
        		return Uri.parse(referrerName);
        	}
        	catch(ParseException e)
        	{
        		return null;
        	}
		}
		return null;
	}
	
	/**
	 * Any exception while filling the object is logged and the partially filled object is still
	 * returned.
	 */
	private static JSONObject getReferralObject(Context context, String referredUserName)
	{
		AndroidSettings settings = VippieApplication.getSettings();
		JSONObject result = new JSONObject();
		try
		{
			result.put(PARAM_NAME, referredUserName);
			result.put(PARAM_UDID, DeviceId.generateVippieRegistrationLikeUdidNew(context));
			result.put(PARAM_NUMBER, settings.getRegistrationNumber());
			result.put(PARAM_CC, settings.getCoutryCode());
		}
		catch (Exception e)
		{
			Log.e("ReferUtil: ", e);
		}
		return result;
	}
	
	static class FinalizeReferAction extends HttpRequestAsyncTask
	{
		/**
		 * Set only by the three-argument constructor; the other constructors leave it null.
		 */
		private String[] params;
		
		public FinalizeReferAction(Context context)
		{
			super(context);
		}
		
		public FinalizeReferAction(boolean showProgressDialog, Context context, String[] params)
		{
			super(showProgressDialog, context);
			this.params = params;
		}
		
		public FinalizeReferAction(boolean showProgressDialog, Context context)
		{
			super(showProgressDialog, context);
		}
		
		@Override
		public HttpActionResponse doInBackground(IHttpAction... actions)
		{
			// The actions passed in are ignored. A fresh ReferalHttpAction carrying the stored
			// params is always what gets executed.
			ReferalHttpAction action = new ReferalHttpAction();
			action.setRequestBody(params);
			return super.doInBackground(action);
		}
		
		@Override
		public void onResponseResult(HttpActionResponse result)
		{
			Log.d("ReferUtil: on FinalizeReferAction response result");
			// Marks the referral as done whatever the response contains, so checkRefering will not
			// send it again.
			VippieApplication.getSettings().setReferred();
		}
	}
	
	public static void onReferCompleted()
	{
		VippieApplication.getSettings().setReferred();
	}
}
