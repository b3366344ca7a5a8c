/*
 * Subscription purchase screen built on the Play Store In-app Billing v3 service. onCreate loads a
 * page into the WebView and binds the billing service. Once the binding connects,
 * AvailablePurchaseAsyncTask asks for the details of "djimi30" and shows the monthly button only
 * if that product comes back. The button checks subscription support and launches the buy intent
 * under request code 1001. onActivityResult then parses the purchase JSON, stores the subscription
 * flag through SettingsHelper, posts the purchase with UpdatePurchaseAsyncTask and shows a
 * thank-you dialog. The sku and price fields link the detail query to the upload, and the service
 * is unbound in onDestroy.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CompraActivity extends AppCompatActivity{

    /**
     * Overwritten for each entry parsed from the SKU details, so it ends up holding the last
     * productId returned.
     */
    String sku = "";

    /**
     * Set from the SKU details the same way, and later sent as "valor" by UpdatePurchaseAsyncTask;
     * it is still "" if the details query never returned an entry.
     */
    String price = "";

    /**
     * productIds[0] is the id whose presence in the SKU details decides whether btnMensal is
     * visible; it equals ITEM_ID.
     */
    String [] productIds = new String[] {"djimi30"};

    private static WebView webView;

    private Button btnMensal;

    private String appPackageName;

    /**
     * 1001 is also the request code passed literally to startIntentSenderForResult and checked in
     * onActivityResult.
     */
    public static final int RESPONSE_CODE = 1001;
    public static final String ITEM_ID    = "djimi30";
    /**
     * Bundle key under which getSkuDetails reads the list of SKUs to look up.
     */
    public static final String ITEM_ID_LIST    = "ITEM_ID_LIST";

    /**
     * Assigned when the bind completes and cleared on disconnect; onDestroy unbinds only while it
     * is non-null.
     */
    private IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy. The SKU query starts only here because it needs
            // this proxy.
            mService = IInAppBillingService.Stub.asInterface(service);
            new AvailablePurchaseAsyncTask(appPackageName).execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.activity_compartilha);

            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de compra");

            webView = (WebView) findViewById(R.id.webview);
            // JavaScript is enabled for the page and the cache is bypassed, so every visit fetches
            // the page fresh.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

            webView.loadUrl("https://www.app-vendor.example/doc/djimi/comprar.php?p1=PLACEHOLDER_KEY");

            appPackageName = getPackageName();

            // The bind intent is pinned to the Play Store package, since bindService requires an
            // explicit intent on current Android versions.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");

            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            btnMensal = (Button) findViewById(R.id.compartilha_btn_mensal);

            btnMensal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    if(!isBillingSupported()) {
                        Toast.makeText(CompraActivity.this, "Não é suportado compras pelo Play Store em seu dispositivo", Toast.LENGTH_LONG).show();
                        return;
                    }

                    purchaseItem(ITEM_ID);
                }
            });

        }
        catch(Exception e)
        {
            Log.e("JIMI", "err049001-"+e.getMessage());
        }
    }

    /**
     * Asks billing API version 3 for a buy intent for the "subs" item and passes Globals.sUsuario
     * as the developer payload. The returned PendingIntent is started for result with code 1001,
     * so the outcome arrives in onActivityResult. RemoteException and SendIntentException are only
     * printed.
     */
    private void purchaseItem(String itemId)
    {
        try
        {
            Bundle bundle = mService.getBuyIntent(3, getPackageName(),
                    itemId, "subs", Globals.sUsuario);
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            try
            {
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0), Integer
                                .valueOf(0), Integer.valueOf(0));
            }
            catch (IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The response starts at 1, so a RemoteException leaves billing reported as unsupported. Code
     * 0 returns true and any positive code returns false; e.g. 3 gives false.
     */
    public boolean isBillingSupported()
    {
        boolean isBillingSupported = true;

        int response = 1;

        try
        {
            response = mService.isBillingSupported(3, getPackageName(), "subs");
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        if (response > 0) isBillingSupported = false;

        return isBillingSupported;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_compartilha, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The history item opens HistoricoPagActivity and then falls through to the superclass
        // handler; help opens AjudaActivity with the "compartilha.php" document and returns true
        // on its own.
        if (id == R.id.action_compartilha_historico)
        {
            startActivity(new Intent(this, HistoricoPagActivity.class));
        }
        else if (id == R.id.action_compartilha_ajuda)
        {
            try
            {
                Intent act = new Intent(CompraActivity.this, AjudaActivity.class);
                act.putExtra("doc", "compartilha.php");
                startActivity(act);

                return true;
            }
            catch(Exception e)
            {
                Log.e("JIMI", "err049002-" + e.getMessage());

                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Linear search by exact SKU match; a null or empty list returns false, which hides the
     * button.
     */
    private boolean checkIfPurchaseIsAvailable(List<AvailablePurchase> purchaseAvailable, String sku)
    {
        if (purchaseAvailable == null) return false;

        for(int i=0 ;i<purchaseAvailable.size();i++) {
            if(purchaseAvailable.get(i).getSku().equals(sku)) {
                return true;
            }
        }

        return false;
    }

    private class AvailablePurchaseAsyncTask extends AsyncTask<Void , Void, Bundle> {

        String packageName;

        public AvailablePurchaseAsyncTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        protected Bundle doInBackground(Void... voids) {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(ITEM_ID);

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(ITEM_ID_LIST, skuList);
            Bundle skuDetails = null;

            try {
                skuDetails = mService.getSkuDetails(3, packageName,
                        "subs", querySkus);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return skuDetails;
        }

        @Override
        protected void onPostExecute(Bundle skuDetails) {
            List<AvailablePurchase> availablePurchases = new ArrayList<AvailablePurchase>();
            int response = skuDetails.getInt("RESPONSE_CODE");
            // Only response code 0 leads to reading DETAILS_LIST. Any other code leaves
            // availablePurchases empty, so the button ends up GONE.
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    for (String thisResponse : responseList) {
                        JSONObject object = null;
                        try {
                            // Each entry is a JSON string carrying productId and price. A
                            // malformed entry is skipped while the remaining ones are still
                            // parsed.
                            object = new JSONObject(thisResponse);
                            sku = object.getString("productId");
                            price = object.getString("price");
                            AvailablePurchase mAvailablePurchase
                                    = new AvailablePurchase(sku, price);
                            availablePurchases.add(mAvailablePurchase);

                        } catch (JSONException e) {
                            e .printStackTrace();
                        }
                    }
                }
            }
            if (checkIfPurchaseIsAvailable(availablePurchases, productIds[0])) {
                btnMensal.setVisibility(View.VISIBLE);
            } else {
                btnMensal.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Matches the request code used in purchaseItem.
        if (requestCode == 1001)
        {
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            // A successful result parses the purchase JSON and sets the subscription flag to true
            // before the upload starts. A parse failure shows a toast and stores false, and any
            // other result code, such as a cancel, also stores false.
            if (resultCode == RESULT_OK)
            {
                try
                {

                    JSONObject jo = new JSONObject(purchaseData);

                    SettingsHelper.saveAssinatura(CompraActivity.this, true);

                    // The upload runs in the background, and the dialog is shown without waiting
                    // for it.
                    new UpdatePurchaseAsyncTask(jo).execute();


                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            if(which == DialogInterface.BUTTON_POSITIVE)
                            {
                                finish();
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(CompraActivity.this);
                    // The dialog cannot be cancelled, so only Ok dismisses it, and that button
                    // finishes the activity.
                    builder.setCancelable(false);
                    builder.setMessage("Obrigado por comprar a assinatura do DJIMI!" +
                            "\nAproveite todos os recursos.").setPositiveButton("Ok",
                            dialogClickListener).show();
                }
                catch (JSONException e)
                {
                    Toast.makeText(CompraActivity.this,
                            "Falha ao fazer assinatura!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    SettingsHelper.saveAssinatura(CompraActivity.this, false);
                }
            }
            else
            {
                SettingsHelper.saveAssinatura(CompraActivity.this, false);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mService != null)
        {
            unbindService(mServiceConn);
        }
    }

    /**
     * Sends the completed purchase to the server
     */
    private class UpdatePurchaseAsyncTask extends AsyncTask<Void , Void, String>
    {
        JSONObject jo;

        public UpdatePurchaseAsyncTask(JSONObject jo)
        {
            this.jo = jo;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Form fields: the fixed "chave", the full purchase JSON, the user from
            // Globals.sUsuario as "apel", and the price captured by the SKU query as "valor".
            RequestBody body = new FormEncodingBuilder()
                        .add("chave","LBR")
                        .add("json",jo.toString())
                        .add("apel", Globals.sUsuario)
                        .add("valor", price)
                        .build();

            Geral.execPHP (getBaseContext(), "https://www.app-vendor.example/servweb/android/djimi/", "compra.php", body).toString().split ("\\#");

            return "";
        }

        @Override
        protected void onPostExecute(String result)
        {

        }
    }
}
