/*
 * Holds the billing API version, the bundle keys and the OK response code the payments provider
 * checks. PurchaseState maps a purchase record's numeric state to an enum, turning out-of-range
 * numbers into CANCELED.
 */
package unique.packagename.payment;

/**
 * Values of the in-app billing (version 3) interface that the payments provider reads from the
 * billing service's bundles.
 */
public class ConstantsUtils {

	public static final int BILLING_API_VERSION = 3;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	/**
	 * Response codes of the billing service; only OK means the call succeeded.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	/**
	 * The "purchaseState" of a purchase record: 0 purchased, 1 canceled, 2 refunded.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * Unknown numbers are taken as canceled, so nothing is credited for them.
		 */
		public static PurchaseState valueOf(int index) {
			// The enum's declaration order carries the numbers, so for example valueOf(2) gives
			// REFUNDED and valueOf(3) or valueOf(-1) gives CANCELED. Reordering the constants
			// would change the mapping.
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
