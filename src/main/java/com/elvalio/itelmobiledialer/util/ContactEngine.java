/*
 * Reads numbers, names, photos and favourites from the platform contacts provider, and keeps the
 * app's own raw contacts there. Every query goes through query, which turns a refused permission
 * into a null cursor, so callers see "not found" rather than an exception. Single values go
 * through queryString, which reads the first column of the first row and closes the cursor.
 * Number-keyed lookups share one PhoneLookup filter URI, and photos are decoded by decodeAndClose.
 * Methods that return a Cursor leave closing it to the caller, who must also handle null.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.PhoneName;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContactEngine {

    private static final String TAG = "ContactEngine";

    /**
     * The same rows and order as ContactViewFragment's contact loader, so the side index matches
     * the list.
     */
    private static final String NAMES_SELECTION = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
            + Contacts.HAS_PHONE_NUMBER + "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))";
    /**
     * COLLATE LOCALIZED sorts names by the device locale's rules rather than by raw character
     * codes.
     */
    private static final String NAMES_ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

    /**
     * The app does not ask for the contacts permission at run time, so a refused query counts as
     * "no contact" (null cursor) rather than an error.
     */
    private static Cursor query(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        try {
            // Only SecurityException is caught; other provider errors still reach the caller.
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SecurityException e) {
            Log.e(TAG, "contacts query refused: " + e.getMessage());
            return null;
        }
    }

    /**
     * The first value of the given column of the first row, or null.
     */
    private static String queryString(Context context, Uri uri, String column, String selection,
                                      String[] selectionArgs, String sortOrder) {
        Cursor c = query(context, uri, new String[]{column}, selection, selectionArgs, sortOrder);
        // A refused query and a query with no rows both give null, so callers cannot tell them
        // apart.
        if (c == null)
            return null;
        // Closed in finally, so the cursor is released even when reading the column throws.
        try {
            if (c.moveToFirst())
                return c.getString(0);
            return null;
        } finally {
            c.close();
        }
    }

    private static Uri phoneLookupUri(String number) {
        // Uri.encode keeps characters such as '+', '#' or spaces from breaking the appended path
        // segment.
        return Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
    }

    /**
     * The display name of the contact that has this number, or null.
     */
    public static String getContactNamefromNumber(Context context, String number) {
        return queryString(context, phoneLookupUri(number), PhoneLookup.DISPLAY_NAME, null, null, null);
    }

    /**
     * The id of the contact that has this number, or -1.
     */
    public static long getContactIDFromNumber(Context context, String number) {
        String id = queryString(context, phoneLookupUri(number), PhoneLookup._ID, null, null, null);
        // The _id column text is parsed as a long; -1 marks no match.
        return (id == null) ? -1 : Long.parseLong(id);
    }

    /**
     * The id of the contact that has this number, or 0; stored as subscriber._id.
     */
    public static long getContactIDFromNumber2(Context context, String number) {
        long id = getContactIDFromNumber(context, number);
        // Any non-positive id, including the -1 "no match" value, becomes 0.
        return (id > 0) ? id : 0;
    }

    /**
     * The lookup key of the contact that has this number, or "" (never null: it is a query argument
     * and subscriber.lookup_key is NOT NULL).
     */
    public static String getContactLookupKey(Context context, String number) {
        String key = queryString(context, phoneLookupUri(number), PhoneLookup.LOOKUP_KEY, null, null, null);
        return (key == null) ? "" : key;
    }

    public static String getContactEmailFromId(Context context, long contactId) {
        // Sorting by IS_SUPER_PRIMARY descending puts the user's default address first, and
        // queryString keeps only that row. Without a default, the provider's order decides.
        return queryString(context, Email.CONTENT_URI, Email.ADDRESS, Email.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)}, Email.IS_SUPER_PRIMARY + " DESC");
    }

    public static String getContactNumberFromId(Context context, long contactId) {
        // Same ordering as the email lookup: the default number if one is set, otherwise whichever
        // row comes first.
        return queryString(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)}, Phone.IS_SUPER_PRIMARY + " DESC");
    }

    private static Bitmap decodeAndClose(InputStream in) {
        // A contact without a photo gives a null stream, which returns null here without decoding.
        if (in == null)
            return null;
        try {
            // decodeStream returns null for data it cannot decode; the stream is closed in either
            // case.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The photo (thumbnail) of the contact that has this number, or null.
     */
    public static Bitmap loadContactPhoto(Context context, String number) {
        long id = getContactIDFromNumber(context, number);
        // Stops before building a contact URI from the -1 "no match" value.
        if (id <= 0)
            return null;
        return loadContactPhoto(context, id);
    }

    public static Bitmap loadContactPhoto(Context context, long contactId) {
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
        // openContactPhotoInputStream gives the thumbnail photo. The SecurityException catch
        // matches query, returning null when contact access is refused.
        try {
            return decodeAndClose(Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri));
        } catch (SecurityException e) {
            return null;
        }
    }

    public static Bitmap loadContactPhotoUsingLookupKey(Context context, String lookupKey) {
        ContentResolver cr = context.getContentResolver();
        try {
            // lookupContact resolves the lookup key to a current contact URI and gives null when
            // no contact matches it.
            Uri contactUri = Contacts.lookupContact(cr, Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey));
            if (contactUri == null)
                return null;
            return decodeAndClose(Contacts.openContactPhotoInputStream(cr, contactUri));
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The photo URI of the contact that has this number, or null.
     */
    public static Uri getPhotoUri(Context context, String number) {
        String uri = queryString(context, phoneLookupUri(number), PhoneLookup.PHOTO_URI, null, null, null);
        // PHOTO_URI is null for a contact without a photo, which also gives null here.
        return (uri == null) ? null : Uri.parse(uri);
    }

    /**
     * The contact's photo URI (openable with openInputStream), or null.
     */
    public static Uri getPhotoUriNew(Context context, long contactId) {
        String uri = queryString(context, ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId),
                Contacts.PHOTO_URI, null, null, null);
        return (uri == null) ? null : Uri.parse(uri);
    }

    /**
     * The device owner's (profile) photo URI, or null.
     */
    public static Uri getOwnerPhotouri(Context context) {
        // Profile.CONTENT_URI holds the device owner's own contact card; with no profile or no
        // photo the result is null.
        String uri = queryString(context, Profile.CONTENT_URI, Profile.PHOTO_URI, null, null, null);
        return (uri == null) ? null : Uri.parse(uri);
    }

    public static Cursor getContactNamesCursor(Context context) {
        // Returned open: the caller must close it, and gets null when contact access is refused.
        return query(context, Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.DISPLAY_NAME},
                NAMES_SELECTION, null, NAMES_ORDER);
    }

    public static Cursor SearchContactNamesCursor(Context context, String filter) {
        // The filter URI matches contacts by the typed text; the same selection and order as the
        // full list keep search results consistent with it.
        return query(context, Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(filter)),
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, NAMES_SELECTION, null, NAMES_ORDER);
    }

    /**
     * Starred contacts: columns _id (contact id), display_name and lookup.
     */
    public static Cursor getAllFavourite(Context context) {
        // Sorted by the same name order as the main list.
        return query(context, Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY},
                Contacts.STARRED + "=1", null, NAMES_ORDER);
    }

    public static boolean isFavourite(Context context, String contactId) {
        String starred = queryString(context, Contacts.CONTENT_URI, Contacts.STARRED, Contacts._ID + "=?",
                new String[]{contactId}, null);
        // STARRED holds 0 or 1; a missing contact gives null, which also reads as not starred.
        return "1".equals(starred);
    }

    /**
     * The contact's numbers, each with its type label ("Mobile", "Home", or the custom label).
     */
    public static ArrayList<PhoneName> getPhonesFromID(Context context, String contactId) {
        ArrayList<PhoneName> list = new ArrayList<PhoneName>();
        Cursor c = query(context, Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (c == null)
            return list;
        try {
            while (c.moveToNext()) {
                PhoneName phoneName = new PhoneName();
                phoneName.number = c.getString(0);
                // getTypeLabel gives the localized text for built-in types and the stored LABEL
                // for a custom type.
                phoneName.type = Phone.getTypeLabel(context.getResources(), c.getInt(1), c.getString(2)).toString();
                list.add(phoneName);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Every number in the contacts (digits only) with the names of the contacts that have it.
     */
    public static MyMultiMap<String, String> getContactNumbersAndNames(Context context) {
        MyMultiMap<String, String> map = new MyMultiMap<String, String>();
        Cursor c = query(context, Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.DISPLAY_NAME},
                null, null, null);
        if (c == null)
            return map;
        try {
            while (c.moveToNext()) {
                String number = c.getString(0);
                if (number == null)
                    continue;
                // Keeps digits only, so "+1 (555) 010" becomes "1555010"; a value with no digits
                // is skipped below.
                number = number.replaceAll("\\D", "");
                if (number.length() == 0)
                    continue;
                // A missing display name is stored as "" so the number still gets an entry, and
                // the check below adds each name at most once per number.
                String name = c.getString(1);
                if (name == null)
                    name = "";
                // The same contact may store one number in two spellings ("+880 17…", "88017…").
                if (!map.containsKey(number) || !map.get(number).contains(name))
                    map.put(number, name);
            }
        } finally {
            c.close();
        }
        return map;
    }

    /**
     * Keeps one raw contact per number in the sync account: its name is updated if it exists,
     * otherwise a raw contact with the name and the number is added. A null name gives the number.
     */
    public static void updateOrInsertContact(Context context, String accountName, String accountType,
                                             String name, String number) {
        ContentResolver cr = context.getContentResolver();
        String displayName = (name == null) ? number : name;
        // Both write URIs carry CALLER_IS_SYNCADAPTER, so the provider treats the writes as coming
        // from the account's sync adapter; the lookup below uses the plain URI.
        Uri rawContactsUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        Uri dataUri = Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

        // SYNC1 holds the number, which ties one raw contact to one number within the account.
        // Rows marked deleted are ignored, so a deleted one leads to a fresh insert.
        String rawContactId = queryString(context, RawContacts.CONTENT_URI, RawContacts._ID,
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
                        + RawContacts.SYNC1 + "=? AND " + RawContacts.DELETED + "=0",
                new String[]{accountName, accountType, number}, null);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (rawContactId != null) {
            // Only the structured-name row changes; the phone row keeps the number, which already
            // equals SYNC1.
            ops.add(ContentProviderOperation.newUpdate(dataUri)
                    .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                            new String[]{rawContactId, StructuredName.CONTENT_ITEM_TYPE})
                    .withValue(StructuredName.DISPLAY_NAME, displayName)
                    .build());
        } else {
            // This insert must stay first in ops: both data rows use withValueBackReference with
            // index 0 to take the raw contact id this operation produces.
            ops.add(ContentProviderOperation.newInsert(rawContactsUri)
                    .withValue(RawContacts.ACCOUNT_NAME, accountName)
                    .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(RawContacts.SYNC1, number)
                    .build());
            ops.add(ContentProviderOperation.newInsert(dataUri)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, displayName)
                    .build());
            ops.add(ContentProviderOperation.newInsert(dataUri)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, number)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build());
        }
        try {
            // Any failure, including a refused permission, is only logged; the caller is not told
            // whether the contact was written.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(TAG, "updateOrInsertContact " + number + ": " + e);
        }
    }
}
