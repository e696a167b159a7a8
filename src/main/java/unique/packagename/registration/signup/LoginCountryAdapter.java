/*
 * Supplies the country list for the log-in screen's spinner. Entries come from the countries_list
 * array without its first item. The closed spinner row shows the entry's name, via the parent's
 * prepareCountryName, and passes the entry to the parent's updateFlag.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.Arrays;

import unique.packagename.R;
import unique.packagename.registration.CountryAdapter;

public class LoginCountryAdapter extends CountryAdapter {

	public LoginCountryAdapter(Context context) {
		super(context);
	}

	@Override
	public void loadEntries(Context context) {
		try {
			mEntries = context.getResources().getStringArray(R.array.countries_list);
			// Drops the array's first item, so an array of 5 items leaves 4 entries. The array
			// must hold at least one item, because copyOfRange throws when the start index 1
			// exceeds the length.
			mEntries = Arrays.copyOfRange(mEntries, 1, mEntries.length);
		} catch (Resources.NotFoundException e) {
			Log.w("RegistrationActivity error loading country spiner entries: " + e);
			// A missing array resource gives an empty spinner instead of a crash.
			mEntries = new String[] {};
		}
	}

	@Override
	public View getSpinnerView(int position, View convertView, ViewGroup parent) {
		// The spinner hands back a recycled row when it has one, so the layout is inflated only
		// for a new row.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sign_up_login_spinner_item_closed, null);
		}

		String entry = (String) getItem(position);
		TextView countryNameView = (TextView) convertView.findViewById(R.id.country_name);
		countryNameView.setText(prepareCountryName(entry));

		updateFlag(convertView, entry);

		return convertView;
	}
}
