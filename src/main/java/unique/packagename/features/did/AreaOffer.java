/*
 * Holds one area of a number offer, parsed from a JSON object into four public strings that start
 * empty. toString gives the label that the ArrayAdapter in DidActivity shows in the area spinner.
 */
package unique.packagename.features.did;

import com.jalvatra.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One area of a country offer from the getAreas reply, e.g.
 * {"an":"London","ac":"20","la":"London Central","vg":"4412"}. All four values go back to the
 * server when a number in that area is bought.
 */
public class AreaOffer {

  /**
   * These are the keys of the area object. Values are read with getString, so a numeric value such
   * as 20 comes back as the string "20".
   */
  public static final String JSON_AREA_NAME = "an";
  public static final String JSON_AREA_CODE = "ac";
  public static final String JSON_LOCAL_AREA = "la";
  public static final String JSON_VOXBONE_GROUP = "vg";

  public String areaName = "";
  public String areaCode = "";
  public String localArea = "";
  public String voxboneGroup = "";

  /**
   * Fields are read in order; a missing key stops parsing there, logs, and leaves the remaining
   * fields empty.
   */
  public AreaOffer(JSONObject json) {
    try {
      areaName = json.getString(JSON_AREA_NAME);
      areaCode = json.getString(JSON_AREA_CODE);
      localArea = json.getString(JSON_LOCAL_AREA);
      voxboneGroup = json.getString(JSON_VOXBONE_GROUP);
    } catch (JSONException e) {
      Log.e("Error parsing area offer from json ", e);
    }
  }

  /**
   * Shown in the area spinner, e.g. "London (20)".
   */
  @Override
  public String toString() {
    return areaName + " (" + areaCode + ")";
  }
}
