/*
 * Stand-in for the Play Store's in-app billing service interface, used by the older
 * WikiPageActivity. There is no store here: the service owns nothing and answers every purchase
 * with BILLING_UNAVAILABLE (3), so the app stays unpaid.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder binder) {
            return new IInAppBillingService() {
                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle owned = new Bundle();
                    owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
                    return owned;
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", 3);
                    return result;
                }
            };
        }
    }
}
