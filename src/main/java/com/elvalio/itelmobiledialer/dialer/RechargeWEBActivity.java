/*
 * Shows a billing web page inside a WebView and signs in by posting the stored account credentials
 * as a form body. onCreate reads the username and password from the MobileDialer preferences,
 * picks the page under the billing base URL from the intent extras, shows a progress dialog and
 * posts the form. MyWebViewClient keeps every followed link inside the same WebView and hides the
 * dialog when a page finishes. Back navigation walks the WebView history before leaving the
 * screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RechargeWEBActivity extends Activity {

    private WebView mWebView;
    private ProgressDialog pD;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recharge_web);

        // Mode 0 is MODE_PRIVATE; missing credentials come back as empty strings and are still
        // posted.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        String mUserName = preferences.getString("username", "");
        String mPassword = preferences.getString("password", "");

        // online_payment true opens the billing payment page (cashu marks the CashU choice); false
        // or absent opens the credit transfer page. Both get the account's username and password
        // posted as a form, as WebViewFragment does.
        boolean onlinePayment = getIntent().getBooleanExtra("online_payment", false);
        // The cashu flag only changes the log text; the page loaded is the same payment page
        // either way.
        boolean cashu = getIntent().getBooleanExtra("cashu", false);

        mWebView = (WebView) findViewById(R.id.recharge_web_view);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        showProgressDialog();

        String billingUrl = SIPProvider.getStunInfo().billingUrl.toString();
        // The page path is appended directly, so billingUrl must end with a slash for the two to
        // join into a valid path.
        String pageUrl = billingUrl + (onlinePayment ? "payment/paymentView.jsp" : "rechargecard/balanceTransfer.jsp");
        Log.i("recharge-web", "Loading " + (onlinePayment ? (cashu ? "CashU payment" : "online payment") : "credit transfer") + " page");
        // postUrl sends formData's bytes as the POST body, so the credentials travel in the body
        // rather than in the URL.
        mWebView.postUrl(pageUrl, formData(billingUrl, mUserName, mPassword));
    }

    private static byte[] formData(String billingUrl, String userName, String password) {
        try {
            // Each value is URL-encoded so that characters such as & or = cannot split fields; for
            // example, the password a&b is sent as a%26b. loginURL repeats the billing base URL.
            String data = "mailPassword=0"
                    + "&loginURL=" + URLEncoder.encode(billingUrl, "UTF-8")
                    + "&username=" + URLEncoder.encode(userName, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")
                    + "&submit=Continue";
            return data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }

    private void showProgressDialog() {
        pD = ProgressDialog.show(this, "", getString(R.string.loading), true);
        // Cancelable so the user can close the dialog if a page never finishes loading.
        pD.setCancelable(true);
    }

    private void hideProgressDialog() {
        // The null check makes repeated calls harmless: onPageFinished runs once for every page
        // loaded, and onDestroy calls this again.
        if (pD != null) {
            pD.dismiss();
            pD = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        // The billing session ends with the screen.
        CookieManager.getInstance().removeAllCookies(null);
        super.onDestroy();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressDialog();
        }
    }
}
