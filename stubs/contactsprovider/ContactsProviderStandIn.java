package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stands in for Android's contacts provider (authority com.android.contacts), which Robolectric doesn't have:
 * raw contacts and their data rows (name, phones, e-mails) in an in-memory database, one contact per raw
 * contact, served through the URIs and columns the app queries, inserts and updates (contacts with starred and
 * lookup keys, filter, lookup, phone lookup, phones, e-mails, raw contacts, data). Photos: none.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT = 2, FILTER = 3, LOOKUP = 4, PHONE_LOOKUP = 5, PHONES = 6,
            EMAILS = 7, RAW = 8, DATA = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "contacts/filter", FILTER);
        MATCHER.addURI(a, "contacts/filter/*", FILTER);
        MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "data", DATA);
    }
    private static final String NAME = "'vnd.android.cursor.item/name'";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " sync1 TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
                d.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 INTEGER, data3 TEXT, is_primary INTEGER DEFAULT 0,"
                        + " is_super_primary INTEGER DEFAULT 0)");
                // In this stub display_name is the name row's data1 as stored, which Android would
                // compose from the given and family names, and lookup keys are "key" plus the id,
                // not opaque.
                d.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, (SELECT data1 FROM data WHERE raw_contact_id"
                        + " = r._id AND mimetype = " + NAME + ") AS display_name, 'key' || r._id AS lookup,"
                        + " NULL AS photo_id, NULL AS photo_uri, NULL AS photo_thumb_uri, r.starred AS starred,"
                        + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                        + " FROM raw_contacts r WHERE r.deleted = 0");
                for (String kind : new String[]{"phones", "emails"}) {
                    String type = kind.equals("phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                            : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                    d.execSQL("CREATE VIEW " + kind + " AS SELECT d.*, d.data1 AS number, d.raw_contact_id AS"
                            + " contact_id, c.display_name, c.lookup, c.starred FROM data d JOIN contacts c ON c._id"
                            + " = d.raw_contact_id WHERE d.mimetype = '" + type + "'");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String table = "contacts";
        String where = null;
        String[] whereArgs = null;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                break;
            case CONTACT:
                where = "_id = ?";
                whereArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                break;
            case FILTER:
                // This stub matches only display_name, by LIKE from its start or after a space, so
                // % and _ in the filter act as wildcards.
                String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
                where = "display_name LIKE ? OR display_name LIKE ?";
                whereArgs = new String[]{filter + "%", "% " + filter + "%"};
                break;
            case LOOKUP:
                where = "lookup = ?";
                whereArgs = new String[]{uri.getPathSegments().get(2)};
                break;
            case PHONE_LOOKUP:
                // as Android's loose match: the same digits, or the same last 7 of 7 or more
                String n = uri.getLastPathSegment().replaceAll("\\D", ""), d = digits("number");
                where = "_id IN (SELECT contact_id FROM phones WHERE " + d + " = ? OR (length(?) >= 7 AND length(" + d
                        + ") >= 7 AND substr(" + d + ", -7) = substr(?, -7)))";
                // This stub's rows come from the contacts view, so PhoneLookup's number, type and
                // label columns are absent, though Android's phone lookup rows have them.
                whereArgs = new String[]{n, n, n};
                break;
            case PHONES:
                table = "phones";
                break;
            case EMAILS:
                table = "emails";
                break;
            case RAW:
                table = "raw_contacts";
                break;
            case DATA:
                table = "data";
                break;
            default:
                return null;
        }
        String all = where == null ? selection : selection == null ? where : "(" + where + ") AND (" + selection + ")";
        Cursor c = db.query(table, projection, all, concat(whereArgs, args), null, null, order);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    /** The column with the usual separators taken out of the number. */
    private static String digits(String column) {
        for (String s : new String[]{"+", " ", "-", "(", ")"}) {
            column = "replace(" + column + ", '" + s + "', '')";
        }
        return column;
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            // In this stub contact ids equal raw contact ids, so a write to contacts lands on the
            // raw contact with that _id.
            case CONTACTS:
            case RAW:
                return "raw_contacts";
            case DATA:
                return "data";
            default:
                throw new IllegalArgumentException("not served: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), "_id", values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(table(uri), values, selection, args);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // This stub removes rows outright, while Android only marks a raw contact deleted unless a
        // sync adapter asks.
        int n = db.delete(table(uri), selection, args);
        changed();
        return n;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, while Android returns the URI's MIME type.
        return null;
    }
}
