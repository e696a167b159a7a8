/*
 * Lists the billing periods and prices of one country's offers in a spinner, reusing
 * CountryAdapter's map and context. setIso picks the country. Both the closed view and the
 * dropdown show each offer as its period count followed by " month/" and the formatted cost.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.features.balance.Money;

public class PeriodAdapter extends CountryAdapter {

  public PeriodAdapter(Context context,
      TreeMap<String, CountryOffer[]> map) {
    // The offer array is not looked up here, so the adapter shows nothing until setIso is called.
    super(context, map);
    this.mIso = "-1";
    mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
  }

  public PeriodAdapter(Context context,
      TreeMap<String, CountryOffer[]> map, String iso) {
    super(context, map);
    this.mIso = iso;
    mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
  }
  
  private String mIso;
  private CountryOffer[] mOffers;
  private IBalanceHandler mBalanceHandler;
  
  public void setIso(String iso) {
    this.mIso = iso;
    // An iso missing from the map leaves mOffers null, which getCount turns into an empty list.
    mOffers = mMap.get(mIso);
  }

  @Override
  public Object getItem(int position) {    
    // Only reached for positions below getCount, which is zero while mOffers is null.
    return mOffers[position];
  }
  
  @Override
  public int getCount() {
    if (mOffers == null) {
      return 0;
    }
    return mOffers.length;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return getSpinnerView(position, convertView, parent);
  }
  
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_droped, null);
    }
    
    CountryOffer offer = (CountryOffer) getItem(position);                
    String title = "";
    if(offer != null) {
      // E.g. an offer with periodNumber 3 gives "3 month/" followed by the cost as Money formats
      // it.
      title = offer.periodNumber + " month" + "/" + Money.getFormatedValueCurrency(offer.periodCost);
    }
    
    TextView text = (TextView) convertView.findViewById(R.id.did_spiner_text);
    text.setText(title);    
    return convertView;
  }

  /**
   * Same title as the dropdown but in the closed-spinner layout; getView delegates here.
   */
  @Override
  protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_closed, null);
    }
    
    CountryOffer offer = (CountryOffer) getItem(position);            
    String title = "";
    if(offer != null) {
      title = offer.periodNumber + " month" + "/" + Money.getFormatedValueCurrency(offer.periodCost);
    }
    
    TextView text = (TextView) convertView.findViewById(R.id.did_spiner_text);
    text.setText(title);    
    return convertView;
  }
  
}
