/*
 * Shows the per-brand settings prompt. showSinglePopup asks PushStaticData whether this brand is
 * listed and its settings activity resolves. If so, showPopUp builds a dialog from that brand's
 * DeviceMessages, formatting the message with the app name. The button records
 * key_is_first_run_protected as false and opens the settings activity by explicit component.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.hbb20.R;

public class ShowSingleDialog {

    public void showSinglePopup(Context context) {
        String deviceType = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;
        brand = brand.toUpperCase();
        Log.e("push: ", "device name: " + deviceType + " brand" + brand);
        if (PushStaticData.shouldShowPushNotificationPopup(context)) {
            // The upper-cased brand is passed on and matches the map keys; the lookup in showPopUp
            // finds an entry because the check returns true only for listed brands.
            showPopUp(context, brand);
        }
    }

    private void showPopUp(final Context context, String deviceType) {
        // The parameter holds the brand, not the model.
        final DeviceMessages deviceMessages = PushStaticData.mapDeviceMessages.get(deviceType);
        Log.e("push", " mobile type: "+deviceType);

        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(deviceMessages.getDeviceHeader())
                .setMessage(String.format(deviceMessages.getMessagebody(),context.getString(R.string.app_name)))
                .setPositiveButton(deviceMessages.getAppTypeName(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // The flag is committed synchronously before the settings screen
                                // is opened.
                                context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                                        .edit().putBoolean("key_is_first_run_protected", false)
                                        .commit();
                                moveToActivity(context, deviceMessages);

                            }
                        })
                .setCancelable(true).show();
    }

    /**
     * The activity was already checked as resolvable in PushStaticData, but an
     * ActivityNotFoundException is still caught and printed.
     */
    private void moveToActivity(Context context, DeviceMessages deviceMessages) {
        String deviceType = android.os.Build.MODEL;
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(deviceMessages
                    .getPackageName(), deviceMessages.getActvityName()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException nfe) {
            nfe.printStackTrace();
        }
    }
}
