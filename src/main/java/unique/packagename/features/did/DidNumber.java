/*
 * Holds one number the user owns, with its country iso, timestamp and status, built from given
 * values or from one server JSON object keyed by the constants below.
 */
package unique.packagename.features.did;

import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DidNumber {		
  
  public static final String JSON_NUMBER   = "pn";    
  public static final String JSON_CANCEL_NOW   = "cn";       
  public static final String JSON_TIMESTAMP   = "ts";    
  public static final String JSON_DID_STATUS   = "ds";
  
  public static final String STATUS_CANCELED = "c";
  public static final String STATUS_ACTIVE = "a";
  
	public String number = "";
	public String iso = "";
	public String timestamp = "";
  public String didStatus = "";
	
	public DidNumber(String number, String iso, String timestamp, String didStatus) {
		this.number = number;
		this.iso = iso;
		this.timestamp = timestamp;
		this.didStatus = didStatus;
	}
	
	/**
	 * A missing key stops parsing at that point and is only logged, so later fields keep their
	 * empty default and the object is still created.
	 */
	public DidNumber(JSONObject json) {
    try {
      iso = json.getString(CountryOffer.JSON_CO);
      number = json.getString(DidNumber.JSON_NUMBER);
      timestamp = json.getString(DidNumber.JSON_TIMESTAMP);
      didStatus = json.getString(DidNumber.JSON_DID_STATUS);
    } catch (JSONException e) {
      Log.e("Error parsing number from json ", e);
    }	  
	}
	
}
