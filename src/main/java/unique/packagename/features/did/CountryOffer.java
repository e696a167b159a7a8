/*
 * Parses one country offer object from the server reply into public fields. It also formats offers
 * for logging: treemapToString prints a map of ISO code to offer array, the shape CountryAdapter
 * takes, in the map's key order.
 */
package unique.packagename.features.did;

import com.jalvatra.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One number offer of a country from the getCountries reply, e.g.
 * {"id":12,"cc":"44","co":"GB","pn":1,"pc":2.5}: a number in that country for periods of "pn"
 * months at "pc" per period. A country can have several offers, one per period length.
 */
public class CountryOffer {

  public static final String JSON_ID = "id";
  public static final String JSON_CC = "cc";
  public static final String JSON_CO = "co";
  public static final String JSON_PERIOD_NUMBER = "pn";
  public static final String JSON_PERIOD_COST = "pc";

  /**
   * id and periodNumber stay 0, and periodCost stays 0.0, when parsing stops before them.
   */
  public int id;
  public String countryCode = "";
  public String countryIso = "";
  public int periodNumber;
  public double periodCost;

  /**
   * Fields are read in order; a missing key stops parsing there, logs, and leaves the remaining
   * fields at their defaults.
   */
  public CountryOffer(JSONObject json) {
    try {
      // getInt and getDouble also accept a numeric string such as "2.5". A value that cannot be
      // converted throws and ends parsing.
      id = json.getInt(JSON_ID);
      countryCode = json.getString(JSON_CC);
      countryIso = json.getString(JSON_CO);
      periodNumber = json.getInt(JSON_PERIOD_NUMBER);
      periodCost = json.getDouble(JSON_PERIOD_COST);
    } catch (JSONException e) {
      Log.e("Error parsing country offer from json ", e);
    }
  }

  @Override
  public String toString() {
    // Arrays.toString in treemapToString calls this, giving e.g. "[id=12 cc=44 co=GB pn=1
    // pc=2.5]".
    return "[id=" + id + " cc=" + countryCode + " co=" + countryIso + " pn=" + periodNumber + " pc=" + periodCost + "]";
  }

  /**
   * For logs: every country with its offers, e.g. "GB=[[id=12 ...], [id=13 ...]]; ".
   */
  public static String treemapToString(TreeMap<String, CountryOffer[]> map) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, CountryOffer[]> entry : map.entrySet()) {
      // Every entry, the last one included, ends with "; ". An empty map gives an empty string.
      sb.append(entry.getKey()).append('=').append(Arrays.toString(entry.getValue())).append("; ");
    }
    return sb.toString();
  }
}
