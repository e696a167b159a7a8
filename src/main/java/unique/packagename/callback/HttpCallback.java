/*
 * Starts a callback by filling the user, password and numbers into the configured URL template and
 * sending a single GET on a new thread. On HTTP 200 with a parsable reply, listeners get
 * onCallStarted and then onStatusChanged with the reply text. Any other outcome gives
 * onCallError(null). hangUp and end only notify listeners, and end also clears the active flag
 * that isLogedin reports.
 */
package unique.packagename.callback;

import com.jalvatra.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import unique.packagename.features.callback.ICallbackHandler;
import unique.packagename.util.VersionManager;

/**
 * Callback through one HTTP GET to the billing service: its CreateCallback method dials the
 * source and then the destination, so there is no session to poll or hang up on the server. The
 * reply is an XML document whose single string element holds the service's answer.
 */
public class HttpCallback implements ICallbackHandler {

	/**
	 * Five seconds, applied to both the connect and the read.
	 */
	private static final int CONNECTION_TIMEOUT = 5 * 1000;

	private final String mCallbackUrl;

	/**
	 * True from an accepted request until end(); written from the request thread.
	 */
	private volatile boolean mCallActive;

	/**
	 * A copy-on-write set lets the request thread iterate while other threads register or
	 * unregister. Adding the same listener twice has no effect.
	 */
	private CopyOnWriteArraySet<ICallbackListener> mListeners = new CopyOnWriteArraySet<ICallbackHandler.ICallbackListener>();

	public HttpCallback() {
		Log.d("HttpCallback: <init>");
		mCallbackUrl = VersionManager.CALLBACK_URL;
	}

	@Override
	public void registerListener(ICallbackListener listener) {
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(ICallbackListener listener) {
		if (listener != null) {
			mListeners.remove(listener);
		}
	}

	/**
	 * The request runs on its own thread; listeners hear the outcome from that thread. The type is
	 * only logged, because the service takes no call type.
	 */
	@Override
	public void call(final String userName, final String password, final String srcNumber, final String dstNumber, final int type) {
		Log.i("HttpCallback: call srcNumber=" + srcNumber + " dstNumber=" + dstNumber + " type=" + type);
		new Thread() {
			@Override
			public void run() {
				String url;
				try {
					url = composeCallbackUrl(userName, password, srcNumber, dstNumber);
				} catch (UnsupportedEncodingException e) {
					Log.e(e);
					// Error callbacks from this class always pass a null text.
					onCallError(null);
					return;
				}
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					connection.setReadTimeout(CONNECTION_TIMEOUT);
					int code = connection.getResponseCode();
					// Any status other than 200, including redirects, is treated as failure
					// without reading the body.
					if (code != HttpURLConnection.HTTP_OK) {
						Log.w("HttpCallback: request failed with HTTP " + code);
						onCallError(null);
						return;
					}
					String text = parseReply(connection.getInputStream());
					Log.i("HttpCallback: reply: " + text);
					// Set before listeners are notified, so isLogedin already returns true inside
					// their onCallStarted.
					mCallActive = true;
					onCallStarted();
					// The code passed is always 200 here, and the text is the root element's
					// content, which is empty when the root is not "string".
					onStatusChanged(code, text);
				} catch (Exception e) {
					Log.e("HttpCallback: request failed", e);
					onCallError(null);
				} finally {
					// Runs on every path after the connection is opened, including failure.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Values are URL-encoded before they replace the placeholders, so "+4412" is sent as
	 * "%2B4412".
	 */
	private String composeCallbackUrl(String userName, String password, String srcNumber, String dstNumber)
			throws UnsupportedEncodingException {
		// URLEncoder writes spaces as "+". Each placeholder is replaced wherever it appears in the
		// template.
		return mCallbackUrl.replace("@user@", URLEncoder.encode(userName, "UTF-8"))
				.replace("@password@", URLEncoder.encode(password, "UTF-8"))
				.replace("@source@", URLEncoder.encode(srcNumber, "UTF-8"))
				.replace("@destination@", URLEncoder.encode(dstNumber, "UTF-8"));
	}

	/**
	 * Returns the text of the root string element; any other root gives an empty string.
	 */
	private static String parseReply(InputStream is) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations so external entities cannot be resolved
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// the parser does not support this feature
			}
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(is);
			return XPathFactory.newInstance().newXPath().evaluate("/string", doc);
		} finally {
			// The stream is closed whether or not parsing succeeded.
			is.close();
		}
	}

	/**
	 * The service places the call on its own, so hanging up only closes this side's call screen.
	 */
	@Override
	public void hangUp() {
		onCallHangUp();
	}

	@Override
	public void end() {
		// Cleared before listeners hear onCallEnd, so isLogedin is already false inside their
		// callback.
		mCallActive = false;
		onCallEnd();
	}

	@Override
	public boolean isLogedin() {
		return mCallActive;
	}

	private void onStatusChanged(int code, String text) {
		for (ICallbackListener listener : mListeners) {
			listener.onStatusChanged(code, text);
		}
	}

	private void onCallStarted() {
		for (ICallbackListener listener : mListeners) {
			listener.onCallStarted();
		}
	}

	private void onCallHangUp() {
		for (ICallbackListener listener : mListeners) {
			listener.onCallHangUp();
		}
	}

	private void onCallEnd() {
		for (ICallbackListener listener : mListeners) {
			listener.onCallEnd();
		}
	}

	private void onCallError(String text) {
		for (ICallbackListener listener : mListeners) {
			listener.onCallError(text);
		}
	}
}
