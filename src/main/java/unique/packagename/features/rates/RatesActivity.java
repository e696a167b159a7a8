/*
 * Shows call and SMS rates for a country picked from a spinner. onCreate finds the widgets, fills
 * the spinner and preselects the user's stored country, hides the empty rate headings, and creates
 * a RatesProvider with a callback. Each spinner selection pulls the dialing code out of the item
 * text and asks the provider for rates. The provider fetches them on a worker thread, and its
 * callback posts the result through mHandler to the UI thread. There handleRates refills both
 * lists and updates the headings.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.util.Locale;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.recharge.CountryAdapter;
import unique.packagename.widget.LinearListView;

public class RatesActivity extends VippieActionBarActivity {

	/**
	 * Created with the activity on its main thread, so posted runnables run on the UI thread,
	 * where adapters and views may be touched.
	 */
	private Handler mHandler = new Handler();
	private static final boolean AUTO_LOAD = true;
	/**
	 * Set by the spinner listener; getChosenCountryPrefix reads the item at this position.
	 */
	private int mCurrentPosition = 0;
	private String mCurrentCC = "";
	private TextView mCallRatesLabel;
	private TextView mSmsRatesLabel;
	private LinearListView mCallRates;
	private LinearListView mSmsRates;
	private ProgressBar mCountriesProgress;
	private CountryAdapter mCountriesAdapter;
	private Spinner mCountriesSpinner;
	private Context mContext;
	private RatesListAdapter mCallRatesAdapter;
	private RatesListAdapter mSmsRatesAdapter;
	/**
	 * Cleared after the first rates arrive and read only in the AUTO_LOAD test of the spinner
	 * listener.
	 */
	private boolean firstStart = true;
	private RatesProvider mRatesProvider;

	@Override
	public String getName() {
		return getString(R.string.account_rates);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rates_activity);
		mContext = RatesActivity.this;
		initRatesWidets();
		setupRatesLabels();
		setupRatesProvider();
	}

	private void initRatesWidets() {
		mCallRatesLabel = (TextView) findViewById(R.id.rates_call_rates);
		mSmsRatesLabel = (TextView) findViewById(R.id.rates_sms_rates);
		mCountriesSpinner = (Spinner) findViewById(R.id.rates_country_spiner);
		mCallRates = (LinearListView) findViewById(R.id.rates_cr);
		mSmsRates = (LinearListView) findViewById(R.id.rates_sr);
		mCountriesAdapter = new CountryAdapter(this);

		mCountriesSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						Log.e("RechargeActivity: on spiner item"
								+ String.valueOf(position));
						mCurrentPosition = position;
						mCurrentCC = getChosenCountryPrefix();
						// AUTO_LOAD is true, so the first test always holds and every selection
						// triggers a fetch.
						if (AUTO_LOAD || (!AUTO_LOAD && !firstStart)) {
							getRates(mCurrentCC);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
						// With nothing selected, the state falls back to the first item and an
						// empty code.
						mCurrentPosition = 0;
						mCurrentCC = "";
					}
				});
		mCountriesSpinner.setAdapter(mCountriesAdapter);
		// This must follow setAdapter, because findCountryPosByIso searches the adapter's items.
		setCurrentCountry();
		mCountriesProgress = (ProgressBar) findViewById(R.id.rates_country_progress);
		mCallRatesAdapter = new RatesListAdapter(this);
		mCallRates.setAdapter(mCallRatesAdapter);
		mSmsRatesAdapter = new RatesListAdapter(this);
		mSmsRates.setAdapter(mSmsRatesAdapter);
	}

	/**
	 * An adapter whose entries were never set reports a count of 0. So both headings start hidden
	 * in onCreate and show only once rows arrive.
	 */
	private void setupRatesLabels() {
		if (mCallRatesAdapter.isEmpty()) {
			mCallRatesLabel.setVisibility(View.GONE);
		} else {
			mCallRatesLabel.setVisibility(View.VISIBLE);
		}
		if (mSmsRatesAdapter.isEmpty()) {
			mSmsRatesLabel.setVisibility(View.GONE);
		} else {
			mSmsRatesLabel.setVisibility(View.VISIBLE);
		}
	}

	private void handleRates(RateEntries entries) {
		// The adapters keep the lists from entries directly, so a later RateEntries replaces them
		// on the next call.
		mCallRatesAdapter.setEntries(entries.getCallRatesList());
		mCallRatesAdapter.notifyDataSetChanged();
		mSmsRatesAdapter.setEntries(entries.getSmsRatesList());
		mSmsRatesAdapter.notifyDataSetChanged();
		setupRatesLabels();
		firstStart = false;
	}

	private void setupRatesProvider() {
		final IRatesProvider provider = new IRatesProvider() {

			@Override
			public void onRates(final RateEntries entries) {
				// onRates is called on RatesProvider's worker thread, so the work is moved to the
				// UI thread before any adapter is changed.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						handleRates(entries);
					}
				});
			}

			@Override
			public void onIsoListReady(final Set<String> isoSet) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {		
					}
				});
			}
		};

		mRatesProvider = new RatesProvider(this);
		mRatesProvider.setRatesProvider(provider);
	}

	private void getRates(String cc) {
		// This guards against a selection reported before setupRatesProvider has assigned the
		// provider.
		if (mRatesProvider != null) {
			mRatesProvider.provideCountryRates(cc);
		}
	}

	/**
	 * Pulls the dialing code out of the item text, for example "Poland (+48) [PL]" gives "48". The
	 * first item, which names no country, gives "".
	 */
	private String getChosenCountryPrefix() {
		String countryName = mCountriesAdapter.getItem(mCurrentPosition)
				.toString();
		if (countryName.indexOf("(+") < 0) {
			return "";
		}
		int startIdx = countryName.indexOf("(+") + 2;
		// The search for ")" starts after "(+", so a parenthesis earlier in the name cannot cut
		// the code short.
		int endIdx = countryName.indexOf(")", startIdx);
		return countryName.substring(startIdx, endIdx);
	}

	private void setCurrentCountry() {
		String currentCountry = VippieApplication.getSettings().getCoutryIso();
		int pos = findCountryPosByIso(currentCountry);
		mCountriesSpinner.setSelection(pos, true);
	}

	protected int findCountryPosByIso(String currentCountry) {
		// The ISO code is upper-cased with Locale.ROOT and wrapped in brackets. For example "pl"
		// becomes "[PL]" and matches "Poland (+48) [PL]". Both an empty code and no match give
		// position 0.
		if (!currentCountry.equals("")) {
			for (int i = 0; i < mCountriesAdapter.getCount(); i++) {
				if (mCountriesAdapter.getItem(i).toString().contains("[" + currentCountry.toUpperCase(Locale.ROOT) + "]")) {
					return i;
				}
			}
		} else {
			return 0;
		}
		return 0;
	}
}
