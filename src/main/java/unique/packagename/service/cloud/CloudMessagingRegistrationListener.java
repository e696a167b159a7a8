/*
 * Receives the outcome of a push-token send, called on a background worker thread.
 */
package unique.packagename.service.cloud;

public interface CloudMessagingRegistrationListener
{
	void onFailed();
	void onRegistered();
	void onUnRegistered();
}
