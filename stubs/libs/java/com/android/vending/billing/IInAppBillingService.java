// Stand-in for the Play Store's in-app billing service (v3). It answers unpaid: the products are listed,
// no purchase is owned, and a buy comes back cancelled.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    class Stub implements IInAppBillingService {
        /** Test switch: when true a buy completes. Package-private, so only a test class in this package sets it. */
        static boolean pago;

        public static IInAppBillingService asInterface(IBinder obj) {
            // The binder is ignored; the library's asInterface wraps it in a proxy to the Play
            // Store service.
            return new Stub();
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> detalhes = new ArrayList<>();
            ArrayList<String> ids = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (ids != null) {
                // Every requested id is listed at a fixed zero price, without checking that it
                // exists; Google Play gives details only for known products.
                for (String id : ids) detalhes.add("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"R$ 0,00\"}");
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("DETAILS_LIST", detalhes);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Application app = ActivityThread.currentApplication();
            // The buy intent opens this package's BuyActivity rather than the Play Store's
            // purchase screen.
            Intent compra = new Intent(app, BuyActivity.class)
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, compra,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return b;
        }
    }
}
