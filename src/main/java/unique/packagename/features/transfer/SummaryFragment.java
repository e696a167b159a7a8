/*
 * Shows a read-only summary of a top-up: the target number and the selected product's source and
 * destination amounts, all read from the hosting MobileTopUpActivity when the view is created.
 * This step sends no HTTP request, so getAction returns null.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.http.HttpAction;

public class SummaryFragment extends TransferFragment {

	private TextView mNumber, mSrcAmount, mDestAmount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = setLayout(inflater, container);
		// The cast requires a MobileTopUpActivity host, and a product must already be selected
		// because its formatted amounts are read without a null check.
		MobileTopUpActivity ma = (MobileTopUpActivity) getActivity();
		String number = ma.getNumber();
		TransferProduct selectedProduct = ma.getSelectedProduct();


		mNumber = (TextView) root.findViewById(R.id.summary_number);
		mNumber.setText(number);
		
		mSrcAmount = (TextView) root.findViewById(R.id.summary_src_amount);
		mSrcAmount.setText(selectedProduct.getSrcAmountFormatted());
		
		mDestAmount = (TextView) root.findViewById(R.id.summary_dest_amount);
		mDestAmount.setText(selectedProduct.getDestAmountFormatted());
		
		return root;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.transfer_summary;
	}

	@Override
	public HttpAction getAction() {
		// The summary step has no request of its own.
		return null;
	}

	@Override
	public String getName(Context context) {
		return null;
	}
}
