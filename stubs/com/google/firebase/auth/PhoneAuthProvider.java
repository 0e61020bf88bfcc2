/*
 * Stand-in for Firebase's PhoneAuthProvider (com.google.firebase:firebase-auth), which no registry
 * here serves. verifyPhoneNumber "sends" a new random 6-digit code to the number (nothing leaves the
 * process) and calls onCodeSent(verificationId, token) on the main thread; a number not in
 * "+<country code><number>" form gets onVerificationFailed(FirebaseAuthInvalidCredentialsException).
 * The code is readable only through lastCodeSentTo(number), for a test or a try to type in; there is
 * no instant verification or auto-retrieval.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    static class Verification {
        final String phoneNumber;
        final String code;

        Verification(String phoneNumber, String code) {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }
    }

    /**
     * This stub lacks onCodeAutoRetrievalTimeOut, which Firebase's callbacks have, and nothing
     * here ever calls onVerificationCompleted.
     */
    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    private static PhoneAuthProvider instance;
    private static final Map<String, Verification> verifications = new HashMap<String, Verification>();
    private static final Map<String, String> lastCodes = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null)
            instance = new PhoneAuthProvider();
        return instance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * This stub ignores timeout, unit and activity, and the token changes nothing: each call makes
     * a new id and code, while Firebase uses the timeout to end auto-retrieval.
     */
    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9]\\d{6,14}")) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                            "The format of the phone number provided is incorrect: " + phoneNumber));
                }
            });
            return;
        }
        // This stub keeps no quota, so onVerificationFailed never gets
        // FirebaseTooManyRequestsException, as Firebase's does once the SMS quota is used up.
        String code = String.format("%06d", random.nextInt(1000000));
        byte[] id = new byte[24];
        random.nextBytes(id);
        final String verificationId = Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        synchronized (verifications) {
            verifications.put(verificationId, new Verification(phoneNumber, code));
            lastCodes.put(phoneNumber, code);
        }
        final ForceResendingToken resendingToken = new ForceResendingToken();
        main.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, resendingToken);
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /**
     * The last code "sent" to the number (as given to verifyPhoneNumber), or null.
     */
    public static String lastCodeSentTo(String phoneNumber) {
        synchronized (verifications) {
            return lastCodes.get(phoneNumber);
        }
    }

    static Verification verificationFor(String verificationId) {
        synchronized (verifications) {
            return verificationId == null ? null : verifications.get(verificationId);
        }
    }
}
