/*
 * Holds the call and SMS rates of one response as two lists that RatesProvider fills. The getters
 * return the live lists, not copies.
 */
package unique.packagename.features.rates;

import java.util.ArrayList;

public class RateEntries {
	ArrayList<RateEntry> mCallRates = new ArrayList<RateEntry>();
	ArrayList<RateEntry> mSmsRates = new ArrayList<RateEntry>();

	public void addCallRateEntry(RateEntry ce){
		mCallRates.add(ce);
	}
	
	public void addSmsRateEntry(RateEntry se){
		mSmsRates.add(se);
	}
	
	public ArrayList<RateEntry> getCallRatesList(){
		return mCallRates;
	}
	
	public ArrayList<RateEntry> getSmsRatesList(){
		return mSmsRates;
	}
}
