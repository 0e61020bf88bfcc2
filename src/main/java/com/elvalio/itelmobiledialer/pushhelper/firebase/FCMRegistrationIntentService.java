/*
 * Fetches the current Firebase messaging token on a background worker thread and saves it under
 * the "gcm_registration_id" key of the "MobileDialer" preferences. onHandleIntent initializes
 * Firebase, reads the token and passes it to setTokenToPref, which writes only a non-null token
 * that differs from the stored one. Any exception is logged and swallowed, so a failed lookup
 * leaves the stored token as it was.
 */
package com.elvalio.itelmobiledialer.pushhelper.firebase;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

public class FCMRegistrationIntentService extends IntentService {

    private static final String TAG = "FCM_PUSH";

    public FCMRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Initialization comes first because FirebaseInstanceId.getInstance() needs a default
            // FirebaseApp to exist.
            FirebaseApp.initializeApp(getApplicationContext());
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.e(TAG, "FirebaseInstanceIDService got refreshed token: " + refreshedToken);
            Log.i(TAG, "FCM Registration Token: " + refreshedToken);
            setTokenToPref(refreshedToken);
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);
        }
    }

    private void setTokenToPref(String gcmPushSenderToken) {
        if (gcmPushSenderToken != null) {
            // Comparing first skips the write when the stored token already matches.
            if (!getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", "").equals(gcmPushSenderToken)) {
                getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", gcmPushSenderToken).apply();
            }
        }
    }
}
