/*
 * Stand-in for Firebase's AuthResult (com.google.firebase:firebase-auth), which no registry here
 * serves: the signed-in user.
 */
package com.google.firebase.auth;

/**
 * Firebase's AuthResult is an interface with more getters than getUser.
 */
public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
