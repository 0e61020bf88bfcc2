/*
 * Home screen for mobile top-up with two buttons, each allowed only while
 * SIPProvider.registrationFlag is set. The top-up button checks internet access and then, on a
 * background task, connects the shared Connector. It opens MobileTopUpActivity on success, and
 * otherwise dismisses the Connector dialog and shows a toast through a main-thread handler. The
 * report button opens TopUpLogReportActivity directly.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class MobileTopUpMainActivity extends Activity {
    static final String TAG = "MobileTopUpMainActivity";
    private Connector connector;
    private Handler handler;

    private void startNewTopup() {
        if (!Util.isInternetAvailable(this)) {
            Util.showNoInternetDialog(this);
            return;
        }

        // Runs off the UI thread because createConnection blocks on the socket connect.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                if (!connector.isConnected()) {
                    connector.createConnection();
                }
                // Checked again because createConnection logs failures instead of throwing.
                if (connector.isConnected()) {
                    Intent intent = new Intent(MobileTopUpMainActivity.this, MobileTopUpActivity.class);
                    startActivity(intent);
                } else {
                    Connector.dialog.dismiss();
                    // doInBackground does not run on the UI thread, so the toast is posted through
                    // the main-looper handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MobileTopUpMainActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                return null;
            }
        }.execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = MobileTopUpMainActivity.this.getWindow();
        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor exists only from API 21 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // finally change the color
            window.setStatusBarColor(MobileTopUpMainActivity.this.getResources().getColor(R.color.status_bar_color));
        }
        setContentView(R.layout.activity_mobile_topup_main);
        // Makes this activity the Connector's context; on the first call it also creates the
        // shared dialog with it.
        connector = Connector.getInstance(this);
        handler = new Handler(getMainLooper());

        RelativeLayout requestTopUpBtn = (RelativeLayout) findViewById(R.id.request_topup_layout);
        requestTopUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SIPProvider.registrationFlag) {
                    startNewTopup();
                }
                else
                    Toast.makeText(MobileTopUpMainActivity.this, "Not registered!!!", Toast.LENGTH_SHORT).show();

            }
        });

        RelativeLayout topupReportBtn = (RelativeLayout) findViewById(R.id.topup_report_layout);
        topupReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SIPProvider.registrationFlag) {
                    Intent intent = new Intent(MobileTopUpMainActivity.this, TopUpLogReportActivity.class);
                    startActivity(intent);
                }
                else
                    Toast.makeText(MobileTopUpMainActivity.this, "Not registered!!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Its View parameter fits a layout click handler; it just performs back navigation.
     */
    public void onBack(View view) {
        onBackPressed();
    }

}
