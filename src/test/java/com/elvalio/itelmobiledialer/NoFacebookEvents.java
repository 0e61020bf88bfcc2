package com.elvalio.itelmobiledialer;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for Facebook's app-event service, which can't be had here: a logger that sends nothing (the real one
 * flushes the events to Facebook's servers).
 * Listed in robolectric.properties, with com.facebook.appevents among the instrumented packages.
 */
@Implements(AppEventsLogger.class)
public class NoFacebookEvents {

    @Implementation
    protected static AppEventsLogger newLogger(Context context) {
        return Shadow.newInstanceOf(AppEventsLogger.class);
    }

    @Implementation
    protected void logEvent(String eventName, android.os.Bundle parameters) {
    }

    @Implementation
    protected void logEvent(String eventName, double valueToSum, android.os.Bundle parameters) {
    }
}
