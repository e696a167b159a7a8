/*
 * Shows the chosen number and the selected product's source and destination amounts. On Confirm it
 * sends the transfer request off the main thread and hands the result to
 * MobileTopUpActivity.returnResponse. It reads all its state from the hosting MobileTopUpActivity,
 * so it works only there and only after a product has been selected. Back returns to amount
 * selection.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.http.HttpTransferDo;
import unique.packagename.http.IHttpAction;

public class ConfirmDetailsFragment extends TransferFragment {
	@Override
	public IHttpAction getAction() {
		return null;
	}
    
	@Override
	protected int getLayoutID() {
		return R.layout.confirm_details_summary;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = setLayout(inflater, container);
		final MobileTopUpActivity activity = (MobileTopUpActivity) getActivity();
		
		String number = activity.getNumber();
		TransferProduct selectedProduct = activity.getSelectedProduct();
		
		((TextView) view.findViewById(R.id.summary_number)).setText(number);
		((TextView) view.findViewById(R.id.summary_src_amount)).setText(selectedProduct.getSrcAmountFormatted());
		((TextView) view.findViewById(R.id.summary_dest_amount)).setText(selectedProduct.getDestAmountFormatted());
		
		view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Disabled while the request runs, so a second tap cannot send a second transfer.
				v.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// countryName and operatorId come from the lookup result the activity
						// saved when the number was checked; optString gives an empty string for
						// an absent key.
						JSONObject response = activity.getResponse();
						TransferProduct selectedProduct = activity.getSelectedProduct();
						
						// HttpRequestTask.execute returns the response directly, so it waits on
						// this worker thread rather than on the main thread.
						final HttpActionResponse rsp = HttpRequestTask.execute(activity, 
								new HttpTransferDo(activity.getNumber(), response.optString("countryName"), 
										response.optString("operatorId"), selectedProduct.id));
						
						// If the fragment has been detached by the time the request ends,
						// getActivity() returns null, so the captured activity takes the result
						// unless it is going away.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A failed transfer can be confirmed again.
								v.setEnabled(true);
								// Delivery is skipped when the activity is finishing or has saved
								// its state, because returnResponse commits a fragment
								// replacement, and committing after state is saved throws
								// IllegalStateException.
								if (!activity.isFinishing() && !activity.getSupportFragmentManager().isStateSaved()) {
									activity.returnResponse(rsp);
								}
							}
						});
					}
				}).start();
			}
		});
		
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh SelectAmountFragment is built, so the list opens with no row checked,
				// though the activity still holds the earlier selected product.
				activity.showFragment(new SelectAmountFragment());
			}
		});
		
		return view;
	}

	@Override
	public String getName(Context context) {
		return null;
	}
}
