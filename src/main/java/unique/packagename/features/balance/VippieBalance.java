/*
 * Keeps the last account balance and bonus list fetched from a web service and pushes each update
 * to registered listeners. checkBalance posts the stored user name and password on a new thread,
 * and handleBalanceResponse parses the JSON reply there, updating bonuses first and then the
 * balance. Listeners are therefore called on that background thread. getCurrentBalance and
 * getBonusList return cached data at once and only start a fetch when nothing is cached, so the
 * first call yields null or an empty list and the real data arrives later through the listeners.
 */
package unique.packagename.features.balance;

import android.content.Context;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.bonus.Bonus;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.http.FastPostHttp;

public class VippieBalance implements IBalanceHandler {

	/**
	 * Guards currentValue, which the fetch thread writes while callers on other threads read it.
	 */
	private final Integer balanceLock = 0;

	private final static String WS_BALANCE_LINK = "/balance.ashx";
	private final static String JSON_BALANCE_STRING = "bt";
	private final static String JSON_BALANCE_VALUE = "bv";
	private final static String JSON_BALANCE_CURRENCY = "bc";

	private Balance currentValue = null;
	private Bonus mBonus = new Bonus();
	/**
	 * A copy-on-write set ignores duplicate registrations, and each notification loop iterates a
	 * snapshot, so registering or removing a listener during a callback does not disturb it.
	 */
	private CopyOnWriteArraySet<IBalanceListener> mListeners;

	public VippieBalance(){
		mListeners = new CopyOnWriteArraySet<IBalanceListener>();
	}
	
	/**
	 * Use VippieApplication.getFeaturesManager().getBalanceHandler().registerListener();
	 * in order to handle notification about balance
	 */
	public void registerListener(IBalanceListener listener) {
		// Null listeners are dropped here, so the notification loops never meet a null entry.
		if(listener != null){
			mListeners.add(listener);
		}
	}

	/**
	 * Use VippieApplication.getFeaturesManager().getBalanceHandler().unregisterListener();
	 * in order to remove notification about balance
	 */
	public void unregisterListener(IBalanceListener listener){
		if(listener != null){
			mListeners.remove(listener);
		}
	}

	public void check(Context context, OnAction action,
			String... arguments) {
		// Only REFRESH starts a fetch; other actions do nothing, and the context and arguments are
		// not used.
		switch (action) {
		case REFRESH:
			this.checkBalance();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns the last known balance; starts a refresh in the background
	 * when none is known yet.
	 * @return - balance;
	 */
	public Balance getCurrentBalance(){
		// The fetch is asynchronous, so the first call still returns null, and every call made
		// while the value is null starts another request thread.
		if(currentValue == null){
			this.checkBalance();
		}
		synchronized (balanceLock) {
			return currentValue;
		}
	}
	
	public CopyOnWriteArrayList<BonusItem> getBonusList(){
		// An empty list also counts as unknown, so if replies carry no bonuses, every call here
		// starts a new request.
		if(mBonus.getSize()<=0){
			this.checkBalance();
		}
		return mBonus.getBonusList();
	}

	
	private void checkBalance(){
		// The network call and response parsing both run on this thread, so listener callbacks
		// never run on the caller's thread.
		Thread thread = new Thread(){
			@Override
			public void run() {
				FastPostHttp balanceHttpRequest = new FastPostHttp();
				Settings settings = VippieApplication.getSettings();

				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				String username = settings.getUserName();
				String password =  settings.getPassword();
				params.add(new BasicNameValuePair("l", username));
				params.add(new BasicNameValuePair("p", password ));
				String response = balanceHttpRequest.request(params, VippieApplication.getWAServersProvider().createUri(WS_BALANCE_LINK));
                handleBalanceResponse(response);
			}
		};
		thread.start();
	}
	

	private void handleBalanceResponse(String response) {
		try{
            Log.d("VippieBalance: "+response);
			JSONObject json = new JSONObject(response);
			// Bonuses are handled before the balance, so listeners receive onBonus before
			// onBalance. If the top-level JSON fails to parse, neither is updated.
			this.handleBonus(json);
			this.handleBalance(json);
		} catch(JSONException ex){
			Log.e("VippieBalance error parsing webapi balance response",ex);
		}
	}

	
	private void handleBalance(JSONObject json){
		try{
			
            // The text and currency keys are required: if either is missing, JSONException leaves
            // currentValue unchanged and no onBalance is sent. The numeric value is optional and
            // defaults to 0.
            String uiValue = json.getString(JSON_BALANCE_STRING);
            double balance = json.optDouble(JSON_BALANCE_VALUE, 0);
            String currency = json.getString(JSON_BALANCE_CURRENCY);

            Balance result = new Balance(uiValue, balance, currency);
            // The cache is updated before listeners are notified, so a listener that calls
            // getCurrentBalance sees the new value.
            synchronized (balanceLock) {
			    currentValue = result;
			}
            onBalance(result);
		} catch (JSONException ex){
			Log.e("VippieBalance error parsing balance response",ex);
		}
	}
	
	private void handleBonus(JSONObject json){
		// If the reply has no bonus array, the old list is kept, but listeners are still notified
		// with it.
		mBonus.parseBonusListFromBalance(json);
		onBonus(mBonus.getBonusList());
	}
	
	/**
	 * Listeners receive the live list held by mBonus, not a copy, so a later parse changes what
	 * they hold.
	 */
	private void onBonus(CopyOnWriteArrayList<BonusItem> list) {
		Iterator<IBalanceListener> iterator = mListeners.iterator();
		while(iterator.hasNext()){
			IBalanceListener listener = iterator.next();
			listener.onBonus(list);
		}
	}

	private void onBalance(Balance balance) {
		Iterator<IBalanceListener> iterator = mListeners.iterator();
		while(iterator.hasNext()){
			IBalanceListener listener = iterator.next();
			listener.onBalance(balance);
		}
	}
}
