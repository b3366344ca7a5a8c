// Stand-in for the Play Store's purchase screen: returns at once, cancelled (response 1) unless a test
// has set IInAppBillingService.Stub.pago.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No purchase screen is shown, unlike Google Play: the result is decided here and the
        // activity finishes at once.
        Intent resultado = new Intent().putExtra("RESPONSE_CODE", 1);
        if (IInAppBillingService.Stub.pago) {
            try {
                JSONObject compra = new JSONObject()
                        .put("packageName", getPackageName())
                        .put("productId", getIntent().getStringExtra("sku"))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", getIntent().getStringExtra("developerPayload"));
                // The signature is left empty, where Google Play signs the purchase data.
                resultado.putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", compra.toString())
                        .putExtra("INAPP_DATA_SIGNATURE", "");
                setResult(RESULT_OK, resultado);
            } catch (JSONException e) {
                setResult(RESULT_CANCELED, resultado);
            }
        } else {
            setResult(RESULT_CANCELED, resultado);
        }
        finish();
    }
}
