/*
 * Requests one plan by id by adding a "pm" parameter that holds a JSON object with the id, next to
 * the base method parameter.
 */
package unique.packagename.features.plans.methods;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSinglePlanAsyncTask extends PlansAsyncTask {

	protected int id;

	public GetSinglePlanAsyncTask(IPlansResponse listener, int id) {
		super(listener);
		this.id = id;
	}

	/**
	 * For id 7 the pairs are m=getPlan and pm={"id":7}; subclasses change only m. Returning null
	 * makes the base task skip the request and return "001".
	 */
	@Override
	protected List<NameValuePair> getNameValuePair() {
		List<NameValuePair> pairs = super.getNameValuePair();
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			pairs.add(new BasicNameValuePair("pm", json.toString()));
			return pairs;
		} catch (JSONException e) {
			Log.w("Problem with parsing JSON in GetSinglePlanAsyncTask", e);
			return null;
		}
	}

	@Override
	protected String getMethodName() {
		return "getPlan";
	}
}
