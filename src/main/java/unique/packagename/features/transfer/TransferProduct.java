/*
 * Holds one top-up product: an ID, the source amount and currency paid by the end user, and the
 * destination product amount and currency. It is built either from explicit values or from a JSON
 * object, and formats each amount with its currency for display.
 */
package unique.packagename.features.transfer;

import org.json.JSONObject;

public class TransferProduct {
	
	public String id;
	public double srcAmount;
	public String srcCurrency;
	public double destAmount;
	public String destCurrency;

	public TransferProduct(String id, double srcAmount, String srcCurrency,
			double destAmount, String destCurrency) {
		
		this.id = id;
		this.srcAmount = srcAmount;
		this.srcCurrency = srcCurrency;
		this.destAmount = destAmount;
		this.destCurrency = destCurrency;
	}

	/**
	 * Missing keys do not throw: absent strings become "" and absent amounts become NaN.
	 */
	public TransferProduct(JSONObject object) {

		id = object.optString("productId");
		srcAmount = object.optDouble("endUserAmount");
		srcCurrency = object.optString("endUserCurrency");
		destAmount = object.optDouble("productAmount");
		destCurrency = object.optString("productCurrency");

	}

	public String getSrcAmountFormatted() {
		// Plain double concatenation, so an amount of 5 with "EUR" renders as "5.0 EUR".
		return srcAmount + " " + srcCurrency;
	}
	
	public String getDestAmountFormatted() {
		return destAmount + " " + destCurrency;
	}
	
	
}
