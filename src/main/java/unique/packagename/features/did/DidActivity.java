/*
 * Drives the number purchase screen from DidOfferProvider's callbacks. onCreate asks for offers,
 * and onCountryList fills the country and period spinners. Choosing a country fills the periods,
 * and choosing a period starts an area fetch whose reply in onAreaList fills the area spinner and
 * enables buying. Provider callbacks arrive on the provider's threads, so each one posts its work
 * with runOnUiThread, and the selected offer, pending area offer and request count are changed
 * only there. mSelectedOffer and mAreaRequestOffer together keep at most one area fetch running.
 */
package unique.packagename.features.did;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;

/**
 * Buys a phone number: pick a country, a billing period and an area from the server's offers,
 * then buy. Ends with RESULT_OK once a number is bought, so the numbers list can reload.
 */
public class DidActivity extends VippieActionBarActivity implements IDidOfferProvider {

  private DidOfferProvider mOfferProvider;

  private Spinner mCountrySpinner;
  private Spinner mPeriodSpinner;
  private Spinner mAreaSpinner;
  private Button mBuyButton;
  private ProgressBar mProgress;
  private TextView mInfo;

  private CountryAdapter mCountryAdapter;
  private PeriodAdapter mPeriodAdapter;
  private CountryOffer mSelectedOffer;

  /**
   * Offer whose areas are being fetched; one fetch runs at a time, so a reply belongs to it. Every
   * fetch ends in onAreaList, with an empty list when it failed.
   */
  private CountryOffer mAreaRequestOffer;

  /**
   * Requests running on the provider's threads; the progress bar shows while any is open.
   */
  private int mRunningRequests;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.did_activity);

    mCountrySpinner = (Spinner) findViewById(R.id.did_country_spinner);
    mPeriodSpinner = (Spinner) findViewById(R.id.did_period_spinner);
    mAreaSpinner = (Spinner) findViewById(R.id.did_area_spinner);
    mBuyButton = (Button) findViewById(R.id.did_buy_button);
    mProgress = (ProgressBar) findViewById(R.id.did_progress);
    mInfo = (TextView) findViewById(R.id.did_info);

    // The button stays off until a non-empty area list arrives for the selected offer.
    mBuyButton.setEnabled(false);
    mBuyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        buySelectedNumber();
      }
    });

    mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // mCountryAdapter is set in onCountryList just before it is attached, so a selection can
        // never come before it exists.
        onCountrySelected((String) mCountryAdapter.getItem(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        mBuyButton.setEnabled(false);
      }
    });

    mPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        onOfferSelected((CountryOffer) mPeriodAdapter.getItem(position));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        mBuyButton.setEnabled(false);
      }
    });

    // The activity is passed as both constructor arguments. The countries requested here come back
    // through onCountryList.
    mOfferProvider = new DidOfferProvider(this, this);
    mOfferProvider.getOffers();
  }

  private void onCountrySelected(String iso) {
    // This is cleared first so that onOfferSelected never mistakes the period picked below for the
    // one already chosen and skips it.
    mSelectedOffer = null;
    mPeriodAdapter.setIso(iso);
    mPeriodAdapter.notifyDataSetChanged();
    mAreaSpinner.setAdapter(null);
    mBuyButton.setEnabled(false);
    // A country with no offers leaves buying off and fetches nothing.
    if (mPeriodAdapter.getCount() > 0) {
      mPeriodSpinner.setSelection(0);
      onOfferSelected((CountryOffer) mPeriodAdapter.getItem(0));
    }
  }

  /**
   * Areas are fetched for the chosen offer; buying waits until they arrive. The spinner also
   * reports the offer picked in onCountrySelected, which is fetched only once.
   */
  private void onOfferSelected(CountryOffer offer) {
    // The check compares references. A country change clears mSelectedOffer, so the same period
    // object is fetched again after that.
    if (offer == mSelectedOffer) {
      return;
    }
    mSelectedOffer = offer;
    mAreaSpinner.setAdapter(null);
    mBuyButton.setEnabled(false);
    // While a fetch is pending, no second one starts; onAreaList sees the reply is for an older
    // offer and then fetches for mSelectedOffer. Example: pick 1 month, then 3 months before the
    // reply comes; the 1-month reply is dropped and 3 months is fetched.
    if (mAreaRequestOffer == null) {
      mAreaRequestOffer = offer;
      mOfferProvider.getAreas(offer);
    }
  }

  private void buySelectedNumber() {
    // Both values are read from the spinners, so the buy uses what is on screen.
    Object offer = mPeriodSpinner.getSelectedItem();
    Object area = mAreaSpinner.getSelectedItem();
    if (offer == null || area == null) {
      return;
    }
    // The button stays off while the buy runs. onRequestEnd turns it back on if an area is still
    // selected.
    mBuyButton.setEnabled(false);
    mOfferProvider.buyNumber((CountryOffer) offer, (AreaOffer) area);
  }

  @Override
  public void onCountryList(final TreeMap<String, CountryOffer[]> map) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // An empty reply shows the no-offers text and leaves the spinners without adapters, so
        // nothing can be bought.
        if (map.isEmpty()) {
          mInfo.setText(R.string.did_no_offers);
          mInfo.setVisibility(View.VISIBLE);
          return;
        }
        mInfo.setVisibility(View.GONE);
        // Both adapters share the same map. The period spinner gets its adapter before the country
        // spinner, whose adapter starts the first selection.
        mCountryAdapter = new CountryAdapter(DidActivity.this, map);
        mPeriodAdapter = new PeriodAdapter(DidActivity.this, map);
        mPeriodSpinner.setAdapter(mPeriodAdapter);
        mCountrySpinner.setAdapter(mCountryAdapter);
      }
    });
  }

  @Override
  public void onAreaList(final ArrayList<AreaOffer> list) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The pending marker is cleared before the check so that a re-request below can set it
        // again.
        CountryOffer requested = mAreaRequestOffer;
        mAreaRequestOffer = null;
        // A stale reply is dropped and the current offer is fetched instead; with no offer
        // selected, nothing is fetched.
        if (requested != mSelectedOffer) {
          if (mSelectedOffer != null) {
            mAreaRequestOffer = mSelectedOffer;
            mOfferProvider.getAreas(mSelectedOffer);
          }
          return;
        }
        ArrayAdapter<AreaOffer> adapter = new ArrayAdapter<AreaOffer>(DidActivity.this,
            android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAreaSpinner.setAdapter(adapter);
        // An empty list, which is also what a failed fetch delivers, keeps buying off.
        mBuyButton.setEnabled(!list.isEmpty());
      }
    });
  }

  /**
   * The bought number is charged to the balance, so the balance is looked up again.
   */
  @Override
  public void onBuyResponse(final DidNumber number) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(DidActivity.this, getString(R.string.did_bought, number.number), Toast.LENGTH_LONG).show();
        IBalanceHandler balanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
        if (balanceHandler != null) {
          balanceHandler.check(DidActivity.this, IBalanceHandler.OnAction.REFRESH);
        }
        // RESULT_OK tells the caller that a number was bought.
        setResult(RESULT_OK);
        finish();
      }
    });
  }

  @Override
  public void onBuyErrorNoFounds() {
    showMessage(R.string.did_no_funds);
  }

  @Override
  public void onBuyErrorUnknown() {
    showMessage(R.string.did_buy_error);
  }

  @Override
  public void onCommunicationError() {
    showMessage(R.string.http_connection_failed);
  }

  /**
   * This screen asks only for offers, areas and buying; the numbers list and removal belong to
   * UserDidNumberActivity.
   */
  @Override
  public void onNumbersList(ArrayList<DidNumber> list) {
    Log.w("DidActivity: numbers list not requested here, " + list.size() + " numbers ignored");
  }

  @Override
  public void onRemoveResponse(String json) {
    Log.w("DidActivity: remove response not requested here: " + json);
  }

  @Override
  public void onRequestStart() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Counting lets overlapping requests keep the bar visible until the last one ends.
        mRunningRequests++;
        mProgress.setVisibility(View.VISIBLE);
      }
    });
  }

  @Override
  public void onRequestEnd() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mRunningRequests--;
        // The count is clamped at zero so that an unmatched end cannot later hide the bar while
        // another request is still open.
        if (mRunningRequests <= 0) {
          mRunningRequests = 0;
          mProgress.setVisibility(View.GONE);
        }
        // A failed buy leaves the same choice open for another try.
        if (mAreaSpinner.getSelectedItem() != null) {
          mBuyButton.setEnabled(true);
        }
      }
    });
  }

  /**
   * Error callbacks can come from the provider's threads, so the toast is posted to the UI thread.
   */
  private void showMessage(final int resId) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(DidActivity.this, resId, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public String getName() {
    return getString(R.string.did_title);
  }
}
