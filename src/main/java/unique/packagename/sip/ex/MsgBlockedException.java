/*
 * Checked exception that carries only a message, handed to Exception's constructor.
 */
package unique.packagename.sip.ex;

public class MsgBlockedException extends Exception {

	public MsgBlockedException(String msg) {
		super(msg);
	}

}
