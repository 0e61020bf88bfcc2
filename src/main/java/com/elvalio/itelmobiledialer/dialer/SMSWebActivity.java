/*
 * Shows a fixed news page in a full-screen WebView with a horizontal progress bar.
 * MyWebChromeClient feeds each progress change into the bar through setValue and hides the bar at
 * 100. Back first walks the WebView history, then returns to the dial pad through the RootActivity
 * host, or finishes when there is no host.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class SMSWebActivity extends Activity {



    private String url = "http://www.dialer.example/news.html";


    private WebView mView;
    private ProgressBar progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_sms_web_view);

        progress = (ProgressBar) findViewById(R.id.progressBar);
        progress.setMax(100);

        mView = (WebView) findViewById(R.id.sms_web_page);
        mView.getSettings().setJavaScriptEnabled(true);
        mView.getSettings().setLoadsImagesAutomatically(true);
        mView.getSettings().setBuiltInZoomControls(true);
        mView.loadUrl(url);
        // A plain WebViewClient keeps link navigation inside this view instead of launching an
        // external browser.
        mView.setWebViewClient((new WebViewClient()));
        mView.setWebChromeClient(new MyWebChromeClient());
        progress.setProgress(0);
    }

    public void setValue(int progress) {
        this.progress.setProgress(progress);
    }


    @Override
    public void onBackPressed() {
        // Each Back press steps one page back until the history is empty; only then does it leave
        // the screen.
        if (mView.canGoBack()) {
            mView.goBack();
        } else {
            switchToDialPad();
        }
    }

    public void switchToDialPad() {

        RootActivity parent = (RootActivity) getParent();

        if (parent != null) {
            parent.switchToDialPad();
        } else {
            super.finish();
        }

    }




    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progress.setVisibility(View.VISIBLE);
            setValue(newProgress);
            super.onProgressChanged(view, newProgress);
            setProgressBarIndeterminateVisibility(true);

            // The bar is hidden only at exactly 100. The next page load makes it visible again on
            // its first progress callback.
            if(newProgress==100){
                progress.setVisibility(View.GONE);
            }


        }
    }


}
