/*
 * Balance value that, on construction, resolves currency display details from an ISO currency code
 * and writes them to settings. This lets the static Money formatters later use the same symbol,
 * side and digit count.
 */
package unique.packagename.features.balance;

import com.jalvatra.util.Log;

import java.util.Currency;
import java.util.Locale;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

public class Balance extends Money {
	private final String formatedString;
	private final String currencyCode;
	private final double value;

	/**
	 * The implicit Money constructor runs first and loads the stored settings. If the code is not
	 * a valid currency, the fraction digits therefore keep their stored value, and the symbol
	 * becomes the code itself.
	 */
	public Balance(String formatedBalance, double value, String currencyCode) {
		try {
			Currency currency = Currency.getInstance(currencyCode);
			super.currencySymbol = currency.getSymbol(Locale.US);
			super.fractionDigits = currency.getDefaultFractionDigits();
			// getDefaultFractionDigits returns -1 for pseudo-currencies, so 2 is used in that
			// case.
			if (super.fractionDigits == -1) {
				super.fractionDigits = 2;
			}
		} catch (IllegalArgumentException ex) {
			Log.e(ex);
			super.currencySymbol = currencyCode;
		}
		formatedString = formatedBalance;
		this.currencyCode = currencyCode;
		this.value = value;
		numberFormat = Money.intNumberFormat(fractionDigits);

		// Example: "$12.50" with the symbol "$" places the symbol on the left.
		isCurrencyOnLeft = formatedString.startsWith(currencySymbol);

		saveSetingsCurrency();
	}

	public void saveSetingsCurrency() {
		AndroidSettings settings = VippieApplication.getSettings();
		settings.getEditor().get("currency_symbol").setValue(currencySymbol);
		settings.getEditor().get("currency_code").setValue(currencyCode);
		settings.getEditor().get("currency_on_left").setValue(isCurrencyOnLeft);
		settings.getEditor().get("currency_fraction_digits").setValue(fractionDigits);
		settings.getEditor().commit();
	}

	public String getFormatedBalance() {
		return formatedString;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public double getValue() {
		return value;
	}
}
