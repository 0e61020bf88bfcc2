/*
 * Stand-in for Firebase's PhoneAuthCredential (com.google.firebase:firebase-auth), which no registry
 * here serves: a verification id and the code entered for it.
 */
package com.google.firebase.auth;

/**
 * This stub has no getSmsCode, unlike Firebase's PhoneAuthCredential.
 */
public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
