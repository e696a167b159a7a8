/*
 * Holds this build's feature switches, provider and mode selectors, server and URL templates and
 * date formats as static constants, plus a few runtime helpers. The device helpers read
 * android.os.Build once into static fields. getCpuInfo parses /proc/cpuinfo on its first call and
 * caches the result for every later caller. The only instance state is PREFIXES_TO_TRUNCATE, which
 * exists only after init(Context) has built the singleton, and getInstance returns null before
 * that. Package version and data-directory lookups use the application context from
 * VippieApplication, or a context the caller passes in.
 */
package unique.packagename.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.webrtc.PeerConnection;

import unique.packagename.VippieApplication;
import unique.packagename.util.imageloader.AppImageLoader;

public class VersionManager {

	/** Get, if versions are in release state */
	public static final boolean     RELEASE                             = true;
	public static final boolean     DEMO                                = false;
	public static final boolean     DEVELOPER_OPTIONS                   = true;

	public static final boolean     ALLOW_USER_CODECS_CUSTOMIZATION     = false;
	/**
	 * Singleton set only by init. It stays null until init runs, so any code calling getInstance
	 * must run after init.
	 */
	private static VersionManager   instance;
	/**
	 * All five item types start with APP_URI_PREFIX, and the .out types are the phone and message
	 * types with a suffix added. A prefix test against APP_URI_PREFIX therefore matches every one
	 * of them, and changing the prefix means editing all six strings together.
	 */
	public static final String APP_PHONE_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone";
	public static final String APP_PHONE_OUT_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.voip.whizxpress.phone.out";
	public static final String APP_VIDEO_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.voip.whizxpress.video";
	public static final String APP_MESSAGE_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.voip.whizxpress.message";
	public static final String APP_MESSAGE_OUT_URI_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.voip.whizxpress.message.out";
	public static final String APP_URI_PREFIX = "vnd.android.cursor.item/vnd.com.voip.whizxpress";
	public static final boolean	IS_VIPPIE                           = true;


	public static final boolean EVENTS_SYNC_ENABLE                  = true;
	public static final int     EVENTS_SYNC_PERIOD                  = 900;
	public static final boolean EVENT_SPLASH                        = true;
	public static final int     CONTACTS_SYNC_PERIOD                = 86400;
	public static final boolean USE_NEW_SYNCHRONISATION             = true;
	public static final boolean CONTACTS_SYNC_UPLOAD_CONTACT_ENABLE = true;
	public static final boolean CONTACTS_SYNC_DOWNLOAD_CONTACT_PBX_ENABLE = false;
	public static final boolean CONTACTS_SYNC_MERGE_TO_ALL_NATIVE_PHONE_ENABLE = false;
	public static final boolean	CONTACTS_GROUPS                     = false;

	/**
	 * VERSION equals VERSION_MARKET (0), not VERSION_RESELLER (1), so any comparison of VERSION
	 * against these two codes picks the market one.
	 */
	public static final int   VERSION                = 0;
	public static final int   VERSION_MARKET         = 0;
	public static final int   VERSION_RESELLER       = 1;
	public static final boolean		VIPPIE_SEARCH    = true;
	
	public static final boolean		DIALPAD_IN_ADD_TRANSFER_ENABLED    = true;
	
	public static final int  INVITE_SMS          = 0;
	public static final int  INVITE_EMAIL        = 1;
	public static final int  INVITE_FACEBOOK     = 2;
	public static final int  INVITE_TWITTER      = 3;
	/**
	 * Lists all four INVITE_* codes in ascending order, 0 to 3. The array is final, but its
	 * elements can still be reassigned by any caller.
	 */
	public static final int[] INVITE_FRIENDS_OPTIONS = { INVITE_SMS, 
		                                                 INVITE_EMAIL, 
		                                                 INVITE_FACEBOOK, 
		                                                 INVITE_TWITTER};
	
	public static final String LICENSE_PROVIDER = "vshop";
	/**
	 * Both arms of these RELEASE ternaries are identical. The custom menu item is off and its text
	 * and URL are empty whichever way RELEASE is set.
	 */
	public static final boolean	   HAS_CUSTOM_MENU_ITEM							= RELEASE == true ? false : false;
	public static final String     CUSTOM_MENU_ITEM_TEXT                      = RELEASE == true ? "" : "";
	public static final String     CUSTOM_MENU_ITEM_URL                       = RELEASE == true ? "" : "";
		
	public static final String  RECHARGE_BUTTON_TEXT = RELEASE ? "Recharge" : "Recharge";
	
	/**
	 * These literals repeat PREFIX_GROUP_CHAT_CALL, PREFIX_VOICEMAIL and PREFIX_GREETINGS declared
	 * further down. If one of those constants changes and this array does not, the two drift
	 * apart.
	 */
	public static final String[] PREFIXES_TO_AVOID_MODIFY = { "88881", "950msg", "750" };
	

	public static final boolean RATES_ISO_FROM_WA = false;
    /**
     * Registration mode codes. REGISTRATION_BOTH (3) equals REGISTRATION_ONLY_NUMBER |
     * REGISTRATION_ONLY_EMAIL (1 | 2), so the values also work as bit flags.
     */
    public static final int     REGISTRATION_ONLY_NUMBER = 1;
    public static final int     REGISTRATION_ONLY_EMAIL = 2;
    public static final int     REGISTRATION_BOTH = 3;
    public static final String        VIPPIE_IM_LABEL                             = "WhizXpress";
    public static final String        VIPPIE_IM_LABEL_READ                        = "WhizXpress";
    /**
     * Built by string concatenation when the class loads: the fixed scheme prefix followed by
     * VIPPIE_IM_LABEL. Renaming the label changes this value too.
     */
    public static final String        VIPPIE_IM_SCHEME                    = "http://schemas.google.com/g/2005#" + VIPPIE_IM_LABEL;	

	public static final boolean		SEND_X_VIPPIE_HEADERS				= true;

	public static final int STUN_MODE					= 1;
	public static final boolean		ENABLED_ICE							= true;

	/** Public STUN servers used for ICE */
	public static final List<PeerConnection.IceServer> ICE_SERVER_LIST = new ArrayList<>();
    static {
    	// The static block fills the list with eight entries: the same four hosts on port 19302,
    	// first over TCP and then over UDP, in that order. The list is a public mutable ArrayList,
    	// so a change made by any caller is seen by every other user of it.
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302?transport=tcp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302?transport=tcp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302?transport=tcp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19302?transport=tcp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302?transport=udp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun1.l.google.com:19302?transport=udp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun2.l.google.com:19302?transport=udp"));
    	ICE_SERVER_LIST.add(new PeerConnection.IceServer("stun:stun3.l.google.com:19302?transport=udp"));
    }
	
	public static final boolean		SHOW_DOMAIN_IN_NOTIFCATOR			= true;
	
    /**
     * An on time of 100 ms and an off time of 200 ms give a 300 ms blink cycle.
     */
    public static final int NOTIFICATION_LIGHT_ON_MS			= 100;
    public static final int NOTIFICATION_LIGHT_OFF_MS			= 200;
	
	public static final boolean      EXTERNAL_CALL_TO_SIP_LOGIN_ENABLED = false;
	
    public static final boolean SETTING_SIP_ADVANCED_ENABLE = true;
    public static final String  SETTING_SIP_ADVANCED_ENABLE_FIELD_BIT = "";
    
    public static final String BALANCE_URL = "https://www.billing.example/api/services.asmx/get_balance?username=@user@&password=@password@";
    
    public static final String CALLBACK_URL = "https://www.billing.example/api/services.asmx/CreateCallback?username=@user@&password=@password@&Source=@source@&Destination=@destination@";
    
    public static final String CALLBACK_NUMBERS_URL = "https://www.billing.example/api/services.asmx/get_callback_number?username=@user@&password=@password@";
    
    /**
     * Rate-check mode codes. CHECK_RATE further down picks CHECK_RATE_HTTP_VIPPIE2 (4) in both
     * RELEASE branches.
     */
    public static final int  CHECK_RATE_HTTP =  3;
    public static final int  CHECK_RATE_HTTP_VIPPIE2 =  4;

    public static final String ADVERTISEMENT_URL = "";
    
    public static final String PREFIX_GREETINGS = "750";
    
    public static final boolean	SHOW_REGISTER_NOTIFICATION = false;
	
	/**
	 * Event sync start date for development use only
	 */
	public static final String EVENT_SYNC_START_DATE_FOR_DEBUG = "";
	
	/**
	 * Simple date formats to use in application
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss", Locale.US);
	/**
	 * Same pattern as SDF, but the static block below pins its time zone to UTC. On a device set
	 * to another zone, the same Date formats to different text through SDF and through SDF_UTC.
	 */
	public static final SimpleDateFormat SDF_UTC = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss", Locale.US);
    static {
    	SDF_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    public static final SimpleDateFormat SDF2 = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.US);
    
	/**
	 * Empty in both RELEASE branches.
	 */
	public static final String  		SIGN_UP_URL 										= RELEASE ? "" : "";
		public static final String ACTIVATION_PREFIX_URL = "https://www.voip-provider.example/VSL/export.ashx";
		public static final int    ACTIVATION_NONE = 0;
		public static final int    ACTIVATION_OP_CODE = 1;
		public static final int    ACTIVATION_TYPE              = ACTIVATION_NONE;
		public static final String LOGIN_CREDENTIAL_URL         = "";
	
	public static final String   SMS_ACTIVATION_CODE_SENDER = RELEASE ? "WhizXpress" : "WhizXpress";
	/**
	 * Same text in both branches. It holds no regex metacharacters, so used as a pattern it
	 * matches only this literal text.
	 */
	public static final String   SMS_ACTIVATION_CODE_REGEX = RELEASE ? "Your WhizXpress code is:" : "Your WhizXpress code is:";	
	public static final boolean		GEOLOCATION											= RELEASE ? true : true;
	
    public static final int          MAX_CALLS_COUNT = 2;
    
    /**
     * RELEASE is true, so START_TAB resolves to 0. Only a build with RELEASE false would start on
     * tab 3.
     */
    public static final int          START_TAB = RELEASE ? 0 : 3;
    
	public static final boolean		CALL_QUALITY_INDICATOR_ENABLED						= RELEASE ? true : true;	
	
	/**
	 * Flag for do check register by sip event or get info about register 
	 */
	public static final boolean		CHECK_REGISTER_FOR_SIP_ACTION 					    = RELEASE ? false : false;
	
	/**
	 * Flag for always register
	 */
	public  static final boolean    ALWAYS_REGISTER = RELEASE ? false : false;
	
	public static final boolean		AUTO_ANSWER_ON_CALL = RELEASE ? false : false;
	
	/**
	 * Balance type settings
	 */
	public static final int        BALANCE						    = VersionManager.BALANCE_HTTP;	
	/**
	 * BALANCE above names BALANCE_HTTP before that constant is declared. This works because these
	 * are compile-time constants and are inlined as literals, so BALANCE is 3 from the start.
	 * CALLBACK (2) and PAYMENT_PROVIDER (3) rely on the same rule.
	 */
	public static final int        BALANCE_NONE				    	= 0;
	public static final int        BALANCE_RESELLER					= 2;
	public static final int        BALANCE_HTTP					    = 3;
	public static final int        BALANCE_PORTA					= 4;
	public static final int        BALANCE_VIPPIE					= 5;	
	/**
	 * Both branches give CHECK_RATE_HTTP_VIPPIE2, so CHECK_RATE is 4.
	 */
	public static final int        CHECK_RATE						= RELEASE ? CHECK_RATE_HTTP_VIPPIE2 : CHECK_RATE_HTTP_VIPPIE2;
	public static final int        CHECK_RATE_NONE					= 0;
	public static final int        CHECK_RATE_RESELLER				= 2;
	/**
	 * Resolves to CALLBACK_HTTP (2). CALLBACK_VPS is 1, so the numeric order of these codes is not
	 * their declaration order.
	 */
	public static final int        CALLBACK                              = VersionManager.CALLBACK_HTTP;
	public static final int        CALLBACK_NONE                      = 0;
	public static final int        CALLBACK_HTTP                      = 2;
	public static final int        CALLBACK_VPS                       = 1;
	
	public static final int PAYMENT_PROVIDER = VersionManager.PAYMENT_IVIPPIE_PROVIDER;
	public static final int PAYMENT_NONE     = 0;
	public static final int PAYMENT_GOOGLE_PROVIDER   = 1;
	public static final int PAYMENT_AMAZON_PROVIDER   = 2;
	public static final int PAYMENT_IVIPPIE_PROVIDER  = 3;

	public static final String  SIP_SERVER                          = "";
	public static final String  SIP_USERNAME                        = "";
	public static final String  SIP_PASSWORD                        = "";
	public static final String  STUN_SERVER                         = "";
	public static  final boolean   USE_AUTH_NAME        			   = false;
	public static final boolean		USE_SRV_RECORDS     			   = false;
	public static final String  SIP_USER_AGENT_NAME    			       = "";
	public static final String  SIP_TRANSPORT_MODE    			       = "TLS";
	public static final boolean		TUNNEL_ENABLED     			       = false;
	
	/**
	 * Default Tunnel Params
	 */
	public static final int        SIP_TUNNEL_REMOTE_PORT              = 6060;
	public static final int        SIP_TUNNEL_PORT                     = 1305;
	/**
	 * Same host in both RELEASE branches, for both the remote and the local tunnel address.
	 */
	public static final String     SIP_TUNNEL_REMOTE_IP                = RELEASE ? "voip-provider.example" : "voip-provider.example";
	public static final String     SIP_TUNNEL_LOCAL_IP                 = RELEASE ? "voip-provider.example" : "voip-provider.example";
	

	public static final boolean    SIP_OUTBOUNDPROXY_ROUTE_HIDE        = false;
	/** Set, if file path */
	public static String           FOLDER_PATH                       = RELEASE ? "/sdcard/" : "/sdcard/";  

	public static final boolean 	 HAS_LOGIN_PAGE 					 = false;
	public static final boolean 	 LOGIN_VIA_EMAIL 					 = true;
	
	public static final boolean    SMS					                 = true;
	public static final boolean    VOICEMAIL					         = true;
	public static final String     PREFIX_VOICEMAIL					 = "950msg";
	
    public static final String         PREFIX_GROUP_CHAT_CALL              = "88881";

	/**
	 * Two-letter ISO 3166 region code, used as the default region.
	 */
	public static final String	    REGION_ISO_DEFALUT	= "GB";
	
	/** The email, where the system must send logs. */
	public static final String     LOG_SMTP_TO                         = RELEASE ? "logs@mail.example"   : "logs@mail.example";
	/**
	 * Formatted once when the class loads, so the subject text is fixed for the life of the
	 * process.
	 */
	public static final String     LOG_SMTP_SUBJECT                    = String.format("[%s] Dialer - Sys Log", "WhizXpress");
	
	/** SMTP server address. */
	public static final String     LOG_SMTP_HOST                       = "mail.example";
	
	/**
	 * SMTP port used.
	 */
	public static final int        LOG_SMTP_PORT                       = 25;
	/** Flag, - if auth required, than set it true <br/><b>if true - must fill LOG_SMTP_USER and LOG_SMTP_PASS.</b> */
	public static final boolean    LOG_SMTP_AUTH                       = true;
	/** Email from wich we sends all emails. */
	public static final String     LOG_SMTP_FROM                       = "donotreply@mail.example";
	/**
	 * Login username.
	 */
	public static final String     LOG_SMTP_USER                       = "donotreply@mail.example";
	/** Login password. */
	public static final String     LOG_SMTP_PASS                       = "SMTP_PASSWORD_PLACEHOLDER";

	public static final boolean  SIP_IS_OUR_VOIP_SWITCH_SERVER         = RELEASE ? true : true;

	public static final boolean  CUSTOM_SERVER	= false;

	public static final boolean    VIDEO                               = true;
	
	public static final boolean 	EMOT_ICONS                          = true;	
	/**
	 * Same patterns as SDF/SDF_UTC and SDF2. Those formatters are built from their own literals,
	 * not from these constants, so both places must change together.
	 */
	public static final String 	DATE_FORMAT                         = "yyy-MM-dd'T'HH:mm:ss";
	public static final String 	DATE_FORMAT2                        = "yyy-MM-dd HH:mm:ss";
	// Use when ask api if response was changed since last local request was done
	public static final String 	DATE_API_IF_MODIFY_FORMAT           = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
    
    public static final String PARKING_NUMBER = RELEASE ? "9999" : "9999";
    
    /**
     * Unlike the static constants around it, this is an instance field. It is null until
     * initializeVariable fills it during init.
     */
    public String[] PREFIXES_TO_TRUNCATE;
    
    public static final String PLATFORM_NAME = "and";
    
    /**
     * Cache for getCpuInfo. It is null until the first call parses /proc/cpuinfo.
     */
    private static CpuInfo sCpuInfo;
	/**
	 * True only for API level 5 and above. For example, API 4 gives false and API 8 gives true.
	 */
	public static boolean isAndroid2() {
		return sApiLevel > 4;
	}
	
	/**
	 * Nexus S models count as Samsung here even when Build.MANUFACTURER reports something else.
	 */
	public static boolean isSamsung() {
		return sSamsung || isGoogleNexusS();
	}
	
	/**
	 * Lower-casing the model makes the match case-insensitive.
	 */
	private static boolean isGoogleNexusS() {
		return Build.MODEL.toLowerCase().contains("nexus s") 
				|| Build.MODEL.toLowerCase().contains("nexus s 4g");
	}

	/**
	 * Substring matches, so any model name that contains 'nexus 4' or 'nexus 5' also counts.
	 */
	public static boolean isGoogleNexusBranded() {
		return isGoogleNexusS() || Build.MODEL.toLowerCase().contains("nexus 4") 
				|| Build.MODEL.toLowerCase().contains("nexus 5");
	}
	
	/**
	 * Matches when the lower-cased model begins with 'lg-'. For example, 'LG-X' becomes 'lg-x' and
	 * matches.
	 */
	public static boolean isLgGxModel() {
		return Build.MODEL.toLowerCase().startsWith("lg-"); 
	}
	
	public static int getApiLevel() {
		return sApiLevel;
	}

	/**
	 * Parsed from the string field Build.VERSION.SDK when the class loads. Static initialization
	 * finishes before any outside caller reaches a static method, so isAndroid2 and getApiLevel
	 * always see the parsed value.
	 */
	private static int sApiLevel = Integer.parseInt(Build.VERSION.SDK);
	/**
	 * An exact match after lower-casing, so both 'Samsung' and 'SAMSUNG' count.
	 */
	private static boolean sSamsung = Build.MANUFACTURER.toLowerCase().equals("samsung");

	/**
	 * Catches every exception, so a missing context or package gives the empty string instead of
	 * throwing.
	 */
	public static String getAppVersion() {
		String appVersion = "";
		
		try {
	        final Context context = VippieApplication.getContext();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			
			appVersion = info.versionName;
        } catch (Exception e) {
        	Log.e(e);
        }
		
		return appVersion;
	}
	
	/**
	 * Unlike getAppVersion, this returns null when the package lookup fails. Only
	 * NameNotFoundException is caught, so other failures reach the caller.
	 */
	public static String getAppDir() {
		String appDirectory = null;
		try {
			final Context context = VippieApplication.getContext();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			appDirectory = info.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
        	Log.e(e);
        }
		return appDirectory;
	}
	
	/**
	 * Parses only what a single read of up to 4096 bytes returns, so text beyond that is never
	 * seen. The result is cached even when parsing fails partway, so later calls never retry.
	 */
	public static CpuInfo getCpuInfo() {
		if(sCpuInfo != null)
			return sCpuInfo;

		CpuInfo cpuInfo = new CpuInfo();
		
			{
				FileInputStream is = null;
				try {					
					is = new FileInputStream("/proc/cpuinfo");
					// If the read returns -1 on an empty file, the String constructor throws. The
					// outer catch then leaves every field at its default.
					byte[] buf = new byte[4096]; int br = is.read(buf);
					String info = new String(buf, 0, br);
					
					
					int idx = info.indexOf("ARMv");
					if(idx >= 0) {
						idx += 4;
						
						char ch = info.charAt(idx);
						// Turns the single ASCII digit after 'ARMv' into its value: for 'ARMv7',
						// '7' is 0x37, and 0x37 - 0x30 = 7. Only one character is read, so a
						// two-digit version keeps just its first digit.
						int arch = ch - 0x30;
						
						cpuInfo.arch = arch;
					}
					
					// A plain substring search over the whole text, so 'neon' anywhere in the file
					// sets the flag, not just on a features line.
					idx = info.indexOf("neon");
					if(idx >= 0)
						cpuInfo.neon = true;
					
					idx = info.indexOf("BogoMIPS");
					if(idx >= 0) {
						try {
							// Only the first BogoMIPS line is used. For 'BogoMIPS\t: 38.40', the
							// text between ':' and the next newline trims to '38.40' and parses to
							// 38.4f. If no newline follows, idx2 is -1 and substring throws; the
							// inner catch then logs the whole text and mips stays 0.
							idx = info.indexOf(":", idx); if(idx >= 0) {
							int idx2 = info.indexOf("\n", idx+1); 
							String sMIPS = info
									.substring(idx+1, idx2).trim();
							Log.v("MIPS: " + sMIPS);
							float mips  = Float.parseFloat(sMIPS);
							cpuInfo.mips = mips;
							}
						} catch (Exception e1) {
							Log.w("Error while parsing cpu mips: " + e1);
							Log.d("*** CPU INFO ***");
							Log.d(info);
							Log.d("*** CPU INFO ***");
						}
					}				
				
				} catch (Exception e) {
					Log.e(e);
				} finally {
					if(is != null)
						try {
							is.close();
						} catch(IOException e) { Log.e(e); }
				}
			}
			sCpuInfo = cpuInfo;
		return cpuInfo;
	}
	
	/**
	 * Fields getCpuInfo cannot find keep the Java defaults: 0, 0 and false.
	 */
	public static class CpuInfo {
		public float mips;
		public int   arch;
		public boolean neon;
	}

    /**
     * Same lookup as getAppVersion, but it uses the caller's context. Only NameNotFoundException
     * is caught, and it yields the empty string.
     */
    public static String getCurrentVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        // Get Version
        String versionName = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Error retrieve package version: " + e);
        }
        return versionName;
    }

	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}
	
	/**
	 * Replaces any earlier instance on every call, so the last call wins. It must run before
	 * getInstance is used.
	 */
	public static void init(Context context) {
		instance = new VersionManager();
		instance.initializeVariable(context);
	}
	
	/**
	 * The local list hides the field of the same name. Only non-empty literals are added, so the
	 * field always ends up as the one-element array {"int"}, and each call stores a fresh array.
	 */
	private void initializeVariable(Context context) {
		List<String> PREFIXES_TO_TRUNCATE = new ArrayList<String>();
		if(!TextUtils.isEmpty("int")) {
			PREFIXES_TO_TRUNCATE.add("int");
		}
		if(!TextUtils.isEmpty("")) {
			PREFIXES_TO_TRUNCATE.add("");
		}
		this.PREFIXES_TO_TRUNCATE = PREFIXES_TO_TRUNCATE.toArray(new String[0]);
	}

	public static VersionManager getInstance() {
		return instance;
	}
	
	/**
	 * All four of these methods return true unconditionally, whatever BALANCE, CHECK_RATE or
	 * CALLBACK are set to.
	 */
	public static boolean isBalanceSupported() {
		return true;
	}
	
	public static boolean isCheckRateSupported() {
		return true;
	}
	
	public static boolean isCallbackSupported() {
		return true;
	}
	
	public static boolean isMessagesSupported() {
		return true;
	}

	public static final boolean USE_SRTP_FOR_MEDIA = RELEASE ? true : true;
	public static final boolean CALL_SRTP_INDICATOR_ENABLED = RELEASE ? false : false;
	/**
	 * The only flag in this group whose RELEASE branches differ: false in release, true otherwise.
	 */
	public static final boolean FULL_PRESENCE_LOGS_ENABLED = RELEASE ? false : true;
	public static final boolean CONNECTION_RECEIVER_ENABLED = RELEASE ? true : true;
	public static final int DEFAULT_PREFERENCE_GSM = 0;
	public static final int DEFAULT_PREFERENCE_WIFI = 0;
	public static final int DEFAULT_PREFERENCE_OFFLINE = 1;
    public static final AppImageLoader.TypePhoto TYPE_PHOTO = AppImageLoader.TypePhoto.CIRCLE;
	
	public static final String  CURRENCY						= RELEASE ? "$" : "$";

}
