/*
 * Shows the list of plans. Each time the fragment resumes it sends a getPlans request, parses the
 * JSON array reply into Plan objects, and installs a new PlansAdapter with this fragment as the
 * item click handler. Tapping a row opens the plan details activity with the Plan passed as an
 * extra. Tapping the terms row opens the terms page in a web view activity.
 */
package unique.packagename.features.plans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.dialer.SimpleWebView;
import unique.packagename.features.plans.methods.GetPlansAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;

public class PlansFragment extends VippieListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Holds this fragment so the anonymous response listener can register it as the list's click
	 * handler.
	 */
	private AdapterView.OnItemClickListener onItemListener;
	private PlansAdapter adapter;
	/**
	 * Captured in onCreateView and used later as the context for the adapter and the request task.
	 */
	private Activity mActivity;
	private RelativeLayout mTermsSection;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.plansactivity, container, false);
		mTermsSection = (RelativeLayout) v.findViewById(R.id.plan_terms_row);
		mActivity = getActivity();
		onItemListener = this;
		setupTermsListener();
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading in onResume fetches the list again each time the fragment comes back to the
		// foreground.
		getPlans();
	}

	private void setupTermsListener() {
		mTermsSection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openTersmWebView();
			}
		});
	}

	private void openTersmWebView() {
		final Intent it = new Intent(getActivity(), SimpleWebView.class);
		SimpleWebView.setWebViewUri(it, "http://www.terms.example/unlimited_tac.html");
		SimpleWebView.setWebZoomingForce(it, true);
		startActivity(it);
	}

	private void getPlans() {
		IPlansResponse listener = new IPlansResponse() {
			@Override
			public void onResponseReceived(String response) {
				try {
					List<Plan> plans = new ArrayList<Plan>();
					JSONArray plansJson = new JSONArray(response);
					// Short keys map to Plan fields. Each getX call throws JSONException when its
					// key is missing, which drops the whole list. The optBoolean and optInt calls
					// for "pr" and "dl" fall back to false and 0 instead.
					for (int i = 0; i < plansJson.length(); i++) {
						Plan plan = new Plan();
						JSONObject planJson = plansJson.getJSONObject(i);
						plan.setName(planJson.getString("n"));
						plan.setDescription(planJson.getString("ds"));
						plan.setId(planJson.getInt("id"));
						plan.setPeriodic(planJson.optBoolean("pr"));
						plan.setPeriodNumber(planJson.getInt("pn"));
						plan.setPeriodCost(planJson.getDouble("pc"));
						plan.setStartupCost(planJson.getDouble("sc"));
						plan.setActive(planJson.getBoolean("a"));
						plan.setAvailable(planJson.getBoolean("av"));
						plan.setExpiredDate(planJson.getString("ex"));
						plan.setDaysLeft(planJson.optInt("dl"));
						plans.add(plan);
					}
					// The reply can arrive after the view is gone; this check keeps setListAdapter
					// and getListView from running on a fragment with no view.
					if (getView() == null) {
						return;
					}
					// A new adapter is built for each load instead of updating the list of the old
					// one.
					adapter = new PlansAdapter(plans, mActivity);
					setListAdapter(adapter);
					getListView().setOnItemClickListener(onItemListener);
				} catch (JSONException e) {
					// After a parse error the previously installed adapter, if any, stays in
					// place.
					Log.w("Error while parsing response Plan JSON", e);
				}
			}

			@Override
			public void onResponseError(String error) {
			}
		};
		GetPlansAsyncTask getPlans = new GetPlansAsyncTask(listener, mActivity);
		getPlans.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The Plan comes from the adapter as last loaded. putExtra accepts it only if Plan is
		// Parcelable or Serializable.
		Plan item = (Plan) getListAdapter().getItem(position);
		Intent it = new Intent(getActivity(), PlanInfoFragmentActivity.class);
		it.putExtra("key_plan", item);
		startActivity(it);
	}

	@Override
	public String getName(final Context context) {
		return context.getString(R.string.plan_title);
	}
}
