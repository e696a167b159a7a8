/*
 * A checked exception, with or without a detail message; callers must catch it or declare it.
 */
package unique.packagename.service.pjsip;

public class PJSIPException extends Exception {

	private static final long serialVersionUID = 6834103837700138412L;

	public PJSIPException() {
	}
	
	public PJSIPException(String detailMessage) {
		super(detailMessage);
	}
}
