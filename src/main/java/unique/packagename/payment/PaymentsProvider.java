/*
 * Binds to the Play billing service as soon as it is built. Once the connection arrives, it asks a
 * worker thread for the purchases of the chosen item type. Results reach the registered observer
 * on the main thread: first whether the query worked, then one purchase state for each record the
 * service returned. The service reference, observer and action are shared by the binder callback,
 * the worker thread and the posted runnables. Register the observer before the connection
 * completes, since a result posted while no observer is set is dropped.
 */
package unique.packagename.payment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to the Play in-app billing service for one kind of payment, tells the observer whether
 * payments are possible and reports the state of every purchase the service holds for this app.
 */
public class PaymentsProvider {

	/**
	 * Setting the package makes the bind intent explicit, so only the Play app's service can
	 * answer it.
	 */
	private static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BILLING_PACKAGE = "com.android.vending";

	/**
	 * What is bought; each kind maps to the billing service's item type.
	 */
	public enum PaymentAction {
		/**
		 * Balance top-ups: consumable items, bought again and again.
		 */
		RECHARGE("inapp");

		/**
		 * The item type string sent to getPurchases, e.g. "inapp" for RECHARGE.
		 */
		private final String mItemType;

		PaymentAction(String itemType) {
			mItemType = itemType;
		}

		public String getItemType() {
			return mItemType;
		}
	}

	private final Context mContext;
	/**
	 * Carries observer callbacks back to the main thread, because checkPurchases runs its query on
	 * a separate thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null only from onServiceConnected until a disconnect or close; while it is null,
	 * checkPurchases returns at once.
	 */
	private IInAppBillingService mService;
	private PaymentsObserver mObserver;
	/**
	 * Read by each purchase query; a change through setAction reaches only queries started
	 * afterwards.
	 */
	private PaymentAction mAction = PaymentAction.RECHARGE;
	/**
	 * True when bindService succeeded and close has not run yet; isPaymentsSupported returns it as
	 * is.
	 */
	private boolean mBound;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w("PaymentsProvider: billing service disconnected");
			// Dropping the reference keeps later queries off a dead binder; with BIND_AUTO_CREATE
			// the system may reconnect and call onServiceConnected again.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			// Every connection, including a reconnect, starts a new query, so the observer can
			// hear the same purchase states more than once.
			checkPurchases();
		}
	};

	/**
	 * Binds at once; a false result (no billing service on the device) is what
	 * isPaymentsSupported reports.
	 */
	public PaymentsProvider(Context context) {
		// The application context is kept, so the binding holds no activity.
		mContext = context.getApplicationContext();
		Intent intent = new Intent(BILLING_BIND_ACTION);
		intent.setPackage(BILLING_PACKAGE);
		// bindService returns false when no service answers the intent, and the connection
		// callbacks then never run.
		mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		Log.d("PaymentsProvider: billing service bind result: " + mBound);
	}

	public void registerObserver(PaymentsObserver observer) {
		mObserver = observer;
	}

	public void unregisterObserver() {
		mObserver = null;
	}

	public void setAction(PaymentAction action) {
		mAction = action;
	}

	public boolean isPaymentsSupported() {
		return mBound;
	}

	/**
	 * Unbinds only while bound, so a second call just clears the service reference again.
	 */
	public void close() {
		if (mBound) {
			mContext.unbindService(mServiceConnection);
			mBound = false;
		}
		mService = null;
	}

	/**
	 * Asks the service for the purchases of the current action's item type. A failing call counts
	 * as payments not supported.
	 */
	private void checkPurchases() {
		// Copied to a local, so a disconnect during the query cannot change the binder that the
		// worker thread uses.
		final IInAppBillingService service = mService;
		if (service == null) {
			return;
		}
		// getPurchases is a blocking binder call, so it runs on its own thread and not on the main
		// thread that delivers onServiceConnected.
		new Thread() {
			@Override
			public void run() {
				try {
					// A null continuation token asks for the first page of purchases only; no
					// later pages are fetched.
					Bundle ownedItems = service.getPurchases(ConstantsUtils.BILLING_API_VERSION,
							mContext.getPackageName(), mAction.getItemType(), null);
					int response = ownedItems.getInt(ConstantsUtils.RESPONSE_CODE);
					boolean supported = response == ConstantsUtils.BILLING_RESPONSE_RESULT_OK;
					// Sent before any purchase state, and both go through the same main-thread
					// handler, so the observer learns the query worked before it sees purchases.
					notifySupported(supported);
					if (supported) {
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList(ConstantsUtils.INAPP_PURCHASE_DATA_LIST);
						if (purchaseDataList != null) {
							for (String purchaseData : purchaseDataList) {
								notifyPurchase(parsePurchaseState(purchaseData));
							}
						}
					}
				} catch (RemoteException e) {
					Log.e("PaymentsProvider: cannot get purchases", e);
					notifySupported(false);
				}
			}
		}.start();
	}

	/**
	 * A record that cannot be read counts as canceled.
	 */
	private static ConstantsUtils.PurchaseState parsePurchaseState(String purchaseData) {
		try {
			// Takes the purchaseState integer from the record's JSON and turns it into a
			// PurchaseState through that enum's valueOf.
			return ConstantsUtils.PurchaseState.valueOf(new JSONObject(purchaseData).getInt("purchaseState"));
		} catch (JSONException e) {
			Log.e("PaymentsProvider: cannot parse purchase data", e);
			return ConstantsUtils.PurchaseState.CANCELED;
		}
	}

	private void notifySupported(final boolean supported) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Read when the runnable runs, not when it was posted, so an observer removed in
				// between gets nothing.
				PaymentsObserver observer = mObserver;
				if (observer != null) {
					observer.onPaymentSupported(supported);
				}
			}
		});
	}

	private void notifyPurchase(final ConstantsUtils.PurchaseState state) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PaymentsObserver observer = mObserver;
				if (observer != null) {
					observer.onPurchaseResponse(state);
				}
			}
		});
	}
}
