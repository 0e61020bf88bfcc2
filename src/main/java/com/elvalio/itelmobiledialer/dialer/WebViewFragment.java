/*
 * Shows a WebView that signs in to a billing page. It loads a generated HTML page holding a hidden
 * form with the stored username and password, and the page's onLoad handler submits that form. The
 * "link" argument picks the form target, "transfercredit" or "reports". MyBrowser keeps every
 * navigation inside the same WebView.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class WebViewFragment extends Fragment {
    private WebView browser;
    public SharedPreferences preferences;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_webview, container, false);

        browser = (WebView) rootView.findViewById(R.id.webView1);
        browser.setWebViewClient(new MyBrowser());
        Log.i("webview-test", "in webview");

        Context context = getActivity().getApplicationContext();
        preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        // The fragment needs a "link" argument, and newInstance sets no arguments, so the caller
        // must supply a Bundle before the fragment is created.
        String link = this.getArguments().getString("link");


        // Despite its name, url holds the HTML markup that is loaded, not an address.
        String url = "<html>\n";
        url += "<body \n";
        // The form has an input named "submit", which hides form.submit, so the handler calls the
        // submit method taken from a fresh form element with myForm as this.
        url += "onLoad=\"document.createElement('form').submit.call(document.getElementById('myForm'))\">\n";
        if (link.compareTo("transfercredit") == 0)
            url += "<form name=\"myForm\" id=\"myForm\" method=\"POST\" action=\"http://203.0.113.10/billing/rechargecard/balanceTransfer.jsp\" >\n";
        else if (link.compareTo("reports") == 0)
            url += "<form name=\"myForm\" id=\"myForm\" method=\"POST\" action=\"" + SIPProvider.getStunInfo().billingUrl + "payment/paymentView.jsp\" >\n";

        url += "<input type=\"hidden\" name=\"mailPassword\" value=\"0\" />\n";
        url += "<input type=\"hidden\" name=\"loginURL\" value=\"http://pin.dialer.example/billing/\"/>\n";
        // Credentials are escaped so that a quote or angle bracket in them cannot end the
        // attribute value.
        url += "<input type=\"hidden\" name=\"username\" id=\"username\" value=\"" + escapeAttribute(username) + "\"/>\n";
        url += "<input type=\"hidden\" name=\"password\" id=\"password\" value=\"" + escapeAttribute(password) + "\" />\n";
        url += "<input type=hidden name=\"submit\" id=\"submit\" value=\"Continue\"/>\n";
        url += "</form>\n";
        url += "</body>\n";
        url += "</html>";
        // Loaded as inline data with no base URL. The form action is absolute, so the POST still
        // reaches the server.
        browser.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript must be enabled for the onLoad handler to submit the form.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setBuiltInZoomControls(true);
        return rootView;
    }

    // Escapes a value for use inside a double-quoted HTML attribute
    private static String escapeAttribute(String value) {
        // The & is replaced first so the entities added by the later replacements are not escaped
        // again; for example a"b becomes a&quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every requested URL in this WebView and returns true, so links never leave the
            // fragment.
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public WebViewFragment() {
    }

    public static WebViewFragment newInstance() {
        WebViewFragment fragment = new WebViewFragment();
        Log.i("webview-test", "WebView Created");
        return fragment;
    }

    public void onBackPressed() {
    }

}
