/*
 * Holds one shared set of feature services: the balance, rate-checking, callback and geolocation
 * handlers are built eagerly when the singleton is first created, each through a factory method
 * that picks the concrete HTTP-based class. The payments provider is the exception, created lazily
 * on first request because its factory needs a Context.
 */
package unique.packagename.features;

import android.content.Context;

import unique.packagename.callback.HttpCallback;
import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.features.balance.HttpBalance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.callback.ICallbackHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.checkrate.VippieHttpCheckRate;
import unique.packagename.features.geolocation.GeolocationManager;
import unique.packagename.payment.PaymentsProvider;

public class FeaturesManager implements IFeaturesManager {
	
	private static IFeaturesManager sInstance;
	
	private GeolocationManager mGeolocationManager;
	private IBalanceHandler mBalanceHandler;
	private PaymentsProvider mPaymentsProvider;
	private ICheckRateHandler mCheckRateHandler;
	private ICallbackHandler callbackHandler;
	
	private AvatarShape mAvatarShape;
	
	/**
	 * Creation is guarded by the class lock so concurrent first callers get the same instance; the
	 * read after the block sees the assigned value.
	 */
	public static IFeaturesManager getInstance() {
		synchronized (FeaturesManager.class) {
			if (sInstance == null) {
				sInstance = new FeaturesManager();
			}
		}
		return sInstance;
	}
	
	private FeaturesManager() {
		mBalanceHandler = createBalanceHandler();
		mCheckRateHandler = createCheckRateHandler();
		callbackHandler = createCallbackHandler();
		mGeolocationManager = new GeolocationManager();
	}
	
	@Override
	public GeolocationManager getGeolocationManager() {
		return mGeolocationManager;
	}

	@Override
	public IBalanceHandler getBalanceHandler() {
		return mBalanceHandler;
	}
	
	@Override
	public ICheckRateHandler getCheckRateHandler() {
		return mCheckRateHandler;
	}
	
	@Override
	public ICallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

	/**
	 * The context of the first call that yields a non-null provider decides it, and later contexts
	 * are ignored; a null result is not cached, so creation is tried again on the next call.
	 */
	@Override
	public PaymentsProvider getPaymentsProvider(Context context) {
		if (mPaymentsProvider == null) {
			mPaymentsProvider = createProvider(context);
		}
		return mPaymentsProvider;
	}
	
	private IBalanceHandler createBalanceHandler() {
		return new HttpBalance();
	}
	
	private ICheckRateHandler createCheckRateHandler() {
		return new VippieHttpCheckRate();
	}
	
	private ICallbackHandler createCallbackHandler() {
		return new HttpCallback();
	}

	private static PaymentsProvider createProvider(Context context) {
		return null;
	}

}
