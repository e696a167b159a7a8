/*
 * Extends the shared Settings contract with Android-specific values. These include tunnel choice
 * and rotation, registration state, MSISDN data, a SIP instance and a registration id. It also
 * covers ringtone URIs, a ZRTP config file resolved against a Context, and an editor for writing
 * values.
 */
package unique.packagename.settings;

import android.content.Context;
import android.net.Uri;

import com.jalvatra.settings.Settings;

import java.io.File;

public interface AndroidSettings extends Settings {
	public String getTunnelID();

	public boolean getWasRegistered();

	public void setWasRegistered(boolean value);
    
	public int getCurrentTunnelNr();

	public void useOtherTunnelNextTime();

	public boolean isBluetoothEnable();

	public boolean isActivated();
	
	public String getMSISDN();

	public String getMSISDNPrefix();
	
	public boolean isTurnFromApiDisabled(); 
		
	public void setSipInstance(String sipInstance);
	
	public String getSipInstance();
	
	public int getRegId();
	
	public void setRegId(int value);

	public Uri getRingtoneUri();

	public Uri getSmsRingtoneUri();

	public File getZrtpConfigFile(Context context);

	public String getResellerDialerName();

	/**
	 * The push-token save uses this editor by looking up a key, setting its value, then calling
	 * commit to persist it.
	 */
	public SettingsEditor getEditor();
}
