/*
 * Lists the packages offered by the billing server and lets the user buy one. onCreate starts a
 * PackageAsyncTask for available packages with this activity as its listener. The result fills a
 * RecyclerView through AvailablePackageAdapter, whose buy button calls back into onBuyClick.
 * Confirming the dialog starts a second task with the subscribe request. On success the activity
 * flags the subscribed list for reload, sets the stored phone to the account user name, broadcasts
 * a SIP unregister and re-register, logs an analytics event and finishes with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.packages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;

public class PackageBuyActivity extends Activity implements OnPackageApiResponse, OnBuyButtonClick {

    private static final String TAG = "PackageBuyActivity";
    private boolean isDialogVisible;
    private SharedPreferences preferences;

    RecyclerView availablePackageRv;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Drawing the system bar background and clearing translucency lets the colour set below
        // show; setStatusBarColor needs API 21, hence the version check.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        setContentView(R.layout.activity_package_buy);

        // The same preference file PackageAsyncTask reads credentials from, so the values written
        // here share that state.
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        initView();
        callAvailablePackageApi();
    }

    private void initView() {

        availablePackageRv = findViewById(R.id.available_package_rv);
        availablePackageRv.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    private void callAvailablePackageApi() {

        // Passing true shows the blocking wait dialog during both requests; THREAD_POOL_EXECUTOR
        // lets the task run beside other tasks.
        new PackageAsyncTask(this, PackageAsyncTask.REQUEST_TYPE.GET_AVAILABLE_PACKAGES, true,
                this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The View parameter fits the click-handler signature and is ignored.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onAvailablePackageResponse(ArrayList<Package> response) {

        AvailablePackageAdapter adapter = new AvailablePackageAdapter(response, this);
        adapter.setOnBuyButtonClick(this);
        availablePackageRv.setAdapter(adapter);
    }

    @Override
    public void onSubscribedPackageResponse(ArrayList<Package> response) {

    }

    @Override
    public void onPackageSubscribed(String status) {
        Log.d(TAG, "onPackageSubscribed: " + status);
        // commit writes synchronously, so the flag is stored before finish ends the activity.
        preferences.edit().putBoolean("is_get_subscribed_package_api_call_needed", true).commit();
        setCallerIDToRegisteredNumber();
        facebookEventAddPackage();
        setResult(RESULT_OK);
        finish();
    }

    private void facebookEventAddPackage() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle parameters = new Bundle();
        parameters.putString("userName", preferences.getString("username", ""));
        logger.logEvent("New Package Added", parameters);
    }

    private void setCallerIDToRegisteredNumber() {

        String registeredNumber = preferences.getString("username", "");
        // The stored phone value becomes the user name before the registration restart is
        // broadcast.
        preferences.edit().putString("phone", registeredNumber).commit();

        unregisterSipProvider();
        SIPProvider.registrationFlag = false;
        restartRegistration();
    }

    private synchronized void unregisterSipProvider() {
        Intent dialerGuiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        dialerGuiIntent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialerGuiIntent);
    }

    private synchronized void restartRegistration() {
        Intent dialerGuiIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        dialerGuiIntent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialerGuiIntent);
    }

    @Override
    public void onFailed(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        // Runs for every failure, including generic parsing errors and a failed package list load,
        // not only for a rejected purchase.
        facebookEventInsufficientBalance();
    }

    private void facebookEventInsufficientBalance() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle parameters = new Bundle();
        parameters.putString("userName", preferences.getString("username", ""));
        logger.logEvent("Insufficient Balance", parameters);
    }

    @Override
    public void onBuyClick(final Package packageObj) {
        showBuyConfirmationDialog(packageObj);
    }

    private void showBuyConfirmationDialog(final Package packageObj) {
        // Blocks a second dialog from a quick double tap; the dismiss listener clears the flag
        // however the dialog closes.
        if (isDialogVisible) {
            return;
        }
        isDialogVisible = true;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_confirmation_dialog);
        ((TextView) dialog.findViewById(R.id.number)).setText(packageObj.getPackageName());
        ((TextView) dialog.findViewById(com.hbb20.R.id.title))
                .setText("Please confirm you want to subscribe to this package");
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When offline the confirmation dialog stays open, so the user can retry after
                // reconnecting.
                if (!Util.isInternetAvailable(PackageBuyActivity.this)) {
                    Util.showNoInternetDialog(PackageBuyActivity.this);
                } else {
                    PackageAsyncTask packageAsyncTask = new PackageAsyncTask(PackageBuyActivity.this,
                            PackageAsyncTask.REQUEST_TYPE.SUBSCRIBE_PACKAGE, true, PackageBuyActivity.this);
                    packageAsyncTask.setPackageIdToSubscribe(packageObj.getPackageID());
                    packageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Dismissed at once; the outcome arrives later in onPackageSubscribed or
                    // onFailed.
                    dialog.dismiss();
                }
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isDialogVisible = false;
            }
        });

        dialog.show();
    }
}
