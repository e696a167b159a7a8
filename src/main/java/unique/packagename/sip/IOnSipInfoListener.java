package unique.packagename.sip;

import com.jalvatra.sip.SipUri;

/**
 * Receives SIP INFO messages from the server.
 */
public interface IOnSipInfoListener
{
	/**
	 * Interface definition for a callback to be invoked when sip info message is recived from server.
	 * 
	 * @param uri URI of message sender
	 * @param message content of sip info message
	 */
	public void onSipInfo(SipUri uri, String message);
}
