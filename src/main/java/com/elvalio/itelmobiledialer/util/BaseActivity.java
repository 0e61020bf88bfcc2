/*
 * Common parent activity; it adds nothing to the platform Activity.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;

public class BaseActivity extends Activity {
}
