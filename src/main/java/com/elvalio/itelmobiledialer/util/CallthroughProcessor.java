/*
 * Produces the string to dial for a call routed through an access number. Credentials come from
 * preferences and the DTMF rules from SIPProvider's StunInfo. processNumber appends each DTMF
 * field after a run of pause characters sized from the DTMF delay, and appendPauses writes those
 * runs.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;

/**
 * Builds the dial string of a call-through call: the access number, then, as DTMF after pauses,
 * the language, the PIN and password the provisioning's DID authentication type asks for, and the
 * destination number, each followed by '#' where the provisioning says so.
 */
public class CallthroughProcessor {

    private static final char PAUSE = ',';
    // The caller puts the result into a "tel:" Uri with Uri.parse, where a bare '#' would start
    // the fragment and be cut off.
    private static final String HASH = "%23";

    /**
     * @param number   the destination as dialed; a leading '+' is sent as "00"
     * @param prefs    the dialer's preferences: "access" (access number), "language" (language
     *                 id), "PIN" and "pass" (call-through credentials)
     * @param withDtmf true to append the DTMF part; false gives the access number alone
     */
    public static String processNumber(String number, SharedPreferences prefs, boolean withDtmf) {
        StunInfo stunInfo = SIPProvider.getStunInfo();
        StringBuilder dial = new StringBuilder(prefs.getString("access", ""));
        // Without DTMF only the access number is dialed and number is ignored entirely.
        if (!withDtmf) {
            return dial.toString();
        }

        // DID_DTMF_DELAY is in seconds; one pause is two seconds long.
        int pauses = Math.max(1, (stunInfo.DID_DTMF_DELAY + 1) / 2);

        // With a delay of 4 seconds, pauses is (4 + 1) / 2 = 2; with a delay of 0 it is still 1,
        // so every field gets at least one pause.
        String language = prefs.getString("language", "");
        if (language.length() > 0) {
            appendPauses(dial, pauses);
            dial.append(language);
            if (stunInfo.DID_HAS_HASH_AFTER_LANGUAGE) {
                dial.append(HASH);
            }
        }

        // authentication type 1 needs the PIN, type 2 the PIN and the password
        if (stunInfo.DID_AUTHENTICATION_TYPE == 1 || stunInfo.DID_AUTHENTICATION_TYPE == 2) {
            appendPauses(dial, pauses);
            dial.append(prefs.getString("PIN", ""));
            if (stunInfo.DID_HAS_HASH_AFTER_PIN) {
                dial.append(HASH);
            }
        }
        // Type 2 has already passed the PIN block above, so the password always follows the PIN;
        // other types skip both.
        if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
            appendPauses(dial, pauses);
            dial.append(prefs.getString("pass", ""));
            if (stunInfo.DID_HAS_HASH_AFTER_PASS) {
                dial.append(HASH);
            }
        }

        appendPauses(dial, pauses);
        // Example: with access "123", language "2" with a hash, type 1 PIN "99" without a hash and
        // 2 pauses, "+4420" gives "123,,2%23,,99,,004420".
        if (number.startsWith("+")) {
            dial.append("00").append(number.substring(1));
        } else {
            dial.append(number);
        }
        if (stunInfo.DID_HAS_HASH_AFTER_DIALED) {
            dial.append(HASH);
        }
        return dial.toString();
    }

    private static void appendPauses(StringBuilder dial, int pauses) {
        for (int i = 0; i < pauses; i++) {
            dial.append(PAUSE);
        }
    }
}
