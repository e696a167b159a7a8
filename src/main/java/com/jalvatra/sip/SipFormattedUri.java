/*
 * Builds display-ready SIP URIs from other SIP URIs, keeps an external flag, and is rebuilt as the
 * same type after a Parcel round trip. getFormattedUri reuses existing instances, rewrites
 * external numbers with the country code, and rebuilds Phone objects. getSpecialFormattedUri
 * copies the number and name without reformatting.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvatra.contacts.Phone;

import unique.packagename.VippieApplication;
import unique.packagename.sip.PhoneNumberVippie;

public class SipFormattedUri extends SipUri {

	protected SipFormattedUri(String normalizedNumber) {
		super(normalizedNumber, true);
	}

	protected SipFormattedUri(String uri, boolean external) {
		super(uri);
		setExternal(external);
	}

	public SipFormattedUri(SipUri realUri, boolean external) {
		super(realUri);
		setExternal(external);

	}

	protected SipFormattedUri(String login, String number, String displayName, String rawNumber, boolean isExternal) {
		super(login, number, displayName, rawNumber);
		setExternal(isExternal);
	}

	static SipFormattedUri getFormattedUri(SipUri realUri) {
		return getFormattedUri(realUri, realUri.isExternal());
	}

	static SipFormattedUri getSpecialFormattedUri(SipUri realUri) {
		return new SipFormattedUri(realUri.getNormalizedNumber(), null, realUri.getDisplayName(), null, realUri.isExternal());
	}

	/**
	 * Order matters: an existing SipFormattedUri is returned as the same instance, then external
	 * URIs get number rewriting, then Phone objects are rebuilt, and anything else is wrapped.
	 */
	static SipFormattedUri getFormattedUri(SipUri realUri, boolean external) {
		if (realUri instanceof SipFormattedUri) {
			return (SipFormattedUri) realUri;
		}
		if (external) {
			String displayName = realUri.getDisplayName();
			String finalDisplayName = TextUtils.isEmpty(displayName) ? realUri.getNormalizedNumber() : displayName;
			String number = realUri.getNormalizedNumber().replaceAll(" ", "");
			// A leading plus and the country code are added only when three things hold: the
			// number changes under that normalization, the display name does not already show it
			// with a plus, and it does not start with 000. When they are added, the next check
			// always runs because the number now contains a plus.
			if (!number.replace("+", "").equals(PhoneNumberVippie.normalizeNumber(number, VippieApplication.getSettings().getCoutryCode())) && !(finalDisplayName.contains(number) && finalDisplayName.startsWith("+") && !number.contains("+")) && !number.startsWith("000")) {
				number = "+" + PhoneNumberVippie.normalizeNumber(number, VippieApplication.getSettings().getCoutryCode());
			}
			// Example: with no display name and number 000123, the step above is skipped because
			// of the 000 prefix. This step runs because the number starts with 0, and the last
			// return builds the URI without spaces.
			if (number.contains("+") || number.startsWith("00") || number.startsWith("0") || number.startsWith("000")) {
				number = PhoneNumberVippie.normalizeNumber(number);
			}
			// When the display name starts with "000", the raw normalized number is kept.
			// A null display name is treated as not starting with "000".
			if (displayName != null && displayName.startsWith("000")) {
				return new SipFormattedUri(realUri.getNormalizedNumber(), null, finalDisplayName, null, true);
			}
			return new SipFormattedUri(number.replaceAll(" ", ""), null, finalDisplayName, null, true);
		}

		if (realUri instanceof Phone) {

			Phone phone = (Phone) realUri;
			// An empty login copies the Phone with external false, since external URIs have
			// already returned above; otherwise the Phone's own flag is used.
			if (TextUtils.isEmpty(phone.getLogin())) {
				return new SipFormattedUri(phone, external);
			}
			return new SipFormattedUri(phone.getLogin(), phone.getHost(), phone.getNumber(), phone.getParams(), phone.isExternal());
		}

		return new SipFormattedUri(realUri, external);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	protected SipFormattedUri(Parcel source) {
		super(source);
	}

	public static final Parcelable.Creator<SipFormattedUri> CREATOR = new Parcelable.Creator<SipFormattedUri>() {
		public final SipFormattedUri createFromParcel(Parcel source) {
			return new SipFormattedUri(source);
		}

		public final SipFormattedUri[] newArray(int size) {
			return new SipFormattedUri[size];
		}
	};
}
