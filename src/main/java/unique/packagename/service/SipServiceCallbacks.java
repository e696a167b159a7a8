/*
 * Shared broadcast action names and intent extra keys for the SIP layer and its listeners. Every
 * action is one fixed prefix plus a suffix, and receivers must match on these constants rather
 * than on literals, since some suffixes differ from the field names. SipService sends the two
 * service actions with no extras: INTENT_SERVICE_INITED after a fresh init and
 * INTENT_SERVICE_ALREADY_INITED when init finds the stack already running.
 */
package unique.packagename.service;

public class SipServiceCallbacks {

	public static final String INTENT_SERVICE_INITED = "com.dalromex.whizxpress" + ".SERVICE_INITED";

	public static final String INTENT_SERVICE_ALREADY_INITED = "com.dalromex.whizxpress" + ".SERVICE_ALREADY_INITED";

	public static final String INTENT_SIP_INFO_MSG = "com.dalromex.whizxpress" + ".SIP_INFO_MSG";

	public static final String INTENT_SIP_ACCOUNTS_MSG = "com.dalromex.whizxpress" + ".SIP_ACOUNTS_MSG";

	public static final String INTENT_REMOTE_VIDEO_OFFER = "com.dalromex.whizxpress" + ".INTENT_REMOTE_VIDEO_OFFER";


	// Intent actions sent
	// Call state Changed
	public static final String INTENT_CALLSTATE_CHANGED = "com.dalromex.whizxpress" + ".CALLSTATE_CHANGED";
	// Sip registration
	public static final String INTENT_REGSTATE_CHANGED = "com.dalromex.whizxpress" + ".REGSTATE_CHANGED";
	// Sip voice Message
	public static final String INTENT_MWI = "com.dalromex.whizxpress" + ".MWI";

	// Sip presence
	public static final String INTENT_SIP_PRESENCE = "com.dalromex.whizxpress" + ".SIP_PRESENCE";

	// Sip presence subscruptionRequest
	public static final String INTENT_SIP_PRESENCE_SUBSCRIPTION_REQUEST = "com.dalromex.whizxpress"
			+ ".SIP_PRESENCE_SUBSCRIPTION_REQUEST";


	// Sip presence notify
	public static final String INTENT_SIP_PRESENCE_NOTIFY = "com.dalromex.whizxpress" + ".SIP_PRESENCE_NOTIFY";

	/**
	 * The action string differs from the constant name, so filter on the constant rather than a
	 * string built from the name.
	 */
	public static final String INTENT_AUDIO_MEDIA_STATE_CHANGED = "com.dalromex.whizxpress" + ".MEDIASTATE_CHANGED";

	public static final String INTENT_VIDEO_MEDIA_STATE_CHANGED = "com.dalromex.whizxpress" + ".VIDEOMODE_CHANGED";

	// REGSTATE and CALLSTATE intent extras
	public static final String EXTRA_REGSTATE = "EXTRA_REGSTATE";
	/**
	 * Extra keys carry no prefix; they only have to be distinct within one intent.
	 */
	public static final String EXTRA_REGSTATE_INFO = "EXTRA_REGSTATE_INFO";

	// CALLSTATE intent extras
	public static final String EXTRA_CALLSTATE = "EXTRA_CALLSTATE";
	public static final String EXTRA_AUDIO_MEDIA_STATE = "EXTRA_AUDIO_MEDIA_STATE";
	public static final String EXTRA_STATUS = "EXTRA_STATUS";
	public static final String EXTRA_STATUS_INFO = "EXTRA_STATUS_INFO";
	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_URI_STRING = "EXTRA_URI_STRING";
	public static final String EXTRA_IS_VIDEO_CALL_REQUESTED = "EXTRA_IS_VIDEO_CALL_REQUESTED";
	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY";
	public static final String EXTRA_SIP_INFO_BODY = "EXTRA_SIP_INFO_BODY";

	public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";
	public static final String EXTRA_CONTENT = "EXTRA_CONTENT";

}
