/*
 * Declares the application's settings contract: getters and setters for the SIP account, server
 * and transport, NAT traversal through STUN, TURN, ICE and tunnels, audio and video parameters,
 * messaging and download options, voicemail and assorted user flags. Many getters return plain int
 * codes. The nested classes hold named constants and text helpers for those codes. The SIP layer
 * reads these values; for example, the media manager takes camera, video size, frame rate and bit
 * rate from here when a SIP manager reports it is ready.
 */
package com.jalvatra.settings;

import com.jalvatra.sip.SipUri;

import unique.packagename.settings.SettingsEditor;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.imageloader.AppImageLoader;

public interface Settings {
	public boolean getRegisterIconShow();
	SettingsEditor getEditor();
	void setSipServer(String sipServer);
	void setUseNativeCallLog(boolean set);
	public boolean useNativeCallLog();
	String getSipServer();
	String getOutboundProxy();

	String getUserName();
	public String getLastNumberFromDialpad();
	public void setLastNumberFromDialpad(String number);
	int getSecurityTransport();

	int getSipPort();

	int getTransport();

	public boolean isContactSyncEnable();
	public void setContactSyncEnable(boolean flag);
	boolean getAllowContactRewrite();

	String getAuthUserName();

	String getPassword();
	public String getWebApiUrl();
	public int getAudioBPS();
	
	int getStunMode();

	String getStunServer();
	
	int getDtmfMode();
	
	boolean enableConversationTones();
	boolean isDialpadButtonsToneEnabled();
	boolean isButtonsVibrationEnabled();
	
	/**
	 * Each download getter returns an AutoDownloadPreference.Type value per media kind (image,
	 * audio, video, file) rather than a boolean.
	 */
	AutoDownloadPreference.Type hasDownloadImageAutomatically();
	AutoDownloadPreference.Type hasDownloadAudioAutomatically();
	AutoDownloadPreference.Type hasDownloadVideoAutomatically();
	AutoDownloadPreference.Type hasDownloadFileAutomatically();
	boolean isReadReceiptsEnabled();
	boolean isSaveIncomingMediaEnabled();

	public int getVideoCamera();

	/**
	 * AbstractSipMediaManager reads width and height straight from the returned object and passes
	 * them to the video handler.
	 */
	public VideoSize getVideoSize();

	public int getVideoFPS();

	public int getVideoBPS();

	public String getLogSenderEmail();
	public void saveLogSenderEmail(String email);
	boolean autoStartSipManager();

	public boolean getVoicemailEnabled();
	void setVoicemailEnabled(boolean enabled);
	String getVoicemailSendEmail();
	void setVoicemailSendEmail(String email);
	String getVoiceMailNumber();

	int getCallMode();

	public boolean isSipPresencePublishEnabled();
	
	public boolean isTurnEnabled();
	public String getTurnServer();
	public String getTurnUsername();
	public String getTurnPassword();
	public String getTurnRealm();
	public boolean isTurnForced();
	public boolean isForceCallServerEnabled();
	public boolean isForcingRegServerEnabled();
	
	boolean isIceEnabled();

	String getTunnelLocalIp();
	int getTunnelLocalPort();
	String getTunnelRemoteIp();
	int getTunnelRemotePort();
	
	public String getDisplayName();

	boolean isCallThruEnabled();
	boolean isCallThruEnabledFromParameters();

	void setCallThruEnabled(boolean flag);
	
	Boolean getWasSmsSent();
	void setWasSmsSent(Boolean flag);

	int getEchoCancellationTail();

	int getNativeCallMode();

	public boolean isFirstAvatarCheck();

	public String getCoutryIso();

	public int getSettingsVersion();
	
	Boolean isPopUpNotificationEnabled();
	public void setRegisterIconShow(boolean enabled);
	
	public boolean isPreviewHorizontalFixEnabled();
	public boolean isVideoTabletFixEnabled();

	public Boolean isPushNotificationEnabled();

	public void setVoceimilmailChecked(boolean flag);
	public boolean wasVoceimilMailChecked();

	public SipUri getRegisterUri();
	public AppImageLoader.TypePhoto getTypePhoto();
	
	public void setTypePhoto(AppImageLoader.TypePhoto type);
	
	public void setRegistrationNumber(String number);
	public String getRegistrationNumber();

	public String getUserDid();
	
	boolean isVippieRingtoneOn();
	boolean isVippieSmsRingtoneOn();

	public boolean isLowDataUsageEnabled();

	public String getProvisioningUrl();
	
	boolean wasIntroShowed();
	
	boolean isVideoEnabled();
	
	void setReferred();
	boolean hasReferred();

	public boolean isSaveToLogsEnable();

	public String getCoutryCode();
	public String getRegionIso();
	
	
	/**
	 * STUN handling codes; DISABLED is 0, so a zero code means STUN is off.
	 */
	public static class StunMode {
		
		public static final int DISCOVER_STUN = 1;

		public static final int STUN_SERVER = 2;

		public static final int DISABLED = 0;
	}		

	public static class Transport {
		/**
		 * Maps a transport code to its name; any code outside 0 to 2, such as 3, yields "Unknown".
		 */
		public final static String getText(int transport) {
			switch (transport) {
			case UDP:
				return "UDP";
			case TCP:
				return "TCP";

			case TLS:
				return "TLS";
			default:
				return "Unknown";
			}
		}
		/**
		 * Turns a transport name back into a mode string: "TLS" gives "2" and "TCP" gives "01".
		 * Anything else keeps the default "0", including lowercase names or null. Null does not
		 * throw because the literal is the receiver of equals.
		 */
		public static String getMode(String value){
			String mode = "0";
			if ("TLS".equals(value))
				mode= "2";
			else if ("TCP".equals(value))
				mode= "01";
			return mode;
		}

		public static final int UDP = 0;

		public static final int TCP = 1;

		public static final int TLS = 2;
	}
	
	/**
	 * Resolution holder with public mutable fields; the constructor stores width and height as
	 * given, with no checks.
	 */
	public static class VideoSize {
		public VideoSize(int width, int height){
			this.width=width;
			this.height=height;
		}
		
		public int width;
		public int height;
	}
	public static class VideoCamera {
		public static final int DEFAULT = 0;
		public static final int MAIN = 1;
		public static final int FRONT = 2;
	}
	
	public static class NativeCallMode {
		public static final int ASK = 0;
		public static final int IGNORE = 1;
	}
	
	/**
	 * SRTP policy codes 0 to 2; TransportStream below uses the same numbers for the same three
	 * policies and adds ZRTP as 3.
	 */
	public static class SecurityTransport {
		public static final int NONE = 0;		
		public static final int SRTP_OPTIONAL = 1;
		public static final int SRTP_REQUIRED = 2;

	}	
	
	public static class TransportStream {
		/**
		 * Names a media stream security code; for example, 1 yields "SRTP_OPTIONAL" although the
		 * constant is SRTP_OPT, and any code above 3 yields "Unknown".
		 */
		public final static String getText(int transport) {
			switch (transport) {
			case NONE:
				return "NONE";
			case SRTP_OPT:
				return "SRTP_OPTIONAL";

			case SRTP_REQUIRED:
				return "SRTP_REQUIRED";
			case ZRTP:
				return "ZRTP";
			default:
				return "Unknown";
			}
		}
		
		public static final int NONE = 0;		
		public static final int SRTP_OPT = 1;
		public static final int SRTP_REQUIRED = 2;
		public static final int ZRTP = 3;		
	}	
	
	public static class VideoCallMode {
		public static final int ASK = 0;
		public static final int AUDIO = 1;
		public static final int VIDEO = 2;
	}
	
	public static class MessageType {
		public static final int TEXT_PLAYIN = 0;
		public static final int MESSAGE_CPIM = 1;
		
	}

	public int getMessageType();
	
}
