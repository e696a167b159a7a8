// Stand-in for Google Play's in-app billing AIDL (no served billing artifact has it; Play's billing service is not here).
// Stub.asInterface answers UNPAID: no purchases are owned, a buy request is refused with BILLING_UNAVAILABLE and
// consuming answers ITEM_NOT_OWNED. Only a test's own call to Stub.addTestPurchase makes a purchase owned.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only three calls are declared; Play's billing AIDL also has isBillingSupported and
 * getSkuDetails.
 */
public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        static final int RESULT_OK = 0;
        static final int RESULT_BILLING_UNAVAILABLE = 3;
        static final int RESULT_ITEM_NOT_OWNED = 8;

        /** Purchases a test has added: each entry is {purchase data JSON, signature}. */
        private static final List<String[]> sTestPurchases = new ArrayList<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A local service answers for itself; any other binder gets the unpaid billing service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // The AIDL-generated Stub gives null for a null binder and a proxy to the remote Play
            // service for any other one; this stub returns the local UnpaidService in both cases,
            // so no call ever reaches Play.
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return new UnpaidService();
        }

        /** For tests only: makes one purchase owned. purchaseData is the JSON Play would sign, with a "purchaseToken". */
        public static void addTestPurchase(String purchaseData, String signature) {
            synchronized (sTestPurchases) {
                sTestPurchases.add(new String[] {purchaseData, signature});
            }
        }

        private static final class UnpaidService extends Stub {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (sTestPurchases) {
                    for (String[] purchase : sTestPurchases) {
                        try {
                            items.add(new JSONObject(purchase[0]).optString("productId"));
                        } catch (JSONException e) {
                            items.add("");
                        }
                        data.add(purchase[0]);
                        signatures.add(purchase[1]);
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                // Play would answer with a BUY_INTENT PendingIntent; here every request is refused
                // with code 3 and no intent.
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (sTestPurchases) {
                    for (Iterator<String[]> it = sTestPurchases.iterator(); it.hasNext(); ) {
                        try {
                            if (new JSONObject(it.next()[0]).optString("purchaseToken").equals(purchaseToken)) {
                                it.remove();
                                return RESULT_OK;
                            }
                        } catch (JSONException e) {
                            // not a purchase this token can name
                        }
                    }
                }
                return RESULT_ITEM_NOT_OWNED;
            }
        }
    }
}
