/*
 * Callbacks for an address handled as SIP, as XMPP, or left unresolved.
 */
package unique.packagename.messages;

public interface IAddressHandler {
	void handleAsSipAddress(String address);
	void handleAsXmppAddress(String address);
	void handleUnresolvedAddress(String address);
}
