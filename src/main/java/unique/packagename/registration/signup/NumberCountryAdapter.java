/*
 * Supplies the country list for the phone-number screen's spinner. Entries come from the
 * countries_list array without its first item. The closed spinner row shows only the dialling code
 * taken from the entry's label.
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

public class NumberCountryAdapter extends CountryAdapter {
	public NumberCountryAdapter(Context context) {
		super(context);
	}

	@Override
	public void loadEntries(Context context) {
		try {
			mEntries = context.getResources().getStringArray(R.array.countries_list);
			// Skips the array's first item, so 5 items become 4 entries. At least one item is
			// needed, because copyOfRange throws when the start index 1 exceeds the array length.
			mEntries = Arrays.copyOfRange(mEntries, 1, mEntries.length);
		} catch (Resources.NotFoundException e) {
			Log.w("RegistrationActivity error loading country spiner entries: " + e);
			// Without the resource the spinner is left empty rather than failing.
			mEntries = new String[]{};
		}
	}

	@Override
	public View getSpinnerView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only a missing one is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sign_up_number_spinner_item_closed, null);
		}
		// Whatever the parent extracts from the label gets a leading plus sign. For example, a
		// returned "48" is shown as "+48".
		String code = "+" + getCountryCodeFromLabel((String) getItem(position));
		TextView countryCodeView = (TextView) convertView.findViewById(R.id.country_code);
		countryCodeView.setText(code);

		return convertView;
	}
}
