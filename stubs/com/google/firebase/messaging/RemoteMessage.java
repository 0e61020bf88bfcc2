/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase:firebase-messaging), which no registry
 * here serves: a data message read from the delivery Intent's extras. "from" is the sender; every
 * other String extra, except "collapse_key" and the "google."-prefixed ones, is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * This stub has only the sender and the data, while Firebase's RemoteMessage also gives the
 * message id, the notification and other metadata.
 */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<String, String>();

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof String) || key.equals("from") || key.equals("collapse_key")
                    || key.startsWith("google."))
                continue;
            data.put(key, (String) value);
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
