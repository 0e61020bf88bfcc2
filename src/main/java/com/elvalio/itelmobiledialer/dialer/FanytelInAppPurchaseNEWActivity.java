/*
 * Lists the credit amounts for sale and buys the tapped one through AppStoreBilling. A completed
 * purchase is first logged with DataHelper and flagged in preferences. Then, when a billing URL is
 * known, it is sent to the recharge API with the stored account credentials through
 * InAppPurchaseRechargeHelper. A cancelled purchase only shows a message.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.InAppPurchaseLogEntry;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import appstore.AppStoreBilling;

public class FanytelInAppPurchaseNEWActivity extends Activity {

    private static final String TAG = "InAppPurchase";
    private static final String CURRENCY = "USD";

    // The credit products sold through the app store, and the amount each one credits.
    private static final String[] PRODUCT_IDS = {"credit_5", "credit_10", "credit_20", "credit_50"};
    /**
     * Kept in step with PRODUCT_IDS by index: list position i buys PRODUCT_IDS[i] for AMOUNTS[i],
     * so both arrays must stay the same length and order.
     */
    private static final String[] AMOUNTS = {"5", "10", "20", "50"};

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fanytel_in_app_purchase);

        // Mode 0 is private; these preferences hold the username and password that the recharge
        // call sends.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);

        String[] labels = new String[AMOUNTS.length];
        for (int i = 0; i < AMOUNTS.length; i++) {
            // Example: position 1 reads "10 USD credit".
            labels[i] = AMOUNTS[i] + " " + CURRENCY + " credit";
        }
        ListView productList = (ListView) findViewById(R.id.in_app_product_list);
        productList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                buy(PRODUCT_IDS[position], AMOUNTS[position]);
            }
        });
    }

    private void buy(String productId, String amount) {
        AppStoreBilling.Purchase purchase = AppStoreBilling.purchase(productId);
        // A null purchase is treated as cancelled, and nothing is stored.
        if (purchase == null) {
            Toast.makeText(this, "Purchase cancelled", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.d(TAG, "purchased " + purchase.productId);

        // The purchase is stored before the server is asked to credit it. The row is deleted
        // once the server confirms; until then DialerService retries it at every start.
        InAppPurchaseLogEntry entry = new InAppPurchaseLogEntry();
        entry.amount = amount;
        entry.token = purchase.purchaseToken;
        entry.product_id = purchase.productId;
        DataHelper.getInstance(this).createInappLog(entry);
        // commit writes synchronously, so the flag is saved before the recharge request starts.
        preferences.edit().putBoolean("isIapConsume", true).commit();

        // With no billing URL nothing is sent, and the stored row stays for a later attempt.
        if (SIPProvider.getStunInfo().billingUrl.isEmpty()) {
            Toast.makeText(this, "Purchase saved; the balance will be updated later", Toast.LENGTH_SHORT).show();
            return;
        }
        // The path is appended with no separator, so billingUrl must end in "/".
        String rechargeServerUri = SIPProvider.getStunInfo().billingUrl.toString() + "api/rechargeByAPI.jsp?";
        // The amount, token, product id and currency identify this purchase to the recharge API,
        // together with the account credentials.
        new InAppPurchaseRechargeHelper().rechargeAccountWithInAppPurchase(
                rechargeServerUri,
                preferences.getString("username", ""),
                preferences.getString("password", ""),
                amount,
                purchase.purchaseToken,
                purchase.productId,
                CURRENCY,
                true,
                this);
    }
}
