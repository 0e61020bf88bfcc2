/*
 * Holds static tables that decide whether to prompt the user to allow this app in a device maker's
 * background-run settings. A static initializer fills mapDeviceMessages keyed by upper-case brand,
 * the brand list that enables prompting, and a list of device models for a separate pop-up prompt.
 * shouldShowPushNotificationPopup upper-cases Build.BRAND, checks it against the brand list, and
 * reports whether the mapped settings activity resolves on this device. ShowSingleDialog and
 * ShowPopupPermissionDialog read these public mutable statics.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PushStaticData {

    public static String PHONE_TYPE_MEIZU = "MEIZU";
    public static String PHONE_TYPE_HUAWEI = "HUAWEI";
    public static String PHONE_TYPE_XIAOMI = "XIAOMI";
    public static String PHONE_TYPE_SYMPHONY = "SYMPHONY";

    /**
     * Keys are the upper-case brand constants, matching the upper-cased Build.BRAND used for
     * lookups.
     */
    public static HashMap<String, DeviceMessages> mapDeviceMessages = new HashMap<>();
    /**
     * Only brands in this list are prompted; a brand with a message entry that is not listed here,
     * such as PHONE_TYPE_SYMPHONY, never gets the dialog.
     */
    public static ArrayList<String> selectedBrandList = new ArrayList<>();
    /**
     * ShowPopupPermissionDialog compares these entries with Build.MODEL exactly and
     * case-sensitively.
     */
    public static ArrayList<String> popupRequestList = new ArrayList<>();

    static {
        DeviceMessages deviceMessagesSymphony = new DeviceMessages();
        deviceMessagesSymphony.setDeviceHeader(PHONE_TYPE_SYMPHONY);
        // The %s is later replaced by the app name, and %n adds the platform line separator.
        deviceMessagesSymphony.setMessagebody("%s requires to be enabled in 'Smart Clean up' to function properly.%n");
        deviceMessagesSymphony.setAppTypeName("Smart Clean");
        deviceMessagesSymphony.setPackageName("com.android.settings");
        deviceMessagesSymphony.setActvityName("com.android.settings.fuelgauge.PowerUsageSummary");
        mapDeviceMessages.put(PHONE_TYPE_SYMPHONY, deviceMessagesSymphony);

        DeviceMessages deviceMessagesHuwawei = new DeviceMessages();
        deviceMessagesHuwawei.setDeviceHeader(PHONE_TYPE_HUAWEI);
        deviceMessagesHuwawei.setMessagebody("%s requires to be enabled in 'Protected App' to function properly.%n");
        deviceMessagesHuwawei.setAppTypeName("Protected App");
        deviceMessagesHuwawei.setPackageName("com.huawei.systemmanager");
        deviceMessagesHuwawei.setActvityName("com.huawei.systemmanager.optimize.process.ProtectActivity");
        mapDeviceMessages.put(PHONE_TYPE_HUAWEI, deviceMessagesHuwawei);


        DeviceMessages deviceMessagesXiaomi = new DeviceMessages();
        deviceMessagesXiaomi.setDeviceHeader(PHONE_TYPE_XIAOMI);
        deviceMessagesXiaomi.setMessagebody("%s requires to be enabled in 'Auto Start' to function properly.%n");
        deviceMessagesXiaomi.setAppTypeName("Auto Start");
        deviceMessagesXiaomi.setPackageName("com.miui.securitycenter");
        deviceMessagesXiaomi.setActvityName("com.miui.permcenter.autostart.AutoStartManagementActivity");
        mapDeviceMessages.put(PHONE_TYPE_XIAOMI, deviceMessagesXiaomi);


        DeviceMessages deviceMessagesMeizu = new DeviceMessages();
        deviceMessagesMeizu.setDeviceHeader(PHONE_TYPE_MEIZU);
        deviceMessagesMeizu.setMessagebody("%s requires to be enabled in 'Permissions'->'Run in Background' to function properly.%n");
        deviceMessagesMeizu.setAppTypeName("Set Permission");
        deviceMessagesMeizu.setPackageName("com.meizu.safe");
        deviceMessagesMeizu.setActvityName("com.meizu.safe.SecurityMainActivity");
        mapDeviceMessages.put(PHONE_TYPE_MEIZU, deviceMessagesMeizu);

        selectedBrandList.add(PHONE_TYPE_HUAWEI);
        selectedBrandList.add(PHONE_TYPE_XIAOMI);
        selectedBrandList.add(PHONE_TYPE_MEIZU);
        selectedBrandList.add(PHONE_TYPE_HUAWEI);

        popupRequestList.add("Redmi 3S");
        popupRequestList.add("Redmi Note 3");

    }

    public static boolean shouldShowPushNotificationPopup(Context context){
        String brand = android.os.Build.BRAND;
        brand = brand.toUpperCase();
        boolean flag= false;
        Log.e("push: ", " brand" + brand);
        // Each brand in selectedBrandList has an entry in mapDeviceMessages, so deviceMessages is
        // not null inside this branch.
        if(selectedBrandList.contains(brand)){
            DeviceMessages deviceMessages = PushStaticData.mapDeviceMessages.get(brand);
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(deviceMessages
                    .getPackageName(), deviceMessages.getActvityName()));
            // A listed brand whose device lacks that settings package resolves no activities, so
            // the result is false and no dialog is shown.
            flag  = isCallable(context, intent);
            Log.e("push"," "+flag);
            return flag;
        }
        return flag;
    }
    private static boolean isCallable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what
        // startActivity needs.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
