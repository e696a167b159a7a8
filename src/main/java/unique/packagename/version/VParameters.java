/*
 * Holds the build-wide configuration as compile-time constants: server and web addresses, network
 * ports, feature on/off flags and thresholds. Every field is a public static final String, int or
 * boolean set from a literal, so javac copies each value into any class that reads it, and users
 * of a constant pick up an edit only after they are recompiled. The class has no state or
 * behaviour beyond these values.
 */
package unique.packagename.version;

public class VParameters {

	public static final String VIPPIE_AUTHORISATION = "YOUR_AUTHORISATION_HERE";
    /**
     * VIPPIE_WEB_SERVER and PROVISIONING_SERVER hold the same address but are separate constants,
     * so each has to be edited on its own.
     */
    public static final String VIPPIE_WEB_SERVER = "https://rcs.telco-platform.example";
    public static final String PROVISIONING_SERVER = "https://rcs.telco-platform.example";
    public static final String PROVISIONING_PROVIDER = "p1";
    
	/**
	 * 3478 and 5060 are the standard default ports for TURN and SIP respectively.
	 */
	public static final int TURN_PORT = 3478;
	public static final int SIP_PORT = 5060;
    public static final boolean PLANS_ENABLED = true;
	public static final boolean CALL_THROUGH_ENABLE = true;

    public static final int REGISTRATION_TYPE = 3;
    
    public static final String RESELLER_DIALER_NAME = "vippie";
	
	public static final String SUPPORT_EMAIL = ""; //$NON-NLS-1$
	
	/**
	 * The //$NON-NLS-1$ markers tell Eclipse's string-externalisation check to skip these
	 * literals; they change nothing at run time.
	 */
	public static final String HELP_LINK_FACEBOOK = "https://www.facebook.com/ExampleDialer"; //$NON-NLS-1$
	public static final String HELP_LINK_TWITTER = "https://twitter.com/ExampleDialer"; //$NON-NLS-1$
	public static final String HELP_LINK_FAQ = "http://www.dialer-brand.example/mobile/faq.html";

    public static final String INTRO_PAGE1 = "https://www.voice-portal.example/intro1.html";
    public static final String INTRO_PAGE2 = "https://www.voice-portal.example/intro2.html";
    public static final String INTRO_PAGE3 = "https://www.voice-portal.example/intro3.html";

    public static final String REFER_URL = "";
    public static final String TRANSFER_URL = "";
    public static final boolean TRANSFER_ENABLED = false;
    public static final String INTRO_RATES_LINK = "http://www.voice-portal.example/check-rates/";
    public static final String INTRO_OFFER_LINK = "http://www.dialer-brand.example/";
    public static final String PREFIX_OFFNET = "int";
    public static final String PREFIX_ONNET = "";
    public static final boolean SHOW_FEEDBACK_MSG = false;
    /**
     * These counts are ints kept apart from the SHOW_FEEDBACK_MSG boolean, so changing a count
     * does not by itself switch that flag.
     */
    public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 5;
    public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;

    public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "YOUR_PUSH_SENDER_ID";
    public static final String DIALER_PRIVACY = "http://www.dialer-brand.example/privacy-policy";
    public static final String DIALER_EULA = "http://www.dialer-brand.example/eula";
    /**
     * DIALER_WEBISTE, DIALER_GET_VIPPIE, INTRO_OFFER_LINK and FACEBOOK_LINK_TO_APP share one
     * address, yet each is still its own constant.
     */
    public static final String DIALER_WEBISTE = "http://www.dialer-brand.example/";
    public static final String DIALER_GET_VIPPIE = "http://www.dialer-brand.example/";
    
    /**
     * PLAN_INFO_TERMS_URI and PLAN_TERMS_URI carry the same page address, so moving the plan terms
     * page means editing both.
     */
    public static final String PLAN_INFO_TERMS_URI = "http://www.dialer-brand.example/unlimited_wx_tac.html";
    
    public static final String PLAN_TERMS_URI = "http://www.dialer-brand.example/unlimited_wx_tac.html";

	/**
	 * flag disable free calls, even if settings allows
	 */
	public static final boolean DISABLE_FREE_CALLS = false;
	/**
	 * flag disable free chat messages, even if settings allows
	 */
	public static final boolean DISABLE_FREE_MSG = false;
	
	public static final boolean LOCAL_NUMBER_MODE_DIALPAD = false;
	
	/**
	 * check if called number is Vippie
	 */
	public static final boolean CHECK_NUMBER_FOR_VIPPIE = false;

    public static final boolean FAVORITES_ENABLED = true;

    public static final boolean CRASHLYTICS_ENABLED = true;

    public static final boolean ADMOB_ENABLED = false;
    public static final String LOGIN_FORGOT_PASSWORD_LINK = "http://voip.telco-platform.example/VUP/forgot-password";
    
    public static final boolean LOGIN_ONLY = false;

    public static final boolean DIDS_ENABLED = false;
    
    public static final boolean MOBILE_TOP_UP_ENABLED = false;

    public static final boolean IS_CUSTOM_TOPUP_LOGIN = false;

    public static final boolean WEB_PAYMENTS_ENABLED = true;
    public static final boolean INTRO_ENABLED = false;
    public static final boolean BONUS_ENABLED = false;
    public static final boolean TELL_FRIENDS_ENABLED = true;
    
    //InApp purchase
    public static final boolean GOOGLE_IAP_ENABLED = true;
    public static final String ONLINE_SHOP_URL = "http://voip.telco-platform.example/osand/";
    
    public static final boolean WEB_INTRO = true;
    
    public static final boolean GOOGLE_ANALYTICS_ENABLED = true;
        
    public static final String QR_LOGIN_SERVER = "https://uk.voice-portal.example/api/Qr";
    
    public static final String WEB_PORTAL = "https://uk.voice-portal.example/QrLogin";
    
    public static final String CALL_THROUGH_ACCESS_NUMS_URL = "https://www.access-numbers.example/globaluc/gucservices.asmx/get_accessnumbers?username=@user@&password=@password@";
    
    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FACEBOOK_LINK_TO_APP = "http://www.dialer-brand.example/";
    public static final String FACEBOOK_LINK_TO_ICON = "";
    
    /**
     * Typed as String, unlike the boolean *_ENABLED flags around it, so it cannot be used directly
     * in a boolean test.
     */
    public static final String GROUP_CHAT_ENABLED = "";
    
    public static final String ACCOUNT_BONUS_GET_MORE = "https://www.voice-portal.example/mbonusl";
    
    public static final String RECHARGE_URL = "http://voip.telco-platform.example/VUP/topup?l=login&ct=currency";
}
