/*
 * Decodes Base64 text to bytes with the platform decoder's default flags.
 */
package com.elvalio.itelmobiledialer.util;

public class Base64 {

    public static byte[] decodeToByteArray(String encoded) {
        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }
}
