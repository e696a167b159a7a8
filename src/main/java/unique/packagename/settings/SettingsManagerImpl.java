/*
 * Provides the app-wide settings accessor as a lazily created singleton that wraps a
 * SettingsEditor bound to the current profile's settings file. It turns keyed entries into typed
 * values for SIP, NAT traversal, tunnels, media, notifications and the account. Most getters read
 * one key and fall back to a fixed default when the read throws or the entry is null. Most setters
 * write one key and commit only when setSetting reports success. Creating the instance also runs a
 * one-time settings-version upgrade. A separate main-thread Handler delays sending the cloud
 * messaging token, and static helpers find a writable folder for the ZRTP file.
 */
package unique.packagename.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.File;

import unique.packagename.VippieApplication;
import unique.packagename.service.cloud.CloudMessagingRegistrationListener;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.settings.profile.SettingsProfileStorage;
import unique.packagename.util.VersionManager;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Every read goes through mSettingsEditor, so all values come from the settings file of the
 * profile that was current when the singleton was built.
 */
public class SettingsManagerImpl  implements AndroidSettings{
	
	
	
	// ZRTP
    private static final String ZRTP_FOLDER = "zrtp";
    /**
     * File name inside the ZRTP_FOLDER subfolder that getZrtpConfigFile resolves.
     */
    private static final String ZRTP_CFG = "vippie.zid";
    
    /**
     * Bound to one profile file in the constructor and never replaced, so a profile switch takes
     * effect only after release() and a fresh getInstance().
     */
    private SettingsEditor mSettingsEditor;
    /**
     * Guarded by the class monitor in getInstance and release.
     */
    private static SettingsManagerImpl instance;
    
   
    /**
     * Taken from the application context in getInstance, so holding it in a static singleton does
     * not keep an Activity alive.
     */
    private Context mContext;
    /**
     * Public and replaced on every setPushLooper call; it is null before the first call and after
     * removePushHandler.
     */
    public Handler handler  ;

    /**
     * Schedules one cloud token upload 30000 ms (30 seconds) later on the main looper, with the
     * force flag carried in the message Bundle under the key "qwe". The listener argument is not
     * used here.
     */
    public void setPushLooper(final boolean force,CloudMessagingRegistrationListener listener) {

        handler  = new Handler(Looper.getMainLooper()) {
             @Override
             public void handleMessage(Message msg){
                // Reads the flag back with a default of true, so a message without the "qwe" entry
                // forces the upload.
                CloudMessagingUtil.sendCloudTokenToAPIServer(msg.getData().getBoolean("qwe", true));
             }
         };

        final Message msg = new Message();
         Bundle b = new Bundle();
         b.putBoolean("qwe", force);
         msg.setData(b);

        // The delay is in milliseconds, so the send runs about 30 seconds after this call unless
        // removePushHandler cancels it first.
        handler.sendMessageDelayed(msg,30000);
     }

    public Handler getPushLooper(){
        return handler;
    }

    /**
     * Needs a prior setPushLooper call, since it dereferences the handler. Passing null to
     * removeCallbacksAndMessages drops every pending message and callback on this handler, which
     * cancels the delayed token send.
     */
    public void removePushHandler(){
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }






    /**
     * Private so the only way to get an instance is getInstance. The profile storage chooses which
     * settings file the editor opens.
     */
    private SettingsManagerImpl(Context dependencies) {
        mContext = dependencies;
        String settingsFileName = new SettingsProfileStorage().getCurrentProfileFilename(this.mContext);
        mSettingsEditor = new SettingsEditor(dependencies, settingsFileName);
    }
    /**
     * Target schema version that checkVersionChange upgrades stored settings to; raising it
     * requires a matching step in applySettingsUpgrade.
     */
    public static final int SETTINGS_VERSION_CODE = 2;
    
    /**
     * Builds the instance under the class lock on first use, or again after release(), and runs
     * the version check exactly once per built instance. The version check runs before the
     * instance is returned, so callers never see settings that have not been upgraded.
     */
    public static SettingsManagerImpl getInstance() {
    	
    	
		synchronized (SettingsManagerImpl.class) {
			if (instance == null) {
				instance = new SettingsManagerImpl(VippieApplication.getContext());
				
				// Runs inside the lock, so a second thread cannot get the instance before the
				// upgrade has finished.
				instance.checkVersionChange();
				
			}
			
			return instance;
		}
	}
    
    
    public Context getmContext() {
		return mContext;
	}
    
    /** 
	 * Free resources.
	 */
	public static void release() {
		// After this call, the next getInstance builds a new editor and runs the version check
		// again. References that callers already hold still point at the old instance.
		synchronized (SettingsManagerImpl.class) {
			instance = null;
		}
	}

    /**
     * Get User name from settings
     *
     * @return User name
     */
    public String getUserName() {
    	// Any failure, including a null entry whose getValue throws, yields an empty string
    	// instead of an exception.
    	try {
    		return mSettingsEditor.get("settings_key_user_name").getValue();
    	} catch (Exception e) {
    		return "";
    	}
    }

    /**
     * Get password of user
     *
     * @return Password to authorize on server
     */
    public String getPassword() {
    	try {
    		return mSettingsEditor.get("settings_key_password").getValue();
    	} catch (Exception e) {
    		return "";
    	}
    }
    
    public String getDisplayName() {
    	try {
    		return mSettingsEditor.get("settings_key_display_name").getValue();
    	} catch (Exception e) {
    		return "";
    	}
    }

    /**
     * Get SIP server address
     *
     * @return IP address or domain name of SIP proxi
     */
    public String getSipServer() {
    	try {
    		return mSettingsEditor.get("settings_key_sip_server").getValue();
    	} catch (Exception e) {
    		return "";
    	}
    }

    /**
     * Get port SIP server is listening on
     *
     * @return Port of SIP server
     */
    public int getSipPort() {
    	// Not wrapped in try, unlike the string getters, so a missing or unreadable port
    	// propagates to the caller, including getRegisterUri.
    	return mSettingsEditor.get("settings_key_sip_port").getValueInt();
    }

    public boolean isSaveToLogsEnable() {
    	return mSettingsEditor.get("settings_key_save_calllogs_to_file").getValueBoolean();
    }
    
    /**
     * Upgrades only; a stored version equal to or above SETTINGS_VERSION_CODE is left untouched.
     * For example, a file with no version entry reads as 0, which is below 2, so the upgrade from
     * 0 to 2 runs.
     */
    private void checkVersionChange() {
		int lastStoredVersion = getSettingsVersion();
		
		if(lastStoredVersion < SETTINGS_VERSION_CODE) {
			applySettingsUpgrade(lastStoredVersion, SETTINGS_VERSION_CODE);
		}
		
    }

	/**
	 * Apply settings updating operation.
	 *
	 * @param lastStoredVersion - current version 
	 * @param actualSettingsVersion - replacement version  
	 */
	private void applySettingsUpgrade(int lastStoredVersion, int actualSettingsVersion) {
		
		Log.d(String.format("SettingsManagerImpl settings version update from %d to %d ", lastStoredVersion, actualSettingsVersion));
		
		// Each step is guarded by its own from/to range, so one pass can apply several steps in
		// order. For example, an upgrade from 0 to 2 runs this block, which clears the stored push
		// registration id, while the next block needs a target above 2.
		if(lastStoredVersion<=1 && actualSettingsVersion >1) {
		   Log.d("SettingsManagerImpl settings version update 1->2: clearing push registration id");
		   mSettingsEditor.get("settings_key_push_reg_id").setValue("");
		}
		
		if(lastStoredVersion<=2 && actualSettingsVersion >2) {
			   Log.d("SettingsManagerImpl settings version update 2->3");
			}
		
		// Storing the new version last means a later start compares against it and does not repeat
		// these steps.
		setActualSettingsVersion();
	}
    
    /**
   	 * Get settings version
   	 *
   	 * @return Version code
   	 */
    public int getSettingsVersion() {
      	// A missing or unreadable version is treated as 0, which forces every upgrade step to run.
      	try {
       		return mSettingsEditor.get("settings_key_version_code").getValueInt();
       	} catch (Exception e) {
       		return 0;
       	}
    }
    
    private void setActualSettingsVersion() {
    	try {
    		 mSettingsEditor.get("settings_key_version_code").setValue(SETTINGS_VERSION_CODE);
        } catch (Exception e){
           Log.e("Error on setting Settings Version", e);
        }
   	}
    
    /**
     * @return is presense publish method is set to SIP PUBLISH
     */
    public boolean isSipPresencePublishEnabled() {
	    // Defaults to 2 so that a failed read counts as enabled; only a stored value of exactly 2
	    // returns true.
	    int result = 2;
	    try {
		    result = mSettingsEditor.get("settings_key_sip_presence_publish_method").getValueInt();
	    } catch (Exception e) {
		    Log.w(e);
	    }
	    return result == 2;
    }

    /**
     * Get username used in authorization procedure on server
     *
     * @return Username to use in authorization procedure on server
     */
    public String getAuthUserName() {
    	try {
    		return mSettingsEditor.get("settings_key_auth_user_name").getValue();
    	} catch (Exception e) {
    		return "";
    	}
    }

    /**
     * Get address of outboud proxi server
     *
     * @return IP address or domain name of outboud proxi
     */
    public String getOutboundProxy() {
    	try {
    		return mSettingsEditor.get("settings_key_outbound_proxy").getValue();
    	} catch (Exception e) {
    		return "";
    	}
    }
    
    /**
     * Get LogSenderEmail from settings
     *
     * @return String
     */
    public String getLogSenderEmail() {
      	
    		SettingsEditor.Setting setting = mSettingsEditor.get("settings_key_log_sender_email");
    		// Checks for a null entry explicitly instead of catching an exception; a missing entry
    		// gives an empty string.
    		if (setting != null) return setting.getValue();
    		return "";
    }
    
    /**
     * Save LogSenderEmail to settings
     */
    public void saveLogSenderEmail(String email) {
    	
    	// Commits only when setSetting accepts the value; otherwise nothing is written and a
    	// warning is logged.
    	if (mSettingsEditor.setSetting("settings_key_log_sender_email", email)) {
			mSettingsEditor.commit();
			Log.v(String.format("LogSenderEmail changed to: %s",email));
		} else {
			Log.w("Couldn't save LogSenderEmail value in settings");
		}
    }

    /**
     * Indicate is Stun should to be used to obtain WAN IP address
     *
     * @return Stun mode
     */
    public int getStunMode() {
	    try {
		    int stunValue = mSettingsEditor.get("settings_key_stun_mode").getValueInt();
		    return stunValue;
	    } catch (Exception e) {
		    // Any failed read falls back to mode 1.
		    return 1;
	    }
    }
    public boolean isTurnEnabled() {
        try {
            boolean turnEnabled = mSettingsEditor.get("settings_key_enabled_turn").getValueBoolean();
            return turnEnabled;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getStunServer() {
        // Always returns an empty string; no settings key is read.
        return "";
    }

    public String getTurnServer() {
        try {
            String turnValue = mSettingsEditor.get("settings_key_turn_server").getValue();
            return turnValue;
        } catch (Exception e) {
            return "";
        }
    }
    public String getTurnRealm(){
        try {
            String realm = mSettingsEditor.get("settings_key_turn_realm").getValue();
            return realm;
        } catch (Exception e) {
            // A failed read falls back to the fixed realm "VoipTurn".
            return "VoipTurn";
        }
    }

    public String getTurnUsername(){
        try {
            String user = mSettingsEditor.get("settings_key_turn_username").getValue();
            return user;
        } catch (Exception e) {
            return "test";
        }
    }
    public String getTurnPassword(){
        try {
            String param = mSettingsEditor.get("settings_key_turn_password").getValue();
            return param;
        } catch (Exception e) {
            return "1234";
        }
    }

    public boolean getAllowContactRewrite() {
        try {
            boolean allow = mSettingsEditor.get("settings_key_allow_contact_rewrite").getValueBoolean();
            return allow;
        } catch (Exception e) {
            return false;
        }
    }
    /*
     * IP+Tunnel
     */
    public int getTunnelLocalPort() {
    	 try {
    		 	String allPorts = mSettingsEditor.get("settings_key_sip_tunnel_port").getValue();
    		    return Integer.parseInt(allPorts.split(";")[getCurrentTunnelNr()]);
    	    } catch (Exception e){
    	    	return 1305;
    	    }
    }
    
    public int getTunnelRemotePort() {
    	try {
    		String allRemotePorts =mSettingsEditor.get("settings_key_sip_tunnel_remote_port").getValue();
   		    // Same indexing as the local port; any failure gives 6060.
   		    return Integer.parseInt(allRemotePorts.split(";")[getCurrentTunnelNr()]);
	    }catch (Exception e){
	    	return 6060;
	    }
    }

    public String getTunnelLocalIp() {
    	try {
    		String allIP =mSettingsEditor.get("settings_key_sip_tunnel_local_id").getValue();
   		    // Indexes the semicolon list by the current tunnel number; an index beyond the list
   		    // throws and returns the fixed fallback host.
   		    return allIP.split(";")[getCurrentTunnelNr()];
	    }catch (Exception e){
	    	return "tunnel-host.example";
	    }
    }

    public String getTunnelRemoteIp() {
    	try {
    		String allRemotesIp = mSettingsEditor.get("settings_key_sip_tunnel_remote_ip").getValue();
   		    return allRemotesIp.split(";")[getCurrentTunnelNr()];
	    }catch (Exception e){
	    	return "tunnel-host.example";
	    }
    }

    /**
     * Index shared by every tunnel getter; a failed read gives 0, the first entry of each list.
     */
    public int getCurrentTunnelNr() {
		try {
			return mSettingsEditor.get("settings_key_tunnel_current").getValueInt();
		} catch (Exception e) {
			return 0;
		}
    }

    public String getTunnelID(){
    	try {
    		String allTunnels = mSettingsEditor.get("settings_key_tunnel_ids").getValue();
   		    // A failed lookup yields an empty string instead of a host-style fallback.
   		    return allTunnels.split(";")[getCurrentTunnelNr()];
	    }catch (Exception e){
	    	return "";
	    }
    }
    
    /**
     * Stores the flag and commits at once, so it persists even if the app stops before another
     * commit. The entry is not null-checked.
     */
    public void useOtherTunnelNextTime(){
    	mSettingsEditor.get("settings_key_tunnel_use_next").setValue(true);
    	mSettingsEditor.commit();
    }
    public int getCallMode() {
    		try {
   		    return mSettingsEditor.get("settings_key_default_call").getValueInt();
	    }catch (Exception e){
	    	return 0;
	    }
    }
    
    public int getVideoCamera() {
		try {
			// Maps the boolean to 2 when it is true and 1 when it is false; a failed read also
			// gives 2.
			if(mSettingsEditor.get("settings_key_video_front_camera").getValueBoolean()) {
				return 2;
			} else {
				return 1;
			}
		}catch (Exception e){
			return 2;
		}
    }
    
    public boolean isVideoTabletFixEnabled() {
    	try {
    		return mSettingsEditor.get("settings_key_video_tablet_fix").getValueBoolean();
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    public boolean isPreviewHorizontalFixEnabled() {
    	try {
    		return mSettingsEditor.get("settings_key_video_preview_horizontal_flip_fix").getValueBoolean();
    	} catch (Exception e) {
    		return false;
    	}
    }

	/**
	 * Ordinals 0 to 3 follow declaration order, and getSecurityTransport returns one as a plain
	 * int, so reordering these constants changes the value it reports.
	 */
	public enum CallMEdiaSecurity {
		ENC_NONE,
		SRTP_OPTIONAL,
		SRTP_REQUIRED,
		ZRTP
	}

	/**
	 * Fixed answers that read no settings.
	 */
	@Override
	public boolean isVideoEnabled() {
		return true;
	}

	@Override
	public String getUserDid() {
		return null;
	}

	@Override
	public boolean isIceEnabled() {
		return true;
	}

	@Override
	public boolean isCallThruEnabledFromParameters() {
		return true;
	}

	public int getAudioBPS() {
		// Returns 0 when the bitrate override is off or the text is not an integer. For example,
		// "32000" gives 32000, and "32k" is logged and gives 0. Reading the two entries is not
		// guarded, so a missing entry throws to the caller.
		if (mSettingsEditor.get("settings_key_audio_bitrate_enabled").getValueBoolean()) {
			String value = mSettingsEditor.get("settings_key_audio_bitrate").getValue();
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException ignored) {
				Log.e("Wrong audio bitrate setting: " + value);
				return 0;
			}
		} else {
			return 0;
		}
	}

	public int getVideoBPS() {
		if (mSettingsEditor.get("settings_key_video_bitrate_enabled").getValueBoolean()) {
			String value = mSettingsEditor.get("settings_key_video_bitrate").getValue();
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException ignored) {
				Log.e("Wrong video bitrate setting: " + value);
				return 0;
			}
		} else {
			return 0;
		}
	}

	public Settings.VideoSize getVideoSize() {
		String value = mSettingsEditor.get("settings_key_video_resolution").getValue();
		// The regex splits on runs of spaces or 'x', so "640x480" and "640 x 480" both give two
		// parts. A leading separator leaves an empty first part, which makes three parts and a
		// result of 0x0.
		String[] split = value.split("[ x]+");
		int width = 0;
		int height = 0;
		if (split.length == 2) {
			try {
				// Width is parsed into a local and assigned only after height parses. A failure in
				// either part therefore leaves both at 0, so the result never has only one
				// dimension set.
				int parsedWidth = Integer.parseInt(split[0]);
				height = Integer.parseInt(split[1]);
				width = parsedWidth;
			} catch (NumberFormatException ignored) {
				Log.e("Wrong video resolution setting: " + value);
			}
		}
		return new Settings.VideoSize(width, height);
	}

	public int getVideoFPS() {
		// Only a parse failure is handled here and gives 0; reading the entry itself is not
		// guarded.
		String value = mSettingsEditor.get("settings_key_video_frame_rate").getValue();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ignored) {
			Log.e("Wrong camera fps setting: " + value);
			return 0;
		}
	}
	
	 /**
     * indicate if user set low data usage
     */
	public boolean isLowDataUsageEnabled() {
	    	try {
	    		return mSettingsEditor.get("settings_low_data_usage_enabled").getValueBoolean();
	    	} catch (Exception e) {
	    		return false;
	    	}
    }
	
    public boolean isSaveIncomingMediaEnabled() {
    	try {
    		return mSettingsEditor.get("settings_key_save_media").getValueBoolean();
    	} catch (Exception e) {
    		// A failed read defaults to saving incoming media.
    		return true;
    	}
    }
    /**
	 * Get ringtone choosed by user
	 * 
	 * @return Ringtone URI
	 */
	public Uri getRingtoneUri() {
		String sound = "";
		try {
			sound = mSettingsEditor.get("settings_key_ringtone").getValue();
		} catch (Exception e) {
			// Only an exception switches to the default ringtone. A stored empty string stays
			// empty, and parsePath turns it into a null Uri.
			sound = SettingsEditor.getDefaultRingtone(mContext);
		}

		return parsePath(sound);
	}

	public Uri getSmsRingtoneUri() {
		String sound = "";
		try {
			sound = mSettingsEditor.get("settings_sms_key_ringtone").getValue();
		} catch (Exception e) {
			sound = SettingsEditor.getDefaultRingtoneSMS(mContext);
		}
		return parsePath(sound);
	}
    /**
     * Return key tones option
     */
    public boolean isDialpadButtonsToneEnabled() {
    	try {
    		return mSettingsEditor.get("settings_key_keytones").getValueBoolean();
    	} catch (Exception e) {
    		return true;
    	}
    }
    /**
     * Return vibration option
     */
    public boolean isButtonsVibrationEnabled() {
	    try {
		    return mSettingsEditor.get("settings_key_vibration").getValueBoolean();
	    } catch (Exception e) {
		    return true;
	    }
    }
    /**
     * Returns Blutooth use option
     */
    public boolean isBluetoothEnable() {
    	try {
    		return mSettingsEditor.get("settings_key_bluetooth").getValueBoolean();
    	} catch (Exception e) {
    		return false;
    	}
    }
    /**Echo cancellation option
     */
    public int getEchoCancellationTail() {
    	try {
			// Gives the fixed tail from getECTail (200) when echo cancellation is on and 0 when it
			// is off. A failed read also gives 200, so echo cancellation stays on by default.
			return mSettingsEditor.get("settings_key_ec").getValueBoolean() ? getECTail() : 0;
    	} catch (Exception e) {
    		return getECTail();
    	}
    }

    /**Return phone number 
     */
    public String getVoiceMailNumber() {
    	try {
    		return mSettingsEditor.get("settings_key_voice").getValue();
    	} catch (Exception e) {
    		return "";
    	}
    }
    
    /**Return transport mode 
     */
    public int getTransport() {
    	try {
          // Reads no stored setting; it asks the library for the "TLS" mode and parses the result
          // as an int. A null or non-numeric result gives 0.
          String   mode = Settings.Transport.getMode("TLS");
		    return Integer.parseInt(mode);
    	} catch (Exception e) {
    		return 0;
    	}
    }
    
    public int getSecurityTransport() {
    	// Always gives ordinal 1 (SRTP_OPTIONAL), whatever is stored.
    	return CallMEdiaSecurity.SRTP_OPTIONAL.ordinal();
    }
    /**Return type of message in dialpad 
     */
    public int getMessageType() {
    	try {
    		return mSettingsEditor.get("settings_key_message_type").getValueInt();
    	} catch (Exception e) {
    		return 0;
    	}
    }

    /**
	 * Get setting native call mode
	 * 
	 * @return Native Call Mode
	 */
	public int getNativeCallMode() {
		int mode = 0;
		try {
			mode = mSettingsEditor.get("settings_key_native_call_mode").getValueInt();
		} catch (Exception e) {
			mode = 0;
		}
		return mode;
	}
    /**
	 * Indicate is native call log should be used
	 * 
	 * @return true if native call log should be used
	 */
	public boolean useNativeCallLog() {
		// The boxed Boolean is unboxed on return, so a failed read returns false.
		Boolean bool = false;
		try {
			bool = mSettingsEditor.get("settings_key_native_calllog").getValueBoolean();
		} catch (Exception e) {
			bool = false;
		}
		return bool;
	}
	
	public void setUseNativeCallLog(boolean bool) {
		// Commits only if setSetting accepts the value; otherwise the call is silently ignored.
		if (mSettingsEditor.setSetting("settings_key_native_calllog", bool)) {
			mSettingsEditor.commit();
		}
	}
    
    /**
     * Indicate is SipManager should be start at system boot
     * 
     * @return True if SipManager should be start at system boot
     */
    public boolean autoStartSipManager() {
   	
    	try {
    		return mSettingsEditor.get("settings_key_service_auto_start").getValueBoolean();
		} catch (Exception e) {
			// A failed read defaults to starting automatically.
			return true;
		}
    }
    

    public int getDtmfMode() {
    	int mode = 0;
    	try {
    		mode = mSettingsEditor.get("settings_key_dtmf_mode").getValueInt();
    	}catch (Exception e) {
		    mode = 0;
		}
    	return mode;
    }
    
    private int getECTail() {
    	return 200;
    }

	/**
	 * Maps an empty path to a null Uri so callers can tell "no sound chosen" from a real URI; any
	 * other text is passed to Uri.parse without checking.
	 */
	private Uri parsePath(String urlPath) {
		if (urlPath.equals("")) {
			return null;
		} else {
			return Uri.parse(urlPath);
		}
	}

	/**
	 * @return Returns the mSettingsEditor.
	 */
	public SettingsEditor getEditor() {
		// Gives callers direct access to the same editor this class reads from.
		return mSettingsEditor;
	}

	public boolean getWasRegistered() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_key_was_registered");
		if (helper != null) return helper.getValueBoolean();
		return false;
	}

	public void setWasRegistered(boolean wasRegistered) {
		if (mSettingsEditor.setSetting("settings_key_was_registered", wasRegistered)) {
			mSettingsEditor.commit();
			Log.v(String.format("wasRegistered changed to: %b",wasRegistered));
		} else {
			Log.w("Couldn't save wasRegistered value in settings");
		}
	}

	public String getCallthruNumber() {
		// Read without a guard; a missing entry throws to the caller.
		return mSettingsEditor.get("settings_key_callthru_number").getValue();
	}

	public String getLastNumberFromDialpad() {
		return mSettingsEditor.get("settings_key_last_number_from_dialpad").getValue();
	}

	public void setLastNumberFromDialpad(String number) {
		if (mSettingsEditor.setSetting("settings_key_last_number_from_dialpad", number)) {
			mSettingsEditor.commit();
		}
	}
	
	/**
     * ZRTP
     * @param ctx
     */
    public File getZrtpConfigFile(Context ctx) {
        // forceInternal is true, so the file always goes under the app cache directory. If that
        // directory is not writable, getSubFolder returns null and the File constructor falls back
        // to the bare file name as a relative path.
        return new File(getSubFolder(ctx, ZRTP_FOLDER ,true), ZRTP_CFG);
    }
    
    
    /** 
     * Return subfolder with given name inside the storage folder, or null if there is none
     * @param ctx
     * @param subfolder
     */
    private static File getSubFolder(Context ctx, String subfolder, boolean forceInternal)  {
    	File root = getStorageFolder(ctx, forceInternal);
    	if(root != null) {
    		File child = new File(root.getAbsoluteFile() + File.separator + subfolder);
    		child.mkdirs();
    		return child;
    	}
    	return null;
    }

    private static File getStorageFolder(Context ctx, boolean forceInternal) {
        File dir = Environment.getExternalStorageDirectory();
        
        // Falls back to the cache directory when external storage is not writable, or when the
        // caller forces internal storage.
        if (!dir.canWrite() || forceInternal){
        	dir = ctx.getCacheDir();
        }
        
        // Returns null only when the chosen directory is not writable; otherwise it creates the
        // fixed app folder when it is missing and returns it.
        if(dir.canWrite()) {
    		File sipHome = new File(dir.getAbsolutePath() + File.separator + "Vippie");
    		if(!sipHome.exists()) {
    			sipHome.mkdirs();
    			Log.d("SettingManagerImpl Create directory " + sipHome.getAbsolutePath());
    		}
            return sipHome;
        }
        return null;
    }

	@Override
	public String getCoutryCode() {
		try {
			return mSettingsEditor.get("settings_key_country_code").getValue();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getCoutryIso() {
		
		try {
			return mSettingsEditor.get("settings_key_country_iso").getValue();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public boolean isFirstAvatarCheck() {
		try {
			return mSettingsEditor.get("first_avatar_check").getValueBoolean();
		} catch (Exception e) {
			return SettingsEditor.DEFAULT_FIRST_AVATAR_CHECK;
		}
	}

	@Override
	public String getMSISDN() {
		try {
			// Reads the same key as getUserName, so both return the same value.
			return mSettingsEditor.get("settings_key_user_name").getValue();
		} catch (Exception e) {
			return "";
		}
	}
	
    @Override
	public String getMSISDNPrefix() {
		try {
			return mSettingsEditor.get("own_msisdn_prefix").getValue();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getSipInstance() {
		// Gives null, not an empty string, when the entry is missing, so callers can tell that no
		// instance has been stored yet.
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_key_sip_instance");
		if (helper != null) return helper.getValue();
		return null;
	}

	@Override
	public void setSipInstance(String sipInstance) {
		if (mSettingsEditor.setSetting("settings_key_sip_instance", sipInstance)) {
			mSettingsEditor.commit();
			Log.v("Stored sip-instance");
		} else {
			Log.w("Couldn't store sip-instance");
		}
	}

	@Override
	public int getRegId() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_key_reg_id");
		// A missing entry gives 0.
		if (helper != null) return helper.getValueInt();
		return 0;
	}

	@Override
	public void setRegId(int regId) {
		if (mSettingsEditor.setSetting("settings_key_reg_id", regId)) {
			mSettingsEditor.commit();
			Log.v("Stored reg-id");
		} else {
			Log.w("Couldn't store reg-id");
		}
	}

	@Override
	public void setVoicemailSendEmail(String email) {
		if (mSettingsEditor.setSetting("settings_voicemail_attachment_email", email)) {
			mSettingsEditor.commit();
			Log.v("Stored voicemail send email");
		} else {
			Log.w("Couldn't store voicemail send email");
		}

	}
	@Override
	public String getVoicemailSendEmail() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_voicemail_attachment_email");
		if (helper != null) return helper.getValue();
		return "";
	}

	@Override
	public boolean wasVoceimilMailChecked() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_voicemail_attachment_email_checked");
		if (helper != null) return helper.getValueBoolean();
		return false;
	}

	@Override
	public void setVoceimilmailChecked(boolean checked)  {
		if (mSettingsEditor.setSetting("settings_voicemail_attachment_email_checked", checked)) {
			mSettingsEditor.commit();
			Log.v("Stored was voicemail mail checked as" + String.valueOf(checked));
		} else {
			Log.w("Couldn't store voicemail mail checked as" + String.valueOf(checked));
		}
	}

	@Override
	public void setWasSmsSent(Boolean wasSent) {
		if (mSettingsEditor.setSetting("settings_key_was_sms_send", wasSent.booleanValue())) {
			mSettingsEditor.commit();
			Log.v("Stored was sms sent as" + String.valueOf(wasSent));
		} else {
			Log.w("Couldn't store sms sent as" + String.valueOf(wasSent));
		}
	}

	@Override
	public Boolean getWasSmsSent()  {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_key_was_sms_send");
		if (helper != null) return helper.getValueBoolean();
		return false;
	}

	@Override
	public Boolean isPushNotificationEnabled() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_key_push_notifications");
		// True only when the stored flag is set and the device runs API level 8 or higher. A
		// missing entry gives false.
		if (helper != null) return helper.getValueBoolean() && VersionManager.getApiLevel() >= 8;
		return false;
	}
	
	
	@Override
	public Boolean isPopUpNotificationEnabled() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_key_pop_up_notifications");
		if (helper != null) {
			return  helper.getValueBoolean();
		}
		return false;
	}


	@Override
	public String getRegistrationNumber() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_key_registration_username");
		if (helper != null) return helper.getValue();
		return "";
	}

	@Override
	public void setRegistrationNumber(String number) {
		if (mSettingsEditor.setSetting("settings_key_registration_username", number)) {
			mSettingsEditor.commit();
			Log.v("Stored registration number");
		} else {
			Log.w("Couldn't store registration number");
		}
	}


	@Override
	public boolean isVippieRingtoneOn() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_use_vippie_ringtone");
		if (helper != null) return helper.getValueBoolean();
		return false;
	}


	@Override
	public boolean isVippieSmsRingtoneOn() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_use_vippie_sms_ring");
		if (helper != null) return helper.getValueBoolean();
		return false;
	}


	@Override
	public boolean isForcingRegServerEnabled() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_disable_auto_server");
		if (helper != null) return helper.getValueBoolean();
		return false;
	}
    
	@Override
	public boolean isForceCallServerEnabled() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_force_custom_server");
		if (helper != null) return helper.getValueBoolean();
		return false;
	}


	@Override
	public boolean wasIntroShowed() {
		SettingsEditor.Setting helper = mSettingsEditor.get("was_intro");
		if (helper != null) return helper.getValueBoolean();
		return false;
	}


	@Override
	public void setVoicemailEnabled(boolean enabled) {
		if (mSettingsEditor.setSetting("settings_voicemail_enabled", enabled)) {
			mSettingsEditor.commit();
			Log.v("Saved voicemail enabled");
		} else {
			Log.w("Couldn't save voicemail enabled");
		
		}
	}


	@Override
	public boolean getVoicemailEnabled() {
		SettingsEditor.Setting helper = mSettingsEditor.get("settings_voicemail_enabled");
		if (helper != null) return helper.getValueBoolean();
		// Unlike most boolean getters here, a missing entry defaults to true.
		return true;
	}


	@Override
	public boolean isActivated() {
		// These getters read without a guard; a missing entry throws to the caller.
		return mSettingsEditor.get("activated").getValueBoolean();
	}
	
	@Override
	public boolean isTurnFromApiDisabled() {
		return mSettingsEditor.get("settings_key_turn_from_api_disabled").getValueBoolean();
	}


	@Override
	public boolean isTurnForced() {
		return mSettingsEditor.get("settings_key_forced_turn").getValueBoolean();
	}

	@Override
	public void setSipServer(String serverAddress) {
		if (mSettingsEditor.setSetting("settings_key_sip_server", serverAddress)) {
			mSettingsEditor.commit();
			Log.v("Stored sip server");
		} else {
			Log.w("Couldn't store sip server");
		}
	}

	@Override
	public SipUri getRegisterUri() {
		String display = getDisplayName();
		String user = getUserName();
		String server = getSipServer();
		int port = getSipPort();
		// The port is appended only when it differs from 5060. For example, server "example.org"
		// with port 5070 becomes "example.org:5070", while port 5060 leaves "example.org" as it
		// is.
		if(port != 5060) server += ":" + port;
		return new SipUri(user, server, display, "");
	}


	@Override
	public void setRegisterIconShow(boolean show) {
		if (mSettingsEditor.setSetting("settings_key_show_registration_icon", show)) {
			mSettingsEditor.commit();
			Log.v("Register icon visibility set");
		} else {
			Log.w("Couldn't save register icon visibility");
		}
	}


	@Override
	public boolean hasReferred() {
		return mSettingsEditor.get("has_referred").getValueBoolean();
	}


	@Override
	public void setReferred() {
		// Commits even when setSetting reports failure, unlike the other setters.
		mSettingsEditor.setSetting("has_referred", true);
		mSettingsEditor.commit();
	}


	@Override
	public boolean getRegisterIconShow() {
		return mSettingsEditor.get("settings_key_show_registration_icon").getValueBoolean();
	}


	@Override
	public String getWebApiUrl() {
		return mSettingsEditor.get("web_server_url").getValue();
	}
	
	@Override
	public String getProvisioningUrl() {
		return mSettingsEditor.get("provisioning_server_url").getValue();
	}


	@Override
	public String getRegionIso() {
		return mSettingsEditor.get("region_iso").getValue();
	}


	@Override
	public boolean enableConversationTones() {
		return mSettingsEditor.get("custom_notifications_conversation_tones").getValueBoolean();
	}

	@Override
	public AppImageLoader.TypePhoto getTypePhoto() {
		// Stored as an enum ordinal, so reordering AppImageLoader.TypePhoto changes the meaning of
		// saved values. An ordinal outside the range of values falls back to
		// VersionManager.TYPE_PHOTO.
		int ordinal = mSettingsEditor.get("type_photo").getValueInt();
		AppImageLoader.TypePhoto[] values = AppImageLoader.TypePhoto.values();
		if(values.length > ordinal && ordinal >= 0) {
			return values[ordinal];
		}else {
			return VersionManager.TYPE_PHOTO;
		}
	}

	@Override
	public void setTypePhoto(AppImageLoader.TypePhoto type) {
		// Saves the ordinal that getTypePhoto reads back.
		mSettingsEditor.setSetting("type_photo", type.ordinal());
		mSettingsEditor.commit();
	}


	@Override
	public boolean isCallThruEnabled() {
		return mSettingsEditor.get("settings_key_callthru_enabled").getValueBoolean();
	}


	@Override
	public void setCallThruEnabled(boolean enabled) {
		if (mSettingsEditor.setSetting("settings_key_callthru_enabled", enabled)) {
			mSettingsEditor.commit();
			Log.v("Saved ThruEnabled enabled");
		} else {
			Log.w("Couldn't save ThruEnabled enabled");
		
		}
	}


	@Override
	public boolean isReadReceiptsEnabled() {
		try {
			return mSettingsEditor.get("settings_read_receipts_enabled").getValueBoolean();
		} catch (Exception e) {
			// A failed read defaults to sending read receipts.
			return true;
		}
	}


	@Override
	public AutoDownloadPreference.Type hasDownloadImageAutomatically() {
		// The preference is stored as text holding an index. Non-numeric text throws
		// NumberFormatException to the caller, because only getTypeByIndex maps the parsed number.
		// The three methods that follow work the same way.
		return AutoDownloadPreference.getTypeByIndex(Integer.parseInt(mSettingsEditor.get("settings_key_data_images").getValue()));
	}


	@Override
	public AutoDownloadPreference.Type hasDownloadVideoAutomatically() {
		return AutoDownloadPreference.getTypeByIndex(Integer.parseInt(mSettingsEditor.get("settings_key_data_videos").getValue()));
	}


	@Override
	public AutoDownloadPreference.Type hasDownloadAudioAutomatically() {
		return AutoDownloadPreference.getTypeByIndex(Integer.parseInt(mSettingsEditor.get("settings_key_data_audio").getValue()));
	}


	@Override
	public AutoDownloadPreference.Type hasDownloadFileAutomatically() {
		return AutoDownloadPreference.getTypeByIndex(Integer.parseInt(mSettingsEditor.get("settings_key_data_documents").getValue()));
	}
	
	@Override
	public void setContactSyncEnable(boolean enable) {
		if(mSettingsEditor.setSetting("settings_key_contacts_sync_enable", enable)) {
			mSettingsEditor.commit();
		}
	}
	
	@Override
	public boolean isContactSyncEnable() {
		// The stored flag follows the WRITE_CONTACTS permission on every call. If the permission
		// is granted, the flag is set to true and committed. If it is not granted, a stored true
		// is reset to false.
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			mSettingsEditor.setSetting("settings_key_contacts_sync_enable", true);
			mSettingsEditor.commit();
			return true;
		}
		if (mSettingsEditor.get("settings_key_contacts_sync_enable").getValueBoolean()) {
			mSettingsEditor.setSetting("settings_key_contacts_sync_enable", false);
			mSettingsEditor.commit();
			return false;
		}
		// Without the permission the result is always false, whether or not a reset happened.
		return false;
	}
	
	@Override
	public String getResellerDialerName() {
		SettingsEditor.Setting helper = mSettingsEditor.get("reseller_dialer_name");
		if (helper != null) return helper.getValue();
		// A missing entry falls back to a fixed default name.
		return "vippie";
	}

}
