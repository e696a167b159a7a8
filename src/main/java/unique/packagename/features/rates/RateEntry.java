/*
 * Immutable pair of a destination's description and its rate text, both fixed at construction and
 * read back through the getters.
 */
package unique.packagename.features.rates;

/**
 * One row of a rates list: the destination's description and its rate as display text.
 */
public class RateEntry {
	private final String mCountry;
	private final String mRate;

	public RateEntry(String country, String rate) {
		mCountry = country;
		mRate = rate;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getRate() {
		return mRate;
	}
}
