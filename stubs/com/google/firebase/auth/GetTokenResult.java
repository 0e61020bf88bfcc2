/*
 * Stand-in for Firebase's GetTokenResult (com.google.firebase:firebase-auth), which no registry here
 * serves.
 *
 * ID token format (for a billing stand-in to check): "fbtoken:<digits>:<checksum>", where <digits>
 * is the signed-in phone number without "+" and <checksum> is the first 16 lower-case hex characters
 * of SHA-256 over the UTF-8 bytes of "firebase-stand-in:<digits>". Example for +8801700000004:
 * "fbtoken:8801700000004:" + sha256hex("firebase-stand-in:8801700000004").substring(0, 16).
 * The token holds only URL-safe characters, as the app puts it in a query string unencoded.
 * phoneOf(token) does the check.
 */
package com.google.firebase.auth;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This stub has only getToken, while Firebase's also gives the expiry time and the claims.
 */
public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    static String tokenFor(String phoneNumber) {
        String digits = phoneNumber.replaceAll("\\D", "");
        // In this stub the token is a fixed function of the digits, not a signed JWT with expiry
        // and claims as Firebase gives.
        return "fbtoken:" + digits + ":" + sha256Hex("firebase-stand-in:" + digits).substring(0, 16);
    }

    /**
     * The phone digits of a well-formed ID token, or null.
     */
    public static String phoneOf(String idToken) {
        if (idToken == null)
            return null;
        String[] parts = idToken.split(":");
        if (parts.length != 3 || !parts[0].equals("fbtoken") || !parts[1].matches("\\d+"))
            return null;
        return tokenFor(parts[1]).equals(idToken) ? parts[1] : null;
    }

    static String sha256Hex(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
