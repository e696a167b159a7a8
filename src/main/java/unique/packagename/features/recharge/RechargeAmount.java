/*
 * Holds a recharge amount and its description, and turns the amount into a store product id. When
 * the amount is null, the description itself becomes the product id.
 */
package unique.packagename.features.recharge;

import java.util.Locale;

import unique.packagename.VippieApplication;

public class RechargeAmount {

	private Double amount;
	private String description;
	private String productId;
	
	public RechargeAmount(Double amount, String description) {
		if (amount != null) {
			this.amount = amount;
			this.description = description;
		} else {
			this.description = description;
			this.productId = description;
		}
	}
	
	public String getProductId(String currency){
		if (amount == null) {
			return productId;
		}
		String applicationName = VippieApplication.getVippiePackageName();
		// Rebuilt and cached on each call. For example, currency "USD" and amount 10.0 give
		// "<package>.recharge.usd.10.00", because Locale.US forces a dot before the two decimals.
		productId = String.format(Locale.US, "%s.recharge.%s.%.2f", applicationName, currency.toLowerCase(), amount);
		return productId;

	}


	@Override
	public String toString() {
		return String.format(Locale.US, "Amounts: %f|Description: %s", amount, description);
	}

	public Double getAmount(){
		return amount;
	}

	public String getDescription() {
		return description;
	}
}
