/*
 * Finds the phone numbers of the device's active SIM lines. From API 22 on, each active
 * subscription's number is taken, with empty numbers and repeats skipped. Only when that finds
 * nothing does it fall back to TelephonyManager's line-1 number. The singleton keeps the
 * application context, so no activity is held.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of the device's SIM lines.
 */
public class TelephonyInfo {

    private static TelephonyInfo instance;

    private final Context context;

    private TelephonyInfo(Context context) {
        this.context = context;
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            instance = new TelephonyInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The numbers of the active SIM lines, one per line that knows its number, or null when none
     * is known (or the phone-state permission is not granted).
     */
    public ArrayList<String> getNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                List<SubscriptionInfo> lines = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                if (lines != null) {
                    for (SubscriptionInfo line : lines) {
                        String number = line.getNumber();
                        // Two lines reporting the same number give a single entry.
                        if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
                            numbers.add(number);
                        }
                    }
                }
            }
            // This also covers devices below API 22, where the subscription step is skipped.
            if (numbers.isEmpty()) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String number = tm.getLine1Number();
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
            }
        } catch (SecurityException e) {
            // A refused permission ends both steps at once. If it is thrown in the first step, the
            // fallback never runs and the result is null.
            e.printStackTrace();
        }
        return numbers.isEmpty() ? null : numbers;
    }
}
