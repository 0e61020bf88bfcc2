/*
 * Callback for the outcome of waiting for an OTP: the received code, or failure.
 */
package com.elvalio.itelmobiledialer.signup;

public interface OtpReceivedListener {
    void onOtpReceived(String otp);
    void onFailed();
}
