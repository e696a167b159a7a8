/*
 * Balance handler that fetches the balance over HTTP in a background task and broadcasts each
 * parsed value to registered listeners. Every string in a successful response is parsed as XML,
 * and the text of a root element named string becomes a Balance. Parse failures are printed and
 * that string is skipped. No balance is cached: getCurrentBalance returns a fresh placeholder, and
 * the bonus list comes from a new Bonus on each call.
 */
package unique.packagename.features.balance;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unique.packagename.features.balance.bonus.Bonus;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTaskOld;
import unique.packagename.http.IHttpAction;

public class HttpBalance implements IBalanceHandler {

	protected static final int CONNECTION_TIMEOUT = 5000;

	/**
	 * A copy-on-write set, so duplicate registrations collapse, and listeners may be added or
	 * removed while a notification loop is iterating.
	 */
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

	@Override
	public void check(Context context, OnAction onAction, String... params) {
		new HttpRequestAsyncTaskOld() {

			@Override
			public IHttpAction getAction() {
				return HttpAction.Balance;
			}

			@Override
			public void onResponseResult(HttpActionResponse result) {
				// Non-OK responses are dropped without notifying any listener, not even through
				// onError.
				if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
					for (String string : result.getResults()) {
						InputSource is = new InputSource(new StringReader(string));

						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						// Entity references are left unexpanded while the response is parsed.
						factory.setExpandEntityReferences(false);
						DocumentBuilder builder = null;
						Document doc = null;
						try {
							builder = factory.newDocumentBuilder();
							doc = builder.parse(is);

							XPath xpath = XPathFactory.newInstance().newXPath();
							String balance = null;
							try {
								// Example: <string>$5.00</string> yields "$5.00".
								balance = xpath.evaluate("/string", doc);

								// The numeric value is not parsed here, so -1 is passed instead.
								Balance b = new Balance(balance, -1, "");
								onBalance(b);
							} catch (XPathExpressionException e) {
								e.printStackTrace();
							}

						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.execute();
	}

	private void onBalance(Balance balance) {
		for (IBalanceListener balanceListener : mListeners) {
			balanceListener.onBalance(balance);
		}
	}

	@Override
	public Balance getCurrentBalance() {
		// Money.getFormatedValueCurrency turns this "-1" text into N/A.
		return new Balance("-1", -1, "");
	}

	@Override
	public CopyOnWriteArrayList<BonusItem> getBonusList() {
		Bonus b = new Bonus();
		return b.getBonusList();
	}
}
