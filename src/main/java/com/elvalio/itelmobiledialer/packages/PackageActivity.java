/*
 * Shows the user's subscribed packages and lets them open the buy screen. Each load starts a
 * PackageAsyncTask for "getSubscribedPackages", whose result arrives in
 * onSubscribedPackageResponse; that sets a new adapter, stores the package count and clears the
 * "is_get_subscribed_package_api_call_needed" flag. While that flag is true, onResume starts
 * polling every delay milliseconds, and onPause cancels it. A buy screen closing with RESULT_OK
 * triggers one more load.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class PackageActivity extends Activity implements OnPackageApiResponse
{
    private static final String TAG = "PackageActivity";
    private static final int PACKAGE_BUY_REQUEST_CODE = 1000;
    private SharedPreferences preferences;
    private Button addPackage;
    private RecyclerView subscribedPackageRv;

    private Handler loadSubscribedPackageHandler;
    /**
     * Milliseconds between polls, 5000 being five seconds.
     */
    private long delay = 5000;
    private Runnable loadSubscribePackageRunnable = new Runnable() {
        @Override
        public void run() {
            loadSubscribedData();
            // The flag is read as it stands when this load is started, not after its response;
            // polling goes on until a response clears it.
            boolean isUpdateNeeded = preferences.getBoolean("is_get_subscribed_package_api_call_needed", false);

            if (isUpdateNeeded) {
                Log.i(TAG, "set postDelayed");
                loadSubscribedPackageHandler.postDelayed(loadSubscribePackageRunnable, delay);
            } else {
                Log.i(TAG, "not set postDelayed");
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // draw the status bar background in the app's color
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
        setContentView(R.layout.activity_package);

        initView();

        // Must be set before onResume and before any response arrives, since both read or write
        // these preferences.
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        loadSubscribedData();

        // Labels the button from the count saved by the last response, before the new response
        // arrives.
        int activePackageCount = preferences.getInt("active_package_count", 0);
        if (activePackageCount > 0)
        {
            addPackage.setText(R.string.add_more_packages);
        }
    }

    @Override
    protected void onResume() {
        // A fresh Handler is made each resume; onPause relies on it being set here.
        loadSubscribedPackageHandler = new Handler();
        boolean isUpdateNeeded = preferences.getBoolean(
                "is_get_subscribed_package_api_call_needed", false);

        if (isUpdateNeeded) {
            Log.i(TAG, "isNewPackageSubscribed true... call loadSubscribedPackageHandler runnable");
            loadSubscribedPackageHandler.postDelayed(loadSubscribePackageRunnable, delay);
        } else {
            Log.i(TAG, "isNewPackageSubscribed false");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Stops pending polls so none run while the screen is paused.
        loadSubscribedPackageHandler.removeCallbacks(loadSubscribePackageRunnable);
        super.onPause();
    }

    private void loadSubscribedData()
    {
        new PackageAsyncTask(this,
                "getSubscribedPackages", true, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView()
    {
        addPackage = findViewById(R.id.add_package);
        // The font is loaded from the app's assets folder on each view setup.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Avenir_Black.otf");
        addPackage.setTypeface(tf);
        addPackage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startPackageBuyActivity();
            }
        });

        subscribedPackageRv = findViewById(R.id.subscribed_package_rv);
        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        subscribedPackageRv.setLayoutManager(mLayoutManager);

    }

    private void startPackageBuyActivity()
    {
        Intent in = new Intent(this, PackageBuyActivity.class);
        startActivityForResult(in, PACKAGE_BUY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the buy screen reloads the list.
        if (requestCode == PACKAGE_BUY_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            loadSubscribedData();
        }
    }

    /**
     * Click handler that acts like the back key.
     */
    public void onBack(View view)
    {
        onBackPressed();
    }

    @Override
    public void onSubscribedPackageResponse(ArrayList<Package> packages)
    {
        SubscribedPackageAdapter packageAdapter = new SubscribedPackageAdapter(packages, this);
        subscribedPackageRv.setAdapter(packageAdapter);

        // The label only changes for a non-empty list; an empty result leaves the current text.
        if (packages.size() > 0)
        {
            addPackage.setText(getString(R.string.add_more_packages));
        }

        // commit writes synchronously; clearing the flag here is what ends the polling loop.
        preferences.edit().putInt("active_package_count", packages.size()).putBoolean("is_get_subscribed_package_api_call_needed", false).commit();
    }

    /**
     * This screen only requests subscribed packages, so the other callbacks are left empty.
     */
    @Override
    public void onAvailablePackageResponse(ArrayList<Package> packages)
    {

    }

    @Override
    public void onPackageSubscribed(String msg)
    {

    }

    /**
     * The failure message is ignored; the flag is not cleared, so polling continues while it is
     * set.
     */
    @Override
    public void onFailed(String msg)
    {
        Log.d(TAG, "onFailed: ");
        String text = getString(R.string.no_active_packages);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
