/*
 * Shows the user's recharge history in a list. onCreate reads the "historyType" extra and the
 * stored username and password, then, if any network reports connected, runs ReportThread on a new
 * thread, passing it the list that the adapter also wraps and this activity as callback. callback
 * receives numeric state codes and uses the Handler created on the main thread to show toasts or
 * refresh the list. Without a connection only a toast is shown and the list stays empty.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class RechargeReportActivity extends Activity implements ReportInterface, View.OnClickListener {

    ReportAdapter adapter;
    /**
     * Shared with the adapter and ReportThread; the adapter only shows changes after
     * notifyDataSetChanged.
     */
    ArrayList<ReportObject> list = new ArrayList<ReportObject>();
    ListView rechargeListView;
    LinearLayout noDataAvailable;
    /**
     * Built in a field initializer while the activity is constructed on the main thread, so its
     * posted runnables run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Stays 0 when no "historyType" extra is given; passed unchanged to ReportThread.
     */
    int listType = 0;
    private TextView title;
    private SharedPreferences preferences;
    private String mUser;
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Drawing the bar background and clearing translucency are needed for setStatusBarColor to
        // take effect on Lollipop and later.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
        setContentView(R.layout.recharge_report_main);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("historyType")) {
            listType = bundle.getInt("historyType");
        }
        Log.i("saugatha", "listType = " + listType);

        noDataAvailable = (LinearLayout) findViewById(R.id.noDataAvailable);
        noDataAvailable.setVisibility(View.GONE);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        mUser = preferences.getString("username", "");
        mPassword = preferences.getString("password", "");
        adapter = new ReportAdapter(this, getLayoutInflater(), list);
        rechargeListView = (ListView) findViewById(android.R.id.list);
        if (checkInternetConnection(this)) {
            // The adapter is attached after this start; a refresh from the worker still finds it
            // because posted work runs only after onCreate returns.
            Thread reportThread = new Thread(new ReportThread(RechargeReportActivity.this, handler, listType, mUser, mPassword, list, this));
            reportThread.start();
        } else {
            Toast.makeText(this, "No active internet connection", Toast.LENGTH_SHORT).show();
        }
        rechargeListView.setAdapter(adapter);
    }

    private boolean checkInternetConnection(Context context) {
        boolean connected = false;
        ConnectivityManager connectivitymanager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivitymanager == null) {
            return false;
        }
        // Any network in CONNECTED state counts as online; a null array means offline.
        NetworkInfo[] res = connectivitymanager.getAllNetworkInfo();
        if (res != null) {
            for (int i = 0; i < res.length; i++) {
                if (res[i].getState() == NetworkInfo.State.CONNECTED) {
                    connected = true;
                    break;
                }
            }
        }
        return connected;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows in case the list changed while the activity was paused.
        adapter.notifyDataSetChanged();
    }

    // callback with the result of the report request
    @Override
    public void callback(int what) {
        // State codes: 1 and 2 show a timeout toast, 3 only logs, 4 refreshes the list and shows
        // the empty view when it is still empty; other values are ignored.
        if (what == 1) {
            // Posted to the main-thread handler so the toast appears on the UI thread whichever
            // thread calls back.
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                }
            });
            Log.d("http", "First request failed");
        } else if (what == 2) {
            Log.d("http", "Second Request failed");
            handler.post(new Runnable() {
                public void run() {
                    Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                }
            });
        } else if (what == 3) {
            Log.d("http", "Parse Failure");
        } else if (what == 4) {
            handler.post(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                    if (list.size() == 0) {
                        // The empty view is hidden in onCreate and only ever made visible here.
                        noDataAvailable.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    /**
     * Parses in the default time zone and returns null when parsing fails, e.g. a string without
     * the time part.
     */
    public Date convertStringToDate(String sDate1) {
        Date date1 = null;

        java.text.DateFormat format = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        try {
            date1 = format.parse(sDate1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date1;
    }

    /**
     * Takes the clicked View so it can serve as a click handler; it only closes the activity.
     */
    public void onBack(View v) {
        finish();
    }
}
