/*
 * Lets the user pick a phone contact, then reads that contact's name and numbers.
 * startActivityForResult sends an ACTION_PICK intent for the contacts table, and the picked
 * contact's URI is passed back in to getNameAndPhoneList. That method first queries the URI for
 * the contact's id and display name, then queries the phone-number table for the rows with that
 * id. The singleton holds no state, so the methods need no particular order.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;

public class ContactWrapper {

    private static ContactWrapper instance;

    public static synchronized ContactWrapper getInstance() {
        if (instance == null)
            instance = new ContactWrapper();
        return instance;
    }

    /**
     * Opens the contact picker; the picked contact's URI comes back as the result's data.
     */
    public void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Element 0 is the contact's name (or "" when it cannot be read), then its numbers.
     */
    public ArrayList<String> getNameAndPhoneList(Context context, Uri contactUri) {
        ArrayList<String> list = new ArrayList<String>();
        String name = "";
        String contactId = null;
        Cursor c = context.getContentResolver().query(contactUri,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Only the first row is read; its id is the key for the phone query below.
                    contactId = c.getString(0);
                    if (c.getString(1) != null)
                        name = c.getString(1);
                }
            } finally {
                // The cursor is closed in finally, so it is released even if a read throws.
                c.close();
            }
        }
        list.add(name);
        // With no readable contact (a null cursor or no rows), the result is just [""] and the
        // phone query is skipped.
        if (contactId == null)
            return list;

        // The id is bound through "?". Numbers come in the provider's order, and duplicates are
        // kept.
        c = context.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER},
                Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    list.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }
}
