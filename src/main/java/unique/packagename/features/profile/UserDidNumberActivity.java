/*
 * On creation it asks DidOfferProvider for the user's numbers. The provider answers through the
 * IDidOfferProvider callbacks, and onNumbersList builds a fresh DidNumbersAdapter for every list
 * it gets. Removing a number and coming back from a successful purchase both request the list
 * again, so the screen shows the latest list from the server. Progress and error callbacks are
 * posted to the UI thread, while the offer and buy callbacks only log, because this screen never
 * starts those requests.
 */
package unique.packagename.features.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.did.AreaOffer;
import unique.packagename.features.did.CountryOffer;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.did.DidNumber;
import unique.packagename.features.did.DidNumbersAdapter;
import unique.packagename.features.did.DidOfferProvider;
import unique.packagename.features.did.IDidAdapterCallback;
import unique.packagename.features.did.IDidOfferProvider;

/**
 * The user's own phone numbers: lists them, removes them in edit mode and opens DidActivity to
 * buy another. Tapping a number ends the screen with RESULT_OK and the number as the result
 * intent's action, which the settings store as the display name shown to others.
 */
public class UserDidNumberActivity extends VippieActionBarActivity implements IDidOfferProvider, IDidAdapterCallback {

	/**
	 * Request code for DidActivity; only a RESULT_OK answer to it triggers a reload.
	 */
	private static final int REQUEST_BUY_NUMBER = 1;

	private DidOfferProvider mOfferProvider;
	private DidNumbersAdapter mAdapter;

	private ListView mNumbersList;
	private TextView mEmpty;
	private ProgressBar mProgress;
	private Button mEditButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_did_number_activity);

		mNumbersList = (ListView) findViewById(R.id.user_did_numbers_list);
		mEmpty = (TextView) findViewById(R.id.user_did_empty);
		mProgress = (ProgressBar) findViewById(R.id.user_did_progress);
		mEditButton = (Button) findViewById(R.id.user_did_edit);
		Button buyButton = (Button) findViewById(R.id.user_did_buy);

		mNumbersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DidNumber number = (DidNumber) mAdapter.getItem(position);
				// Intent(String) sets the action, so the caller reads the chosen number from
				// getAction on the result.
				setResult(RESULT_OK, new Intent(number.number));
				finish();
			}
		});
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(UserDidNumberActivity.this, DidActivity.class), REQUEST_BUY_NUMBER);
			}
		});
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the first list arrives there is no adapter, and the button does nothing.
				if (mAdapter != null) {
					mAdapter.setEditMode(!mAdapter.isInEditMode());
				}
			}
		});

		mOfferProvider = new DidOfferProvider(this, this);
		mOfferProvider.getNumbers();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BUY_NUMBER && resultCode == RESULT_OK) {
			// A cancelled or failed purchase leaves the list as it is.
			mOfferProvider.getNumbers();
		}
	}

	@Override
	public void onNumbersList(final ArrayList<DidNumber> list) {
		// Wrapped in runOnUiThread so the adapter and views change on the main thread, whichever
		// thread the provider calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Edit mode is read from the old adapter before it is replaced, so the toggle
				// survives a reload. It is switched off when the new list is empty, and the edit
				// button is hidden then.
				boolean editMode = mAdapter != null && mAdapter.isInEditMode();
				mAdapter = new DidNumbersAdapter(UserDidNumberActivity.this, list, UserDidNumberActivity.this);
				mAdapter.setEditMode(editMode && !list.isEmpty());
				mNumbersList.setAdapter(mAdapter);
				mEmpty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				mEditButton.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
			}
		});
	}

	/**
	 * A number can go at once or at the end of the period already paid for.
	 */
	@Override
	public void onNumberToDelete(final DidNumber number) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.did_remove_title)
				.setMessage(getString(R.string.did_remove_message, number.number))
				.setPositiveButton(R.string.did_remove_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// true removes the number now, and false removes it at the end of the paid
						// period, matching the two buttons.
						mOfferProvider.removeNumber(number.number, true);
					}
				})
				.setNeutralButton(R.string.did_remove_at_period_end, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mOfferProvider.removeNumber(number.number, false);
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	/**
	 * The reply carries no list, so the numbers are fetched again to show the new state.
	 */
	@Override
	public void onRemoveResponse(String json) {
		Log.d("UserDidNumberActivity: remove response: " + json);
		// Any reply, whatever its content, triggers the reload; the JSON is only logged.
		mOfferProvider.getNumbers();
	}

	@Override
	public void onCommunicationError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a toast is shown; the list and the progress bar are left to the provider's
				// other callbacks.
				Toast.makeText(UserDidNumberActivity.this, R.string.http_connection_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onRequestStart() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shown and hidden by plain visibility, with no count of requests in flight.
				mProgress.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onRequestEnd() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Offers, areas and buying are requested by DidActivity, not here.
	 */
	@Override
	public void onCountryList(TreeMap<String, CountryOffer[]> map) {
		Log.w("UserDidNumberActivity: country offers not requested here");
	}

	@Override
	public void onAreaList(ArrayList<AreaOffer> list) {
		Log.w("UserDidNumberActivity: area offers not requested here");
	}

	@Override
	public void onBuyResponse(DidNumber number) {
		Log.w("UserDidNumberActivity: buy not requested here");
	}

	@Override
	public void onBuyErrorNoFounds() {
		Log.w("UserDidNumberActivity: buy not requested here");
	}

	@Override
	public void onBuyErrorUnknown() {
		Log.w("UserDidNumberActivity: buy not requested here");
	}

	@Override
	public String getName() {
		return getString(R.string.did_my_numbers_title);
	}
}
