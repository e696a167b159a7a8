/*
 * Callback through which the plans tasks report a reply or an error string.
 */
package unique.packagename.features.plans.methods;

public interface IPlansResponse {
	public void onResponseReceived(String response);
	public void onResponseError(String error);
}
