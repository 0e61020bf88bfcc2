/*
 * Keeps one SQLite file for the dialer's call log, SMS log, one-to-one and group messages, groups,
 * presence subscribers, top-up records, DID rows and in-app purchase records, and exposes insert,
 * update, query and delete methods over it. Callers get the single instance from getInstance, and
 * writers then call ContentResolver.notifyChange on a table URI so observers of that URI can
 * reload. Many methods lock on the instance and use the shared open helper, while most deletes and
 * some reads open a second handle on the same file by name and close it when done. Query methods
 * hand back open cursors that the caller must close, and many methods print caught exceptions
 * instead of throwing them.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.did.DID;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DataHelper {

	public static final int DATABASE_VERSION = 12;
	/**
	 * The open helper opens this file name, and openOrCreateDatabase opens the same name directly
	 * in many methods below, so both kinds of handle read and write one file.
	 */
	private static final String DATABASE_NAME = "mobiledialer.db";
	/**
	 * These URIs are used only as keys for ContentResolver.notifyChange; nothing in this class
	 * queries them. MESSAGE_URI also covers the group table and group messages, and createInappLog
	 * signals CALL_LOG_URI.
	 */
	public static final Uri CALL_LOG_URI = Uri.parse("sqlite://com.elvalio.mobiledialer.fanytel.fanytel/log");
	public static final Uri SMS_LOG_URI = Uri.parse("sqlite://com.elvalio.mobiledialer.fanytel.fanytel/sms_log");
	public static final Uri SUBSCRIBER_URI = Uri.parse("sqlite://com.elvalio.mobiledialer.fanytel.fanytel/subscriber");
	public static final Uri MESSAGE_URI = Uri.parse("sqlite://com.elvalio.mobiledialer.fanytel.fanytel/messages");
	public static final Uri TOP_UP_LOG_URI = Uri.parse("sqlite://com.elvalio.mobiledialer.fanytel.fanytel/topuplog");
	public static final Uri DID_TABLE_URI = Uri.parse("sqlite://com.elvalio.mobiledialer.fanytel.fanytel/did_table");

	/**
	 * Several raw SQL strings below spell table names literally (log, sms_log, subscriber,
	 * messages, group_messages), so changing a constant here does not rename every use.
	 */
	protected static final String CALL_LOG_TABLE = "log";
	protected static final String SMS_LOG_TABLE = "sms_log";
	protected static final String SUBSCRIBER_TABLE = "subscriber";
	protected static final String MESSAGE_TABLE = "messages";
	protected static final String GROUP_MESSAGE_TABLE = "group_messages";
	protected static final String GROUP_TABLE = "group_table";
	protected static final String TOP_UP_LOG_TABLE = "topuplog";
	protected static final String GOOGLE_INAPP_PURCHASE_TABLE = "inapp_purchase_table";
	public static final String DID_TABLE = "did_table";

    private static final String TAG = "DataHelper";

    /**
     * Set on the first getInstance call and cleared by closeDbOpenHelper, after which the next
     * getInstance builds a new object and opens the file again.
     */
    private static DataHelper instance = null;
	/**
	 * Most methods ask this helper for a database on each call instead of using the two handle
	 * fields below.
	 */
	DataBaseOpenHelper dOpenHelper;
	/**
	 * Opened in the constructor. Only closeDbOpenHelper touches the readable handle after that,
	 * and the writable one is used directly only by the in-app purchase methods.
	 */
	private SQLiteDatabase readableDatabse;
    private SQLiteDatabase writableDatabase;

	public static final String KEY_ID = "_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_AMOUNT = "amount";
	/**
	 * Column name is "date"; it holds a millisecond time and is the sort key for most log queries
	 * below.
	 */
	public static final String KEY_TIME = "date";
	public static final String KEY_TOP_UP_ID = "topupid";
	public static final String KEY_SMS_SENT_OR_RECEIVED = "key_sms_sent_or_received";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_RECORDED_FILE_PATH = "rfilepath";
	/**
	 * In the group table this column holds the whole member list as one string, which
	 * getGroupNumbers splits on ';'.
	 */
	public static final String KEY_NUMBER = "number";
	public static final String KEY_NAME = "name";
	public static final String KEY_CALL_ID = "call_id";
	/**
	 * KEY_CALLER_ID and KEY_MESSAGE_CALL_ID share the column name "callerid"; the message tables
	 * key a message by it, while the SMS log uses KEY_CALL_ID.
	 */
	public static final String KEY_CALLER_ID = "callerid";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_PHONE_LOOKUP = "lookup_key";
	public static final String KEY_SUBSCRIBER_IMAGE = "subscriberimagehash";
	public static final String KEY_PRESENCE_STATE = "presencestate";
	public static final String KEY_PRESENCE_NOTE = "presencenote";
	public static final String KEY_SUBSCRIPTION_STATE = "subscriptionstate";
	/**
	 * In the message tables 0 means the message still counts as a notification and 1 means it was
	 * cleared; the count queries filter on 0.
	 */
	public static final String KEY_NOTIFICATION = "notification";
	public static final String KEY_GROUP_ID = "groupid";
	public static final String KEY_GROUP_NAME = "groupname";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_PRODUCT_ID = "product_id";
	public static final String KEY_IS_MEMBER = "member";
	public static final String KEY_IS_CREATOR = "creator";
	public static final String SENDER_REFERENCE_ID = "sender_ref_id";

	public static final String KEY_MESSAGE_CONTENT = "messagecontent";
	public static final String KEY_MESSAGE_TYPE = "messagetype";
	public static final String KEY_MESSAGE_CALL_ID = "callerid";
	public static final String KEY_MESSAGE_DELIVERY_STATUS = "deliverystatus";
	
	/**
	 * Its meaning depends on the table. In sms_log, 0 is what the unread counts select; in
	 * topuplog, 2 and 3 are the values getPendingTopUpID selects; in log, createCallLog writes 0
	 * for type 4 and 1 otherwise.
	 */
	public static final String KEY_STATUS = "status";
	/**
	 * Set to the device clock when a message row is stored, independent of the message's own date;
	 * the paged message queries order their final result by it.
	 */
	public static final String KEY_RECV_TIME = "received";

	private Context context;

	// constructor for open helper
	private DataHelper(Context context) {
		// Keeps the application context so this long-lived singleton does not hold on to whatever
		// context the first caller passed.
		this.context = context.getApplicationContext();
		dOpenHelper = new DataBaseOpenHelper(context, DATABASE_NAME,
				DATABASE_VERSION);
		// Both handles are opened here, so the first getInstance call does the disk work of
		// opening the file.
		readableDatabse = dOpenHelper.getReadableDatabase();
		writableDatabase = dOpenHelper.getWritableDatabase();
        // Runs at construction, so getInstance can read the contacts and rewrite every subscriber
        // row; SIPProvider.getStunInfo() must already return a non-null value at this point.
        resetSubscriber();
	}

	/**
	 * Closes both handles and the helper, then clears the static instance. Anyone still holding
	 * this object keeps the closed handles, so callers must fetch a new one through getInstance
	 * after this.
	 */
	public void closeDbOpenHelper() {
        if (readableDatabse != null && readableDatabse.isOpen())
        {
            readableDatabse.close();
        }

        if (writableDatabase != null && writableDatabase.isOpen())
        {
            writableDatabase.close();
        }

		dOpenHelper.close();
		instance = null;
	}

	/**
	 * Builds the instance lazily and returns the same one until closeDbOpenHelper clears it; the
	 * context argument matters only on the call that constructs it.
	 */
	public static DataHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DataHelper(context);
		}

		return instance;
	}

	/**
	 * Stores one call log row with the number passed through Util.translateNumberToSaveINCallLog,
	 * then signals CALL_LOG_URI. Failures are printed and the row is simply not written.
	 */
	public void createCallLog(CallLogEntry entry) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, Util.translateNumberToSaveINCallLog(entry.number));
				val.put(KEY_TYPE, entry.type);
				val.put(KEY_TIME, entry.time);
				val.put(KEY_DURATION, entry.duration);
				val.put(KEY_RECORDED_FILE_PATH, entry.recordedFilePath);
				val.put(KEY_CONTENT, entry.content);


				// Status depends only on type: an entry of type 4 is stored with status 0, an
				// entry of type 1 with status 1.
				if (entry.type == 4) {
					val.put(KEY_STATUS, (short) 0);
				} else {
					val.put(KEY_STATUS, (short) 1);
				}
				dOpenHelper.getWritableDatabase().insert(CALL_LOG_TABLE, null,
						val);
				context.getContentResolver().notifyChange(
						CALL_LOG_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Returns true when any sms_log row carries this call id, and false when none does or the
     * query throws.
     */
    public boolean doesMessageExist(String call_id) {

        synchronized (this) {
            try {
                Cursor cr = null;

                cr = dOpenHelper.getWritableDatabase().rawQuery("SELECT call_id FROM sms_log where call_id = ?", new String[] { call_id });

                if (cr == null) {
                    return false;
                }
                Log.i("sms-notification", "doesMessageExist cursor.getCount() = " + cr.getCount());
                return cr.getCount() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

	/**
	 * Returns every SMS log row, newest date first, or null if the query throws; the caller closes
	 * the cursor.
	 */
	public Cursor getSmsLogs() {
		synchronized (this) {
			try {
				Cursor cr = null;

				cr = dOpenHelper.getWritableDatabase().query(SMS_LOG_TABLE,
						new String[] { KEY_ID, KEY_NUMBER, KEY_TIME, KEY_TYPE,
								KEY_CONTENT }, null, null, null, null, KEY_TIME
								+ " desc");

				if (cr == null) {
					return cr;
				}

				// getCount makes the cursor run its query now, while the lock is held, instead of
				// on its first later access.
				cr.getCount();
				return cr;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Same as the method above but capped by the limit, which query() takes as a string, so 20
	 * becomes "20".
	 */
	public Cursor getSmsLogs(int limit) {
		synchronized (this) {
			try {
				Cursor cr = null;

				cr = dOpenHelper.getWritableDatabase().query(SMS_LOG_TABLE,
						new String[] { KEY_ID, KEY_NUMBER, KEY_TIME, KEY_TYPE,
								KEY_CONTENT }, null, null, null, null, KEY_TIME
								+ " desc", "" + limit);

				if (cr == null) {
					return cr;
				}

				cr.getCount();
				return cr;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Returns at most limit rows, one per number because of the GROUP BY, ordered by date
	 * descending, and also returns the sent-or-received flag. It uses its own handle and takes no
	 * lock.
	 */
	public Cursor getSmsLogsInThread(int limit) {

		SQLiteDatabase dNewOpenHelper=null;
		Cursor cr = null;
		try {
			dNewOpenHelper = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			cr = dNewOpenHelper.query(SMS_LOG_TABLE,
					new String[]{KEY_ID, KEY_NUMBER, KEY_TIME, KEY_TYPE,
							KEY_CONTENT, KEY_SMS_SENT_OR_RECEIVED}, null, null, KEY_NUMBER, null, KEY_TIME
							+ " desc", "" + limit);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null) {
				// getCount must run before the handle is closed below so that the rows are loaded
				// into the cursor while the database is still open.
				cr.getCount();
			}
			if(dNewOpenHelper != null){
				dNewOpenHelper.close();
			}
		}
		return cr;
	}

    /**
     * Looks for an sms_log row with this _id on a separate handle; a failed query leaves the
     * cursor null and the method returns false.
     */
    public boolean doesSMSExist(String _id) {
        SQLiteDatabase dNewOpenHelper=null;
        Cursor cr = null;
        try {
            dNewOpenHelper = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            cr = dNewOpenHelper.rawQuery("SELECT _id FROM sms_log where _id = ?", new String[] { _id });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cr != null) {
            cr.getCount();
        }
        boolean exists = cr != null && cr.getCount() != 0;
        if(dNewOpenHelper != null){
            dNewOpenHelper.close();
        }

        return exists;
    }

    /**
     * Looks for an sms_log row by sender reference id. Rows saved by createSmsLog without a
     * reference id hold NULL in that column, and '=' never matches NULL.
     */
    public boolean doesAPISMSExist(String senderRefId) {

        SQLiteDatabase dNewOpenHelper=null;
        Cursor cr = null;
        try {
            dNewOpenHelper = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            cr = dNewOpenHelper.rawQuery("SELECT _id FROM sms_log where sender_ref_id = ?", new String[] { senderRefId });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cr != null) {
            cr.getCount();
        }
        boolean exists = cr != null && cr.getCount() != 0;
        if(dNewOpenHelper != null){
            dNewOpenHelper.close();
        }

        return exists;
    }

	/**
	 * Despite its name this writes to sms_log, not to the call log; moveDataFromCallLogToSMS uses
	 * it to copy type 4 call log rows across.
	 */
	public void createCallLogForBroadCast(SmsLogEntry entry) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_ID, generateID(entry)); // the rebuilt table's _id is not filled in by itself
				val.put(KEY_NUMBER, entry.number);
				val.put(KEY_TYPE, entry.type);
				val.put(KEY_TIME, entry.time);
				val.put(KEY_CONTENT, entry.content);

				// The call id lets doesMessageExist drop a redelivered push. Type 3 rows start at
				// status 0, which getUnreadMessageCount counts.
				val.put(KEY_CALL_ID, entry.callId);
				if (entry.type == 3) {
					val.put(KEY_STATUS, (short) 0);
				} else {
					val.put(KEY_STATUS, (short) 1);
				}

				// Always 1 here, whereas createSmsLog copies the caller's sentOrReceived value.
				val.put(KEY_SMS_SENT_OR_RECEIVED, (short) 1);

				dOpenHelper.getWritableDatabase().insert(SMS_LOG_TABLE, null,
						val);
				context.getContentResolver().notifyChange(
						SMS_LOG_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inserts one SMS row and signals SMS_LOG_URI. The generated id is written back into entry.id,
	 * so after the call the caller's entry holds the id that was stored.
	 */
	public void createSmsLog(SmsLogEntry entry) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, entry.number);
				Log.d("CreateSMS", "createSmsLog: " + entry.id);
				entry.id = generateID(entry);
				// The type column receives entry.status here, not entry.type.
				val.put(KEY_TYPE, entry.status);
				val.put(KEY_TIME, entry.time);
				Log.d("CreateSMS", "createSmsLog: generatedid" + entry.id);
				val.put(KEY_ID, entry.id);
				Log.d("CreateSMS", "createSmsLog: " + entry.status);
				val.put(KEY_CONTENT, entry.content);

				val.put(KEY_SMS_SENT_OR_RECEIVED, entry.sentOrReceived);

				// A row with sentOrReceived 0 gets status 1, so getUnreadMessageCount, which
				// counts status 0, skips it; for other values no status is written and the table's
				// own default applies.
				if (entry.sentOrReceived == 0) {
					val.put(KEY_STATUS, (short) 1);
				}

                // A reference id is stored only when it is non-empty, which is what
                // doesAPISMSExist later matches on.
                if (!TextUtils.isEmpty(entry.senderRefId)) {
                    val.put(SENDER_REFERENCE_ID, entry.senderRefId);
                }

				dOpenHelper.getWritableDatabase().insert(SMS_LOG_TABLE, null,
						val);
				context.getContentResolver().notifyChange(
						SMS_LOG_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds the entry's numeric number to its time. For number "5551234" and time 1700000000000 the
	 * id is 1700005551234. If the number does not parse as a long, such as "John", the id is time
	 * plus a random value from 0 to 30.
	 */
	private long generateID(SmsLogEntry entry){

		long time=entry.time;

		try{
			long number = Long.parseLong(entry.number);
			Log.d(TAG, "generateID: "+number);
			return  number + time;
		} catch (NumberFormatException e){
			e.printStackTrace();
			Random r=new Random();
			return r.nextInt(31)+time;

		}
	}

	/**
	 * Returns every subscriber ordered by presence state, then by name ignoring case, or null if
	 * the query throws; the caller closes the cursor.
	 */
	public Cursor getSubsciber() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC",
								null);
			} catch (Exception e) {
				e.printStackTrace();
				return cr;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Walks all subscribers and, whichever branch is taken, calls updateSubscriberName for each
	 * number, so every row's id, name and lookup key are refreshed from the contacts.
	 */
	public void checkValidityOfSubscriberNames(){
		Cursor list = getSubsciber();

		if(list != null && list.moveToFirst()){
			do{
				String number = list.getString(list.getColumnIndex(KEY_NUMBER));
				String name = list.getString(list.getColumnIndex(KEY_NAME));

				String nameResolved = ContactEngine.getContactNamefromNumber(context, number);

				if(name != null && !name.equalsIgnoreCase(nameResolved))
				{
					updateSubscriberName(number);
				}  //subsciber name is no same with correct one
				else
				{
					updateSubscriberName(number);   //check correctness of name
				}

			}while(list.moveToNext());

		}
	}

	/**
	 * Collects the number column (index 1 of the select) of every subscriber; the list is empty
	 * when there are no rows or the query fails, and the cursor is always closed.
	 */
	public ArrayList<String> getSubsciberNumbers() {
		synchronized (this) {
			ArrayList<String> lst = new ArrayList<String>();
			Cursor cr = null;
			try {
				cr = dOpenHelper.getWritableDatabase().rawQuery(
						"SELECT " + KEY_ID + ", " + KEY_NUMBER
								+ " from subscriber", null);
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						do {
							lst.add(cr.getString(1));
						} while (cr.moveToNext());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
			return lst;
		}
	}

	/**
	 * Adds a subscriber only when no row has exactly this number. The row's _id, name and lookup
	 * key come from ContactEngine; a missing name is stored as "" and the presence note starts as
	 * a single space.
	 */
	public void createSubscriber(String number) {
		synchronized (this) {
			if(checkForSubscriberNumber(number))
				return;

			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, number);
				val.put(KEY_ID, ContactEngine.getContactIDFromNumber2(context,
						number));

				String name = ContactEngine.getContactNamefromNumber(context,
						number);

				val.put(KEY_NAME, (name == null) ? "" : name);
				val.put(KEY_PRESENCE_NOTE, " ");
				val.put(KEY_PHONE_LOOKUP, ContactEngine
						.getContactLookupKey(context, number));

				dOpenHelper.getWritableDatabase().insert(SUBSCRIBER_TABLE,
						null, val);
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
				Log.i("datahelper", "subsciber added " + number);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores a group with the member flag set to 1. group_name must not be null, and an empty name
	 * becomes "Group". members is stored as one string, and getGroupNumbers expects it to be
	 * ';'-separated.
	 */
	public void createGroup(String owner, String group_id, String group_name,
			String members, int creator) {
		if (group_name.length() == 0)
			group_name = "Group";

		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, members);
				val.put(KEY_GROUP_ID, group_id);
				val.put(KEY_GROUP_NAME, group_name);
				val.put(KEY_IS_CREATOR, creator);
				val.put(KEY_IS_MEMBER, 1);

				// replace either inserts the row or overwrites an existing row that clashes with
				// it on a unique column of the group table.
				dOpenHelper.getWritableDatabase().replace(GROUP_TABLE,
						null, val);
				context.getContentResolver().notifyChange(
						MESSAGE_URI, null);
				Log.i("datahelper", "group added " + group_name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rewrites the row with this group id and stores the given member flag; an empty name becomes
	 * "Group" as in createGroup. When no row has that id nothing is changed and no row is created.
	 */
	public void updateGroup(String owner, String group_id, String group_name,
			String members, int creator, int member) {
		if (group_name.length() == 0)
			group_name = "Group";

		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, members);
				val.put(KEY_GROUP_ID, group_id);
				val.put(KEY_GROUP_NAME, group_name);
				val.put(KEY_IS_CREATOR, creator);
				val.put(KEY_IS_MEMBER, member);

				dOpenHelper.getWritableDatabase().update(GROUP_TABLE, val,
						KEY_GROUP_ID + "=?", new String[] { group_id });
				context.getContentResolver().notifyChange(
						MESSAGE_URI, null);
				Log.i("datahelper", "group added " + group_name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Records a group notice as a type 2 row from "system" with the sender in callerId. Its status
	 * 1 is stored as the notification flag, so getGroupMessageNotification, which counts flag 0,
	 * does not count it.
	 */
	public void createSystemMessage(String from, String groupId, String content) {
		MessageEntry entry = new MessageEntry();
		entry.number = "system";
		entry.groupId = groupId;
		entry.type = 2;
		entry.time = System.currentTimeMillis();
		entry.content = content;
		entry.callerId = from;
		entry.status = 1;
		
		createGroupMessageLog(entry);
	}

	/**
	 * Sets only the member flag for the group on a separate handle; the group id is written back
	 * with the same value.
	 */
	public void changeGroupMemberShipStatus(String group_id, int member) {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_GROUP_ID, group_id);
				val.put(KEY_IS_MEMBER, member);

				dNewOpenHelper = context.openOrCreateDatabase(
						DATABASE_NAME, Context.MODE_PRIVATE, null);
				dNewOpenHelper.update(GROUP_TABLE, val, KEY_GROUP_ID + " = ?", new String[]{group_id});
				context.getContentResolver().notifyChange(MESSAGE_URI, null);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}
	}

	/**
	 * Unlike createGroup and updateGroup, this stores the name as given, so an empty name stays
	 * empty.
	 */
	public void updateGroupName(String groupId, String groupName) {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_GROUP_ID, groupId);
				val.put(KEY_GROUP_NAME, groupName);

				dNewOpenHelper = context.openOrCreateDatabase(
						DATABASE_NAME, Context.MODE_PRIVATE, null);
				dNewOpenHelper.update(GROUP_TABLE, val, KEY_GROUP_ID + " = ?", new String[]{groupId});
				context.getContentResolver().notifyChange(MESSAGE_URI, null);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}
	}

	/**
	 * Returns the number of group rows changed: 0 when no group has this id or the update fails.
	 */
	public int updateGroupMembers(String group_id, String members) {
		int rowCount = 0;

		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_GROUP_ID, group_id);
				val.put(KEY_NUMBER, members);

				dNewOpenHelper = context.openOrCreateDatabase(
						DATABASE_NAME, Context.MODE_PRIVATE, null);
				rowCount = dNewOpenHelper.update(GROUP_TABLE, val,
						KEY_GROUP_ID + " = ?", new String[] { group_id });
				context.getContentResolver().notifyChange(MESSAGE_URI, null);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}

		return rowCount;
	}

	/**
	 * Returns the name from the first row with this group id, or null when there is none.
	 */
	public String getGroupName(String group_id) {
		Cursor cr = null;
		String title = null;
		try {
			cr = dOpenHelper.getReadableDatabase().rawQuery(
					"SELECT " + KEY_GROUP_NAME + " FROM " + GROUP_TABLE
							+ " where " + KEY_GROUP_ID + " = ?",
					new String[] { String.valueOf(group_id) });
			int count = 0;
			if (cr != null)
				count = cr.getCount();

			cr.moveToFirst();

			if (count > 0)
				title = cr.getString(0);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cr.moveToFirst();
			cr.close();
		}

		return title;
	}
	
	/**
	 * When a row exists, the creator flag of the first matching row is returned.
	 */
	public int checkIfCreator(String group_id) {
		Cursor cr = null;
		int count = 0;
		try {
			cr = dOpenHelper.getReadableDatabase().rawQuery(
					"SELECT " + KEY_IS_CREATOR + " FROM " + GROUP_TABLE
							+ " where " + KEY_GROUP_ID + " = ?",
					new String[] { String.valueOf(group_id) });
			if (cr != null)
				count = cr.getCount();

			cr.moveToFirst();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cr.moveToFirst();
		}

		// no group row counts as creator
		return (count == 0) ? 1 : cr.getInt(0);
	}
	
	/**
	 * Returns the member flag of the first matching row, or 0 when the group is unknown or the
	 * query fails. Unlike checkIfCreator, a missing row therefore counts as not a member.
	 */
	public int checkIfMember(String group_id) {
		Cursor cr = null;
		int member = 0;
		try {
			cr = dOpenHelper.getReadableDatabase().rawQuery(
					"SELECT " + KEY_IS_MEMBER + " FROM " + GROUP_TABLE
							+ " where " + KEY_GROUP_ID + " = ?",
					new String[] { String.valueOf(group_id) });
			int count = 0;
			if (cr != null)
				count = cr.getCount();

			cr.moveToFirst();

			if (count > 0)
				member = cr.getInt(0);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cr.moveToFirst();
		}

		return member;
	}

	/**
	 * Returns the stored members string as is, or null when no row matches or the query fails.
	 */
	public String getConcatedGroupNumbers(String group_id) {
		Cursor cr = null;
		String number = null;
		try {
			cr = dOpenHelper.getReadableDatabase().rawQuery(
					"SELECT " + KEY_NUMBER + " FROM " + GROUP_TABLE + " where "
							+ KEY_GROUP_ID + " = ?", new String[] { group_id });
			if (cr == null)
				return null;

			int count = cr.getCount();
			cr.moveToFirst();
			if (count > 0)
				number = cr.getString(0);
			return number;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Splits the stored members on ';'. "111;222;333" gives three numbers, "111;222;" gives two
	 * because split drops trailing empty parts, and "111;;222" gives an empty middle element.
	 * Returns null for an unknown group.
	 */
	public String[] getGroupNumbers(String group_id) {
		Cursor cr = null;
		try {
			cr = dOpenHelper.getReadableDatabase().rawQuery(
					"SELECT " + KEY_NUMBER + " FROM " + GROUP_TABLE + " where "
							+ KEY_GROUP_ID + " = ?", new String[] { group_id });
			if (cr == null || cr.getCount() <= 0)
				return null;

			cr.moveToFirst();

			return cr.getString(0).split(";");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Skips the insert when checkForMessage finds the same caller id, number and content in
	 * messages; otherwise it replaces into messages and signals both the message and subscriber
	 * URIs.
	 */
	public void createMessageLog(MessageEntry entry) {

		if (checkForMessage(entry))
			return;

		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, entry.number);
				val.put(KEY_TIME, entry.time);
				// entry.status goes into the notification column, so 0 makes the message count as
				// pending in getMessageNotification and 1 does not.
				val.put(KEY_NOTIFICATION, entry.status);
				val.put(KEY_MESSAGE_CONTENT, entry.content);
				val.put(KEY_MESSAGE_TYPE, entry.type);
				val.put(KEY_MESSAGE_CALL_ID, entry.callerId);
				val.put(KEY_MESSAGE_DELIVERY_STATUS, entry.delivery_status);
				val.put(KEY_RECV_TIME, System.currentTimeMillis());

				long res = dOpenHelper.getWritableDatabase().replace(
						MESSAGE_TABLE, null, val);

				Log.d("message inserted", res + "");

				context.getContentResolver().notifyChange(
						MESSAGE_URI, null);
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same flow as createMessageLog but writes to group_messages and also stores the group id.
	 */
	public void createGroupMessageLog(MessageEntry entry) {
		if (checkForMessage(entry))
			return;

		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, entry.number);
				val.put(KEY_TIME, entry.time);
				val.put(KEY_NOTIFICATION, entry.status);
				val.put(KEY_MESSAGE_CONTENT, entry.content);
				val.put(KEY_MESSAGE_TYPE, entry.type);
				val.put(KEY_GROUP_ID, entry.groupId);
				val.put(KEY_MESSAGE_CALL_ID, entry.callerId);
				val.put(KEY_MESSAGE_DELIVERY_STATUS, entry.delivery_status);
				val.put(KEY_RECV_TIME, System.currentTimeMillis());

				long res = dOpenHelper.getWritableDatabase().replace(
						GROUP_MESSAGE_TABLE, null, val);

				Log.d("message inserted", res + "");

				context.getContentResolver().notifyChange(
						MESSAGE_URI, null);
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a conversation list: one row per number from messages, with a NULL group id, and one
	 * row per group id from group_messages. Each row carries the largest _id and date of its set,
	 * and SQLite takes the bare content, type and number columns from the row holding the max.
	 * UNION then drops identical rows, and the whole list is sorted newest first.
	 */
	public Cursor getCombinedMessageLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT Max("
										+ KEY_ID
										+ ") as "
										+ KEY_ID
										+ ", "
										+ "null as "
										+ KEY_GROUP_ID
										+ ", "
										+ KEY_NUMBER
										+ ", "
										+ KEY_MESSAGE_CONTENT
										+ ", "
										+ KEY_MESSAGE_TYPE
										+ ", Max("
										+ KEY_TIME
										+ ") as "
										+ KEY_TIME
										+ " FROM "
										+ MESSAGE_TABLE
										+ " GROUP BY "
										+ KEY_NUMBER
										+ " HAVING "
										+ MESSAGE_TABLE
										+ "."
										+ KEY_TIME
										+ " = max("
										+ MESSAGE_TABLE
										+ "."
										+ KEY_TIME
										+ ")"
										+ " UNION "
										+ "SELECT Max("
										+ KEY_ID
										+ ") as "
										+ KEY_ID
										+ ", "
										+ KEY_GROUP_ID
										+ ", "
										+ KEY_NUMBER
										+ ", "
										+ KEY_MESSAGE_CONTENT
										+ ", "
										+ KEY_MESSAGE_TYPE
										+ ", Max("
										+ KEY_TIME
										+ ") as "
										+ KEY_TIME
										+ " FROM "
										+ GROUP_MESSAGE_TABLE
										+ " GROUP BY "
										+ KEY_GROUP_ID
										+ " HAVING "
										+ GROUP_MESSAGE_TABLE
										+ "."
										+ KEY_TIME
										+ " = max("
										+ GROUP_MESSAGE_TABLE
										+ "."
										+ KEY_TIME
										+ ")"
										+ " ORDER BY " + KEY_TIME + " DESC", null);

			} catch (Exception e) {
				e.printStackTrace();
				return cr;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Only the group half of getCombinedMessageLogs: one row per group id with the latest
	 * message's number, content and type, newest group first.
	 */
	public Cursor getGroupMessageLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT Max("
										+ KEY_ID
										+ ") as "
										+ KEY_ID
										+ ", "
										+ KEY_GROUP_ID
										+ ", "
										+ KEY_NUMBER
										+ ", "
										+ KEY_MESSAGE_CONTENT
										+ ", "
										+ KEY_MESSAGE_TYPE
										+ ", Max("
										+ KEY_TIME
										+ ") as "
										+ KEY_TIME
										+ " FROM "
										+ GROUP_MESSAGE_TABLE
										+ " GROUP BY "
										+ KEY_GROUP_ID
										+ " HAVING "
										+ GROUP_MESSAGE_TABLE
										+ "."
										+ KEY_TIME
										+ " = max("
										+ GROUP_MESSAGE_TABLE
										+ "."
										+ KEY_TIME
										+ ")"
										+ " ORDER BY "
										+ KEY_TIME
										+ " DESC", null);

			} catch (Exception e) {
				e.printStackTrace();
				return cr;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}
	
	/**
	 * Only the one-to-one half of getCombinedMessageLogs, without a group id column: one row per
	 * number, newest conversation first.
	 */
	public Cursor getMessageLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT Max("
										+ KEY_ID
										+ ") as "
										+ KEY_ID
										+ ", "
										+ KEY_NUMBER
										+ ", "
										+ KEY_MESSAGE_CONTENT
										+ ", "
										+ KEY_MESSAGE_TYPE
										+ ", Max("
										+ KEY_TIME
										+ ") as "
										+ KEY_TIME
										+ " FROM "
										+ MESSAGE_TABLE
										+ " GROUP BY "
										+ KEY_NUMBER
										+ " HAVING "
										+ MESSAGE_TABLE
										+ "."
										+ KEY_TIME
										+ " = max("
										+ MESSAGE_TABLE
										+ "."
										+ KEY_TIME
										+ ")"
										+ " ORDER BY "
										+ KEY_TIME
										+ " DESC", null);

			} catch (Exception e) {
				e.printStackTrace();
				return cr;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Matches rows whose number or content contains search anywhere; "42" becomes the pattern
	 * "%42%". SQLite LIKE ignores case for ASCII, and a % or _ inside search also acts as a
	 * wildcard. Results are grouped per number and ordered by the earliest matching date.
	 */
	public Cursor SearchMessage(String search) {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT Max("
										+ KEY_ID
										+ ") as "
										+ KEY_ID
										+ ", "
										+ KEY_NUMBER
										+ ", "
										+ KEY_MESSAGE_CONTENT
										+ ", "
										+ KEY_MESSAGE_TYPE
										+ ", Min("
										+ KEY_TIME
										+ ") as "
										+ KEY_TIME
										+ " FROM "
										+ MESSAGE_TABLE
										+ " where "
										+ MESSAGE_TABLE
										+ "."
										+ KEY_NUMBER
										+ " like ?"
										+ " OR "
										+ MESSAGE_TABLE
										+ "."
										+ KEY_MESSAGE_CONTENT
										+ " like ?"
										+ " GROUP BY "
										+ KEY_NUMBER
										+ " ORDER BY " + KEY_TIME + " DESC",
								new String[] { "%" + search + "%", "%" + search + "%" });

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Returns all messages exchanged with this number, oldest first, with delivery status; null if
	 * the query throws.
	 */
	public Cursor getMessages(String payer) {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(MESSAGE_TABLE,
								new String[] { KEY_ID, KEY_NUMBER, KEY_TIME,
										KEY_MESSAGE_CONTENT, KEY_MESSAGE_TYPE,
										KEY_MESSAGE_DELIVERY_STATUS },
										KEY_NUMBER + " = ?", new String[] { payer }, null,
										null, KEY_TIME + " ASC");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * The inner select keeps the limit newest rows by date for this number, and the outer one
	 * reorders them by the local received time. With 50 stored rows and limit 20, the 20 latest
	 * dates are returned in the order they were stored.
	 */
	public Cursor getMessages(String payer, int limit) {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select * from (select * from " + MESSAGE_TABLE
										+ " where " + KEY_NUMBER + "=?"
										+ " order by " + KEY_TIME + " desc limit "
										+ limit + ") as t order by "
										+ KEY_RECV_TIME + " asc", new String[] { payer });
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Same paging as getMessages(payer, limit), applied to one group's rows in group_messages.
	 */
	public Cursor getGroupMessages(String groupId, int limit) {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper.getReadableDatabase().rawQuery(
						"select * from (select * from "
								+ GROUP_MESSAGE_TABLE
								+ " where "
								+ KEY_GROUP_ID
								+ "=?"
								+ " order by "
								+ KEY_TIME
								+ " desc limit "
								+ limit
								+ ") as t order by "
								+ KEY_RECV_TIME
								+ " asc", new String[] { groupId });
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if(cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Returns the number on the newest call log row, or "" when the log is empty. "limit 1" rides
	 * in the orderBy string because query() places it right after ORDER BY, and exceptions are not
	 * caught here.
	 */
	public String getLastDialerNumber(){
		String lastNumber="";
		Cursor cursor=null;
		try{
			cursor = dOpenHelper.getWritableDatabase().query(CALL_LOG_TABLE, new String[]{DataHelper.KEY_NUMBER}, null, null, null, null, DataHelper.KEY_TIME + " desc limit 1");
			if(cursor != null && cursor.getCount() >0){
				if(cursor.moveToFirst()){
					lastNumber=cursor.getString(0);
				}
			}
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}

		return lastNumber;
	}

	/**
	 * True when messages already holds a row with the same caller id, number and content. A null
	 * in any of the three makes the binding fail, which is caught and reported as false. No lock
	 * is taken.
	 */
	public boolean checkForMessage(MessageEntry entry) {

		Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(MESSAGE_TABLE,
								new String[] { KEY_ID },
								KEY_MESSAGE_CALL_ID + " = ? and "
								+ KEY_NUMBER + " = ? and "
								+ KEY_MESSAGE_CONTENT + " = ?",
								new String[] { entry.callerId, entry.number, entry.content },
								null, null, null);
				if (cr.getCount() > 0)
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}

			return false;
	}

	/**
	 * Needs both the contact lookup key and a suffix match in either direction. Stored
	 * "8801700000004" matches the query "01700000004" through the first LIKE, and stored
	 * "01700000004" matches the query "8801700000004" through the second. An empty number returns
	 * false at once.
	 */
	public boolean checkForSubscriberNumberAndKey(String number) {

		synchronized (this) {
			if (number.length() == 0)
				return false;

			Cursor cr = null;
			String lookup_key = ContactEngine
					.getContactLookupKey(context, number);

			try {
				cr = dOpenHelper.getWritableDatabase().query(
						SUBSCRIBER_TABLE,
						new String[] { KEY_ID },
						KEY_PHONE_LOOKUP + " = ? and ("
								+ KEY_NUMBER + " like ? OR ? like '%"
								+ KEY_NUMBER + "')",
						new String[] { lookup_key, "%" + number, number },
								null, null, null);
				if (cr.getCount() > 0)
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}

			return false;
		}
	}

	/**
	 * Only delegates, so it uses the lookup key and suffix rule above.
	 */
	public boolean checkForSubscriber(String number) {
		return checkForSubscriberNumberAndKey(number);
	}

	/**
	 * True when any subscriber row has this contact lookup key, whatever its number.
	 */
	public boolean checkForSubscriberLookUp(String lookup_key) {
		Cursor cr = null;

		synchronized (this) {
			try {
				cr = dOpenHelper.getWritableDatabase().query(
						SUBSCRIBER_TABLE,
						new String[] { KEY_ID },
						KEY_PHONE_LOOKUP + " = ?", new String[] { lookup_key },
						null, null, null);
				if (cr.getCount() > 0)
					return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}

			return false;
		}
	}

	/**
	 * Finds the subscriber by the same lookup-key and suffix rule as
	 * checkForSubscriberNumberAndKey and returns the number as stored; for input "01700000004"
	 * stored as "8801700000004" it returns the stored form. With no match the input comes back
	 * unchanged.
	 */
	public String getSubscribedNumber(String number) {

		String lookup_key = ContactEngine
				.getContactLookupKey(context, number);

		String subscribedNumber = null;
		Cursor cr = null;

		synchronized (this) {
			try {
				cr = dOpenHelper.getWritableDatabase().query(
						SUBSCRIBER_TABLE,
						new String[] { KEY_ID, KEY_NUMBER },
						KEY_PHONE_LOOKUP + " = ? and ("
								+ KEY_NUMBER + " like ? OR ? like '%"
								+ KEY_NUMBER + "')",
						new String[] { lookup_key, "%" + number, number },
								null, null, null);
				if (cr != null && cr.moveToFirst())
					subscribedNumber = cr.getString(cr.getColumnIndex(KEY_NUMBER));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}

			return (subscribedNumber != null) ? subscribedNumber : number;
		}
	}

	/**
	 * Returns subscribers whose number is not among from. The loop builds one placeholder per
	 * element, so three numbers give "(?, ?, ?)". Names sort case-sensitively here, unlike the
	 * NOCASE order of getSubsciber().
	 */
	public Cursor getSubsciber(String from[]) {
		synchronized (this) {
			Cursor cr = null;
			try {
				StringBuilder where = new StringBuilder();
				where.append('(');

				for (int i = 0; i < from.length; i++) {
					if (i == 0) {
						where.append('?');
					} else {
						where.append(", ");
						where.append('?');
					}
				}

				where.append(')');
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number NOT IN "
										+ where.toString()
										+ " ORDER BY presencestate ASC, name ASC",
										from);

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * True when a group row with this id exists; false on no match or on failure.
	 */
	public boolean checkForGroup(String id) {

		synchronized (this) {
			Cursor cr = null;

			try {
				cr = dOpenHelper.getWritableDatabase().query(GROUP_TABLE,
						new String[] { KEY_GROUP_ID }, KEY_GROUP_ID + " = ?",
						new String[] { id }, null, null, null);

				if (cr.getCount() > 0)
					return true;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}

			return false;
		}
	}

	/**
	 * Exact string match only, with no suffix or lookup-key rule, so "01700000004" does not find a
	 * row stored as "8801700000004". createSubscriber relies on it to skip numbers already stored.
	 */
	public boolean checkForSubscriberNumber(String number) {

		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper.getWritableDatabase().query(SUBSCRIBER_TABLE,
						new String[] { KEY_ID }, KEY_NUMBER + " = ?",
						new String[] { number }, null, null, null);
				if (cr.getCount() > 0)
					return true;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}

			return false;
		}
	}

	/**
	 * Sets presence state and note for the subscriber with this exact number; with no such row
	 * nothing is written.
	 */
	public void updateSubscriber(String number, int state, String note) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, number);
				val.put(KEY_PRESENCE_STATE, state);
				val.put(KEY_PRESENCE_NOTE, note);

				dOpenHelper.getWritableDatabase().update(SUBSCRIBER_TABLE, val,
						KEY_NUMBER + "=?", new String[] { number });
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Refreshes _id, name and lookup key from the contacts for this number; rewriting _id replaces
	 * the row's key with the current contact id. Both subscriber and message observers are
	 * signalled because message lists show subscriber names.
	 */
	private void updateSubscriberName(String number) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();

				val.put(KEY_ID, ContactEngine.getContactIDFromNumber2(context,
						number));
				String name = ContactEngine.getContactNamefromNumber(context,
						number);
				val.put(KEY_NAME, (name == null) ? "" : name);
				val.put(KEY_PHONE_LOOKUP, ContactEngine
						.getContactLookupKey(context, number));

				dOpenHelper.getWritableDatabase().update(SUBSCRIBER_TABLE, val,
						KEY_NUMBER + "=?", new String[] { number });
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
				context.getContentResolver().notifyChange(
						MESSAGE_URI, null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores a new image hash on a separate handle and also rewrites _id, lookup key and presence
	 * note, but not the name. The logged row count is 0 when the number is not a subscriber.
	 */
	public void updateSubscriber(String number, String hash) {
		int ret = 0;
		SQLiteDatabase dNewOpenHelper=null;
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NUMBER, number);
				val.put(KEY_ID, ContactEngine.getContactIDFromNumber2(context,
						number));
				val.put(KEY_PRESENCE_NOTE, " ");
				val.put(KEY_PHONE_LOOKUP, ContactEngine
						.getContactLookupKey(context, number));
				val.put(KEY_SUBSCRIBER_IMAGE, hash);

				dNewOpenHelper = context.openOrCreateDatabase(DATABASE_NAME,
						Context.MODE_PRIVATE, null);
				ret = dNewOpenHelper.update(SUBSCRIBER_TABLE, val,
						KEY_NUMBER + " = ?", new String[] { number });
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
				Log.i("subscriber-update", "subsciber updated " + number + " rows affected "
						+ ret);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}
	}

	/**
	 * Returns the image hash of the first row with this exact number, or null when there is none
	 * or the query fails.
	 */
	public String getSubscriberHash(String number) {
		Cursor cr = null;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.query(SUBSCRIBER_TABLE,
								new String[] { KEY_SUBSCRIBER_IMAGE },
								KEY_NUMBER + "=?", new String[] { number }, null, null, null);

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null && cr.getCount() > 0 && cr.moveToFirst())
				return cr.getString(cr.getColumnIndex(KEY_SUBSCRIBER_IMAGE));

			return null;
		}
	}

	/**
	 * Does nothing unless SIPProvider.getStunInfo().IM is true. Otherwise it refreshes subscriber
	 * names, then sets every row's presence state to 4, the same value getGroupMembers gives its
	 * placeholder rows.
	 */
	public void resetSubscriber(){
		if(!SIPProvider.getStunInfo().IM){
			return;
		}
        Log.i("database", "hello there");

		checkValidityOfSubscriberNames();

		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_PRESENCE_STATE, 4);

                // "1=1" selects all rows; update returns how many were changed, which is only
                // logged.
                int id = dOpenHelper.getWritableDatabase().update(SUBSCRIBER_TABLE, val, "1=1", null);

                Log.i("database", "hello there" + id);
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 1 when a subscriber row with exactly this number exists and 0 otherwise; the
	 * selected presence value is not read.
	 */
	public int getSubscriptionStateByNumber(String number) {
		Cursor cr = null;
		int state = 0;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select presencestate from subscriber where number=?",
								new String[] { number });
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						state = 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return state;
	}

	/**
	 * Returns the stored presence state of the first matching row, or 0 when there is none, so a
	 * caller cannot tell a missing subscriber from a stored 0.
	 */
	public int getPresenceStateByNumber(String number) {
		Cursor cr = null;
		int state = 0;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select presencestate from subscriber where number=?",
								new String[] { number });
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						state = cr.getInt(cr.getColumnIndex(KEY_PRESENCE_STATE));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return state;
	}

	/**
	 * Deletes the subscriber rows with exactly this number and signals SUBSCRIBER_URI.
	 */
	public void deleteSubscriber(String number) {
		synchronized (this) {
			try {
				SQLiteDatabase db = dOpenHelper.getWritableDatabase();
				getSubsciber().getCount();
				db.delete(SUBSCRIBER_TABLE,
						KEY_NUMBER + " = ?",
						new String[] { number });
				getSubsciber().getCount();

				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the notification flag to 1 on every message of this number, so getMessageNotification
	 * for it drops to 0; three pending rows give 3 before the call and 0 after.
	 */
	public void updateMessageNotification(String number) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NOTIFICATION, (short) 1);

				dOpenHelper.getWritableDatabase().update(MESSAGE_TABLE, val,
						KEY_NUMBER + "=?", new String[] { number });
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
				context.getContentResolver().notifyChange(
                        MESSAGE_URI, null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Group version of updateMessageNotification, clearing every row of the group in
	 * group_messages.
	 */
	public void updateGroupMessageNotification(String group_id) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_NOTIFICATION, (short) 1);

				dOpenHelper.getWritableDatabase().update(
						GROUP_MESSAGE_TABLE, val,
						KEY_GROUP_ID + "=?", new String[] { group_id });
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
				context.getContentResolver().notifyChange(
                        MESSAGE_URI, null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Counts this number's type 1 messages whose notification flag is still 0. count() always
	 * yields one row, holding 0 when nothing matches.
	 */
	public int getMessageNotification(String number) {
		Cursor cr = null;
		int size = 0;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select count("
										+ KEY_NOTIFICATION
										+ ") as cnt from "
										+ MESSAGE_TABLE
										+ " where "
										+ KEY_NUMBER
										+ "=?"
										+ " and "
										+ KEY_MESSAGE_TYPE
										+ " =1"
										+ " and "
										+ KEY_NOTIFICATION
										+ " =0",
								new String[] { number });
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						size = cr.getInt(cr.getColumnIndex("cnt"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return size;
	}

	/**
	 * Counts this group's pending rows of any type other than 0, whereas the one-to-one count
	 * takes only type 1.
	 */
	public int getGroupMessageNotification(String group_id) {
		Cursor cr = null;
		int size = 0;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select count("
										+ KEY_NOTIFICATION
										+ ") as cnt from "
										+ GROUP_MESSAGE_TABLE
										+ " where "
										+ KEY_GROUP_ID
										+ "=?"
										+ " and "
										+ KEY_MESSAGE_TYPE
										+ " <>0"
										+ " and "
										+ KEY_NOTIFICATION
										+ " =0",
								new String[] { group_id });
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						size = cr.getInt(cr.getColumnIndex("cnt"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return size;
	}

	/**
	 * Total pending one-to-one messages across all numbers, by the same rule as
	 * getMessageNotification.
	 */
	public int getMessageNotificationCount() {
		Cursor cr = null;
		int size = 0;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select count("
										+ KEY_NOTIFICATION
										+ ") as cnt from "
										+ MESSAGE_TABLE
										+ " where "
										+ KEY_MESSAGE_TYPE
										+ " =1"
										+ " and "
										+ KEY_NOTIFICATION
										+ " =0",
								null);
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						size = cr.getInt(cr.getColumnIndex("cnt"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return size;
	}

	/**
	 * UNION ALL returns two rows, one count per table, even when the counts are equal; plain UNION
	 * would merge 2 and 2 into one row and the second read would fail. The two values are added,
	 * so their order does not matter: 3 and 2 give 5.
	 */
	public int getCombinedMessageNotificationCount() {
		Cursor cr = null;
		int size = 0;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select count("+ KEY_NOTIFICATION + ") as cnt from "
										+ MESSAGE_TABLE
										+ " where "
										+ KEY_MESSAGE_TYPE
										+ " =1"
										+ " and "
										+ KEY_NOTIFICATION
										+ " =0"
										+ " UNION ALL "
										+ "select count("+ KEY_NOTIFICATION + ") as cnt from "
										+ GROUP_MESSAGE_TABLE
										+ " where "
										+ KEY_MESSAGE_TYPE
										+ " <>0"
										+ " and "
										+ KEY_NOTIFICATION
										+ " =0",
								null);
                if (cr.getCount() > 0) {
                    if (cr.moveToFirst()) {
                        size = cr.getInt(cr.getColumnIndex("cnt"));
                        cr.moveToNext();
                        size += cr.getInt(cr.getColumnIndex("cnt"));
                    } else {
                        size = 0;
                    }
                }

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return size;
	}

	/**
	 * True when any subscriber row has its notification column set to 1.
	 */
	public boolean checkForIncomingMessage() {
		Cursor cr = null;
		boolean flag = false;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select "
										+ KEY_NOTIFICATION
										+ " from "
										+ SUBSCRIBER_TABLE
										+ " where "
										+ KEY_NOTIFICATION
										+ "=1",
								null);
				if (cr.getCount() > 0) {
					flag = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return flag;
	}

	/**
	 * Returns all top-up records, newest first, or null if the query throws.
	 */
	public Cursor getTopUpLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(TOP_UP_LOG_TABLE,
								new String[] { KEY_ID, KEY_TOP_UP_ID,
										KEY_NUMBER, KEY_AMOUNT, KEY_STATUS,
										KEY_TIME }, null, null, null, null,
										KEY_TIME + " desc");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	public void createTopUpLog(TopUpLogEntry entry) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_TOP_UP_ID, entry.topupid);
				val.put(KEY_NUMBER, entry.number);
				val.put(KEY_AMOUNT, entry.amount);
				val.put(KEY_TIME, entry.time);
				val.put(KEY_STATUS, entry.status);

				dOpenHelper.getWritableDatabase().insert(TOP_UP_LOG_TABLE,
						null, val);

				context.getContentResolver()
						.notifyChange(TOP_UP_LOG_URI,
								null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Collects the top-up ids whose status is 2 or 3. The array is sized from the row count, so
	 * two matches give length 2 and no matches give an empty array; null is returned only if the
	 * query throws.
	 */
	public String[] getPendingTopUpID() {
		String[] topUpIDs = null;
		Cursor cursor = null;
		synchronized (this) {
			try {
				cursor = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT " + KEY_TOP_UP_ID + " from "
										+ TOP_UP_LOG_TABLE + " WHERE "
										+ KEY_STATUS + "=2"
										+ " or "
										+ KEY_STATUS + "=3", null);
				if (cursor != null) {
					topUpIDs = new String[cursor.getCount()];

					if (cursor.moveToFirst()) {
						int i = 0;
						do {
							topUpIDs[i++] = cursor.getString(0);
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return topUpIDs;
	}

	/**
	 * The int key is inlined into the where clause; the top-up id column is rewritten with the
	 * same value along with the new status.
	 */
	public void updateTopUpLog(int key, int status) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_TOP_UP_ID, key);
				val.put(KEY_STATUS, status);

				dOpenHelper.getWritableDatabase().update(TOP_UP_LOG_TABLE,
						val, KEY_TOP_UP_ID + "=" + key, null);

				context.getContentResolver()
						.notifyChange(TOP_UP_LOG_URI,
								null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns every call log row newest first; "1=1" selects all rows.
	 */
	public Cursor getCallLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(CALL_LOG_TABLE,
								new String[] { KEY_ID, KEY_NUMBER, KEY_TYPE,
										KEY_TIME, KEY_DURATION }, "1=1", null,
										null, null, KEY_TIME + " desc");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Rows whose type is not 3, newest first, capped by limit; rows with a NULL type are left out
	 * because NULL != 3 is not true.
	 */
	public Cursor getVOIPhCallLogs(int limit) {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(CALL_LOG_TABLE,
								new String[] { KEY_ID, KEY_NUMBER, KEY_TYPE,
										KEY_TIME, KEY_DURATION }, KEY_TYPE+" != 3", null,
								null, null, KEY_TIME + " desc",
								"" + limit);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * The complement of getVOIPhCallLogs for non-NULL types: only type 3 rows, newest first,
	 * capped by limit.
	 */
	public Cursor getCallThroughCallLogs(int limit) {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(CALL_LOG_TABLE,
								new String[] { KEY_ID, KEY_NUMBER, KEY_TYPE,
										KEY_TIME, KEY_DURATION }, KEY_TYPE+" = 3", null,
								null, null, KEY_TIME + " desc",
								"" + limit);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Type 4 rows are collapsed to one per number and type by the GROUP BY; every other row is
	 * kept. The ORDER BY and the limit apply to the whole union.
	 */
	public Cursor getCallLogs(int limit) {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper.getWritableDatabase().rawQuery("SELECT _id, number, type, date, duration, content FROM log WHERE type = 4 GROUP BY number, type  UNION ALL SELECT _id, number, type, date, duration, content FROM log WHERE type <> 4 ORDER BY date desc LIMIT ?", new String[] { String.valueOf(limit) });
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * The cap of 150 is inlined into the orderBy string, which query() places after ORDER BY.
	 */
	public Cursor getRecent150CallLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(CALL_LOG_TABLE,
								new String[] { KEY_ID, KEY_NAME, KEY_NUMBER,
										KEY_TYPE, KEY_TIME, KEY_DURATION },
										"1=1", null, null, null, KEY_TIME
										+ " desc limit 150");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Rows with type 2, newest first, with no cap.
	 */
	public Cursor getMissedCallLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(CALL_LOG_TABLE,
								new String[] { KEY_ID, KEY_NAME, KEY_NUMBER,
										KEY_TYPE, KEY_TIME, KEY_DURATION },
										"type = 2", null, null,
										null, KEY_TIME + " desc");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Rows with type 0, newest first, with no cap.
	 */
	public Cursor getDialedCallLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(CALL_LOG_TABLE,
								new String[] { KEY_ID, KEY_NAME, KEY_NUMBER,
										KEY_TYPE, KEY_TIME, KEY_DURATION },
										"type = 0", null, null,
										null, KEY_TIME + " desc");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Rows with type 1, newest first, with no cap.
	 */
	public Cursor getReceivedCallLogs() {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(CALL_LOG_TABLE,
								new String[] { KEY_ID, KEY_NAME, KEY_NUMBER,
										KEY_TYPE, KEY_TIME, KEY_DURATION },
										"type = 1", null, null,
										null, KEY_TIME + " desc");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * True when ContactEngine returns a contact id above 0 for this number.
	 */
	public boolean checkForPhoneNumber(String number) {
		if (ContactEngine.getContactIDFromNumber(context, number) > 0)
			return true;
		else
			return false;
	}

	/**
	 * Each pass inserts two rows and advances i twice, alternating two fixed numbers. For size 4:
	 * i=0 gives the first number at type 0, four days back; i=1 the second at type 1, three days
	 * back; i=2 the first at type 2, two days back; i=3 the second at type 0, one day back. Each
	 * day back is 86,400,000 ms.
	 */
	public void createDummyCallLog(int size) {
		synchronized (this) {
			try {
				SQLiteDatabase db = dOpenHelper.getWritableDatabase();
				for (int i = 0; i < size; i++) {
					ContentValues val = new ContentValues();
					val.put(KEY_NUMBER, "01700000001");
					val.put(KEY_TYPE, i % 3);
					val.put(KEY_TIME, System.currentTimeMillis() - (size - i)
							* 3600 * 24 * 1000);
					val.put(KEY_DURATION, 558);
					db.insert(CALL_LOG_TABLE, null, val);

					i++;

					ContentValues val_1 = new ContentValues();
					val_1.put(KEY_NUMBER, "01800000002");
					val_1.put(KEY_TYPE, i % 3);
					val_1.put(KEY_TIME, System.currentTimeMillis() - (size - i)
							* 3600 * 24 * 1000);
					val_1.put(KEY_DURATION, 362);
					db.insert(CALL_LOG_TABLE, null, val_1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Goes through createSubscriber, so numbers already stored are skipped.
	 */
	public void createDummySubscriber() {
		createSubscriber("01700000003");
		createSubscriber("8801700000004");
		createSubscriber("8801700000005");
		createSubscriber("8801700000006");
		createSubscriber("8801700000007");
	}

	/**
	 * Updates every message whose callerid matches, so one delivery report reaches all rows
	 * sharing that id.
	 */
	public void setMessageDeliveryStatus(String callerId, short delivery_status) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_MESSAGE_DELIVERY_STATUS, delivery_status);

				dOpenHelper.getWritableDatabase().update(MESSAGE_TABLE, val,
						KEY_MESSAGE_CALL_ID + "=?", new String[] { callerId });
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
				context.getContentResolver().notifyChange(
                        MESSAGE_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Group version, matching callerid in group_messages.
	 */
	public void setGroupMessageDeliveryStatus(String callerId, short delivery_status) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_MESSAGE_DELIVERY_STATUS, delivery_status);

				dOpenHelper.getWritableDatabase().update(
						GROUP_MESSAGE_TABLE, val,
						KEY_MESSAGE_CALL_ID + "=?", new String[] { callerId });
				context.getContentResolver().notifyChange(
						SUBSCRIBER_URI, null);
				context.getContentResolver().notifyChange(
                        MESSAGE_URI, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns subscribers whose number is in numbers, with one placeholder per element; three
	 * numbers give "(?, ?, ?)".
	 */
	public Cursor getSubscibersHavingSpecifiedNumbers(String[] numbers) {
		synchronized (this) {
			Cursor cr = null;
			try {
				StringBuilder where = new StringBuilder();

				where.append('(');
				for (int i = 0; i < numbers.length; i++) {
					if (i == 0) {
						where.append('?');
					} else {
						where.append(", ");
						where.append('?');
					}
				}

				where.append(')');

				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN "
										+ where.toString()
										+ " ORDER BY presencestate ASC, name ASC",
										numbers);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Same placeholder building as getSubscibersHavingSpecifiedNumbers, with NOT IN.
	 */
	public Cursor getSubscibersExcludingSpecifiedNumbers(String[] numbers) {
		synchronized (this) {
			Cursor cr = null;
			try {
				StringBuilder where = new StringBuilder();

				where.append('(');
				for (int i = 0; i < numbers.length; i++) {
					if (i == 0) {
						where.append('?');
					} else {
						where.append(", ");
						where.append('?');
					}
				}

				where.append(')');

				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number NOT IN "
										+ where.toString()
										+ " ORDER BY presencestate ASC, name ASC",
										numbers);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Returns one row per requested number: subscriber rows found in the table first, then a
	 * placeholder row for every number not found. List.remove drops one occurrence, so a
	 * subscriber number passed twice also gets one placeholder.
	 */
	public Cursor getGroupMembers(String[] numbers) {
		synchronized (this) {
			MergeCursor mrgc = null;

			try {
				List<String> lst = new ArrayList<String>();
				StringBuilder where = new StringBuilder();
				where.append('(');
				for (int i = 0; i < numbers.length; i++) {
					lst.add(numbers[i]);

					if (i == 0) {
						where.append('?');
					} else {
						where.append(", ");
						where.append('?');
					}
				}

				where.append(')');

				Cursor cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN "
										+ where.toString()
										+ " ORDER BY presencestate ASC, name ASC",
										numbers);

				// The placeholder cursor has an extra s_id column first, so a column's position
				// differs between the two parts; read merged rows by column name.
				MatrixCursor mc = new MatrixCursor(new String[] {
						"s_id", "_id",
						"number", "name",
						"lookup_key",
						"presencestate",
						"presencenote" });

				if (cr != null) {
					if (cr.moveToFirst()) {
						do {
							String num = cr.getString(cr.getColumnIndex("number"));

							if (lst.contains(num))
								lst.remove(num);

						} while (cr.moveToNext());
					}

					// members that are not subscribers get placeholder rows
					for (String num : lst) {
						// Placeholder values: 1001 for both ids, the number also used as lookup
						// key, an empty name and note, and presence state 4.
						Object[] values = {1001, 1001, num, "", num, 4, ""};

						mc.addRow(values);
					}

					mrgc = new MergeCursor(new Cursor[] { cr, mc });
				}
				else
				{
					// With no subscriber cursor, every requested number becomes a placeholder row.
					for (String num : lst) {
						Object[] values = {1001, 1001, num, "", num, 4, ""};

						mc.addRow(values);
					}

					mrgc = new MergeCursor(new Cursor[] { mc });
				}


			} catch (Exception e) {
				e.printStackTrace();
				return mrgc;
			}

			if (mrgc != null)
				mrgc.getCount();

			return mrgc;
		}
	}

	/**
	 * Deletes one sms_log row per comma-separated id, so "3,7,9" runs three deletes; each is its
	 * own statement, and a failure stops the loop with earlier deletes kept.
	 */
	public void deleteSMSLogsByDelimitedIDs(String idList) {
		synchronized (this) {
			List<String> ids = Arrays.asList(idList.split(","));
			SQLiteDatabase dNewOpenHelper=null;
			try {
				try {
					dNewOpenHelper = context.openOrCreateDatabase(
							DATABASE_NAME, Context.MODE_PRIVATE, null);

					int count = ids.size();
					for (int i = 0; i < count; i++) {
						dNewOpenHelper.delete(SMS_LOG_TABLE,
								KEY_ID + " = ?", new String[] { ids.get(i) });
					}

					context.getContentResolver().notifyChange(SMS_LOG_URI,
							null);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}
	}

	/**
	 * Deletes every SMS row of this exact number on a separate handle.
	 */
	public void deleteSMSLogsByContactNumber(String number) {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
					dNewOpenHelper = context.openOrCreateDatabase(
							DATABASE_NAME, Context.MODE_PRIVATE, null);
					dNewOpenHelper.delete(SMS_LOG_TABLE,
								KEY_NUMBER + " = ?", new String[] { number });

					context.getContentResolver().notifyChange(SMS_LOG_URI,
							null);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}
	}

	/**
	 * Returns this number's SMS rows oldest first; getCount runs before the separate handle is
	 * closed so the rows are already loaded.
	 */
	public Cursor getSmsLogsByContact(String number) {
		SQLiteDatabase dNewOpenHelper=null;
		Cursor cr = null;
		try {
			dNewOpenHelper = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			cr = dNewOpenHelper.query(SMS_LOG_TABLE,
					new String[]{KEY_ID, KEY_NUMBER, KEY_TIME, KEY_TYPE,
							KEY_CONTENT, KEY_SMS_SENT_OR_RECEIVED}, KEY_NUMBER+"=?", new String[]{number}, null, null, KEY_TIME
							+ " asc");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null) {
				cr.getCount();
			}
			if(dNewOpenHelper != null){
				dNewOpenHelper.close();
			}
		}
		return cr;
	}


	/**
	 * The number is bound and the time is inlined as a long; every message of that number with
	 * exactly that date is deleted.
	 */
	public void deleteMessage(String number, long time) {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
				dNewOpenHelper = context.openOrCreateDatabase(
						DATABASE_NAME, Context.MODE_PRIVATE, null);
				dNewOpenHelper.delete(MESSAGE_TABLE,
						KEY_NUMBER+ " = ? and " + KEY_TIME+" ="+time, new String[] { number });

				context.getContentResolver().notifyChange(MESSAGE_URI,
						null);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}
	}

	/**
	 * Same pattern as deleteMessage, against the call log.
	 */
	public void deleteCallLog(String number, long time) {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
				dNewOpenHelper = context.openOrCreateDatabase(
						DATABASE_NAME, Context.MODE_PRIVATE, null);
				dNewOpenHelper.delete(CALL_LOG_TABLE,
						KEY_NUMBER+ " = ? and " + KEY_TIME+" ="+time, new String[] { number });

				context.getContentResolver().notifyChange(CALL_LOG_URI,
						null);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}
	}

	/**
	 * Deletes one call log row per comma-separated id; moveDataFromCallLogToSMS passes a single
	 * id.
	 */
	public void deleteCallLogByDelimitedIDs(String idList) {
		synchronized (this) {
			List<String> ids = Arrays.asList(idList.split(","));
			SQLiteDatabase dNewOpenHelper=null;
			try {
				try {
					dNewOpenHelper=context.openOrCreateDatabase(
							DATABASE_NAME, Context.MODE_PRIVATE, null);

					int count = ids.size();
					for (int i = 0; i < count; i++) {
						dNewOpenHelper.delete(CALL_LOG_TABLE,
								KEY_ID + " = ?", new String[] { ids.get(i) });
					}
					context.getContentResolver().notifyChange(
							CALL_LOG_URI, null);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(dNewOpenHelper != null){
						dNewOpenHelper.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Empties the call log on a separate handle and signals CALL_LOG_URI.
	 */
	public void deleteAllCallLogs() {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
					try {
						dNewOpenHelper=context.openOrCreateDatabase(
								DATABASE_NAME, Context.MODE_PRIVATE, null);

						dNewOpenHelper.execSQL("delete from log");
						context.getContentResolver().notifyChange(CALL_LOG_URI, null);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(dNewOpenHelper != null){
							dNewOpenHelper.close();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Deletes all call log rows whose type is not 3, matching what getVOIPhCallLogs lists.
	 */
	public void deleteVoipCallLogs() {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
					try {
						dNewOpenHelper=context.openOrCreateDatabase(
								DATABASE_NAME, Context.MODE_PRIVATE, null);

						dNewOpenHelper.delete(CALL_LOG_TABLE,
								KEY_TYPE + " != '3'", null);
						context.getContentResolver().notifyChange(CALL_LOG_URI, null);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(dNewOpenHelper != null){
							dNewOpenHelper.close();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Deletes only type 3 call log rows, matching getCallThroughCallLogs.
	 */
	public void deleteCalltroughCallLogs() {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
					try {
						dNewOpenHelper=context.openOrCreateDatabase(
								DATABASE_NAME, Context.MODE_PRIVATE, null);

						dNewOpenHelper.delete(CALL_LOG_TABLE,
								KEY_TYPE + " = '3'", null);
						context.getContentResolver().notifyChange(CALL_LOG_URI, null);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(dNewOpenHelper != null){
							dNewOpenHelper.close();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Deletes all one-to-one messages for each comma-separated number.
	 */
	public void deleteIMSLogByDelimitedNumbers(String numbers) {
		synchronized (this) {
			List<String> number = Arrays.asList(numbers.split(","));
			SQLiteDatabase dNewOpenHelper=null;
			try {
				try {
					dNewOpenHelper=context.openOrCreateDatabase(
							DATABASE_NAME, Context.MODE_PRIVATE, null);

					int count = number.size();

					for (int i = 0; i < count; i++) {
						dNewOpenHelper.delete(MESSAGE_TABLE,
								KEY_NUMBER + " = ?", new String[] { number.get(i) });
					}

					context.getContentResolver().notifyChange(
							MESSAGE_URI, null);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(dNewOpenHelper != null){
						dNewOpenHelper.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Empties the messages table; group messages stay.
	 */
	public void deleteAllIMSLogs() {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
					try {
						dNewOpenHelper=context.openOrCreateDatabase(
								DATABASE_NAME, Context.MODE_PRIVATE, null);

						dNewOpenHelper.execSQL("delete from messages");
						context.getContentResolver().notifyChange(MESSAGE_URI, null);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(dNewOpenHelper != null){
							dNewOpenHelper.close();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs the same statement as deleteAllGroupMessageLogs.
	 */
	public void deleteAllGroupMessagesLogs() {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
					try {
						dNewOpenHelper=context.openOrCreateDatabase(
								DATABASE_NAME, Context.MODE_PRIVATE, null);

						dNewOpenHelper.execSQL("delete from group_messages");
						context.getContentResolver().notifyChange(MESSAGE_URI, null);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(dNewOpenHelper != null){
							dNewOpenHelper.close();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Deletes all messages of each comma-separated group id.
	 */
	public void deleteGroupMessageLogByDelimitedGroupIDs(String groupidList) {
		synchronized (this) {
			List<String> groupids = Arrays.asList(groupidList.split(","));
			SQLiteDatabase dNewOpenHelper=null;
			try {
				try {
					dNewOpenHelper=context.openOrCreateDatabase(
							DATABASE_NAME, Context.MODE_PRIVATE, null);

					int count = groupids.size();
					for (int i = 0; i < count; i++) {
						dNewOpenHelper.delete(GROUP_MESSAGE_TABLE,
								KEY_GROUP_ID + " = ?", new String[] { groupids.get(i) });
					}
					context.getContentResolver().notifyChange(
							MESSAGE_URI, null);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(dNewOpenHelper != null){
						dNewOpenHelper.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void deleteAllGroupMessageLogs() {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
					try {
						dNewOpenHelper=context.openOrCreateDatabase(
								DATABASE_NAME, Context.MODE_PRIVATE, null);

						dNewOpenHelper.execSQL("delete from group_messages");
						context.getContentResolver().notifyChange(MESSAGE_URI, null);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(dNewOpenHelper != null){
							dNewOpenHelper.close();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Deletes this group's messages with exactly this date, with the time inlined as in
	 * deleteMessage.
	 */
	public void deleteGroupMessage(String group_id, long time) {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
				dNewOpenHelper = context.openOrCreateDatabase(
						DATABASE_NAME, Context.MODE_PRIVATE, null);
				dNewOpenHelper.delete(GROUP_MESSAGE_TABLE,
                        KEY_GROUP_ID+" = ? and "+KEY_TIME+" ="+time, new String[] { group_id });

				context.getContentResolver().notifyChange(MESSAGE_URI,
						null);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(dNewOpenHelper != null){
					dNewOpenHelper.close();
				}
			}
		}
	}

	public void deleteAllSMSLogs() {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			try {
				   try {
						dNewOpenHelper=context.openOrCreateDatabase(
								DATABASE_NAME, Context.MODE_PRIVATE, null);

						dNewOpenHelper.execSQL("delete from sms_log");
						context.getContentResolver().notifyChange(SMS_LOG_URI, null);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(dNewOpenHelper != null){
							dNewOpenHelper.close();
						}
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the SMS rows of each comma-separated number in turn.
	 */
	public void deleteSMSLogsByDelimitedContactNumbers(String numberlist) {
		synchronized (this) {
			List<String> list = Arrays.asList(numberlist.split(","));
			SQLiteDatabase dNewOpenHelper=null;
			try {
				try {
					dNewOpenHelper=context.openOrCreateDatabase(
							DATABASE_NAME, Context.MODE_PRIVATE, null);

					int counter = list.size();
					for (int i = 0; i < counter; i++) {
						dNewOpenHelper.delete(SMS_LOG_TABLE,
								KEY_NUMBER + " = ?", new String[] { list.get(i) });
					}
					context.getContentResolver().notifyChange(SMS_LOG_URI, null);
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					if(dNewOpenHelper != null){
						dNewOpenHelper.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the call log row with this id, including its recording path. No getCount call is
	 * made, so the query runs on the caller's first access; the caller closes the cursor.
	 */
	public Cursor getCallLogsByID(long id) {
		synchronized (this) {
			Cursor cr = null;
			try {
				cr = dOpenHelper
						.getWritableDatabase()
						.query(CALL_LOG_TABLE,
								new String[] { KEY_ID, KEY_NUMBER, KEY_TYPE,
										KEY_TIME, KEY_DURATION, KEY_RECORDED_FILE_PATH },
										KEY_ID + "='" + id + "'", null, null, null,
										null);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return cr;
		}
	}

	/**
	 * Returns the recording path stored for this call log id, or null when no row has it.
	 */
	public String getFilePath(long id){
		synchronized (this) {

			Cursor cr = null;
			String title = null;
			try {
				cr = dOpenHelper.getReadableDatabase().rawQuery(
						"SELECT " + KEY_RECORDED_FILE_PATH + " FROM " + CALL_LOG_TABLE
						+ " where " + KEY_ID + " = '" + id
						+ "'", null);
				int count = 0;
				if (cr != null)
					count = cr.getCount();

				cr.moveToFirst();

				if (count > 0)
					title = cr.getString(0);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cr.moveToFirst();
				cr.close();
			}

			return title;
		}
	}

	/**
	 * path != '' also leaves out rows whose path is NULL, since that comparison is not true for
	 * NULL.
	 */
	public Cursor getRecordedCallLogs() {
		synchronized (this) {
			SQLiteDatabase dNewOpenHelper=null;
			Cursor cr = null;
			try {
				dNewOpenHelper = context.openOrCreateDatabase(
						DATABASE_NAME, Context.MODE_PRIVATE, null);

				cr = dNewOpenHelper.query(CALL_LOG_TABLE, new String[] { KEY_ID, KEY_NUMBER, KEY_TYPE,
                        KEY_TIME, KEY_DURATION}, KEY_RECORDED_FILE_PATH+" !='' ", null,null, null, KEY_TIME+" desc",null);
				if (cr == null) {
					return cr;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (cr != null)
				cr.getCount();

			return cr;
		}
	}

	/**
	 * Returns this number's type 4 call log rows oldest first, on a separate handle closed after
	 * getCount.
	 */
	public Cursor getBroadcastCallLogByContact(String number) {
		SQLiteDatabase dNewOpenHelper=null;
		Cursor cr = null;
		try {
			dNewOpenHelper = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			cr = dNewOpenHelper.query(CALL_LOG_TABLE,
					new String[]{KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_TIME, KEY_CONTENT}, KEY_NUMBER + "=? and " + KEY_TYPE + "=?", new String[]{number, "4"}, null, null, KEY_TIME
							+ " asc");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null) {
				cr.getCount();
			}
			if(dNewOpenHelper != null){
				dNewOpenHelper.close();
			}
		}
		return cr;
	}

	/**
	 * Reads every matching row and keeps the status of the last one; -1 means no row has this
	 * top-up id.
	 */
	public int getTopUpStatus(String TopUpID) {
		int status = -1;
		Cursor cursor = null;
		synchronized (this) {
			try {
				cursor = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"SELECT " + KEY_STATUS + " from "
										+ TOP_UP_LOG_TABLE + " WHERE "
										+ KEY_TOP_UP_ID + "=?", new String[] { TopUpID });
				if (cursor.moveToFirst()) {
					do {
						status = cursor.getInt(cursor
								.getColumnIndex(KEY_STATUS));
					} while (cursor.moveToNext());
				} else
					status = -1;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return status;
	}

	/**
	 * Despite its name this counts sms_log rows for the number whose status is 0.
	 */
	public int getMessageNotificationFromCallLogTable(String number) {
		Cursor cr = null;
		int size = 0;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select count("
										+ KEY_STATUS
										+ ") as cnt from "
										+ SMS_LOG_TABLE
										+ " where "
										+ KEY_NUMBER
										+ "=?"
										+ " and "
										+ KEY_STATUS
										+ " = 0",
								new String[] { number });
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						size = cr.getInt(cr.getColumnIndex("cnt"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return size;
	}

	/**
	 * Sets status 1 on every SMS row of this number, clearing what the count above reports; unlike
	 * most writers it signals no URI.
	 */
	public void updateMessageNotificationFromCallLogTable(String number) {
		synchronized (this) {
			try {
				ContentValues val = new ContentValues();
				val.put(KEY_STATUS, (short) 1);

				dOpenHelper.getWritableDatabase().update(SMS_LOG_TABLE, val,
						KEY_NUMBER + "=?", new String[] { number });

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Counts status 0 rows across the whole SMS log; type 3 rows from createCallLogForBroadCast
	 * start in this set.
	 */
	public int getUnreadMessageCount() {

		Cursor cr = null;
		int size = 0;
		synchronized (this) {
			try {
				cr = dOpenHelper
						.getReadableDatabase()
						.rawQuery(
								"select count("
										+ KEY_STATUS
										+ ") as cnt from "
										+ SMS_LOG_TABLE
										+ " where  "
										+ KEY_STATUS
										+ " = 0",
								null);
				if (cr.getCount() > 0) {
					if (cr.moveToFirst()) {
						size = cr.getInt(cr.getColumnIndex("cnt"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cr != null)
					cr.close();
			}
		}
		return size;
	}

	/**
	 * Writes a DID row keyed by its id and signals DID_TABLE_URI; no lock is taken.
	 */
	public void createUserDidEntry(DID did){
		try {
			ContentValues val = new ContentValues();
			val.put("_id", did.getDidID());
			val.put("didOwner", did.getDidOwner());
			val.put("didNumber", did.getDidNumber());
			val.put("forwardedNumber", did.getForwardedNumber());
			val.put("expiredDate", did.getExpireDate());


			SQLiteDatabase db = dOpenHelper.getWritableDatabase();

			db.insert(DID_TABLE, null, val);
			long updateorInsert = db.insertWithOnConflict(DID_TABLE, null, val, SQLiteDatabase.CONFLICT_IGNORE);

			// -1 from insertWithOnConflict with CONFLICT_IGNORE means the row was not inserted,
			// such as when the _id is already stored; the update then writes the new values over
			// that row.
			if ((int) updateorInsert==-1) {
				// No rows were inserted due to a conflict, so update is required

				String selection = "_id=?";
				String[] selectionArgs = { did.getDidID() };

				db.update(DID_TABLE, val, selection,selectionArgs);

			}

			context.getContentResolver().notifyChange(
					DID_TABLE_URI, null);
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeUserDidEntry(DID did) {
		try {
			SQLiteDatabase db = dOpenHelper.getWritableDatabase();
			db.delete(DID_TABLE, "_id = ?", new String[] { did.getDidID() });
			context.getContentResolver().notifyChange(
					DID_TABLE_URI, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}



	/**
	 * Returns every DID row, or null if the query throws; the caller closes the cursor.
	 */
	public Cursor getUserDIDs( ){
		Cursor data=null;
		try {
			data = dOpenHelper
					.getWritableDatabase()
					.query(DID_TABLE,
							new String[] { "_id",
									"didOwner",
									"didNumber",
									"forwardedNumber",
									"expiredDate"}, null,
							null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return data;
	}

    /**
     * Deletes the purchase rows whose token and product id both match, using the handle opened in
     * the constructor.
     */
    public void deleteInappLog(String token, String string) {
        synchronized (this) {
            try {
                writableDatabase.delete(GOOGLE_INAPP_PURCHASE_TABLE, KEY_TOKEN + "=? and " + KEY_PRODUCT_ID + " = ?", new String[] { token, string });
                Log.d(TAG, "Deleted file entry for failed file for product id: " + string);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the purchase table has any row; there is no lock and exceptions are not caught.
     */
    public boolean hasPendingPurchase() {
        String selectQuery = "SELECT  * FROM " + GOOGLE_INAPP_PURCHASE_TABLE;
        boolean hasRows;

        Cursor data = writableDatabase.rawQuery(selectQuery, null);
        hasRows = data.getCount() > 0;
        data.close();
        return hasRows;

    }

    public Cursor getInAppLogs() {
        synchronized (this) {
            Cursor cr = null;
            try {
                cr = writableDatabase.rawQuery("SELECT  * FROM " + GOOGLE_INAPP_PURCHASE_TABLE, null);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            if (cr != null)
                cr.getCount();

            return cr;
        }
    }

    public void deleteAllInAppLogs() {

        synchronized (this) {
            try {
                writableDatabase.execSQL("delete from " + GOOGLE_INAPP_PURCHASE_TABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a purchase record and signals CALL_LOG_URI; the finally block logs the message even
     * when the insert threw.
     */
    public void createInappLog(InAppPurchaseLogEntry entry) {
        try {
            ContentValues val = new ContentValues();
            val.put(KEY_AMOUNT, entry.amount);
            val.put(KEY_TOKEN, entry.token);
            val.put(KEY_PRODUCT_ID, entry.product_id);

            writableDatabase.insert(GOOGLE_INAPP_PURCHASE_TABLE, null, val);

            context.getContentResolver().notifyChange(CALL_LOG_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("inapp-log","entry created!");
        }

    }

	/**
	 * Copies each type 4 call log row, oldest first, into sms_log through
	 * createCallLogForBroadCast and then deletes it from the log by id. Moved rows keep type 4, so
	 * they get status 1 and do not add to getUnreadMessageCount.
	 */
	public void moveDataFromCallLogToSMS() {
		Cursor allBroadCastCallLog = getAllBroadcastCallLogs();
		if (allBroadCastCallLog == null) {
			return;
		}
		Log.d(TAG, "moveDataFromCallLogToSMS: " + allBroadCastCallLog.getCount());

		while (allBroadCastCallLog.moveToNext()) {

			String content = allBroadCastCallLog.getString(allBroadCastCallLog.getColumnIndex(KEY_CONTENT));
			Long time = allBroadCastCallLog.getLong(allBroadCastCallLog.getColumnIndex(KEY_TIME));
			short type = allBroadCastCallLog.getShort(allBroadCastCallLog.getColumnIndex(KEY_TYPE));

			long id = allBroadCastCallLog.getLong(allBroadCastCallLog.getColumnIndex(KEY_ID));
			String number = allBroadCastCallLog.getString(allBroadCastCallLog.getColumnIndex(KEY_NUMBER));
			String callId = allBroadCastCallLog.getString(allBroadCastCallLog.getColumnIndex(KEY_CALL_ID));
			Log.d(TAG, "moveDataFromCallLogToSMS: " + content);

			SmsLogEntry entry = new SmsLogEntry();
			entry.number = number;
			entry.time = time;
			entry.content = content;
			entry.type = type;
			entry.callId = callId;

			createCallLogForBroadCast(entry);

			// delete log
			deleteCallLogByDelimitedIDs(String.valueOf(id));
		}

	}

	/**
	 * Returns all type 4 call log rows oldest first with their call ids; getCount loads the rows
	 * before the separate handle is closed.
	 */
	private Cursor getAllBroadcastCallLogs() {
		SQLiteDatabase dNewOpenHelper=null;
		Cursor cr = null;
		try {
			dNewOpenHelper = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
			cr = dNewOpenHelper.query(CALL_LOG_TABLE,
					new String[]{KEY_ID, KEY_NUMBER, KEY_TYPE, KEY_TIME, KEY_CONTENT, KEY_CALL_ID}, KEY_TYPE + "=4", null, null, null, KEY_TIME
							+ " asc");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cr != null) {
				cr.getCount();
			}
			if(dNewOpenHelper != null){
				dNewOpenHelper.close();
			}
		}
		return cr;

	}

    /**
     * Empties eight tables in turn through the helper's handle, leaving the in-app purchase table
     * as is; no URI is signalled and exceptions are not caught.
     */
    public void clearAllData(){
    	SQLiteDatabase q= dOpenHelper.getWritableDatabase();
    	q.execSQL("delete from log");
		q.execSQL("delete from sms_log");
		q.execSQL("delete from topuplog");
		q.execSQL("delete from subscriber");
		q.execSQL("delete from messages");
		q.execSQL("delete from group_messages");
		q.execSQL("delete from group_table");
		q.execSQL("delete from did_table");
	}

	public void keepLast50Logs() {
	}

}
