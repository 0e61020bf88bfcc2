/*
 * Shows a dialog, only on the device models listed in PushStaticData.popupRequestList, telling the
 * user to allow pop-up windows. The dialog has a button that opens this app's system details
 * settings page. showSinglePopup checks Build.MODEL and calls showPopUp, which needs a context
 * able to host an AlertDialog.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

public class ShowPopupPermissionDialog {

    public void showSinglePopup(Context context) {
        String deviceType = android.os.Build.MODEL;
        Log.e("push: ", "device name: " + deviceType);
       // Exact, case-sensitive model match; any other device shows nothing.
       if(PushStaticData.popupRequestList.contains(deviceType)){
           showPopUp(context);
       }
    }

    private void showPopUp(final Context context) {

        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getString(com.hbb20.R.string.app_name))
                .setMessage(String.format("To enable bubble notification please select Other permissions->Display pop-up window "))
                .setPositiveButton(context.getString(R.string.settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent();
                                // Opens the system's details page for the package named by the
                                // context, built as a "package:" URI.
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package",
                                        context.getPackageName(), null);
                                intent.setData(uri);
                                context.startActivity(intent);
                            }
                        })
                .setCancelable(false)
                .show();

    }

    /**
     * Opens the explicit settings activity named in a DeviceMessages; a missing activity is
     * printed instead of thrown.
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
