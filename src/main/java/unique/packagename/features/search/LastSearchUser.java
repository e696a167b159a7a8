/*
 * Remembers the result of the last phone number search: the number as digits only, plus either the
 * found login, NON_VIPPIE_USER or SIP_NOT_FOUND. A later lookup for the same number can then reuse
 * it. It also keeps a search-in-progress flag that starts true. The state is read and written
 * under the object's lock.
 */
package unique.packagename.features.search;

import android.text.TextUtils;

import com.jalvatra.util.Log;

import unique.packagename.sip.PhoneNumberVippie;

/**
 * LastSearchUser saves the last phone number search result to re-display
 */
public class LastSearchUser {

	public static final String NON_VIPPIE_USER = "non_vippie_user";
	public static final String SIP_NOT_FOUND = "sip_not_found";

	private String number;
	/**
	 * Starts as "sip_not_found", the same text as SIP_NOT_FOUND here, so a fresh object reports no
	 * result.
	 */
	private String sipNumber = CheckNumberForVippie.SIP_NOT_FOUND;
	private boolean searchInProgress = true;

	/**
	 * Takes no lock itself; both of its callers are synchronized methods.
	 */
	private void setSip(String sip) {
		Log.d(String.format("LastSearchUser: sipNumber changed form %s to %s",
				sipNumber, sip));
		this.sipNumber = sip;
	}

	public synchronized void setNonVippieUser(String number) {
		this.number = cleanNumber(number);
		setSip(NON_VIPPIE_USER);
	}

	public synchronized void setUser(FoundUser user) {
		if (user != null && !TextUtils.isEmpty(user.getLogin())) {
			setSip(user.getLogin());
			// Stores the digits only, like setNonVippieUser, so "+48 123" matches "48123".
			this.number = cleanNumber(user.getPhoneNumber());
		} else {
			// A null user or an empty login only resets the sip value and keeps the stored number.
			setSip(CheckNumberForVippie.SIP_NOT_FOUND);
		}
	}

	public  synchronized String getSipOnVippieNumber(String number) {
		String correctPn = PhoneNumberVippie.normalizeNumber(number);
		if (correctPn.equals(this.number)) {
			return sipNumber;
		} else {
			// number was changed
			return SIP_NOT_FOUND;
		}
	}

	public synchronized boolean isSearchInProgress() {
		Log.d("LastSearchUser: search in progress?: " + searchInProgress);
		return searchInProgress;
	}

	public synchronized void setSearchInProgress(boolean searchInProgress) {
		Log.d("LastSearchUser: set search in progress to: " + searchInProgress);
		this.searchInProgress = searchInProgress;
	}

	public boolean alreadyHaveResultForNumber(String phoneNumberPush) {
		phoneNumberPush = cleanNumber(phoneNumberPush);
		// True unless the lookup gives SIP_NOT_FOUND, so a stored login or NON_VIPPIE_USER for the
		// same number both count as a result.
		boolean isResultForNumberAvailable = !(SIP_NOT_FOUND
				.equals(getSipOnVippieNumber(phoneNumberPush))
				&& !NON_VIPPIE_USER
						.equals(getSipOnVippieNumber(phoneNumberPush)));
		Log.d("LastSearchUser: already have result for nubmer: "
				+ phoneNumberPush + " :" + isResultForNumberAvailable);
		return isResultForNumberAvailable;
	}

	private  String cleanNumber(String phoneNumber) {
		return phoneNumber.replaceAll("\\D", "");
	}
}
