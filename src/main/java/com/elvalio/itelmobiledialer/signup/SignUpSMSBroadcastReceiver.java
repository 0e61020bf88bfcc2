/*
 * Receives the SMS Retriever broadcast, takes a 6-digit code out of the retrieved text and passes
 * it to the listener set through attachListener, or tells that listener the retrieval failed.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpSMSBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SignUpSMSReceiver";
    /**
     * The lookarounds require a run of exactly six digits: "code 123456." matches, while "1234567"
     * yields nothing.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");
    /**
     * Static because the system creates a new receiver instance for each broadcast. Attaching
     * replaces any earlier listener, and attaching null silences the results.
     */
    private static OtpReceivedListener otpListener;

    public static void attachListener(OtpReceivedListener listener) {
        otpListener = listener;
    }

    /**
     * On SMS_RETRIEVED_ACTION with a success status, the first 6-digit run of the message is the
     * code given to onOtpReceived; a timeout, another status or no code calls onFailed.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
            return;
        Bundle extras = intent.getExtras();
        // When the extras bundle is missing, status stays null, which counts as a failure below.
        Status status = (extras == null) ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        String otp = null;
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (message != null) {
                Matcher m = CODE_PATTERN.matcher(message);
                if (m.find())
                    otp = m.group();
            }
        }
        // Only whether a code was found is logged, never the code itself.
        Log.i(TAG, "SMS retrieved, status " + status + (otp == null ? ", no code" : ", code found"));
        if (otpListener == null)
            return;
        if (otp != null)
            otpListener.onOtpReceived(otp);
        else
            otpListener.onFailed();
    }
}
