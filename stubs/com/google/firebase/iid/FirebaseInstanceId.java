/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid), which no registry
 * here serves: the push token is generated once per install (random, in the FCM token shape
 * "<22-char instance id>:APA91b<134 chars>", URL-safe base64) and kept in the app's shared
 * preferences file "firebase_instance_id_stand_in", so getToken() answers the same value until the
 * app's data is cleared. Nothing is sent anywhere.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id_stand_in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * @throws IllegalStateException before FirebaseApp.initializeApp, as Firebase does.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        // This stub makes the token on the first call and answers at once, while Firebase's
        // getToken returns null until a token is fetched and then reports it to onTokenRefresh.
        if (token == null) {
            token = randomBase64(16) + ":APA91b" + randomBase64(100);
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static String randomBase64(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
