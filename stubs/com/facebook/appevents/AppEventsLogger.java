/*
 * Stand-in for Facebook's app-events logger (facebook-core 5.0.0). The real one can't run here: it
 * needs the SDK initialised by its content provider, which reaches for android.support's
 * LocalBroadcastManager (not on the class path) and sends to Facebook's graph servers. Compiled
 * after the unpacked AAR classes, this class takes their place; it keeps the events in memory
 * (logged, read by a test) and sends nothing.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {

    /** The names of the events logged, in order. */
    public static final List<String> logged = new CopyOnWriteArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logged.add(eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        logged.add(eventName);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        logged.add(eventName);
    }
}
