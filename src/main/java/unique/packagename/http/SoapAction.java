/*
 * Describes one SOAP call as its action name, request object, endpoint URL and response parser,
 * with namespace and envelope defaults that subclasses may override. ChargeAmountsSoapAction
 * builds a GetAutoChargeAmounts request and turns each child of the reply into a RechargeAmount.
 */
package unique.packagename.http;

import org.ksoap2.serialization.SoapObject;

import unique.packagename.features.recharge.RechargeAmount;

public abstract class SoapAction {
    public abstract String getAction();
    public abstract SoapObject getRequest();
    public abstract Object parseResponse(SoapObject so);
    public String getNamespace() {
        return "http://www.jalvatra.com/";
    }
    public String getSoapName() {
        return "http://schemas.xmlsoap.org/soap/envelope/";
    }
    public abstract String getUrl();

    public static class ChargeAmountsSoapAction extends SoapAction {

        @Override
        public SoapObject getRequest() {
            SoapObject request = new SoapObject(getNamespace(), "GetAutoChargeAmounts");
            request.addProperty("idClient", -1);
            request.addProperty("clientType", 32);
            return request;
        }

        @Override
        public Object parseResponse(SoapObject soapResponse) {

            // One array slot per child property, so a reply with no children gives an empty array.
            RechargeAmount[] rechargeAmounts = new RechargeAmount[soapResponse.getPropertyCount()];
            for (int i = 0; i < soapResponse.getPropertyCount(); i++) {
                SoapObject amountItem = (SoapObject) soapResponse.getProperty(i);
                // Each child must be a SoapObject whose Amount attribute parses as a double;
                // otherwise the cast or parseDouble throws and parsing stops.
                Double amount = Double.parseDouble(amountItem.getAttributeAsString("Amount"));
                String description = amountItem.getAttributeAsString("Description");
                rechargeAmounts[i] = new RechargeAmount(amount, description);
            }
            return rechargeAmounts;
        }

        @Override
        public String getAction() {
            // The namespace from getNamespace followed by the same method name used in getRequest.
            return "http://www.jalvatra.com/GetAutoChargeAmounts";
        }

        @Override
        public String getUrl() {
            return "http://voip.shop.example/osand/wsOnlineShop.asmx";
        }
    }
}
