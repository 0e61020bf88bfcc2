/*
 * Callback for reacting to a contact tap, given only the contact's int id.
 */
package com.elvalio.itelmobiledialer.phonebook;

public interface OnContactClickedListener {
    void onContactClicked(int id);
}
