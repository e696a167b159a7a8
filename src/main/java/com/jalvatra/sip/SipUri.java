/*
 * Models a SIP address parsed from text or built from parts, deriving a normalized number and an
 * external flag from the user part. It writes itself out in several forms: getUriString for
 * lookups, getFullUriString and getFullUriWithPrefix for the SIP stack (a missing host taken from
 * SipServersManager), and toString without that fallback. Equality and hashing use scheme, user
 * and lower-cased host only, so addresses that differ in port, parameters or display name match as
 * map keys. The instance is mutable; the display name and external setters drop the cached
 * formatted form, and the parcel carries every field except that cache.
 */
package com.jalvatra.sip;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import unique.packagename.util.SipNumberConverter;
import unique.packagename.util.VersionManager;

/**
 * SIP address: scheme, user, host, port and parameters, plus a display name, the user's number in
 * normalized form and whether it is an external (pay) number reached through the gateway.
 * Parses and writes forms like {@code "Name" <sip:user@host:5060;transport=tls>}. Parameters are
 * kept with their leading ";", as PJSIPManager builds them.
 */
public class SipUri implements Parcelable, Cloneable {

	public static final String SIP_SCHEME = "sip";

	/**
	 * User prefix under which external numbers travel to the gateway, e.g. "+48123" is dialled as
	 * "int48123".
	 */
	private static final String EXTERNAL_PREFIX = "int";

	/**
	 * buildFullUri writes a port only when it is greater than this.
	 */
	private static final int NO_PORT = 0;

	/**
	 * Parsing replaces it only with sip, sips, tel or gc; any other prefix stays part of the user.
	 */
	protected String mScheme = SIP_SCHEME;
	protected String mUser;
	protected String mHost;
	protected int mPort = NO_PORT;
	protected String mParams;
	protected String mDisplayName;
	protected String mNormalizedNumber;
	protected boolean mExternal;
	/**
	 * Built once by buildFormattedUri; not part of the parcel or of the JSON form.
	 */
	protected transient SipFormattedUri mFormattedUri;

	/**
	 * Takes a full address, an address without scheme or display name, or a bare user or number.
	 */
	public SipUri(String uri) {
		parseInto(uri);
	}

	/**
	 * A bare number; when normalized is true it is kept as the normalized number unchanged.
	 */
	public SipUri(String number, boolean normalized) {
		mUser = number;
		// Unless told the number is already normalized, it is normalized here.
		mNormalizedNumber = normalized ? number : normalizeNumber(number);
		mExternal = SipNumberConverter.isExternal(number);
	}

	public SipUri(String user, String displayName) {
		// The cast selects the constructor that takes a params string.
		this(user, null, NO_PORT, displayName, (String) null);
	}

	/**
	 * The cached formatted form is not copied; the copy builds its own.
	 */
	public SipUri(SipUri uri) {
		mScheme = uri.mScheme;
		mUser = uri.mUser;
		mHost = uri.mHost;
		mPort = uri.mPort;
		mParams = uri.mParams;
		mDisplayName = uri.mDisplayName;
		mNormalizedNumber = uri.mNormalizedNumber;
		mExternal = uri.mExternal;
	}

	public SipUri(String user, String host, String displayName, String params) {
		this(user, host, NO_PORT, displayName, params);
	}

	public SipUri(String user, String host, int port, String displayName, String params) {
		mUser = user;
		mHost = host;
		mPort = port;
		mDisplayName = displayName;
		mParams = params;
		mNormalizedNumber = normalizeNumber(user);
		mExternal = SipNumberConverter.isExternal(user);
	}

	public SipUri(String user, String host, int port, String displayName, boolean external) {
		this(user, host, port, displayName, (String) null);
		// Overrides the flag the delegated constructor derived from the user.
		mExternal = external;
	}

	/**
	 * Reads in the order writeToParcel writes.
	 */
	protected SipUri(Parcel source) {
		mScheme = source.readString();
		mUser = source.readString();
		mHost = source.readString();
		mPort = source.readInt();
		mParams = source.readString();
		mDisplayName = source.readString();
		mNormalizedNumber = source.readString();
		mExternal = source.readInt() == 1;
	}

	public static SipUri parse(String uri) {
		return new SipUri(uri);
	}

	/**
	 * Accepts [display-name] [<] [scheme:] user [@host[:port]] [;params] [?headers] [>]; headers
	 * are dropped, and a string with no "@" is all user part.
	 */
	private void parseInto(String uri) {
		// Null parses like an empty string, leaving an address whose isValid is false.
		String rest = uri == null ? "" : uri.trim();

		int open = rest.indexOf('<');
		if (open >= 0) {
			int close = rest.indexOf('>', open);
			String name = rest.substring(0, open).trim();
			// Example: "\"Ann\" <sip:ann@host>" gives display name Ann and leaves sip:ann@host to
			// parse.
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1).replace("\\\"", "\"");
			}
			mDisplayName = name.length() > 0 ? name : null;
			// Without a closing '>' everything after '<' is kept.
			rest = close > open ? rest.substring(open + 1, close) : rest.substring(open + 1);
		}

		int colon = rest.indexOf(':');
		// colon > 0 skips a leading colon. An unknown prefix is left in place, so "user:pw@host"
		// later yields user "user".
		if (colon > 0) {
			String scheme = rest.substring(0, colon).toLowerCase();
			if (scheme.equals(SIP_SCHEME) || scheme.equals("sips") || scheme.equals("tel") || scheme.equals("gc")) {
				mScheme = scheme;
				rest = rest.substring(colon + 1);
			}
		}

		// Headers are cut first so a ';' inside them is not taken as a parameter.
		int question = rest.indexOf('?');
		if (question >= 0) {
			rest = rest.substring(0, question);
		}
		int semicolon = rest.indexOf(';');
		if (semicolon >= 0) {
			// Example: "u@h;transport=tls" keeps params ";transport=tls" and leaves "u@h".
			mParams = rest.substring(semicolon);
			rest = rest.substring(0, semicolon);
		}

		// The last '@' divides user from host, so an '@' inside the user part stays in the user.
		int at = rest.lastIndexOf('@');
		if (at >= 0) {
			String userInfo = rest.substring(0, at);
			int password = userInfo.indexOf(':');
			// Any password after ':' in the user info is dropped, and percent escapes are decoded.
			mUser = Uri.decode(password >= 0 ? userInfo.substring(0, password) : userInfo);
			parseHostPort(rest.substring(at + 1));
		} else {
			mUser = Uri.decode(rest);
		}

		mNormalizedNumber = normalizeNumber(mUser);
		mExternal = SipNumberConverter.isExternal(mUser);
	}

	private void parseHostPort(String hostPort) {
		int portColon = hostPort.lastIndexOf(':');
		// A colon inside "[...]" belongs to an IPv6 address, not to the port.
		if (portColon > hostPort.lastIndexOf(']')) {
			try {
				mPort = Integer.parseInt(hostPort.substring(portColon + 1));
			} catch (NumberFormatException e) {
				// A non-numeric port becomes no port, but the text after the colon is still
				// removed from the host.
				mPort = NO_PORT;
			}
			hostPort = hostPort.substring(0, portColon);
		}
		// An empty host is stored as null.
		mHost = hostPort.length() > 0 ? hostPort : null;
	}

	/**
	 * A user that reads as a phone number keeps only digits and "+", without the external prefix;
	 * any other user (a login) is its own normalized form.
	 */
	private static String normalizeNumber(String user) {
		if (user == null) {
			return null;
		}
		// The prefix is dropped only when what remains reads as a number; otherwise the user is
		// returned with it.
		String number = user.startsWith(EXTERNAL_PREFIX) ? user.substring(EXTERNAL_PREFIX.length()) : user;
		// At least one digit, and otherwise only "+", digits, spaces, "()./-". Example: "int48
		// 123-45" becomes "4812345", "+48 (12) 3" becomes "+48123", and "anna" stays "anna".
		if (number.matches("[+0-9 ()./-]*[0-9][+0-9 ()./-]*")) {
			return number.replaceAll("[^+0-9]", "");
		}
		return user;
	}

	public String getScheme() {
		return mScheme;
	}

	protected void setScheme(String scheme) {
		mScheme = scheme;
	}

	public String getUser() {
		return mUser;
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public String getParams() {
		return mParams;
	}

	public void setParams(String params) {
		mParams = params;
	}

	/**
	 * "" when the address has no display name.
	 */
	public String getDisplayName() {
		return mDisplayName != null ? mDisplayName : "";
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
		mFormattedUri = null;
	}

	public String getNormalizedNumber() {
		return mNormalizedNumber;
	}

	public boolean isExternal() {
		return mExternal;
	}

	/**
	 * The external flag as the events tables store it in their "pay" column: 1 or 0.
	 */
	public int getExternal() {
		return mExternal ? 1 : 0;
	}

	public void setExternal(boolean external) {
		mExternal = external;
		mFormattedUri = null;
	}

	public boolean isValid() {
		// Null, empty and whitespace-only users are not valid.
		return !TextUtils.isEmpty(mUser) && !TextUtils.isEmpty(mUser.trim());
	}

	/**
	 * True when the number can be reached over the phone network: digits with an optional
	 * leading "+".
	 */
	public boolean isGsmCallable() {
		// Example: "+48123" and "4812345" match; "anna" and "48+1" do not.
		return mNormalizedNumber != null && mNormalizedNumber.matches("\\+?[0-9]+");
	}

	/**
	 * The value events store in their "number" column for this address: the user without the
	 * external prefix.
	 */
	public String getSearchEventReference() {
		return SipNumberConverter.truncatePrefixesFromNumber(mUser);
	}

	/**
	 * A group chat address carries the chat's thread id as its user.
	 */
	public String getGroupChatId() {
		return mUser;
	}

	public SipFormattedUri buildFormattedUri() {
		return buildFormattedUri(false);
	}

	/**
	 * Built once and cached. Unless showPort is set, a newly built copy drops the port.
	 */
	public SipFormattedUri buildFormattedUri(boolean showPort) {
		// The first call's showPort decides the cached form; later calls return it whatever
		// showPort they pass.
		if (mFormattedUri == null) {
			SipFormattedUri formattedUri = SipFormattedUri.getFormattedUri(this);
			// When the formatter returns this very object, its port is left alone.
			if (!showPort && formattedUri != this) {
				formattedUri.setPort(NO_PORT);
			}
			mFormattedUri = formattedUri;
		}
		return mFormattedUri;
	}

	/**
	 * Formatted form built from the normalized number and display name alone.
	 */
	public SipFormattedUri buildSpecialFormatedUri() {
		return SipFormattedUri.getSpecialFormattedUri(this);
	}

	/**
	 * "user@host", or the user alone when there is no host; the form parse reads back.
	 */
	public String getUriString() {
		if (TextUtils.isEmpty(mHost)) {
			return mUser;
		}
		// Example: user "u" and host "h" give "sip:u@h".
		return mScheme + ":" + mUser + "@" + mHost;
	}

	/**
	 * The address as the SIP stack takes it, with display name, port and parameters. A missing host
	 * is the current SIP server.
	 */
	public String getFullUriString() {
		return buildFullUri(mUser, getHostOrServer());
	}

	/**
	 * Like getFullUriString, with an external number's user dialled through the external prefix
	 * ("+48123" goes to "int48123"). Service numbers (group chat calls, voicemail, greetings) and
	 * users that already carry the prefix are left as they are.
	 */
	public String getFullUriWithPrefix() {
		String user = mUser;
		// Users already starting with the prefix, and service numbers, go out unchanged.
		if (mExternal && user != null && !user.startsWith(EXTERNAL_PREFIX) && !isServiceNumber(user)) {
			user = EXTERNAL_PREFIX + (user.startsWith("+") ? user.substring(1) : user);
		}
		return buildFullUri(user, getHostOrServer());
	}

	private static boolean isServiceNumber(String user) {
		for (String prefix : VersionManager.PREFIXES_TO_AVOID_MODIFY) {
			if (user.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private String getHostOrServer() {
		// An address with a host keeps it; only a hostless one goes to the current server.
		return TextUtils.isEmpty(mHost) ? SipServersManager.getInstance().getServer() : mHost;
	}

	/**
	 * Example: user "u", host "h", port 5060, params ";transport=tls" and display name A give
	 * "\"A\" <sip:u@h:5060;transport=tls>". Without a user it reads "sip:h".
	 */
	private String buildFullUri(String user, String host) {
		StringBuilder uri = new StringBuilder();
		uri.append(mScheme).append(':');
		if (!TextUtils.isEmpty(user)) {
			uri.append(user);
		}
		if (!TextUtils.isEmpty(host)) {
			uri.append(TextUtils.isEmpty(user) ? "" : "@").append(host);
			if (mPort > 0) {
				uri.append(':').append(mPort);
			}
		}
		if (!TextUtils.isEmpty(mParams)) {
			// Parameters set without a leading ';' get one.
			uri.append(mParams.startsWith(";") ? "" : ";").append(mParams);
		}
		if (TextUtils.isEmpty(mDisplayName)) {
			return uri.toString();
		}
		// Quotes inside the display name are escaped with a backslash, matching what parseInto
		// unescapes.
		return "\"" + mDisplayName.replace("\"", "\\\"") + "\" <" + uri + ">";
	}

	/**
	 * Two addresses are equal when scheme, user and host match (host ignoring case); port,
	 * parameters and display name are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SipUri)) return false;

		SipUri uri = (SipUri) o;
		return TextUtils.equals(mScheme, uri.mScheme)
				&& TextUtils.equals(mUser, uri.mUser)
				&& TextUtils.equals(hostKey(), uri.hostKey());
	}

	@Override
	public int hashCode() {
		int result = mScheme != null ? mScheme.hashCode() : 0;
		result = 31 * result + (mUser != null ? mUser.hashCode() : 0);
		// hashCode uses the same hostKey as equals, so a null host and an empty one hash and
		// compare alike.
		result = 31 * result + (hostKey() != null ? hostKey().hashCode() : 0);
		return result;
	}

	private String hostKey() {
		return TextUtils.isEmpty(mHost) ? null : mHost.toLowerCase();
	}

	/**
	 * A copy with its own fields; the cached formatted form is built again for the copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// A field-by-field copy; since the fields are strings and primitives, only the cache needs
		// resetting.
		SipUri clone = (SipUri) super.clone();
		clone.mFormattedUri = null;
		return clone;
	}

	@Override
	public String toString() {
		// No server fallback here, so a hostless address prints as "sip:user".
		return buildFullUri(mUser, mHost);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change to this order must be made in the Parcel constructor too; the cached
		// formatted form is not written.
		dest.writeString(mScheme);
		dest.writeString(mUser);
		dest.writeString(mHost);
		dest.writeInt(mPort);
		dest.writeString(mParams);
		dest.writeString(mDisplayName);
		dest.writeString(mNormalizedNumber);
		dest.writeInt(mExternal ? 1 : 0);
	}

	public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>() {
		public SipUri createFromParcel(Parcel source) {
			return new SipUri(source);
		}

		public SipUri[] newArray(int size) {
			return new SipUri[size];
		}
	};
}
