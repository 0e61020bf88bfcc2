/*
 * Stand-in for Firebase's FirebaseException (com.google.firebase:firebase-common), which no registry
 * here serves: the base of the stand-ins' errors.
 */
package com.google.firebase;

public class FirebaseException extends Exception {

    /**
     * This stub takes an empty message, while Firebase's constructor rejects one.
     */
    public FirebaseException(String message) {
        super(message);
    }
}
