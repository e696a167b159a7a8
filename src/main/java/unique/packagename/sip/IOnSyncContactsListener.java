package unique.packagename.sip;

/**
 * Receives changes to the synchronized contact list.
 */
public interface IOnSyncContactsListener
{
	/**
	 * Interface definition for a callback to be invoked when list of synchronized contacts changes
	 * @param message JSON encoded message with changes
	 */
	public void onSynchronizedContactsChanged(String message);
	
	/**
	 * Called when contact synchronization over SIP has started.
	 */
	public void onSipContactsSyncInited();
}
