/*
 * Stand-in for Firebase's FirebaseAuthInvalidCredentialsException (com.google.firebase:firebase-auth),
 * which no registry here serves: a malformed phone number, or a wrong code or verification id.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * This stub extends FirebaseException directly, not FirebaseAuthException as in Firebase.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
