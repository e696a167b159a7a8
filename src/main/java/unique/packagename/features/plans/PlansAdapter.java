/*
 * Feeds a list view with one row per Plan and caches each row's child views in a ViewHolder, which
 * is stored as the row's tag so recycled rows skip the findViewById lookups. getView fills in the
 * name and description, then styles the row as active or inactive. If an active row's formatted
 * time-left is empty, it starts a getPlan request. The callback parses the reply, writes the
 * time-left text into the holder, and stores the time and the tariff names back on the Plan. Later
 * binds of the same Plan then format the cached text without sending another request.
 */
package unique.packagename.features.plans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.features.plans.methods.GetSinglePlanAsyncTask;
import unique.packagename.features.plans.methods.IPlansResponse;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.TextLengthDependantTextView;

public class PlansAdapter extends BaseAdapter {

	public static final int PLANS_COLORS_COUNT = 5;

	/**
	 * Backing list, held by reference; positions index straight into it.
	 */
	List<Plan> entries;
	Context mContext;
	LayoutInflater mLayoutInflater;

	public PlansAdapter(List<Plan> data, Context context) {
		this.entries = data;
		this.mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class ViewHolder {
		RelativeLayout mainRow;
		TextLengthDependantTextView title;
		TextLengthDependantTextView description;
		ImageView arrow;
		TextView timeLeft;
		TextView active;
	}

	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) {
		ViewHolder holder;
		View row = convertView;
		final Plan entry = entries.get(position);
		if (row == null) {
			// Inflated with a null parent, so the root's layout params are not resolved against
			// the list at this point.
			row = mLayoutInflater.inflate(R.layout.plans_list_row, null);
			holder = new ViewHolder();
			holder.mainRow = (RelativeLayout) row.findViewById(R.id.main_plan_row);
			holder.title = (TextLengthDependantTextView) row.findViewById(R.id.plans_row_title);
			holder.description = (TextLengthDependantTextView) row.findViewById(R.id.plans_row_description);
			holder.arrow = (ImageView) row.findViewById(R.id.plans_row_arrow);
			holder.timeLeft = (TextView) row.findViewById(R.id.plans_row_time_left);
			holder.active = (TextView) row.findViewById(R.id.plans_row_text_active);
			// Size limits are set only when a row is created, because recycled rows keep them.
			holder.description.setMaxSizeInDP(20);
			holder.title.setMaxSizeInDP(20);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		holder.description.setText(entry.getDescription());
		holder.title.setText(entry.getName());
		// Each branch sets the background, arrow, text colours and label visibility, so a recycled
		// row that was last active is fully restyled when it shows an inactive plan.
		if (entry.isActive()) {
			changeToActive(holder, entry);
		} else {
			changeToInActive(holder);
		}

		return row;
	}

	private void changeToActive(final ViewHolder holder, final Plan entry) {
		holder.mainRow.setBackground(mContext.getResources().getDrawable(R.drawable.button_shadow_green));
		holder.arrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.arrow_right_active));
		holder.title.setTextColor(mContext.getResources().getColor(R.color.plans_text_active));
		holder.description.setTextColor(mContext.getResources().getColor(R.color.plans_text_active));
		holder.active.setVisibility(View.VISIBLE);

		holder.timeLeft.setVisibility(View.VISIBLE);
		final String timeLeft = entry.getTimeFormattedLeft();
		// A null or empty cached time triggers a server fetch; otherwise the cached text is
		// formatted directly.
		if (StringUtils.isNullOrEmpty(entry.getTimeFormattedLeft())) {
			getPlanInfo(holder, entry);
		} else {
			setTimeLeftAndExpiredDate(holder, timeLeft, entry.getExpiredDate());
		}
	}

	/**
	 * Fills the plan_time_left format string with the time left as its first argument and the
	 * expiry date as its second, in that order.
	 */
	private void setTimeLeftAndExpiredDate(final ViewHolder holder, final String timeLeft, final String expiredDate) {
		String timeLeftString = mContext.getString(R.string.plan_time_left);
		String calculatedTimeLeftString = String.format(timeLeftString, timeLeft, expiredDate);
		holder.timeLeft.setText(calculatedTimeLeftString);
	}

	private void changeToInActive(final ViewHolder holder) {
		holder.mainRow.setBackgroundResource(R.drawable.button_shadow_white);
		holder.arrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.arrow_right));
		holder.title.setTextColor(mContext.getResources().getColor(R.color.plans_text_inactive));
		holder.description.setTextColor(mContext.getResources().getColor(R.color.plans_text_inactive));
		holder.active.setVisibility(View.GONE);
		holder.timeLeft.setVisibility(View.GONE);
	}

	/**
	 * The listener is called from the task's onPostExecute, which runs on the UI thread, so it can
	 * update the holder's views directly.
	 */
	private void getPlanInfo(final ViewHolder holder, final Plan entry) {
		IPlansResponse listener = new IPlansResponse() {
			@Override
			public void onResponseReceived(String response) {
				// These defaults are stored when parsing fails. The Plan then holds an empty time
				// and null tariff names, so the next bind fetches again.
				String timeLeft = "";
				ArrayList<String> namesTariff = null;
				try {
					Log.d("GetSinglePlanAsyncTask response: " + response);
					JSONObject mainJson = new JSONObject(response);
					// The reply must be an object whose "tp" array feeds both parse helpers.
					JSONArray tp = mainJson.getJSONArray("tp");
					timeLeft = PlanInfoFragment.parseTime(mContext, tp);
					// The label is updated before the tariff names are parsed, so a JSONException
					// thrown there still leaves the label and the cached time set.
					setTimeLeftAndExpiredDate(holder, timeLeft, entry.getExpiredDate());
					namesTariff = PlanInfoFragment.parseNamestariffs(tp);
				} catch (JSONException e) {
					Log.e(e);
				}
				entry.setTimeFormattedLeft(timeLeft);
				entry.setNamesTariff(namesTariff);
				Log.d("PlansAdapter Time left : " + timeLeft);
			}

			// Errors are ignored, which leaves the cached time empty so that a later bind retries.
			@Override
			public void onResponseError(String error) {
			}
		};
		GetSinglePlanAsyncTask getPlans = new GetSinglePlanAsyncTask(listener, entry.getId());
		getPlans.execute();
	}
}
