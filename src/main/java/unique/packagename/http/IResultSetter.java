/*
 * Single-method callback taking a boxed Boolean, so null can be passed.
 */
package unique.packagename.http;

public interface IResultSetter {

	void setResult(Boolean result); 

}
