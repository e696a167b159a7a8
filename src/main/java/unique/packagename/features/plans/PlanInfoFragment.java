/*
 * Takes a Plan from its arguments and shows it in bindPlan. For an active plan it asks the server
 * on every resume for the plan's tariffs, stores the summed minutes and tariff names back into the
 * Plan and binds again. The buy and cancel buttons start async tasks whose shared
 * PlanChangeResponse shows a toast and, on success, refreshes the balance and finishes the host
 * activity. newInstance must be used so onCreate finds the plan, and bindPlan needs the views from
 * onCreateView, so it runs only after them.
 */
package unique.packagename.features.plans;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.plans.methods.BuyPlanAsyncTask;
import unique.packagename.features.plans.methods.CancelPlanAsyncTask;
import unique.packagename.features.plans.methods.GetSinglePlanAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.LinearListView;

/**
 * Details of one plan: price, state, time left and the tariffs it includes, with buying an
 * available plan and cancelling an active periodic one.
 */
public class PlanInfoFragment extends VippieFragment {

	/**
	 * Used both as the fragment argument key and as the intent extra key read by
	 * PlanInfoFragmentActivity, which keeps the two sides in step.
	 */
	public static final String KEY_PLAN = "key_plan";

	/**
	 * Each entry of the "tp" array of a getPlan reply is one tariff of the plan:
	 * {"n":"Calls to landlines","min":120}, with the minutes left on it.
	 */
	private static final String TARIFF_NAME = "n";
	private static final String TARIFF_MINUTES_LEFT = "min";
	private static final String PLAN_TARIFFS = "tp";

	private static final int MINUTES_IN_HOUR = 60;

	private Plan mPlan;

	private TextView mName;
	private TextView mDescription;
	private TextView mPrice;
	private TextView mStatus;
	private TextView mTimeLeft;
	private TextView mTariffsLabel;
	private LinearListView mTariffs;
	private Button mBuy;
	private Button mCancel;

	public static PlanInfoFragment newInstance(Plan plan) {
		PlanInfoFragment fragment = new PlanInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_PLAN, plan);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Sums the minutes left on all tariffs of the plan: 45 gives "45 min", 150 gives "2 h 30 min".
	 * Entries without minutes count as 0.
	 */
	public static String parseTime(Context context, JSONArray tp) throws JSONException {
		int minutes = 0;
		// With tariffs of 100 and 25 minutes the sum is 125, so the hours-and-minutes string gets
		// 125 / 60 = 2 and 125 % 60 = 5. A sum of exactly 60 already takes that branch.
		for (int i = 0; i < tp.length(); i++) {
			JSONObject tariff = tp.getJSONObject(i);
			minutes += tariff.optInt(TARIFF_MINUTES_LEFT);
		}
		if (minutes >= MINUTES_IN_HOUR) {
			return context.getString(R.string.plan_time_hours_minutes, minutes / MINUTES_IN_HOUR,
					minutes % MINUTES_IN_HOUR);
		}
		return context.getString(R.string.plan_time_minutes, minutes);
	}

	/**
	 * Names of the plan's tariffs in reply order; a tariff without a name throws.
	 */
	public static ArrayList<String> parseNamestariffs(JSONArray tp) throws JSONException {
		// In getPlanInfo an exception here comes after setTimeFormattedLeft has already run. The
		// plan can then keep the new time with its old names, and no rebind happens.
		ArrayList<String> names = new ArrayList<String>(tp.length());
		for (int i = 0; i < tp.length(); i++) {
			names.add(tp.getJSONObject(i).getString(TARIFF_NAME));
		}
		return names;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here. Every later method relies on mPlan being non-null, so the fragment must
		// be created through newInstance.
		mPlan = (Plan) getArguments().getSerializable(KEY_PLAN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.plan_info, container, false);
		mName = (TextView) v.findViewById(R.id.plan_info_name);
		mDescription = (TextView) v.findViewById(R.id.plan_info_description);
		mPrice = (TextView) v.findViewById(R.id.plan_info_price);
		mStatus = (TextView) v.findViewById(R.id.plan_info_status);
		mTimeLeft = (TextView) v.findViewById(R.id.plan_info_time_left);
		mTariffsLabel = (TextView) v.findViewById(R.id.plan_info_tariffs_label);
		mTariffs = (LinearListView) v.findViewById(R.id.plan_info_tariffs);
		mBuy = (Button) v.findViewById(R.id.plan_info_buy);
		mCancel = (Button) v.findViewById(R.id.plan_info_cancel);

		mBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				buyPlan();
			}
		});
		mCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancelPlan();
			}
		});
		// Binds with what the plan already holds; the time left and tariffs usually appear only
		// after the getPlanInfo reply rebinds.
		bindPlan();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only an active plan has time left to show.
		if (mPlan.isActive()) {
			getPlanInfo();
		}
	}

	private void bindPlan() {
		mName.setText(mPlan.getName());
		mDescription.setText(mPlan.getDescription());
		mPrice.setText(getString(R.string.plan_info_price,
				Money.getFormatedValueCurrency(mPlan.getPeriodCost()), mPlan.getPeriodNumber(),
				Money.getFormatedValueCurrency(mPlan.getStartupCost())));

		// Active takes precedence over available, so an active plan shows its days left even if it
		// is also available.
		if (mPlan.isActive()) {
			mStatus.setText(getString(R.string.plan_info_active, mPlan.getDaysLeft()));
		} else if (mPlan.isAvailable()) {
			mStatus.setText(R.string.plan_info_available);
		} else {
			mStatus.setText(R.string.plan_info_not_available);
		}

		String timeLeft = mPlan.getTimeFormattedLeft();
		// The formatted time is null until getPlanInfo fills it, so this row stays hidden on the
		// first bind of an active plan.
		if (mPlan.isActive() && !StringUtils.isNullOrEmpty(timeLeft)) {
			mTimeLeft.setText(getString(R.string.plan_info_time_left, timeLeft, mPlan.getExpiredDate()));
			mTimeLeft.setVisibility(View.VISIBLE);
		} else {
			mTimeLeft.setVisibility(View.GONE);
		}

		ArrayList<String> tariffs = mPlan.getNamesTariff();
		if (tariffs != null && !tariffs.isEmpty()) {
			mTariffs.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, tariffs));
			mTariffsLabel.setVisibility(View.VISIBLE);
			mTariffs.setVisibility(View.VISIBLE);
		} else {
			mTariffsLabel.setVisibility(View.GONE);
			mTariffs.setVisibility(View.GONE);
		}

		// Buying is offered only for an available plan that is not active, and cancelling only for
		// an active periodic one. A plan can show neither button.
		mBuy.setVisibility(!mPlan.isActive() && mPlan.isAvailable() ? View.VISIBLE : View.GONE);
		mCancel.setVisibility(mPlan.isActive() && mPlan.isPeriodic() ? View.VISIBLE : View.GONE);
	}

	private void getPlanInfo() {
		IPlansResponse listener = new IPlansResponse() {
			@Override
			public void onResponseReceived(String response) {
				// The reply can arrive after the screen is gone. When canPerformCallbackAction
				// refuses, the reply is dropped before getActivity or the views are touched.
				if (!canPerformCallbackAction("getPlanInfo")) {
					return;
				}
				try {
					// A reply without the "tp" array throws here and is only logged, so the screen
					// keeps its earlier content.
					JSONArray tp = new JSONObject(response).getJSONArray(PLAN_TARIFFS);
					mPlan.setTimeFormattedLeft(parseTime(getActivity(), tp));
					mPlan.setNamesTariff(parseNamestariffs(tp));
					bindPlan();
				} catch (JSONException e) {
					Log.w("PlanInfoFragment: cannot parse plan " + mPlan.getId(), e);
				}
			}

			@Override
			public void onResponseError(String error) {
				Log.w("PlanInfoFragment: no info for plan " + mPlan.getId());
			}
		};
		new GetSinglePlanAsyncTask(listener, mPlan.getId()).execute();
	}

	private void buyPlan() {
		// Buy and cancel share PlanChangeResponse and differ only in the task class and the
		// success text.
		new BuyPlanAsyncTask(new PlanChangeResponse(R.string.plan_buy_success), mPlan.getId(), getActivity()).execute();
	}

	private void cancelPlan() {
		new CancelPlanAsyncTask(new PlanChangeResponse(R.string.plan_cancel_success), mPlan.getId(), getActivity()).execute();
	}

	/**
	 * On success the balance is refreshed and the screen closes, so the plans list, which reloads
	 * on resume, shows the new state. A numeric reply is the server's error code.
	 */
	private class PlanChangeResponse implements IPlansResponse {

		private final int mSuccessMessage;

		PlanChangeResponse(int successMessage) {
			mSuccessMessage = successMessage;
		}

		@Override
		public void onResponseReceived(String response) {
			if (!canPerformCallbackAction("planChange")) {
				return;
			}
			// Order matters: the toast and the balance check both use getActivity, which is
			// finished last.
			Toast.makeText(getActivity(), mSuccessMessage, Toast.LENGTH_LONG).show();
			IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
			if (balanceHandler != null) {
				// When no balance handler exists, only the toast and finish happen.
				balanceHandler.check(getActivity(), IBalanceHandler.OnAction.REFRESH);
			}
			getActivity().finish();
		}

		@Override
		public void onResponseError(String error) {
			if (!canPerformCallbackAction("planChange")) {
				return;
			}
			// The error text from the task is passed into the plan_change_error string, and the
			// screen stays open.
			Toast.makeText(getActivity(), getString(R.string.plan_change_error, error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Read from the arguments, because the host asks for the title before onCreate runs.
	 */
	@Override
	public String getName(Context context) {
		Plan plan = (Plan) getArguments().getSerializable(KEY_PLAN);
		return plan != null ? plan.getName() : context.getString(R.string.plan_title);
	}
}
