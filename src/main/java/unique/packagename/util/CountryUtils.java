package unique.packagename.util;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.Locale;

import unique.packagename.R;

/**
 * Looks up names in the countries_list string array, whose entries hold a bracketed code and a
 * name that ends before the first "(".
 */
public class CountryUtils {

	private Context mContext;
	private String[] mCountryList;

	public CountryUtils(Context context) {
		mContext = context;
		mCountryList = mContext.getResources().getStringArray(R.array.countries_list);
	}

	/**
	 * Returns Country whose code matches countryCode
	 * 
	 * @param countryCode
	 *        : country code
	 * @return Country name
	 */
	public String getCountryName(String countryCode) {
		for (int i = 0; i < mCountryList.length; i++) {
			String country = mCountryList[i];
			if (isCountry(country, countryCode)) {
				return extractCountryName(country);
			}
		}
		// Returns an empty string when no entry matches.
		return "";
	}

	/**
	 * Check if strign contains provided countryCode - as [US]
	 * 
	 * @param country
	 * @param countryCode
	 * @return true if string contains countryCode
	 */
	private boolean isCountry(String country, String countryCode) {
		String countryText = "[" + countryCode.toUpperCase(Locale.ROOT) + "]";
		return country.contains(countryText);
	}

	/**
	 * Extracts country name from string (as: Poland (PL))
	 * 
	 * @param country
	 * @return extracted Country name.
	 */
	private String extractCountryName(String country) {
		try {
			// The minus one drops the space before "(". When there is no "(" or the name is empty,
			// the result is "".
			int countryNameLength = country.indexOf("(") - 1;
			return countryNameLength > 0 ? country.substring(0, countryNameLength) : "";
		}
		catch (Exception e) {
			Log.e("Error getting country name from row", e);
			return "";
		}
	}
}
