/*
 * Reacts to Firebase token refreshes. onTokenRefresh reads the new token and stores it under
 * "gcm_registration_id" in the "MobileDialer" preferences when it is non-null and differs from the
 * saved value, then passes it to sendRegistrationToServer, which only logs it. The write uses the
 * same key and check as FCMRegistrationIntentService.
 */
package com.elvalio.itelmobiledialer.pushhelper.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ReveFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FCM_PUSH";


    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "FirebaseInstanceIDService got refreshed token: " + refreshedToken);
        storeRegIdInPref(refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        Log.e(TAG, "sendRegistrationToServer: " + token);
    }


    private void storeRegIdInPref(String token) {

        // A null token leaves the stored value untouched.
        if (token != null) {
            if (!getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", "").equals(token)) {
                getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", token).apply();
            }
        }

    }
}
