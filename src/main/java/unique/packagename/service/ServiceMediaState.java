/*
 * Integer codes for a call's media state: none, active, held locally or remotely, or error.
 */
package unique.packagename.service;

public class ServiceMediaState {
	public final static int NONE = 0;
	public final static int ACTIVE = 1;
	public final static int LOCAL_HOLD = 2;
	public final static int REMOTE_HOLD = 3;
	public final static int ERROR = 4;
}
