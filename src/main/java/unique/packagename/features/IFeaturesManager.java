/*
 * Declares the access points for the app's feature services, so callers depend on this contract
 * rather than on FeaturesManager; only the payments provider getter takes a Context, which its
 * creation needs.
 */
package unique.packagename.features;

import android.content.Context;

import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.callback.ICallbackHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.payment.PaymentsProvider;

public interface IFeaturesManager {

	GeolocationManager getGeolocationManager();
	IBalanceHandler getBalanceHandler();
	PaymentsProvider getPaymentsProvider(Context context);
	ICheckRateHandler getCheckRateHandler();
	ICallbackHandler getCallbackHandler();
}
