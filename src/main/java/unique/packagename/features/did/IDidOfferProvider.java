/*
 * Receives the results of DidOfferProvider requests on its worker threads; onRequestStart and
 * onRequestEnd bracket each request, and only the buy request can end in its two error callbacks.
 */
package unique.packagename.features.did;

import java.util.ArrayList;
import java.util.TreeMap;

public interface IDidOfferProvider {

  public void onAreaList(ArrayList<AreaOffer> list);

  public void onBuyResponse(DidNumber number);

  /**
   * Do not buy number because no founds.
   */
  public void onBuyErrorNoFounds();

  /**
   * Unknown error except no founds.
   */
  public void onBuyErrorUnknown();

  public void onCountryList(TreeMap<String, CountryOffer[]> map);

  public void onRemoveResponse(String json);

  public void onNumbersList(ArrayList<DidNumber> list);

  public void onRequestStart();

  public void onRequestEnd();

  public void onCommunicationError();
   

}
