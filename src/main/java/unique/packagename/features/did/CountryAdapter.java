/*
 * Adapter for the country spinner. It copies the map's keys once, in the TreeMap's sorted order,
 * so each position maps to an ISO code. Both the closed view and the dropped-down view show that
 * code's country name, taken from CountryUtils first with the platform locale as fallback.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import unique.packagename.R;
import unique.packagename.util.CountryUtils;
import unique.packagename.util.StringUtils;

/**
 * Spinner of the countries that have number offers, keyed by country ISO in the map's sorted
 * order. Each item is the country's ISO code.
 */
public class CountryAdapter extends BaseAdapter {

  protected Context mContext;
  protected TreeMap<String, CountryOffer[]> mMap;
  private ArrayList<String> mIsoList;
  private CountryUtils mCountryUtils;

  public CountryAdapter(Context context, TreeMap<String, CountryOffer[]> map) {
    mContext = context;
    mMap = map;
    // This is a snapshot of the keys. Positions follow the map's sort order, and keys added to the
    // map later are not shown.
    mIsoList = new ArrayList<String>(map.keySet());
    mCountryUtils = new CountryUtils(context);
  }

  @Override
  public int getCount() {
    return mIsoList.size();
  }

  @Override
  public Object getItem(int position) {
    return mIsoList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, which is stable because the list is never reordered after
    // construction.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return getSpinnerView(position, convertView, parent);
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    // A recycled row is reused and only its text is replaced. Inflating with no parent means the
    // layout root's own layout params are not applied.
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_droped, null);
    }
    TextView text = (TextView) convertView.findViewById(R.id.did_spiner_text);
    text.setText(getCountryName((String) getItem(position)));
    return convertView;
  }

  /**
   * Builds the closed spinner view. It is protected so a subclass can give it a different look
   * while getView keeps calling it.
   */
  protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = LayoutInflater.from(mContext).inflate(R.layout.did_spiner_closed, null);
    }
    TextView text = (TextView) convertView.findViewById(R.id.did_spiner_text);
    text.setText(getCountryName((String) getItem(position)));
    return convertView;
  }

  /**
   * Name from the app's country list, e.g. "GB" gives "United Kingdom"; an ISO missing there falls
   * back to the platform's name for it.
   */
  private String getCountryName(String iso) {
    String name = mCountryUtils.getCountryName(iso);
    if (StringUtils.isNullOrEmpty(name)) {
      // An empty language with the ISO code as region gives the default locale's name for that
      // country, e.g. "FR" gives "France" in an English locale.
      name = new Locale("", iso).getDisplayCountry();
    }
    return name;
  }
}
