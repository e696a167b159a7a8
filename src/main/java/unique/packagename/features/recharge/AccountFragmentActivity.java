/*
 * Shows the account screen: the current balance, bonus minutes, a list of recharge amounts and
 * rows that open plans, rates, web top-up and bonus screens. Balance and bonus updates come from
 * the balance handler through a listener and are handed to mHandler, so the views are changed on
 * the thread that owns that handler. At creation the activity binds to the Play in-app billing
 * service through GooglePay and requests the recharge amounts over SOAP; the response fills
 * mRechargeList. Tapping an amount fetches a transaction id from the own server, then starts the
 * billing buy flow with request code 1001. A purchase returned in onActivityResult, or found
 * unconsumed when the service connects, is finalized on the remote server on a background thread
 * and then consumed.
 */
package unique.packagename.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.balance.Balance;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;
import unique.packagename.features.balance.bonus.BonusGetActivity;
import unique.packagename.features.balance.bonus.BonusItem;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.rates.RatesActivity;
import unique.packagename.http.GooglePaymentFinalize;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.SoapAction;
import unique.packagename.http.SoapActionResponse;
import unique.packagename.http.SoapRequestAsyncTask;
import unique.packagename.payment.ConstantsUtils;
import unique.packagename.payment.PaymentsObserver;
import unique.packagename.payment.PaymentsProvider;
import unique.packagename.widget.LinearListView;

public class AccountFragmentActivity extends VippieActionBarActivity{
	
	
	/**
	 * Ids passed to showDialog and matched again in onCreateDialog; each opens a non-cancelable
	 * warning whose OK button finishes the activity.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_SIP_NOT_REGISTERED = 3;
	
	
	/**
	 * The "0" pattern formats recharge amounts with no fraction digits, rounding to a whole
	 * number.
	 */
	private static final DecimalFormat VALUE_WITH_CURR = new DecimalFormat("0");
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");
	
	private LinearListView mRechargeList;
	
	private PaymentsProvider mPaymentProvider;
	/**
	 * Created once with the activity, so the same observer instance is registered in
	 * setupInAppPayments and again in onStart.
	 */
	private RechargePaymentsObserver mRechargePaymentsObserver = new RechargePaymentsObserver();
	private String mAccountType;
	private Context mContext;

	private TextView mBalanceText;
	private TextView mGetMoreRow;

	/**
	 * Message codes for mHandler: SET carries the formatted balance string in msg.obj, GET carries
	 * nothing and asks the balance handler for a refresh.
	 */
	private static final int MSG_SET_BALANCE = 5;
	private static final int MSG_GET_BALANCE = 10;

	private IBalanceHandler mBalanceHandler;


	private LinearLayout mBonusSection;
	private LinearLayout mBonusItemsSection;
	private LinearLayout mNumbers;
	private LinearLayout mPlans;
	private LinearLayout mRates;
	private LinearLayout mTransfer;
	private LinearLayout mMobileTopUp;
	private TextView mOffers;
	private TextView mBonusEmpty;

	/**
	 * Created during field initialization on the thread that builds the activity, so its messages
	 * and posted runnables run on that thread's looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_SET_BALANCE:
					SpannableString s = prepareBalanceBtnText((String) msg.obj);
					mBalanceText.setText(s);
					break;
				case MSG_GET_BALANCE:
					// The handler is looked up again here rather than read from mBalanceHandler,
					// which onDestroy sets to null.
					IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
					if (bh != null){
						bh.check(getContext(), IBalanceHandler.OnAction.REFRESH);
					}
			}
		}

		// Only densities above medium get an enlarged 1.2x span over the whole text; low density
		// keeps the plain string.
		private SpannableString prepareBalanceBtnText(String msg) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			SpannableString s = new SpannableString(msg);

			if (metrics.densityDpi > DisplayMetrics.DENSITY_LOW) {
				s = new SpannableString(msg);
				if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM){
					s.setSpan(new RelativeSizeSpan(0.7f), 0, 0, 0);
				}else{
					s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), 0);
				}
			}
			
			return s;
		}
	};

	private View mButtonPayment;

	private View mTopbar;
	
	/**
	 * The billing and balance callbacks may arrive on any thread, so both bonus and balance
	 * results are passed to mHandler before touching views; errors are ignored.
	 */
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {
		
		@Override
		public void onError() {
			
		}
		
		@Override
		public void onBonus(CopyOnWriteArrayList<BonusItem> bonusList) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					setupBonus(bonusList);
				}
			});
		}

		@Override
		public void onBalance(Balance newBalance) {
			// Only the formatted string travels in the message, not the Balance object.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, newBalance.getFormatedBalance()));
		}
	};

	private TextView mWebPaymentRow;


		/**
		 * Rebuilds the bonus rows from scratch each time, so repeated updates never duplicate
		 * rows; an empty list leaves no rows and shows the empty-state text instead.
		 */
		private void setupBonus(CopyOnWriteArrayList<BonusItem> items) {
			mBonusItemsSection.removeAllViews();

			LayoutInflater inf = getLayoutInflater();

			for (BonusItem item : items) {
				View v = inf.inflate(R.layout.bonus_list_row, null);

				TextView desc = (TextView) v.findViewById(R.id.bonus_min_desc);
				TextView left = (TextView) v.findViewById(R.id.bonus_min_left);

				desc.setText(item.description);
				// Minutes are turned into a string and inserted into the account_left format
				// resource.
				left.setText(getString(R.string.account_left, String.valueOf(item.minutes)));

				mBonusItemsSection.addView(v);
			}

			if (items.size() > 0) {
				mBonusEmpty.setVisibility(View.GONE);
			} else {
				mBonusEmpty.setVisibility(View.VISIBLE);
			}
		}

	private void parseBalanceAndSet(String s) {
		mBalanceText.setText(s);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_list);
		
		mContext = this;
		
		// Binding must start before queryForItems uses mPay, since mPay is created inside
		// initGooglePay.
		initGooglePay();
		initLayoutWidgets();
		
		if(inAppPaymentsEnabled()){
			setupInAppPayments();
		}else if(webPaymentsEnabled()){
			setupWebPayments();
		}else if(webPaymentsDisabled()){
			disabledWebPayments();
		}
		
		setupGetMoreBonus();
		// Loads the recharge amounts regardless of which payment branch ran above.
		mPay.queryForItems();
	}

	
	//&*************************************** Google In app ***************************************
		
	private void initGooglePay(){
		mPay = new GooglePay();
		
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Binds through the application context with auto-create; the result only reports whether
		// binding was started, and mService stays null until onServiceConnected runs.
		boolean bindResult = getApplicationContext().bindService(intent, mPay.mServiceConn, Context.BIND_AUTO_CREATE);
		
		Log.d("RechargeActivity google service bind result: " + String.valueOf(bindResult));
	}
	
    private GooglePay mPay;
    
    /**
     * Wraps the in-app billing service connection; mService is null until connected and is reset
     * to null on disconnect, so callers that use it depend on the connection being up.
     */
    public class GooglePay {
    	ServiceConnection mServiceConn = new ServiceConnection(){
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;

			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService =  IInAppBillingService.Stub.asInterface(service);
				// As soon as the service is available, purchases still owned by the user are
				// finalized and consumed.
				queryForPurchases();
			}
		};
	    public IInAppBillingService mService;

	    public void queryForItems(){
	    	new GetRechargeAmountListSoapRequest(AccountFragmentActivity.this, true).execute();
	    }
	    public void buyItem(String balanceAmountId){
			BuyItemAsyncTask b = new BuyItemAsyncTask();
			b.execute(balanceAmountId);
	    }
		public void unbind() {
			// Unbinds only when a service was connected.
			if (mService != null) unbindService(mServiceConn);
		}
		/**
		 * Asks the billing service (API version 3, "inapp" items) for owned purchases; a
		 * RESPONSE_CODE of 0 means success, and the data and signature lists are parallel, so
		 * index i in one matches index i in the other.
		 */
		public void queryForPurchases(){
			try{
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> purchaseDataList =
					ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList =
					ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					String token = null;
					
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						final String purchaseData = purchaseDataList.get(i);
						final String signature = signatureList.get(i);
						// Finalization runs a synchronous HTTP call, so each purchase gets its own
						// thread; consumption is started right after without waiting for it.
						new Thread(new Runnable() {
							public void run() {
								finalizeTransactionOnRemoteServer(purchaseData, signature);
							}					
						}).start();
						// The purchase data is JSON; its purchaseToken is what consumePurchase
						// needs. Any parsing or service error ends the loop and is only printed.
						JSONObject o = new JSONObject(purchaseData);
						token = o.getString("purchaseToken");
						consumePurchase(token);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		/**
		 * Runs the billing consume call on a new thread so the blocking service call stays off the
		 * caller's thread; failures are only printed.
		 */
		public void consumePurchase(final String token) {	
			new Thread(){
				public void run(){					
					try{
						mService.consumePurchase(3, getPackageName(), token);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}.start();
		}
		/**
		 * Blocking request for a fresh transaction id; it must be called off the main thread, as
		 * BuyItemAsyncTask does. A non-OK status or anything other than exactly one result raises
		 * RemoteException, and the single result is parsed as a long, for example "42" becomes 42.
		 */
		protected long getTransactionIdFromOwnServer() throws RemoteException{
			HttpActionResponse httpR = new GetTransactionIdTask(mContext).runInSyncMode(HttpAction.GooglePaymentId);
			if (!HttpActionResponse.Status.OK.equals(httpR.getStatus())) {
				Log.w("BillingService.GetPurchaseInformation Cannot get TransactionId from remote server");
				throw new RemoteException();
			}
			String[] resp = httpR.getResults();
			if (resp == null || resp.length != 1) {
				Log.w("BillingService.GetPurchaseInformation Empty transaction Id");
				throw new RemoteException();
			}

			long tId = Long.parseLong(resp[0]);
			Log.d(String.format("BillingService.GetPurchaseInformation Received unique transactionId: %d from remote server", tId));
			return tId;
		}

		/**
		 * Used only through runInSyncMode, which returns the response directly, so the
		 * asynchronous callback has nothing to do.
		 */
		class GetTransactionIdTask extends HttpRequestAsyncTask{
			public GetTransactionIdTask(Context context) {
				super(context);
			}	
			@Override
			public void onResponseResult(HttpActionResponse response) {
				
			}
		};

    }
	
	/**
	 * Fetches the transaction id in the background, then builds and launches the buy intent on the
	 * UI thread; r stays -1 when the fetch throws.
	 */
	protected class BuyItemAsyncTask extends AsyncTask<String, String, String>{
        long r = -1;
		@Override
		protected String doInBackground(String... itemId) {
			try {
				r = mPay.getTransactionIdFromOwnServer();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// The item id is passed through unchanged so onPostExecute receives it.
			return itemId[0];
		}
		
		@Override
		protected void onPostExecute(String itemId) {
			super.onPostExecute(itemId);
	
			Bundle buyIntentBundle;
			try {
				// The transaction id becomes the developer payload string, for example 42 becomes
				// "42", or "-1" when the fetch failed.
				buyIntentBundle = mPay.mService.getBuyIntent(3, getPackageName(), itemId, "inapp", r + "");
				
			    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			    // Request code 1001 is the one onActivityResult checks to recognise a finished
			    // purchase.
			    startIntentSenderForResult(pendingIntent.getIntentSender(), 
			                    1001, new Intent(), 0, 0, 0);
	
			}catch(Exception ex){
				ex.printStackTrace();
			
			}
			
		}
		
	}

	/**
	 * Blocking call that sends the signed purchase data and signature to the server. The returned
	 * list holds the notification ids of results whose status is "0"; it is empty when the request
	 * fails, the server sends no results, or a result cannot be parsed.
	 */
	private List<String> finalizeTransactionOnRemoteServer(String signedData, String signature) {
		List<String> notificationIds = new ArrayList<String>();
		FinalizeTransactionTask task = new FinalizeTransactionTask(this);
		
		HttpActionResponse response = task.runInSyncMode(new GooglePaymentFinalize(signedData,signature));

		if (HttpActionResponse.Status.OK.equals(response.getStatus())){
			String[] results = response.getResults();
			if (results == null){
				return notificationIds;	
			}
			
			// The balance is refreshed as soon as the server answers OK with results, before the
			// individual results are read.
			mBalanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);

			try {
				for (String res : results) {
					JSONObject r = new JSONObject(res);
					String status = r.getString("status");
					String notificationId = r.getString("notificationId");
					String orderId = r.getString("orderId");
					// Only status "0" counts as finalized; other statuses are logged with the
					// server's message.
					if ("0".equals(status)) {
						notificationIds.add(notificationId);
						Log.d(String.format("BillingService.FinalizeTransaction OK, will send notification to Google Checkout for product orderId:%s, notificationId:%s", orderId, notificationId));
					} else {
						Log.d(String.format("BillingService.FinalizeTransaction FAIL, product will not notify orderId:%s, notificationId:%s status:%s reason:%s", 
								orderId, notificationId, status, r.getString("message")));
					}
				}
				
				
				return notificationIds;
				
			} catch (JSONException e) {
				// A JSON error stops the loop, and the ids gathered so far are still returned by
				// the final return below.
				Log.e("BillingService: problem with parsing response", e);
			}
		}else{
			// The balance is refreshed on failure too, so the displayed amount reflects whatever
			// the server recorded.
			mBalanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
			Log.w("BillingService.FinalizeTransaction FAILED");
		}
		
		return notificationIds;
	}

	
	//&***************************************** Web payments **********************************
	private void setupWebPayments(){
		mWebPaymentRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openWebPayments();
			}
		});
	}
	private void disabledWebPayments(){
		mWebPaymentRow.setVisibility(View.GONE);
	}
	
	private void openWebPayments(){
		// Web top-up is handled entirely by the TopUpPopUp activity.
		startActivity(new Intent(this, TopUpPopUp.class));
	}
	
	/**
	 * In-app payments need a registered SIP session; without one a dialog is shown and no payment
	 * provider is created, which leaves mPaymentProvider null for the lifecycle methods.
	 */
	private void setupInAppPayments(){
		if (VippieApplication.getSipManager().isRegistered() == false){
			showDialog(DIALOG_SIP_NOT_REGISTERED);
			return;
		}else{
			mPaymentProvider = FeaturesManager.getInstance().getPaymentsProvider(this);
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
			// The observer is registered before the support check, so onPaymentSupported can load
			// the amounts or show the not-supported dialog.
			mPaymentProvider.setAction(PaymentsProvider.PaymentAction.RECHARGE);

			if (!mPaymentProvider.isPaymentsSupported()) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
				return;
			}
		}
	}
	private void setupGetMoreBonus(){
		mGetMoreRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openGetMoreWebsite(mContext);
				
			}
		});
	}
	
	/**
	 * Static so it can be started from any context, not only this activity.
	 */
	public static void openGetMoreWebsite(Context context){
		Intent i = new Intent(context, BonusGetActivity.class);
		context.startActivity(i);
	}
	
	private void initLayoutWidgets(){
		mTopbar=findViewById(R.id.top_bar);
		// The top bar is always hidden on this screen.
		mTopbar.setVisibility(View.GONE);
		
		mRechargeList = (LinearListView) findViewById(R.id.recharge_list);
		mRechargeList.setVisibility(View.VISIBLE);
	
		mWebPaymentRow=(TextView) findViewById(R.id.row_web_payments);
		mWebPaymentRow.setVisibility(View.VISIBLE);
		mGetMoreRow=(TextView)findViewById(R.id.row_get_more);
		
		mBonusSection  = (LinearLayout) findViewById(R.id.bonus_section);
		mBonusItemsSection = (LinearLayout) findViewById(R.id.bonus_items_section);
		
		mBonusEmpty = (TextView) findViewById(R.id.bonus_empty_text);
		
		mBalanceText = (TextView) findViewById(R.id.recharge_balance);
		
		mBalanceHandler = VippieApplication.getFeaturesManager()
				.getBalanceHandler();
		if (mBalanceHandler != null) {
			// The listener is registered before the cached balance is shown, so a later update
			// replaces the cached value.
			mBalanceHandler.registerListener(mBalanceListener);

			Balance balance = mBalanceHandler.getCurrentBalance();
			if (balance != null) {
				// Shows the last known balance at once, if one is cached.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance.getFormatedBalance()));
			}
		}
		
		// Queued after the cached value, so a fresh check is always requested once the handler
		// runs.
		mHandler.sendEmptyMessage(MSG_GET_BALANCE);
		
		mPlans = (LinearLayout) findViewById(R.id.row_plans);
		mNumbers = (LinearLayout) findViewById(R.id.row_numbers);
		mRates = (LinearLayout) findViewById(R.id.row_rates);
		mTransfer = (LinearLayout) findViewById(R.id.row_transfer);
		mMobileTopUp = (LinearLayout) findViewById(R.id.row_mobile_topup);
		mOffers = (TextView) findViewById(R.id.offers);
		
		setupNumbersRow();
		setupPlansRow();
		setupRatesRow();
		setupTransfer();
		setupMobileTopUp();
		setupOffersLabel();

		
	}

	private void checkBonus() {
		
		// Hides the bonus section on each resume, so rows built by setupBonus stay hidden.
		mBonusSection.setVisibility(View.GONE);
		
	}

	@Override
	public void onResume(){
		super.onResume();
		checkBonus();
	}
	
	private void setupOffersLabel(){
		mOffers.setVisibility(View.VISIBLE);
	}
	
	private void setupPlansRow() {
		mPlans.setVisibility(View.VISIBLE);
		mPlans.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(mContext, PlansFragmentActivity.class);
				startActivity(i);
			}
		});
	}
	/**
	 * Numbers, transfer and mobile top-up rows are always hidden; plans, rates and offers stay
	 * visible.
	 */
	private void setupNumbersRow(){
		mNumbers.setVisibility(View.GONE);
		
	}
	private void setupRatesRow(){
		mRates.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), RatesActivity.class));
			}
		});
	}
	private void setupTransfer(){
		mTransfer.setVisibility(View.GONE);
		
		
	}
	private void setupMobileTopUp(){
		mMobileTopUp.setVisibility(View.GONE);
	}
	
	
	
	/**
	 * Resolves the tapped amount to a product id that depends on the currency of the current
	 * balance; it returns silently when no adapter, item or cached balance is available.
	 */
	private void requestPurchaseOnItemClick(int position) {
		ChargeAmountsAdapter adap = (ChargeAmountsAdapter)mRechargeList.getAdapter();
		if (adap == null) return;
		
		RechargeAmount amount = adap.getItem(position);
		
		if(amount == null) return;
		
		Balance balance = mBalanceHandler.getCurrentBalance();
		
		if (balance == null) return;
		
		Log.d("AccountFragmentActivity Purchase id: " + String.valueOf(amount.getProductId(balance.getCurrencyCode())));
	
		
		mPay.buyItem(amount.getProductId(balance.getCurrencyCode()));
	}
	
	

	@Override
	public void onStart() {
		super.onStart();
		
		// The provider exists only when setupInAppPayments created it, so the observer is
		// re-registered only in that case.
		if (mPaymentProvider != null) {
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
		}
		
	}
	
	@Override
	public void onStop() {
		super.onStop();

		if (mPaymentProvider != null) {		
			mPaymentProvider.unregisterObserver();
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		
		// The listener is removed before the field is cleared so the balance handler stops calling
		// back into this destroyed activity.
		if(mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}

		if (mPaymentProvider != null) { 
			mPaymentProvider.close();
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			return createDialog(
					getString(R.string.billing_cannot_connect_title),
					getString(R.string.billing_cannot_connect_message, mAccountType));
			
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			return createDialog(
					getString(R.string.billing_not_supported_title),
					getString(R.string.billing_not_supported_message));
		case DIALOG_SIP_NOT_REGISTERED:
			return createDialog(
					getString(R.string.billing_not_supported_title),
					getString(R.string.regstate_default_error));
		}
		
		return null;
	}

	private Dialog createDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (title != null) {
			builder.setTitle(title);
		}
		
		builder.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Every dialog closes the screen when confirmed, because each one reports a state
				// in which recharging cannot go on.
				finish();
			}
		});

	
		return builder.create();
	}

	
	
	/**
	 * Receives payment provider events; supported payments trigger a fresh load of recharge
	 * amounts, while purchase responses are only logged.
	 */
	class RechargePaymentsObserver implements PaymentsObserver {

		private RechargePaymentsObserver() {
		}

		@Override
		public void onPaymentSupported(boolean supported) {
			if (supported) {
				new GetRechargeAmountListSoapRequest(AccountFragmentActivity.this, true).execute();
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
			
		}

		@Override
		public void onPurchaseResponse(ConstantsUtils.PurchaseState pState) {
			Log.d(String.format("RechargeActivity: Purchase finished with state: %s", pState.name() ));

		}
		
	}
	
	
	/**
	 * The SOAP action is created once in the constructor, so getRequest and the response parser
	 * both use the same instance.
	 */
	class GetRechargeAmountListSoapRequest extends SoapRequestAsyncTask {

		private SoapAction action;

		public GetRechargeAmountListSoapRequest(Context context, boolean showProgressDialog) {
			super(context, showProgressDialog);
			action = new SoapAction.ChargeAmountsSoapAction();
		}
		
		@Override
		public void onResponseResult(SoapActionResponse result) {
			if (result.getStatus() == SoapActionResponse.RESPONSE_CODE_OK) {
				// The action's parser returns the recharge amounts, which this code casts to a
				// RechargeAmount array.
				RechargeAmount[] rechargeAmountList = (RechargeAmount[]) action.parseResponse(result.getResponse());
				
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: OK : %s", Arrays.toString(rechargeAmountList)));
				// Replacing the adapter redraws the list; a failed response leaves the previous
				// list in place.
				mRechargeList.setAdapter(new ChargeAmountsAdapter(AccountFragmentActivity.this, R.layout.recharge_list_row, rechargeAmountList));
			} else {
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: FAILED"));
			}
		}

		@Override
		public SoapAction getRequest() {
			return action;
		}
	}
	
	/**
	 * Keeps its own reference to the array so getView can read items directly by position.
	 */
	class ChargeAmountsAdapter extends ArrayAdapter<RechargeAmount> {

		private final RechargeAmount[] mAmountsArray;
		private static final int VALUE_BG_IMAGES_AMOUNT = 5;

		public ChargeAmountsAdapter(Context context, int resource, RechargeAmount[] objects) {
			super(context, resource, objects);
			mAmountsArray = objects;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are reused when the list supplies one; the click listener is set again below,
			// so a reused row always buys the item at its current position.
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.recharge_list_row, null);
			}
			if (mAmountsArray == null) {
				return row;
			}
			
			RechargeAmount rechargeAmount = mAmountsArray[position]; 
			if (rechargeAmount != null) {
				TextView rowDesc = (TextView) row.findViewById(R.id.recharge_row_desc);
				TextView rowValue = (TextView) row.findViewById(R.id.recharge_row_value);
				ImageView rowImage = (ImageView) row.findViewById(R.id.row_value_bg);
				
				// An amount wins over a description; rows with neither show empty text.
				if (rechargeAmount.getAmount() != null) {
					rowDesc.setText(getContext().getText(R.string.recharge_entry_text));
					rowValue.setText(Money.getFormatedValueCurrency(VALUE_WITH_CURR.format(rechargeAmount.getAmount())));
					rowImage.setImageDrawable(getValueBgForPosition(position));
				} else if (rechargeAmount.getDescription() != null) {
					rowDesc.setText(rechargeAmount.getDescription());
					rowValue.setText("");
				} else {
					rowDesc.setText("");
					rowValue.setText("");;
				}
				
			}
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					requestPurchaseOnItemClick(position);
					
				}
			});
			return row;
		}

		public Drawable getValueBgForPosition(int position) {
			// The background cycles through five images by position, for example position 7 gives
			// 7 % 5 = 2, which selects buy2.
			switch(position % VALUE_BG_IMAGES_AMOUNT) {
			case 0: return getContext().getResources().getDrawable(R.drawable.buy);
			case 1: return getContext().getResources().getDrawable(R.drawable.buy1);
			case 2: return getContext().getResources().getDrawable(R.drawable.buy2);
			case 3: return getContext().getResources().getDrawable(R.drawable.buy3);
			case 4: return getContext().getResources().getDrawable(R.drawable.buy4);
			default: return getContext().getResources().getDrawable(R.drawable.buy);
			}
		}
	}

	/**
	 * Like GetTransactionIdTask, it is run through runInSyncMode, so its asynchronous callback is
	 * empty.
	 */
	class FinalizeTransactionTask extends HttpRequestAsyncTask {
		private HttpAction mAction;
		
		public FinalizeTransactionTask(Context context) {
			super(context);
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {

		}
	};
	
	@Override
	public String getName() {
		return getString(R.string.account_title);
	}
	
	/**
	 * Fixed flags that choose the payment branch in onCreate.
	 */
	private boolean webPaymentsEnabled(){
		return true;
	}
	private boolean webPaymentsDisabled(){
		return false;
	}
	private boolean inAppPaymentsEnabled(){
		return false;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent calledIntent) {
		
		// 1001 is the request code used when the buy intent was launched in BuyItemAsyncTask.
		if (requestCode == 1001) {
			String purchaseData = calledIntent.getStringExtra("INAPP_PURCHASE_DATA");
			final String  dataSignature= calledIntent.getStringExtra("INAPP_DATA_SIGNATURE");
			
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String token = jo.getString("purchaseToken");
					final String signedData = calledIntent.getStringExtra("INAPP_PURCHASE_DATA");
					// Finalization blocks on HTTP, so it runs on its own thread; the token is
					// consumed at the same time without waiting for the server.
					new Thread(new Runnable() {
						public void run() {
							finalizeTransactionOnRemoteServer(signedData, dataSignature);
						}					
					}).start();
					mPay.consumePurchase(token);
				
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onPause() {
		// The billing service is unbound only when the activity is really finishing, not on an
		// ordinary pause.
		if (isFinishing()){
			if (mPay != null) {
				try {
					mPay.unbind();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		super.onPause();
	}
	
}
