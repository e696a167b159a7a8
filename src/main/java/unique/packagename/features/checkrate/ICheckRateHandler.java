package unique.packagename.features.checkrate;

import android.content.Context;

public interface ICheckRateHandler {
	
	/** Listener notified about check rate results */
	public interface ICheckRateListener {
		/**
		 * number is the checked number for some handlers and an empty string for others.
		 */
		public void onCheckRate(RateInfo rateInfo, String number); 
		public void onError();
	}
	
	/**
	 * Register listener for check rate status
	 * @param listener
	 */
	public void registerListener(ICheckRateListener listener);
	
	/**
	 * Unregister listener for check rate status
	 * @param listener
	 */
	public void unregisterListener(ICheckRateListener listener);
	
	/**
	 * Check rate depending on number
	 * @param ctx
	 * @param srcSip Source sip number (from)
	 * @param dstSip Destination sip number (to)
	 * @param number Phone number to check
	 */
	public void check(Context ctx, String srcSip, String dstSip, String number);
	
	/**
	 * Fields are fixed at construction except the SIP number, which stays null until setSipNumber
	 * is called.
	 */
	public class RateInfo {
		public final String mPrefix;
		public final String mDuration;
		public final String mRate;
		public final String mDestination;
		public final String mSmsRate;
		private String mSipNumber;
		
		RateInfo(String destination, String rate, String duration, String prefix) {
			mDestination = destination;
			mRate = rate;
			mDuration = duration;
			mPrefix = prefix;
			// The four-argument form marks the SMS rate as "-1"; the five-argument form takes it
			// as given, possibly null.
			mSmsRate = "-1";
		}
		RateInfo(String destination, String rate, String smsrate, String duration, String prefix) {
			mDestination = destination;
			mRate = rate;
			mDuration = duration;
			mPrefix = prefix;
			mSmsRate = smsrate;
		}

		@Override
		public String toString() {
			return "RateInfo [mDestination=" + mDestination
					+ ", mRate=" + mRate + ", mSmsRate=" + mSmsRate + ", mDuration=" + mDuration + ", mPrefix="
					+ mPrefix + "]";
		}
		public String getSipNumber() {
			return mSipNumber;
		}
		public void setSipNumber(String sipNumber) {
			mSipNumber = sipNumber;
		}
		
		
	}


}
