/*
 * Narrows the inherited country list to a given set of ISO codes and serves labels and codes from
 * that narrowed list to a spinner. filterCountries pulls the bracketed code out of each entry in
 * mEntries and stores the entries that match in mFiltered. getCount, getItem and getIso then read
 * mFiltered in place of the parent's data. Until filterCountries runs, mFiltered is null and every
 * call falls through to the superclass.
 */
package unique.packagename.features.recharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class CountryAdapter extends unique.packagename.registration.CountryAdapter {
	/**
	 * Group 1 captures the uppercase code in brackets. find() is not anchored, so a multi-word
	 * name such as "United Kingdom (+44) [GB]" still matches, starting at "Kingdom". [A-Z]* can
	 * match nothing, which is why empty codes are skipped below.
	 */
	private static final String ISO_REGEXP = "\\w* \\(\\+\\w*\\) \\[([A-Z]*)\\]";
	
	private static final String PROFILE_COUNTRY_TRIM_SEQ = " (";
	
	ArrayList<CountryItem> mFiltered;
	
	public CountryAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getSpinnerView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_recharge, null);
		}
		
		String cn = (String) getItem(position);			
		TextView tv = (TextView) convertView.findViewById(R.id.label);
		tv.setText(prepareCountryName(cn));
		updateFlag(convertView, cn);
		
		Log.e("Rate Spinner: " + tv.getText());
		
		return convertView;
	}
	
	@Override
	public Object getItem(int position) {
		// If a filter left the list empty, getCount reports 0, so this fallback to the parent is
		// not reached through normal adapter use.
		if (mFiltered != null && mFiltered.size() > 0) {
			return mFiltered.get(position).label;
		}
		return super.getItem(position);
	}
	
	public String getIso(int position) {
		if (mFiltered != null && mFiltered.size() > 0) {
			return mFiltered.get(position).iso;
		}
		// Returns an empty string when no filter is applied, because the parent entries carry no
		// separate ISO code.
		return "";
	}

	@Override
	public int getCount() {
		// A non-null but empty filtered list gives 0 rows, so a set that matches no entry hides
		// every country.
		if (mFiltered != null) {
			return mFiltered.size();
		}
		
		return super.getCount();
	}

	public void filterCountries(Set<String> countries) {
		Pattern pattern = Pattern.compile(ISO_REGEXP);
		mFiltered = new ArrayList<CountryItem>(countries.size());
		for (int i=0; i < mEntries.length; i++) {
			String entry = mEntries[i];
			Matcher matcher = pattern.matcher(entry);
			// Items are added in mEntries order, one for each match whose code is in countries.
			while(matcher.find()) {
				String iso = matcher.group(1);
				if (!StringUtils.isNullOrEmpty(iso)) {
					if (countries.contains(iso)) {
						mFiltered.add(new CountryItem(entry, iso));
					}
				}
			}
		}
		mFiltered.trimToSize();
	}
	
	public class CountryItem {
		public final String label;
		public final String iso;

		public CountryItem(String label, String iso) {
			this.label = label;
			this.iso = iso;
		}
	}
}
