/*
 * Balance handler that reads the balance from text the caller passes in after SIP registration,
 * instead of fetching it itself. On ON_REGISTRATION, the first parameter matching the billing
 * pattern is reformatted and sent to listeners. On REFRESH, it only triggers a new registration.
 * It keeps no current balance and has no bonus list.
 */
package unique.packagename.features.balance;

import android.content.Context;

import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.BonusItem;

public class PortaBalance implements IBalanceHandler {

	private CopyOnWriteArraySet<IBalanceListener> mListeners = new CopyOnWriteArraySet<IBalanceListener>();

	@Override
	public void registerListener(IBalanceListener balanceListener) {
		if (balanceListener != null) {
			mListeners.add(balanceListener);
		}
	}
	@Override
	public void unregisterListener(IBalanceListener balanceListener) {
		if (balanceListener != null) {
			mListeners.remove(balanceListener);
		}
	}

	/**
	 * Example: "PortaBilling: available-funds:12.5 currency:USD" captures 12.5 and USD.
	 */
	private static final Pattern PATTERN = Pattern.compile("PortaBilling:\\s+available-funds:([0-9\\.]+)\\s+currency:(\\S+)");

	@Override
	public void check(Context context, OnAction onAction, String... params) {
		switch (onAction) {
			case ON_REGISTRATION:
				String text = parseBalance(params);
				// When no parameter matches, listeners are not notified and the log shows null.
				if (text != null) {
					Balance b = new Balance(text, -1, "");
					onBalance(b);
				}
				Log.d(String.format("PortaBalance check() Balance on registration results: %s", text));
			break;
			case REFRESH:
				Log.d("PortaBalance check() On finish Sip call: re-register action for retrieve balance");
				VippieApplication.register();
			break;
		}
	}

	private void onBalance(Balance balance) {
		for (IBalanceListener balanceListener : mListeners) {
			balanceListener.onBalance(balance);
		}
	}

	private String parseBalance(String... params) {
		for (String text : params) {
			if (text != null) {
				Matcher matcher = PATTERN.matcher(text);
				if (matcher.find()) {
					double value = 0;
					try {
						// The character class also admits strings such as 1.2.3, which fail to
						// parse and are treated as 0.
						value = Double.parseDouble(matcher.group(1));
					} catch (Exception e) {
						value = 0;
					}
					String nameCurrency = matcher.group(2);
					// Formats to two decimals using DecimalFormat in the default locale, for
					// example "12.50 USD".
					text = String.format("%s %s", new DecimalFormat("0.00").format(value), nameCurrency);
					return text;
				}
			}
		}
		return null;
	}

	@Override
	public Balance getCurrentBalance() {
		return new Balance("-1", -1, "");
	}

	@Override
	public CopyOnWriteArrayList<BonusItem> getBonusList() {
		return null;
	}
}
