/*
 * Hashes bytes with MD5 and writes the result as 32 lower-case hex characters. Each digest byte
 * gives two characters, high nibble first. For byte 0xA5 (-91), (b >> 4) & 0x0f is 10, giving 'a',
 * and b & 0x0f is 5, giving '5'. The mask drops the sign bits that the shift copies in. dest is
 * reset before anything is appended.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 for the SIP digest authentication (RFC 2617) and the signup auth code.
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Puts into dest the 32-character lower-case hex MD5 of the bytes of src.
     */
    public static void hash(ByteArray dest, ByteArray src) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(src.arr, src.offset, src.length);
            byte[] digest = md.digest();
            dest.reset();
            for (byte b : digest) {
                dest.append(HEX[(b >> 4) & 0x0f]);
                dest.append(HEX[b & 0x0f]);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
