/*
 * Screen for sending part of the user's balance to a contact. Picking a contact through
 * ContactPickerForTransfer stores the normalized user part of the contact's first buddy phone in
 * mLogin and enables the send button. Send parses the typed amount, shows a progress dialog and
 * builds a JSON-RPC 2.0 "BalanceTransfer.Do" request on a background thread, which posts it on a
 * second thread. The parsed reply goes through mHandler back to the UI thread. There the dialog is
 * dismissed and a success or failure toast is shown; on success the balance is refreshed and the
 * activity finishes.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.IOException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.sip.PhoneNumberVippie;

public class TransferActivity extends VippieActionBarActivity {

	/**
	 * Only the first element is read, as the initial mAmount of "1" before any send.
	 */
	private static final int[] 	mAmountArray 				= {1, 5, 10};
	
	private static final int 	REQUEST_CODE_PICK_CONTACT 	= 10001;
	/**
	 * Message code used by handleResponse and matched in mHandler.handleMessage.
	 */
	private static final int 	HANDLE_RESPONSE 								= 0;
	private static final String AMOUNT = "amount";
	private static final String FROM_LOGIN = "fromLogin";
	private static final String TO_LOGIN = "toLogin";
	private static final String PASSWORD = "fromPassword";
	
	private static final String INTERNAL_ERROR = "[-10]";
	private static final String DESTINATION_NOT_SUPPORTED = "[-2]";
	private static final String TRANSFER_TOO_BIG = "[-4]";
	private static final String TRANSFER_OK = "[0]";

	private TextView mContact;
	private String mLogin;
	private String mAmount;
	private LinearLayout mSelect, mSendBtn;
	private EditText mEditTextAmount;
	/**
	 * Set to true only after a picked contact has a buddy phone; enableButton reads it.
	 */
	private boolean isNumberValid = false;
	private ProgressDialog mProgress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_transfer);
		mAmount = String.valueOf(mAmountArray[0]);
		initWidgets();
	}
	
	@Override
	public String getName() {
		return getString(R.string.account_transfer);
	}
	
	private void initWidgets()
	{
		mSelect = (LinearLayout) findViewById(R.id.transfer_select_btn);
		mContact = (TextView) findViewById(R.id.transfer_contact);
		mEditTextAmount = (EditText) findViewById(R.id.transfer_amount_editText);
		mSendBtn = (LinearLayout) findViewById(R.id.transfer_send_btn);
		// Stays disabled until handleContactPicked finds a contact with a buddy phone.
		mSendBtn.setEnabled(false);
		
		mSendBtn.setOnClickListener(new View.OnClickListener()  {

			@Override
			public void onClick(View v) {

				// A click before any contact has been picked does nothing.
				if (mLogin != null) {
					// Empty or non-numeric text is rejected before the progress dialog is shown.
					int amount;
					try {
						amount = Integer.parseInt(mEditTextAmount.getText().toString());
					} catch (NumberFormatException e) {
						showToastMsg(getString(R.string.transfer_error));
						return;
					}
					mProgress = new ProgressDialog(TransferActivity.this);
					mProgress.setTitle(R.string.please_wait);
					mProgress.show();
					// mAmount keeps the parsed value so the success toast appends the number
					// actually sent, for example typed "05" becomes "5".
					mAmount = String.valueOf(amount);
					transfer(String.valueOf(amount));
				}
			}
		});
		
		mSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPickContactActivity();
			}
		});
	}

	@Override
    public void onPause() {
		super.onPause();
		// Dismisses the dialog when the screen is paused; the handler also dismisses it when a
		// response arrives.
		if(mProgress != null)
			mProgress.dismiss();
	}
	
	/**
	 * Start the activity to pick a contact for message.
	 */
	private void startPickContactActivity() {
		Intent intent = getStartPickContactForFreeMsgIntent();
		startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
	}

	public Intent getStartPickContactForFreeMsgIntent() {
		return new Intent(this, ContactPickerForTransfer.class);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
			handleContactPicked(intent);
		}
	}
	
	private void handleContactPicked(Intent intent) {
		// A missing extra yields contact id 0, and the fetched contact is used without a null
		// check.
		Long contactId = intent.getLongExtra("contactId", 0L);
		Contact resultContact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
		if(resultContact.getFirstBuddyPhone() != null){
			mContact.setVisibility(View.VISIBLE);
			// The user part of the buddy phone URI, after normalization, becomes the transfer
			// target sent as targetLogin.
			mLogin =resultContact.getFirstBuddyPhone().getUser();
			mLogin = PhoneNumberVippie.normalizeNumber(mLogin);
			mContact.setText(String.format(getString(R.string.transfer_text_to), mLogin));
			isNumberValid = true;
			enableButton();
		} else {
			mContact.setVisibility(View.GONE);
			Log.w("No uri in activity result!");
		}
	}
	
	private void enableButton()
	{
		if (isNumberValid) {
			mSendBtn.setEnabled(true);
			return;
		}
		mSendBtn.setEnabled(false);
	}

	private void transfer(final String amount) 
	{

		// The outer thread reads settings and builds the request off the UI thread; the HTTP post
		// itself runs on a nested thread.
		new Thread(new Runnable() {

			public void run() {
				Settings settings = VippieApplication.getSettings();
				String fromPass = "";
				String owner = "";
				try {
					fromPass = settings.getPassword();
					owner = settings.getUserName();
				} catch (Exception e) {
					Log.e(e);
				}
				
				// With target "123" and amount 5 this produces
				// {"jsonrpc":"2.0","id":"1","method":"BalanceTransfer.Do","params":{"targetLogin":"123","amount":"5"}},
				// with the amount sent as a string.
				JSONObject object = new JSONObject();
				try {
					object.put("jsonrpc", "2.0");
					object.put("id", "1");
					object.put("method", "BalanceTransfer.Do");
					
					JSONObject param = new JSONObject();
					param.put("targetLogin", mLogin);
					param.put(AMOUNT, amount);
					
					object.put("params", param);
					
				} catch (JSONException e) {
					Log.e(e);
				}
				
				final FastPostHttpUserAuth post = new FastPostHttpUserAuth();
				try {
					final StringEntity entity = new StringEntity(object.toString());
					
					new Thread(new Runnable() {
						
						public void run() {
							String response;
							try {
								// Any exception from the post still sends an empty JSONObject to
								// the handler, so the dialog is dismissed and the failure toast
								// shows the unknown-reason text.
								response = post.requestWithEntity(entity, "");
								handleResponse(convertToJson(response));
							} catch (RuntimeException e) {
								handleResponse(new JSONObject());
								Log.e(e);
							} catch (Exception e) {
								handleResponse(new JSONObject());
								Log.e(e);
							}
						}
					}).start();					
				 
				} catch (Exception e) {
					Log.e("Error transfering balance", e);
				}
			}
		}).start();
		
	}
	
	/**
	 * Returns null for a null or unparseable reply; showResponseInfo then reports the generic
	 * transfer_error reason.
	 */
	private JSONObject convertToJson(String stringResponse) {
		JSONObject response = null;
		if (stringResponse != null) {
			try {

		        response = new JSONObject(stringResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	/**
	 * Created with the no-argument Handler constructor while the activity is built on the main
	 * thread, so handleMessage runs on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) 
		{
			switch(msg.what)
			{
				case HANDLE_RESPONSE:
				{					
					if(mProgress != null)
						mProgress.dismiss();
					
					JSONObject response = (JSONObject) msg.obj;
					showResponseInfo(response);
					break;
				}
			}
		};
	};
	
	/**
	 * Called from the posting thread; it only queues the result so that UI work happens in
	 * mHandler.
	 */
	private void handleResponse(JSONObject result) 
	{
		Message msg = mHandler.obtainMessage(HANDLE_RESPONSE, result);
		mHandler.sendMessage(msg);
	}

	private void showResponseInfo(JSONObject response)
	{
		// Success requires a "result" field that reads as true; anything else, including an empty
		// object, takes the failure branch.
		if(response != null && response.optBoolean("result", false))
		{
			showToastMsg(getString(R.string.transfer_balance_success) + mAmount);
			refreshBalance();
			closeActivity();
		}
		else
		{
			// The failure string is a format with one placeholder. It is filled with error.message
			// when present, with the unknown-reason text when the reply has no message, and with
			// transfer_error when there was no parsable reply.
			String msg = getString(R.string.transfer_balance_failed);
			if (response != null) {
				JSONObject err = response.optJSONObject("error");
				String errorMsg = getString(R.string.transfer_balance_reason_unknown);
				if (err != null) {
					errorMsg = err.optString("message", errorMsg);
				}
				msg = String.format(msg, errorMsg);
			} else {
				msg = String.format(msg, getString(R.string.transfer_error));
			}
			showToastMsg(msg);
		}
	}
	
	public void refreshBalance() {
		IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		// Without a balance handler the refresh is skipped silently.
		if (balanceHandler != null) {
			balanceHandler.check(this, IBalanceHandler.OnAction.REFRESH);
		}
		
	}
	
	protected void closeActivity() {
		finish();
	}
	
	private void showToastMsg(String msg)
	{
		Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
	}

}
