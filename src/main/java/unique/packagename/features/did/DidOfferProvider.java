/*
 * Runs the number-related server requests: listing owned numbers, listing country offers, listing
 * areas for an offer, buying a number and cancelling one. Each public call starts its own thread,
 * calls onRequestStart, posts a method name under "dm" and, when needed, JSON arguments under
 * "pm", then parses the reply and reports it through the IDidOfferProvider callbacks. It then
 * calls onRequestEnd whether or not the request failed. Callbacks therefore run on those worker
 * threads, not on the caller's thread, and several requests can run at once.
 */
package unique.packagename.features.did;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;

public class DidOfferProvider {

  /**
   * Buy replies of exactly three characters are read as one of these error codes rather than as
   * JSON.
   */
  private static final int RESPONSE_UNKNOWN_ERROR = 500;
  private static final int BUY_RESPONSE_NO_FOUNDS = 442;
  /**
   * Server method names, sent under "dm", one for each public request.
   */
  private static final String BUY_DID = "buyDid";
  private static final String GET_AREAS = "getAreas";
  private static final String GET_COUNTRIES = "getCountries";
  private static final String GET_DIDS = "getDids";
  private static final String DID_WA_LINK = "/did.ashx";
  /**
   * Post parameter names: "dm" carries the server method name and "pm" its JSON arguments.
   */
  private static final String REQUEST_METHOD = "dm";
  private static final String REQUEST_PARAMETER = "pm";
  private static final String REMOVE_DID = "cancelDid";
  
  private IDidOfferProvider provider;
  private Context mContext;
  
  public DidOfferProvider(Context context, IDidOfferProvider provider) {
    mContext = context;
    this.provider = provider;
  }

  /**
   * Runs synchronously on the caller's thread; every method below calls it from its own worker
   * thread.
   */
  public String request(ArrayList<NameValuePair> postParams) {
    FastPostHttpUserAuth request = new FastPostHttpUserAuth();
    return request.request(postParams, VippieApplication.getWAServersProvider().createUri(DID_WA_LINK));
  }
  
  /**
   * ********************************************
   * 
   * NUMBERS
   * 
   * *********************************************   
   */
  public void getNumbers() {
    new Thread() {
      @Override
      public void run() {
        provider.onRequestStart();
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>(1);
        try {
          postParams.add(new BasicNameValuePair(REQUEST_METHOD, GET_DIDS));
          String json = request(postParams);
          
          // A reply that is not a JSON array throws here and goes to the catch below.
          ArrayList<DidNumber> list = parseNumbersResponse(json);
          provider.onNumbersList(list);
        } catch (Exception e) {
          Log.e("DidOfferProvider: error getting numbers array ", e);
          // Only the numbers request reports a communication error; a failed areas request gives
          // an empty list, and the other requests only log failures.
          provider.onCommunicationError();
        }
        // Called after both success and failure, so the caller can close whatever it opened in
        // onRequestStart.
        provider.onRequestEnd();
      }
    }.start();
  }

  /**
   * parse json response for getNumbers request
   */
  protected ArrayList<DidNumber> parseNumbersResponse(String json)
      throws JSONException {
	  Log.d("Dids reposne: " + json);
    ArrayList<DidNumber> list = new ArrayList<DidNumber>();
    JSONArray array = new JSONArray(json);

    for (int i = 0; i < array.length(); i++) {
      JSONObject number = array.getJSONObject(i);
      // DidNumber catches its own key errors, so an entry with missing keys is still added, with
      // empty fields.
      DidNumber didNumber = new DidNumber(number);
      list.add(didNumber);
    }

    return list;
  }


  /**
   * ********************************************
   * 
   * OFFERS
   * 
   * *********************************************   
   */
  public void getOffers() {
    new Thread() {
      @Override
      public void run() {
        provider.onRequestStart();
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair(REQUEST_METHOD, GET_COUNTRIES));

        try {
          String json = request(postParams);
          // Offers come back as one flat array and are grouped by country iso below.
          TreeMap<String, CountryOffer[]> map = parseCountriesResponse(json);
          Log.e("DidOfferProvider: offers: )"+ CountryOffer.treemapToString(map));
          provider.onCountryList(map);
        } catch (Exception e) {
          Log.e("DidOfferProvider: error getting offers ", e);
        }
        provider.onRequestEnd();
      }
    }.start();
  }

  /**
   * parse json response for getCountries request
   */
  protected TreeMap<String, CountryOffer[]> parseCountriesResponse(String json)
      throws JSONException {
    // TreeMap keeps the iso keys sorted, so callers see countries in iso order.
    TreeMap<String, CountryOffer[]> map = new TreeMap<String, CountryOffer[]>();
    JSONArray array = new JSONArray(json);

    for (int i = 0; i < array.length(); i++) {
      JSONObject country = array.getJSONObject(i);
      CountryOffer offer = new CountryOffer(country);
      addToMap(offer, map);
    }

    return map;
  }
  
  /**
   * Grows the array by one per offer and keeps arrival order. The first offer for "XX" gives [o1];
   * a second one copies [o1] into a length-2 array and puts o2 at index 1.
   */
  private void addToMap(CountryOffer offer, TreeMap<String, CountryOffer[]> map) {
    String key = offer.countryIso;
    CountryOffer[] offerArray = map.get(key);
    if (offerArray != null) {
      CountryOffer[] newOfferArray = new CountryOffer[offerArray.length + 1];
      System.arraycopy(offerArray, 0, newOfferArray, 0, offerArray.length);
      newOfferArray[offerArray.length] = offer;
      map.put(key, newOfferArray);
    } else {
      map.put(key, new CountryOffer[]{offer});
    }    
  }
  
  /**
   * ********************************************
   * 
   * AREAS
   * 
   * *********************************************   
   */
  public void getAreas(final CountryOffer offer) {
    new Thread() {
      @Override
      public void run() {
        provider.onRequestStart();
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>(1);
        try {
          // Only the chosen offer's id is sent to ask for its areas.
          JSONObject json = new JSONObject().put(CountryOffer.JSON_ID, offer.id);
          postParams.add(new BasicNameValuePair(REQUEST_METHOD, GET_AREAS));
          postParams.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));
          
          String response = request(postParams);
          ArrayList<AreaOffer> list = parseAreaResponse(response);
          provider.onAreaList(list);
        } catch (Exception e) {
          Log.e("DidOfferProvider: error getting areas ", e);
          // A failed fetch still answers, with no areas, so the caller is not left waiting.
          provider.onAreaList(new ArrayList<AreaOffer>());
        }
        provider.onRequestEnd();
      }
    }.start();
  }
  
  /**
   * Expects a JSON array; each element becomes one AreaOffer, in the same order.
   */
  protected ArrayList<AreaOffer> parseAreaResponse(String response)
      throws JSONException {
    ArrayList<AreaOffer> list = new ArrayList<AreaOffer>();
    JSONArray array = new JSONArray(response);

    for (int i = 0; i < array.length(); i++) {
      JSONObject area = array.getJSONObject(i);
      AreaOffer areaOffer = new AreaOffer(area);
      list.add(areaOffer);
    }

    return list;
  }
 
  
  /**
   * ********************************************
   * 
   * BUY 
   * 
   * *********************************************   
   */
  public void buyNumber(final CountryOffer country, final AreaOffer area) {
    new Thread() {
      @Override
      public void run() {
        provider.onRequestStart();        
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>(1);
        try {
          // Built inside the try, so a JSON error here is logged and no buy callback fires.
          JSONObject json = buildBuyJson(country, area);
          postParams.add(new BasicNameValuePair(REQUEST_METHOD, BUY_DID));
          postParams.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));

          String response = request(postParams);
          handleBuyResponse(response);
        } catch (Exception e) {
          Log.e("DidOfferProvider: error buying number ", e);
        }
        provider.onRequestEnd();
      }

      // Sends the offer's id, country code and iso together with all four area fields, under the
      // key constants of CountryOffer and AreaOffer.
      private JSONObject buildBuyJson(CountryOffer country, AreaOffer area)
          throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CountryOffer.JSON_ID, country.id);
        json.put(CountryOffer.JSON_CC, country.countryCode);
        json.put(CountryOffer.JSON_CO, country.countryIso);
        json.put(AreaOffer.JSON_AREA_NAME, area.areaName);
        json.put(AreaOffer.JSON_AREA_CODE, area.areaCode);
        json.put(AreaOffer.JSON_LOCAL_AREA, area.localArea);
        json.put(AreaOffer.JSON_VOXBONE_GROUP, area.voxboneGroup);
        return json;
      }
    }.start();
  }
  
  /**
   * Decides by length alone: a three-character body such as "442" is taken as an error code, and
   * anything longer or shorter is parsed as the bought number's JSON.
   */
  private void handleBuyResponse(String json) {
    // error
    if (json.length() == 3) {
      parseBuyErrorCode(json);
    } else {
      // success
      parseBuyResponseJson(json);
    }
  }

  private void parseBuyResponseJson(String json) {
    try {
      JSONObject numberJson = new JSONObject(json);
      // On success the reply is the new number itself, parsed with the same keys as the numbers
      // list.
      DidNumber number = new DidNumber(numberJson);
      provider.onBuyResponse(number);
    } catch (JSONException e) {
      Log.e("Error parsing buy response json ", e);
    }    
  }

  private void parseBuyErrorCode(String code) {
    try {
      // A three-character body that is not a number throws here and is only logged.
      int errorCode = Integer.parseInt(code);
      // 442 calls onBuyErrorNoFounds and 500 calls onBuyErrorUnknown; any other code gets no
      // callback, though onRequestEnd still follows.
      switch (errorCode) {
      case BUY_RESPONSE_NO_FOUNDS:
        provider.onBuyErrorNoFounds();
        break;
      case RESPONSE_UNKNOWN_ERROR:
        provider.onBuyErrorUnknown();
        break;
      default:
        break;
      }
    } catch (Exception e) {
      Log.e("Error parsing buy response code ", e);
    }   
  }

  /**
   * ********************************************
   * 
   * REMOVE DID
   * 
   * *********************************************   
   */
  public void removeNumber(final String number, final boolean cancelNow) {
    new Thread() {
      @Override
      public void run() {
        provider.onRequestStart();        
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>(1);
        try {
          JSONObject json = new JSONObject();
          json.put(DidNumber.JSON_NUMBER, number);
          // cancelNow is sent as a JSON boolean under "cn", next to the number under "pn".
          json.put(DidNumber.JSON_CANCEL_NOW, cancelNow);
          postParams.add(new BasicNameValuePair(REQUEST_METHOD, REMOVE_DID));
          postParams.add(new BasicNameValuePair(REQUEST_PARAMETER, json.toString()));
          
          String response = request(postParams);
          handleRemoveResponse(response);
        } catch (Exception e) {
          Log.e("Error during number remove ", e);
        }
        
        provider.onRequestEnd();
      }
    }.start();  
  }
  
  
  /**
   * Hands the raw reply to onRemoveResponse without parsing it; the method is protected, so a
   * subclass can replace how the reply is handled.
   */
  protected void handleRemoveResponse(String json) {
    provider.onRemoveResponse(json);  
  }   
  
}
