package unique.packagename.payment;

/**
 * Receives the outcome of the payments provider's calls to the billing service; callbacks come
 * on the main thread.
 */
public interface PaymentsObserver {

	/**
	 * Tells whether the billing service can take purchases of the provider's action.
	 */
	void onPaymentSupported(boolean supported);

	/**
	 * Called for each purchase the billing service reports for this app.
	 */
	void onPurchaseResponse(ConstantsUtils.PurchaseState pState);
}
