/*
 * Exposes the build's version name to the rest of the app.
 */
package com.elvalio.itelmobiledialer.util;

import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;

public class Configuration {

    /** The app's version name, "a.b.c". */
    public static final String VERSION = BuildConfig.VERSION_NAME;
}
