/*
 * Callback that hands over a selected contact's details as a Bundle.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

public interface OnContactSelectedListener {
    void onContactSelected(Bundle args);
}
