/*
 * Currency formatting helpers backed by settings. The base constructor copies the stored symbol,
 * side and fraction digits, while the static methods reread settings on every call. Numbers are
 * formatted in the US locale with a fixed number of decimals, truncated toward zero and without
 * grouping, and the symbol is then prefixed or appended.
 */
package unique.packagename.features.balance;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

public class Money {
	/**
	 * Country codes that getCurrencyForCC maps to EUR.
	 */
	public static final int[] EURO_CC = { 43, 32, 359, 385, 357, 420, 45, 372,
			358, 33, 49, 30, 36, 353, 39, 371, 370, 352, 356, 31, 48, 351, 40,
			421, 386, 34, 46 };

	protected boolean isCurrencyOnLeft = true;
	protected String currencySymbol = "";

	protected int fractionDigits = 2;

	protected NumberFormat numberFormat;

	public Money() {
		AndroidSettings settings = VippieApplication.getSettings();
		currencySymbol = settings.getEditor()
				.get("currency_symbol").getValue();
		isCurrencyOnLeft = settings.getEditor()
				.get("currency_on_left").getValueBoolean();
		fractionDigits = settings.getEditor()
				.get("currency_fraction_digits").getValueInt();
		numberFormat = intNumberFormat(fractionDigits);
	}

	/**
	 * Example: with 2 digits, 1234.567 formats as "1234.56" and 3 formats as "3.00".
	 */
	protected static NumberFormat intNumberFormat(int numberFormat) {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(numberFormat);
		nf.setMinimumFractionDigits(numberFormat);
		nf.setRoundingMode(RoundingMode.DOWN);
		nf.setGroupingUsed(false);
		return nf;
	}

	/**
	 * Uses the symbol and side captured when the object was built, not the current settings.
	 */
	public String getFormatedValue(String value) {
		if (isCurrencyOnLeft) {
			return currencySymbol + value;
		} else {
			return value + currencySymbol;
		}
	}

	public String getFormatedValue(double value) {
		return getFormatedValue(numberFormat.format(value));
	}

	public static String getFormatedValueCurrency(double value) {
		AndroidSettings settings = VippieApplication.getSettings();
		NumberFormat nf = intNumberFormat(settings.getEditor()
				.get("currency_fraction_digits").getValueInt());
		return getFormatedValueCurrency(nf.format(value));
	}

	public static String getFormatedValueCurrency(String value) {
		AndroidSettings settings = VippieApplication.getSettings();
		String currencySymbol = settings.getEditor()
				.get("currency_symbol").getValue();
		boolean isCurrencyOnLeft = settings.getEditor()
				.get("currency_on_left").getValueBoolean();
		// The text "-1" marks an unknown balance and is shown as N/A.
		if (!value.equals("-1")) {
			if (isCurrencyOnLeft) {
				return currencySymbol + value;
			} else {
				return value + currencySymbol;
			}
		} else {
			return "N/A";
		}
	}

	/**
	 * 44 gives GBP, and any code in EURO_CC gives EUR, for example 49. Any other code, such as 1,
	 * returns the currency code last saved to settings.
	 */
	public static String getCurrencyForCC(int countryCode) {
		if (countryCode == 44) {
			return "GBP";
		} else {
			for (int i = 0; i < EURO_CC.length; i++) {
				if (EURO_CC[i] == countryCode) {
					return "EUR";
				}
			}
		}
		AndroidSettings settings = VippieApplication.getSettings();
		return settings.getEditor().get("currency_code")
				.getValue();
	}

}
