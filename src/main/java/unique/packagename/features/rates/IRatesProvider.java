/*
 * Callback through which RatesProvider delivers fetched rates and available ISO codes.
 */
package unique.packagename.features.rates;

import java.util.Set;

public interface IRatesProvider {
	void onRates(RateEntries entries);
	void onIsoListReady(Set<String> isoSet);
}
