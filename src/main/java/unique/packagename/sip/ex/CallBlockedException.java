/*
 * Checked exception that carries only a message, handed to Exception's constructor.
 */
package unique.packagename.sip.ex;

public class CallBlockedException extends Exception {

	
	public CallBlockedException(String msg) {
		super(msg);
	}

}
