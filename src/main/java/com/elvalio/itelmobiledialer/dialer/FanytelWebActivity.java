/*
 * Shows the account's billing site inside a WebView, logged in with the stored username and
 * password, with JavaScript and zoom on. A progress dialog covers the first load and goes away
 * when a page finishes or the user cancels it. Back moves through the WebView's history before
 * leaving the screen, and cookies are cleared in onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FanytelWebActivity extends Activity {

    private WebView mWebView;
    private ProgressDialog pD;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fanytel_web);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        String mUserName = preferences.getString("username", "");
        String mPassword = preferences.getString("password", "");

        mWebView = (WebView) findViewById(R.id.fanytel_web_view);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A wide viewport with overview mode fits desktop-width pages to the screen.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        showProgressDialog();

        // The account's page on the billing site, logged in with the stored credentials (the
        // same Login.do the More page opens in the browser).
        try {
            // URL-encoding keeps characters such as & or spaces in the credentials from breaking
            // the query string.
            mWebView.loadUrl(SIPProvider.getStunInfo().billingUrl.toString() + "Login.do?username="
                    + URLEncoder.encode(mUserName, "UTF-8") + "&password=" + URLEncoder.encode(mPassword, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    private void showProgressDialog() {
        pD = ProgressDialog.show(this, "", getString(R.string.loading), true);
        // Being cancelable lets Back dismiss the dialog while the page is still loading.
        pD.setCancelable(true);
    }

    private void hideProgressDialog() {
        if (pD != null) {
            pD.dismiss();
            // Setting it to null makes later calls from onPageFinished or onDestroy do nothing.
            pD = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history and only leaves the screen when there is no
        // page to go back to.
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
            // Returning true after loading here keeps every link inside this WebView instead of
            // handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the first finished page dismisses a dialog; later pages load with no dialog
            // shown.
            hideProgressDialog();
        }
    }
}
