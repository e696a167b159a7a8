/*
 * Lets the user pick one top-up product for the looked-up number from a single-choice list fed by
 * the activity's product list. Confirm stores the pick as the selected product and moves to the
 * confirmation screen, and does nothing until a row is checked.
 */
package unique.packagename.features.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.http.HttpAction;

public class SelectAmountFragment extends TransferFragment {
	private ImageView mFlag;
	private TextView mNumber;
	private ListView mList;
	private Button mConfirm;
    
	@Override
	public HttpAction getAction() {
		return null;
	}
	
    @Override
	protected int getLayoutID() {
		return R.layout.select_amount;
	}
    
    @Override
    public String getName(Context context) {
    	return null;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = setLayout(inflater, container);
		mFlag = (ImageView) view.findViewById(R.id.sel_amnt_flag);
		mNumber = (TextView) view.findViewById(R.id.sel_amnt_number);
		mNumber.setText(((MobileTopUpActivity) getActivity()).getNumber());
		mList = (ListView) view.findViewById(R.id.sel_amnt_list);
		// In single-choice mode the ListView calls setChecked on each AmountsRow, so at most one
		// radio shows as checked.
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		AmountsListAdapter adapter = new AmountsListAdapter(getActivity());
		// The product list must already be filled by executeAction, and it is set before
		// setAdapter because the adapter never notifies changes.
		adapter.setEntries(((MobileTopUpActivity) getActivity()).getProducts());
		mList.setAdapter(adapter);
		mConfirm = (Button) view.findViewById(R.id.sel_amnt_confirm);
		mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobileTopUpActivity activity = ((MobileTopUpActivity) getActivity());
				// Positions match indexes in getProducts because the adapter shows that same list
				// in order; INVALID_POSITION means no row is checked yet.
				int index = mList.getCheckedItemPosition();
				if (ListView.INVALID_POSITION != index) {
					activity.setSelectedProduct(activity.getProducts().get(index));
					activity.showFragment(new ConfirmDetailsFragment());
				}
			}
		});
		
		return view;
	}
}
