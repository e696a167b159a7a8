/*
 * Contract for a callback-call service: start a call between a source and a destination number,
 * hang it up or end the session, and tell registered listeners about status changes, errors, and
 * each step of the call's life.
 */
package unique.packagename.features.callback;

public interface ICallbackHandler {

	public void call(String userName, String password, String srcNumber, String dstNumber, int type);
	public void hangUp();
	public void end();
	public void registerListener(ICallbackListener listener);
	public void unregisterListener(ICallbackListener listener);
	public boolean isLogedin();
	
	public interface ICallbackListener {

		public void onStatusChanged(int code, String text);
		public void onCallError(String text);
		public void onCallStarted();
		public void onCallHangUp();
		public void onCallEnd();
		
	}
}
