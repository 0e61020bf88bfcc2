/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which no registry here
 * serves: it only keeps the application context for the other Firebase stand-ins.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;
    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Creates the default app on the first call and returns it on later ones.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // This stub reads no options and never returns null, while Firebase's
        // initializeApp(Context) returns null when the options resources are missing.
        if (defaultApp == null)
            defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    /**
     * @throws IllegalStateException before initializeApp, as Firebase does.
     */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null)
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
