/*
 * Adapts a list of RateEntry values for a list view, with one row per entry showing its country
 * and rate.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import unique.packagename.R;

public class RatesListAdapter  extends BaseAdapter{
	/**
	 * This stays null until setEntries is called. getCount then reports 0, so getItem and getView
	 * are not asked for rows.
	 */
	private ArrayList<RateEntry> mEntries;
	private LayoutInflater mLayoutInflater; // need this for inflating the XML

	public RatesListAdapter (Context ctx){
		this.mLayoutInflater = LayoutInflater.from(ctx); 
	}
	public void setEntries(ArrayList<RateEntry> entries){
		// The list is kept by reference. The caller must call notifyDataSetChanged afterwards, as
		// handleRates does.
		this.mEntries = entries;
	}
	@Override
	public int getCount() {
		if (this.mEntries!=null) return this.mEntries.size();
		else return 0;
	}

	@Override
	public Object getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = mLayoutInflater.inflate(R.layout.rates_list_row, null);
		TextView country = (TextView) vi.findViewById(R.id.rate_row_country);
		TextView rate = (TextView) vi.findViewById(R.id.rate_row_rate);
		country.setText(mEntries.get(position).getCountry());
		rate.setText(mEntries.get(position).getRate());
		return vi;
	}


}
