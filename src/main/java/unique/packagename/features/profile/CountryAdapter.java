/*
 * Reuses the registration country adapter but draws each spinner row from the profile-specific
 * layout, filling its label with the prepared country name and setting the matching flag.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;

public class CountryAdapter extends unique.packagename.registration.CountryAdapter {

	public CountryAdapter(Context context) {

		super(context);
	}

	@Override
	public View getSpinnerView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		// A recycled row is reused; a new one is inflated only when none is given.
		if (null == view) {

			view = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_profile, null);
		}
		final String country = mEntries[position];
		final TextView label = (TextView) view.findViewById(R.id.label);
		label.setText(prepareCountryName(country));
		updateFlag(view, country);
		return view;
	}

}
