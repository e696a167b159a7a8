/*
 * Lets the user type or pick a phone number and turns it into the request for the top-up lookup
 * step. The contacts button opens a picker with request code PICK_NUMBER, and onActivityResult
 * writes the picked number, normalized, back into the text field. Proceed normalizes whatever is
 * in the field, stores it as the body of the fragment's lookup action, and asks the hosting
 * MobileTopUpActivity to execute. getAction returns that same action object, so the body set on
 * click is what its caller sees.
 */
package unique.packagename.features.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvatra.sip.SipUri;

import unique.packagename.R;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.http.HttpTransferLookup;
import unique.packagename.http.IHttpAction;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.StringUtils;

public class SelectNumberFragment extends TransferFragment {

	/**
	 * Request code that onActivityResult checks so only the contact picker's result fills the
	 * number field.
	 */
	protected static final int PICK_NUMBER = 2;
	private EditText 		mNumber;
	private Button 			mSelectNumber, mProceed;
	/**
	 * One lookup action per fragment instance; it is filled by the proceed click and handed out
	 * unchanged by getAction.
	 */
	protected HttpTransferLookup ACTION = new HttpTransferLookup();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = setLayout(inflater, container);

		mNumber = (EditText) root.findViewById(R.id.sel_num_number);
		mSelectNumber = (Button) root.findViewById(R.id.sel_num_contacts);
		mProceed = (Button) root.findViewById(R.id.sel_num_proceed);

		mSelectNumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = ContactPickerActivity.newInstance(getContext(), ContactsFilter.ALL, ContactPickMode.PICK_PHONE_NUMBER, false);
                startActivityForResult(intent, PICK_NUMBER);
			}
		});

		mProceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast requires the hosting activity to be a MobileTopUpActivity.
				MobileTopUpActivity ma = (MobileTopUpActivity) getActivity();
				// Typed text is normalized before use; if that yields null or an empty string, the
				// toast branch runs and no request is made.
				String number = PhoneNumberVippie.normalizeNumber(mNumber.getText().toString(), "");
				if(!StringUtils.isNullOrEmpty(number)){
                    // The request body is a one-element array holding only the normalized number.
                    ACTION.setRequestBody(new String[]{number});
					ma.executeAction();
				}else{
					Toast.makeText(ma, ma.getText(R.string.sel_num_empty), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		return root;
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.select_number;
	}
	
	@Override
	public IHttpAction getAction() {
		return ACTION;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Was the pick activity successful?
		if (resultCode == Activity.RESULT_OK && requestCode == PICK_NUMBER) {
			// The picker returns the number as a SipUri parcelable under "extra_phone"; if it is
			// absent the field keeps its current text.
			SipUri phoneNumber = (SipUri) intent.getExtras().getParcelable("extra_phone");
            if (phoneNumber != null) {
                String selectedNumber = PhoneNumberVippie.normalizeNumber(phoneNumber.getUriString());
				mNumber.setText(selectedNumber);
			}
		}
	}

	@Override
	public String getName(Context context) {
		return null;
	}
}
