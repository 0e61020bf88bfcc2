/*
 * Reacts to connectivity broadcasts. Only when Util.hasConnection reports a connection does it
 * send a local broadcast with the "get_registration_status" extra. While the device is
 * disconnected nothing is sent, so losing the connection triggers no refresh.
 * LocalBroadcastManager keeps the request inside the app's process.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registered by RootActivity while it is shown, for connectivity changes (from Nougat on these
 * reach only receivers registered in code). When the device is connected again it asks the
 * service to report the registration status, so the main screen's status, image and balance are
 * refreshed.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Util.hasConnection(context)) {
            Intent statusIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            statusIntent.putExtra("get_registration_status", "");
            LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);
        }
    }
}
