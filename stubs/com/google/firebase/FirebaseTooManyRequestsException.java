/*
 * Stand-in for Firebase's FirebaseTooManyRequestsException (com.google.firebase:firebase-common),
 * which no registry here serves: the quota error of phone verification.
 */
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
