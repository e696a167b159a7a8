/*
 * Contract for info listeners and typing indicators: listeners are added and removed,
 * notifyOnSipInfo delivers info text for a URI, and typing users are tracked per URI and call URI.
 */
package com.jalvatra.sip;

import android.os.Handler;

import java.util.HashMap;

import unique.packagename.sip.IOnSipInfoListener;

public interface ISipMessagesManager {

	public void addInfoListener(IOnSipInfoListener l);

	public void removeInfoListener(IOnSipInfoListener l);

    public void notifyOnSipInfo(SipUri uri, String info);

	public void addTypingUser(SipUri uri, String callUri, Handler handler);
	public void removeTypingUser(SipUri uri, String callUri);
	public void removeTypingUser(SipUri uri, String callUri, Handler handler);
    public HashMap<String, String> getTypingUsers();
	
	
}
