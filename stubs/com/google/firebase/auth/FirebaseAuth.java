/*
 * Stand-in for Firebase's FirebaseAuth (com.google.firebase:firebase-auth), which no registry here
 * serves: signs in with a phone credential checked against the code PhoneAuthProvider "sent". The
 * right code signs the number's user in; a wrong code or an unknown verification id fails with
 * FirebaseAuthInvalidCredentialsException. Results are completed play-services Tasks, so listeners
 * run on the main thread.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    /**
     * This stub needs no FirebaseApp, while Firebase's getInstance throws IllegalStateException
     * before the default app exists.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        PhoneAuthProvider.Verification v = PhoneAuthProvider.verificationFor(credential.verificationId);
        if (v == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid."));
        }
        if (!v.code.equals(credential.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        FirebaseUser user = new FirebaseUser(v.phoneNumber);
        synchronized (this) {
            // This stub keeps the user in memory only, so a restart signs the user out, while
            // Firebase persists the signed-in user.
            currentUser = user;
        }
        return Tasks.forResult(new AuthResult(user));
    }
}
