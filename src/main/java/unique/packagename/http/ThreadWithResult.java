/*
 * Thread that keeps an IResultSetter in a protected field for subclasses.
 */
package unique.packagename.http;

public class ThreadWithResult extends Thread {
	
	
	protected IResultSetter setter;

	public ThreadWithResult(){
		super();
	}
	

	public void setResultSetter(IResultSetter setter) {
		this.setter = setter;
	}
}
