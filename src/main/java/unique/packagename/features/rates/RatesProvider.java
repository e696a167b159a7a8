/*
 * Fetches rates for a dialing code from a web service on a new thread. It sends the stored user
 * name, password and code as form pairs. The XML reply is read from its root: an element named
 * "Result" gives call rates and one named "sr" gives SMS rates, each parsed by RatesParser. The
 * result is handed to the registered IRatesProvider on the worker thread. setRatesProvider must be
 * called before any fetch, because the callback field is used without a null check.
 * checkAvailableIso sends the same request with "getList" as the code and expects a JSON array of
 * ISO strings.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpOld;
import unique.packagename.util.StringUtils;
import unique.packagename.util.XmlUtils;

public class RatesProvider{
	private static final String TAG = "RatesProvider";
	private static final String RATES_WS_LINK = 
			"https://rates.provider.example/service/service.asmx/get_rate_per_countrycode";
	/**
	 * Shared by all instances. RatesParser keeps no fields, so concurrent fetches can use it
	 * together.
	 */
	private static IRatesParser RATES_PARSER = new RatesParser();
	/**
	 * This handler is bound to the looper of the thread that builds the provider; RatesActivity
	 * builds it in onCreate, on the main thread. Toasts are posted through it.
	 */
	private Handler mHandler = new Handler(){};
	private Context mContext;
	private IRatesProvider mProvider;
	private static final int MESSAGE_CHECK_RATE = 0;
	private static final String JSON_SMS_RATES = "sr";
	/**
	 * Despite the prefix, these two names are compared with XML element names in handleResponse.
	 */
	private static final String JSON_CALL_RATES = "Result";
	private static final String JSON_RATE = "rate";
	private static final String JSON_DESCRIPTION = "description";
	private static final String JSON_GET_LIST = "getList";
	private boolean isoListInited = false;

	public RatesProvider(Context ctx){
		this.mContext = ctx;
	}

	public void setRatesProvider(IRatesProvider provider){
		this.mProvider = provider;
	}

	public void provideCountryRates(final String cc){
		Thread th = new Thread(){
			@Override
			public void run() {
				String wsResponse = handleRateCheck(cc);
				handleResponse(wsResponse);
			}
		};
		th.start();
	}

	private String handleRateCheck(String cc) {
		// The initial capacity of 1 is only a hint; the list grows to hold all three pairs.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
		pairs.add(new BasicNameValuePair("sip_login", VippieApplication.getSettings().getUserName()));
		pairs.add(new BasicNameValuePair("password", VippieApplication.getSettings().getPassword()));
		pairs.add(new BasicNameValuePair("country_code", cc));
		FastPostHttpOld fastPost = new FastPostHttpOld();
		String response = null;
		try {
			response = fastPost.request(pairs, RATES_WS_LINK);
		} catch (Exception e) {
			Log.e("Error getting rates info ",  e);
		}
		return response;
	}

	private void handleResponse(String xmlResponse) {
		Log.d("RatesActivity: ws response: " + xmlResponse);
		RateEntries result = new RateEntries();
		Document doc = null;
		if (xmlResponse != null && !StringUtils.isNullOrEmpty(xmlResponse)) {
			try {
				try {
					doc = XmlUtils.createDocument(xmlResponse);
				} catch (SAXException e) {
					android.util.Log.w(TAG, "Error while parsing xml rate instance node SAXException: ",e);
				}
				// Only the document's direct children, in effect its root element, are checked. A
				// reply such as <Result><rates>…</rates></Result> lands in the call rates.
				NodeList nl = doc.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					Node n = nl.item(i);
					if (n.getNodeName().equals(JSON_CALL_RATES)) {
						for (RateEntry rateEntry : RATES_PARSER.parse(nl.item(i))){
							result.addCallRateEntry(rateEntry);
						}
					}
					if (n.getNodeName().equals(JSON_SMS_RATES)) {
						for (RateEntry rateEntry : RATES_PARSER.parse(nl.item(i))){
							result.addSmsRateEntry(rateEntry);
						}
					}
				}
			} catch (Exception e) {
				// Any failure while parsing or walking keeps whatever entries were added before
				// it, and onRates is still called below.
				android.util.Log.w(TAG, "Error while parsing xml rate instance node: ", e);
			}
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							mContext,
							mContext.getText(R.string.registration_problem_with_internet_connection),
							Toast.LENGTH_LONG).show();
				}
			});
		}
		// This is reached on every path, including the toast path, sometimes with empty entries.
		// It runs on the worker thread, so the receiver must switch threads itself.
		mProvider.onRates(result);
	}

	public void checkAvailableIso(){
		Thread th = new Thread(){
			@Override
			public void run() {
				String wsResponse = handleRateCheck(JSON_GET_LIST);
				handleIsoResponse(wsResponse);
			}
		};
		th.start();		
	}

	/**
	 * A reply such as ["PL","DE"] gives the set {PL, DE}. A reply that is not a JSON array still
	 * delivers an empty set. A null reply shows a toast and makes no callback.
	 */
	private void handleIsoResponse(String wsResponse) {
		if (wsResponse != null){
			HashSet<String> isoSet = new HashSet<String>(); 
			JSONArray jArr;
			try {
				jArr = new JSONArray(wsResponse);
				int n = jArr.length();
				isoSet = new HashSet<String>(n);
				for (int i=0; i<n; i++) isoSet.add(jArr.getString(i));				
			} catch (JSONException e) {
				Log.e("RatesActivity: " +
						"error parsing json iso list from response" + e);
			}			
			mProvider.onIsoListReady(isoSet);
		}else{
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast
					.makeText(
							mContext,
							mContext.getText(R.string.registration_problem_with_internet_connection),
							Toast.LENGTH_LONG).show();					
				}
			});
		}		
	}
}
