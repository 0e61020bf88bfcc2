/*
 * Shows the user's recharge report in a WebView under a progress dialog. The page URL is the
 * billing URL from SIPProvider.getStunInfo() plus a payment view path, with the stored username
 * and password as query parameters. The dialog opens before loading and closes in onPageFinished.
 * All WebView cookies are cleared whenever the activity pauses.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class RechargeReportWEBActivity extends Activity {

	private WebView mWebView;
	private ProgressDialog pD;
	private TextView title;
	Button back;
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.recharge_web_activity);

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
		String mUserName = preferences.getString("username", "");
		String mPassword = preferences.getString("password", "");

		title = (TextView) findViewById(R.id.page_title);

		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The dialog is shown before loadUrl so it covers the whole first load. It is cancelable,
		// so the user can dismiss it early.
		showProgressDialog();
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		title.setText(getString(R.string.menu_reports));

		Log.i("report-test",  "Loading recharge report page");
		// This debug line carries only the username part of the address; the loaded URL below adds
		// the password as well.
		Log.d("weburl","onCreate: " + SIPProvider.getStunInfo().billingUrl.toString() + "payment/paymentView.jsp?username=" + mUserName);
		mWebView.loadUrl(SIPProvider.getStunInfo().billingUrl.toString() + "payment/paymentView.jsp?username=" + mUserName + "&&password=" + mPassword);

	}

	private void showProgressDialog() {

		pD = ProgressDialog.show(this, "", getString(R.string.loading), true);
		pD.setCancelable(true);
	}

	/**
	 * The null check and reset make repeated calls harmless. onPageFinished fires for every page,
	 * including redirects, but the dialog is dismissed only once.
	 */
	private void hideProgressDialog() {
		if (pD != null) {
			pD.dismiss();
			pD = null;
		}
	}

	public void onBack(View v){
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in the same view and returning true keeps every link inside this
			// WebView rather than handing it to an external browser.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgressDialog();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// removeAllCookie clears every WebView cookie in the app, so the billing session is
		// dropped each time the user leaves this screen.
		CookieManager.getInstance().removeAllCookie();
	}

    /**
     * Falls back to finish() when the activity has no RootActivity host.
     */
    public void switchToDialPad() {

        RootActivity parent = (RootActivity) getParent();

        if (parent != null) {
            parent.switchToDialPad();
        } else {
            super.finish();
        }

    }

}
