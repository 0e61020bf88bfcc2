/*
 * Stand-in for Firebase's FirebaseUser (com.google.firebase:firebase-auth), which no registry here
 * serves: a user signed in with a phone number. The uid is stable per number (the first 28 hex
 * characters of SHA-256 over "uid:<digits>"); getIdToken answers the token described in
 * GetTokenResult. There is no name or e-mail.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String phoneNumber;
    private final String uid;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.uid = GetTokenResult.sha256Hex("uid:" + phoneNumber.replaceAll("\\D", "")).substring(0, 28);
    }

    public String getUid() {
        return uid;
    }

    /** As verified, e.g. "+8801700000004". */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDisplayName() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // This stub ignores forceRefresh and its token never expires, while Firebase's is a signed
        // JWT that expires and can be refreshed.
        return Tasks.forResult(new GetTokenResult(GetTokenResult.tokenFor(phoneNumber)));
    }
}
