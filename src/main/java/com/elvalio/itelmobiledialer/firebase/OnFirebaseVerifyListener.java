/*
 * Callback contract through which the verify task reports either the password with account details
 * or a failure message.
 */
package com.elvalio.itelmobiledialer.firebase;

public interface OnFirebaseVerifyListener {
    void onVerifySuccess(String password, String phoneNumber, String firebaseId);
    void onVerifySuccess(String password, String code, String phoneNumber, String accountId);
    void onVerifyFailed(String message);
}
