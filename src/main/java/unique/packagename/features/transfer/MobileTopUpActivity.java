/*
 * Runs the mobile top-up flow as a series of fragments in one container, starting with
 * SelectNumberFragment and going on through amount choice and confirmation to a summary. It holds
 * the state the fragments share (looked-up number, operator data, product list and selected
 * product), and the fragments read it through the getters. executeAction sends the current
 * fragment's request behind a progress dialog; after a number lookup it fills that state and moves
 * to amount selection. returnResponse handles the transfer result sent by the confirm screen.
 */
package unique.packagename.features.transfer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;

public class MobileTopUpActivity extends VippieActionBarActivity {	
	private FragmentManager mFragmentManager;
	private static final int mContainerId = R.id.transfer_fragment_placeholder;
	/**
	 * The current fragment decides how executeAction parses a response, so it must be changed only
	 * through showFragment.
	 */
	private TransferFragment mCurrentFragment;
	private String mNumber = "";
	private JSONObject mResponse = null;
	private ArrayList<TransferProduct> mProducts;
	private ProgressDialog mProgress;
	private String mOperatorId = "";
	private TransferProduct mSelectedProduct = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer);
		
		mFragmentManager = getSupportFragmentManager();
		showFragment(new SelectNumberFragment());
	}
	
	@Override
	public void onPause() {
		// Dismissing while finishing keeps the dialog from outliving the activity's window.
		if (isFinishing() && mProgress != null) {
			mProgress.dismiss();
		}
		
		super.onPause();
	}
	
	@Override
	public String getName() {
		return getString(R.string.account_mobile_top_up);
	}
	
	public void showFragment(TransferFragment f) {
		mCurrentFragment = f;
		// No back stack entry is added, so Back leaves the activity rather than stepping back
		// through the flow.
		mFragmentManager.beginTransaction().replace(mContainerId, f).commit();
	}
	
	protected void executeAction() {
		
	    mProgress = new ProgressDialog(this);
	    mProgress.setMessage(getString(R.string.msg_loading));
	    mProgress.show();
	    // The request comes from whichever fragment is current when this is called.
	    final IHttpAction action = mCurrentFragment.getAction();
	    new HttpRequestAsyncTask(this) {
	    	@Override
	    	public void onResponseResult(HttpActionResponse rsp) {
	    		mProgress.dismiss();
	    		Log.d("RESPONSE " + rsp.getStatus());
	    		if (HttpActionResponse.Status.OK.equals(rsp.getStatus())) {
	    			try {
		    			// Only the first result string is parsed; a missing key throws
		    			// JSONException, which is only logged, leaving the screen as it was and
		    			// any fields already set in place.
		    			JSONObject top = new JSONObject(rsp.getResults()[0]);
		    			if (mCurrentFragment instanceof SelectNumberFragment) {
		    				JSONObject json = top.getJSONObject("result");
			    			mNumber = json.getString("phoneNumber");
			    			mOperatorId = json.getString("operatorId");
			    			mProducts = new ArrayList<TransferProduct>();
			    			JSONArray amounts = json.getJSONArray("amounts");
			    			for (int i = 0; i < amounts.length(); ++i) {
			    				// Each amounts entry is read as a string and parsed into its own
			    				// object for TransferProduct.
			    				JSONObject o = new JSONObject(amounts.getString(i));
			    				TransferProduct tp = new TransferProduct(o);
			    				mProducts.add(tp);
			    			}
			    			mResponse = json;
			    			showFragment(new SelectAmountFragment());
		    			} else if (mCurrentFragment instanceof ConfirmDetailsFragment) {
		    				// optBoolean gives false when "result" is absent, so a reply without
		    				// it counts as a failed transfer.
		    				boolean ret = top.optBoolean("result");
		    				if (ret) {
		    					showFragment(new SummaryFragment());
		    				} else {
		    					Toast.makeText(MobileTopUpActivity.this, getString(R.string.summary_failed), Toast.LENGTH_LONG).show();
		    				}
		    			}
	    			} catch (JSONException e) {
	    				Log.e(e);
	    			}
	    		} else {
	    			Toast.makeText(MobileTopUpActivity.this, getString(R.string.transfer_failed), Toast.LENGTH_LONG).show();
	    		}
	    	}
	    }.execute(action);
	}

	public ArrayList<TransferProduct> getProducts() {
		return mProducts;
	}
	
	protected String getNumber() {
		return mNumber;
	}
	
	protected TransferProduct getSelectedProduct() {
		return mSelectedProduct;
	}
	
	protected void setSelectedProduct(TransferProduct product) {
		mSelectedProduct = product;
	}
	
	public JSONObject getResponse() {
		return mResponse;
	}

	public void returnResponse(HttpActionResponse rsp) {
		mProgress.dismiss();
		Log.d("RESPONSE " + rsp.getStatus());
		// Success here rests only on the response status, not on a result field in the body.
		if (HttpActionResponse.Status.OK.equals(rsp.getStatus())) {
			Toast.makeText(MobileTopUpActivity.this, getString(R.string.transfer_succes), Toast.LENGTH_LONG).show();
			showFragment(new SummaryFragment());
		} else {
			Toast.makeText(MobileTopUpActivity.this, getString(R.string.transfer_failed), Toast.LENGTH_LONG).show();
		}
	}
}
