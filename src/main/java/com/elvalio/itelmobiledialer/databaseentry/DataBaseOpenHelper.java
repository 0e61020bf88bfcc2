/*
 * Creates and migrates the app's SQLite schema for call logs, SMS logs, subscribers, messages,
 * top-ups, groups, DID numbers and in-app purchases. SQLiteOpenHelper calls onCreate or onUpgrade,
 * and onUpgrade walks the versions one at a time through migrateToVersion, which dispatches to a
 * per-version step. The steps change tables through three helpers. addColumnInTable adds a column
 * with ALTER TABLE. recreateTable rebuilds a table by renaming it, creating it again and copying
 * the rows. updateColumnName does the same rebuild with one column renamed. The helpers catch and
 * log SQLite errors from their main statements rather than throwing, so later steps still run.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class DataBaseOpenHelper extends SQLiteOpenHelper {

	/**
	 * Log tag for every message here except the version 12 step, which logs under its own tag.
	 */
	private String TAG = "DataBaseOpenHelper";

    private Context context;
	/**
	 * Target schema version from the constructor. onCreate gets no version argument, so it needs
	 * this value to replay the migrations up to the current version.
	 */
	private int newVersion;

    /**
     * Database file name, kept for getDatabaseName on platforms before API level 14.
     */
    private String name;

	public DataBaseOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
        this.context = context;
		newVersion = version;
        this.name = name;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
        // These seven tables use IF NOT EXISTS. Later-added pieces, such as log's rfilepath and
        // call_id, sms_log's sender_ref_id, did_table and inapp_purchase_table, appear only after
        // the migration replay below.
        db.execSQL("create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
		db.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
        db.execSQL("create table if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
        db.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
        db.execSQL("create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
        db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
        db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
        // The framework calls onCreate while the stored version is still 0, so this check passes
        // on a fresh file and every step up to newVersion replays over the tables just created.
        if(db.getVersion() == 0)
		{
			Log.i(TAG, "onCreate user is using a very old version... he needs to upgrade to the latest version");			
			// Example: with newVersion 12, onUpgrade runs steps 1 through 12. Step 1 has no case
			// and does nothing.
			onUpgrade(db, 0, newVersion);			
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
        // An equal or lower newVersion skips the loop, so nothing changes.
        if(newVersion > oldVersion)
        {
            // Steps run in ascending order, each assuming the schema left by the step before. An
            // upgrade from 3 to 6 runs steps 4, 5 and 6.
            for(int version = oldVersion; version < newVersion; version++)
                migrateToVersion(db, version + 1);
        }
	}

    private void migrateToVersion2(SQLiteDatabase db)
    {

        Log.i(TAG, "migrating to version 2");        
        // Both lists are reused for every helper call below and cleared before each refill, so
        // column i always pairs with type i.
        ArrayList<String> newColumnArrayList=new ArrayList<String>();
        ArrayList<String> newTypesArrayList=new ArrayList<String>();

        // updating log tables       
        newColumnArrayList.add("_id");
        newTypesArrayList.add("integer primary key autoincrement");
        newColumnArrayList.add("number");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("type");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("time");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("duration");
        newTypesArrayList.add("integer not null");
        // The rebuild copies only these five columns from the old log table, so any other column
        // is dropped. The copy needs a column named time in the old table.
        recreateTable(db, "log", newColumnArrayList, newTypesArrayList);        

        // updating sms log tables
        addColumnInTable(db, "sms_log", "type", "integer not null", "0");
        
        // renaming the time column to date
        newColumnArrayList.clear();
        newTypesArrayList.clear();


        newColumnArrayList.add("_id");
        newTypesArrayList.add("integer primary key autoincrement");
        newColumnArrayList.add("number");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("type");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("time");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("duration");
        newTypesArrayList.add("integer not null");        
        // Index 3 is time, so log is rebuilt with date in that place while the copy still reads
        // time from log_temp.
        updateColumnName(db, "log", newColumnArrayList, newTypesArrayList, 3, "date");

        newColumnArrayList.clear();
        newTypesArrayList.clear();

        newColumnArrayList.add("_id");
        newTypesArrayList.add("integer primary key autoincrement");
        newColumnArrayList.add("number");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("time");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("content");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("type");
        newTypesArrayList.add("integer not null");
        // In sms_log's list, time sits at index 2, so that position becomes date.
        updateColumnName(db, "sms_log", newColumnArrayList, newTypesArrayList, 2, "date");

        newColumnArrayList.clear();
        newTypesArrayList.clear();
       
        newColumnArrayList.add("_id");
        newTypesArrayList.add("integer primary key autoincrement");
        newColumnArrayList.add("topupid");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("number");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("amount");
        newTypesArrayList.add("text not null default 0");
        newColumnArrayList.add("status");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("time");
        newTypesArrayList.add("integer not null");
        // Index 5 is topuplog's time column, which is renamed to date.
        updateColumnName(db, "topuplog", newColumnArrayList, newTypesArrayList, 5, "date");        
        
        deleteTable(db, "contacts");

    }

    private void migrateToVersion3(SQLiteDatabase db)
    {
        Log.i(TAG, "migrating to version 3");
        // The default is the SQL literal '', so the quotes are part of the argument.
        addColumnInTable(db, "subscriber", "name", "text", "''");

        // Adds received and fills it from date for existing rows. Any failure, such as the column
        // already existing, is printed and the step goes on.
        try
        {
            db.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
            db.execSQL("UPDATE messages SET received = date;");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        ArrayList<String> newColumnArrayList=new ArrayList<String>();
        ArrayList<String> newTypesArrayList=new ArrayList<String>();

        newColumnArrayList.add("callerid");
        newTypesArrayList.add("text primary key");
        newColumnArrayList.add("_id");
        newTypesArrayList.add("integer default 100");
        newColumnArrayList.add("number");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("messagetype");
        newTypesArrayList.add("integer not null default 2");
        newColumnArrayList.add("deliverystatus");
        newTypesArrayList.add("integer not null default 1");
        newColumnArrayList.add("date");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("messagecontent");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("notification");
        newTypesArrayList.add("integer");
        newColumnArrayList.add("received");
        newTypesArrayList.add("integer not null");

        // Rebuilding messages with this list fixes its column order and drops any column not named
        // here.
        recreateTable(db, "messages", newColumnArrayList, newTypesArrayList);
    }

    private void migrateToVersion4(SQLiteDatabase db)
    {
        Log.i(TAG, "migrating to version 4");
        db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, " +
                        "number text not null, creator integer default 0, member integer default 1)");
        db.execSQL("create table if not exists group_messages(callerid text  primary key, " +
                        "_id integer default 100, groupid text not null, number text not null, " +
                        "messagetype integer not null default 2, deliverystatus integer not null default 1, " +
                        "date integer not null, messagecontent text not null, notification integer, " +
                        "received integer not null)");

        // rebuilding subscriber with the subscriberimagehash column
        db.execSQL("create table temp_sub(_id integer, number text primary key not null, name text, " +
                        "lookup_key text not null, presencestate integer not null default 4, presencenote text," +
                        "subscriberimagehash text)");

        // Copied rows get a null subscriberimagehash because that column is not in the select
        // list. Dropping subscriber and renaming temp_sub then puts the new layout under the old
        // name. These statements are not caught here, so an error propagates out of onUpgrade.
        db.execSQL("INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) " +
                        "SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
        db.execSQL("DROP TABLE subscriber");
        db.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");

        ArrayList<String> newColumnArrayList = new ArrayList<String>();
        ArrayList<String> newTypesArrayList = new ArrayList<String>();
        newColumnArrayList.add("_id");
        newTypesArrayList.add("integer");
        newColumnArrayList.add("number");
        newTypesArrayList.add("text primary key not null");
        newColumnArrayList.add("name");
        newTypesArrayList.add("text");
        newColumnArrayList.add("lookup_key");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("presencestate");
        newTypesArrayList.add("integer not null default 4");
        newColumnArrayList.add("presencenote");
        newTypesArrayList.add("text");
        newColumnArrayList.add("subscriberimagehash");
        newTypesArrayList.add("text");
        // This rebuild uses the same seven columns, so it copies every column of the table just
        // renamed.
        recreateTable(db, "subscriber", newColumnArrayList, newTypesArrayList);

    }


    @SuppressLint("NewApi")
    @Override
    public String getDatabaseName()
    {
        // SQLiteOpenHelper.getDatabaseName exists from API level 14. Older platforms fall back to
        // the name given to the constructor, and the lint suppression covers this guarded call.
        if(Build.VERSION.SDK_INT >= 14)
            return super.getDatabaseName();
        else
            return name;
    }

    /**
     * Rebuilds tableName with the column at index ColumnToUpdate renamed to newRenamedColumn and
     * copies every row. columns and types must be parallel lists that describe the table's whole
     * current layout, and names go into the SQL unquoted.
     */
    public void updateColumnName(SQLiteDatabase db, String tableName, ArrayList<String> columns,
                                 ArrayList<String> types, int ColumnToUpdate,
                                 String newRenamedColumn)
    {
        String tempTableName = tableName+"_temp";
        String createQuery="";
        String columnQuery="";
        String tempColumnQuery="";

        // Example: columns [_id, number, type, time, duration] with index 3 and date give
        // columnQuery "_id, number, type, date, duration" and tempColumnQuery "_id, number, type,
        // time, duration", so each old time value lands in date.
        for(int i=0;i<columns.size();i++)
        {
            if(i != 0)
            {
                createQuery+=",";
                columnQuery+=", ";
                tempColumnQuery += ", ";
            }
            // An index outside the list renames nothing, and the rebuild becomes a plain copy.
            if(i==ColumnToUpdate)
            {
                createQuery+= newRenamedColumn +" "+types.get(i);
                columnQuery+= newRenamedColumn;
                tempColumnQuery+= columns.get(i);

            }
            else
            {
                createQuery+= columns.get(i) +" "+types.get(i);
                columnQuery+= columns.get(i);
                tempColumnQuery+= columns.get(i);
            }
        }


        boolean renamed = false;
        try{
            // renamed records whether the original table has been moved aside, which decides
            // whether the catch block must restore it.
            db.execSQL("ALTER TABLE "+ tableName +" RENAME TO "+ tempTableName + ";");
            renamed = true;
            db.execSQL("CREATE TABLE IF NOT EXISTS "+ tableName +" ("+ createQuery +");");
            db.execSQL("INSERT INTO "+ tableName +"("+ columnQuery +") SELECT "+ tempColumnQuery +" FROM "+ tempTableName +";");


        }catch (SQLiteException e) {
            Log.e(TAG,"Could not create or Open the database");
            // Drops the half-built table and moves the original back, so the old rows survive a
            // failed create or copy.
            if(renamed)
            {
                db.execSQL("DROP TABLE IF EXISTS "+ tableName +";");
                db.execSQL("ALTER TABLE "+ tempTableName +" RENAME TO "+ tableName +";");
            }
        }
        finally
        {
            try
            {
                // Runs after both success and failure. After a restore, or after a failed first
                // rename, the temp table no longer exists, so this DROP fails and is only logged.
                db.execSQL("DROP TABLE "+tempTableName+";");
            }
            catch(Exception ex)
            {
               Log.e(TAG, ex.getMessage());
            }
        }

    }

    /**
     * Rebuilds tableName with exactly the given columns in the given order and copies those
     * same-named columns from the old rows. If any listed column is missing from the current
     * table, the copy fails and the original is restored. Columns that are not listed are dropped.
     */
    public void recreateTable(SQLiteDatabase db,String tableName,ArrayList<String> columns,
                                 ArrayList<String> types)
    {
        String tempTableName = tableName+"_temp";
        String createQuery="";
        String columnQuery="";
        for(int i=0;i<columns.size();i++)
        {
            if(i!=0)
            {
                createQuery+=",";
                columnQuery+=", ";
            }
            createQuery+=columns.get(i)+" "+types.get(i);
            columnQuery+=columns.get(i);
        }

        boolean renamed = false;
        try{
            String sql = "ALTER TABLE "+ tableName +" RENAME TO "+ tempTableName + ";";
            Log.i(TAG,"recreateTable- SQl: " + sql);
            db.execSQL(sql);
            renamed = true;

            sql = "CREATE TABLE IF NOT EXISTS "+ tableName +" ("+ createQuery +");";
            Log.i(TAG,"recreateTable- SQl: " + sql);
            db.execSQL(sql);

            // Example: for columns [a, b] on table t, the copy is INSERT INTO t(a, b) SELECT a, b
            // FROM t_temp.
            sql = "INSERT INTO "+ tableName +"("+ columnQuery +") SELECT "+ columnQuery +" FROM "+ tempTableName +";";
            Log.i(TAG,"recreateTable- SQl: " + sql);
            db.execSQL(sql);

        }catch (SQLiteException e) {
            Log.e(TAG,"Could not create or Open the database");
            if(renamed)
            {
                db.execSQL("DROP TABLE IF EXISTS "+ tableName +";");
                db.execSQL("ALTER TABLE "+ tempTableName +" RENAME TO "+ tableName +";");
            }
        }
        finally
        {
            try
            {
                db.execSQL("DROP TABLE "+tempTableName+";");
            }
            catch(Exception ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }

    }

    /**
     * defaultValue is spliced in as raw SQL, so text needs its own quotes, such as ''. SQLite
     * requires a non-null default when type contains NOT NULL. Errors such as a duplicate column
     * are logged and swallowed, so a replayed step keeps going.
     */
    public void addColumnInTable(SQLiteDatabase db, String tableName, String columnName,String type, String defaultValue)
    {
        try {
            db.execSQL("ALTER TABLE "+ tableName +" ADD COLUMN "+ columnName + " " +type+" DEFAULT "+ defaultValue +";");
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns true when sqlite_master lists a table with this name. The name is bound as a
     * parameter, and a null name or a query error gives false.
     */
    public boolean checkTableInDatabase(SQLiteDatabase db, String tableName)
    {
        boolean tableExists=false;
        Cursor cursor;
        // a null name matches no table
        if (tableName == null)
        {
            return tableExists;
        }
        try {
            cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    tableExists = true;
                }
                cursor.close();
            }
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, e.getMessage());
        }
        return tableExists;
    }

    /**
     * There is no IF EXISTS, so dropping a missing table raises an error that is only logged.
     */
    public void deleteTable(SQLiteDatabase db, String tableName)
    {
        try {
            db.execSQL("DROP TABLE "+tableName+";");
        }
        catch (SQLiteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Maps a target version to its step. Versions with no case, such as 1 or anything above 12, do
     * nothing, so a helper version above 12 with no new case leaves the schema unchanged.
     */
    private void migrateToVersion(SQLiteDatabase db,int version) {
        switch (version) {
            case 2:
                migrateToVersion2(db);
                break;
            case 3:
                migrateToVersion3(db);
                break;
            case 4:
                migrateToVersion4(db);
                break;
            case 5:
                migrateToVersion5(db);
                break;
            case 6:
                migrateToVersion6(db);
                break;
            case 7:
                migrateToVersion7(db);
                break;
            case 8:
                migrateToVersion8(db);
                break;
            case 9:
                migrateToVersion9(db);
                break;
            case 10:
                migrateToVersion10(db);
                break;
            case 11:
                migrateToVersion11(db);
                break;
            case 12:
                migrateToVersion12(db);
                break;
            default:
                break;
        }
    }

    /**
     * Adds rfilepath to log, and existing rows get an empty string.
     */
    private void migrateToVersion5(SQLiteDatabase db) {
        //addRecordingPath
        addColumnInTable(db, "log", "rfilepath", "text", "''");
    }
    private void migrateToVersion6(SQLiteDatabase db) {
        addColumnInTable(db, "log", "content", "text", "''");
        //migrate to version 6 for content in log
    }

    /**
     * Both new log columns take the literal '' as their default for existing rows.
     */
    private void migrateToVersion7(SQLiteDatabase db) {
        //callId, status addition for call log table.
        addColumnInTable(db, "log", "status", "integer", "''");
        addColumnInTable(db, "log", "call_id", "text", "''");
    }

    private void migrateToVersion8(SQLiteDatabase db) {
        //DID related table
        Log.d(TAG, "migrateToVersion8: ");
        // did_table is keyed by a text _id and keeps its dates as text.
        db.execSQL("create table if not exists did_table(_id text primary key, didOwner text, "
                +"didNumber text not null,forwardedNumber text,expiredDate text"+")");
    }

    private void migrateToVersion9(SQLiteDatabase db)
    {
        //SMS Support
        Log.d(TAG, "migrateToVersion9: ");
        ArrayList<String> newColumnArrayList=new ArrayList<String>();
        ArrayList<String> newTypesArrayList=new ArrayList<String>();
        newColumnArrayList.clear();
        newTypesArrayList.clear();
        // Creates sms_log when it is missing, so the column add and rebuild below have a table to
        // work on.
        db.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
        newColumnArrayList.add("_id");
        // In SQLite, int primary key is not a rowid alias, unlike integer primary key, so the
        // rebuilt _id no longer auto-assigns.
        newTypesArrayList.add("int primary key");
        newColumnArrayList.add("number");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("type");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("date");
        newTypesArrayList.add("integer not null");
        newColumnArrayList.add("content");
        newTypesArrayList.add("text not null");
        newColumnArrayList.add("key_sms_sent_or_received");
        newTypesArrayList.add("integer not null");
        // The column is added with default 0 before the rebuild because recreateTable copies
        // key_sms_sent_or_received from the old table and would fail without it. If the column
        // already exists, the add only logs.
        addColumnInTable(db, "sms_log", "key_sms_sent_or_received", "integer not null", "0");
        recreateTable(db, "sms_log", newColumnArrayList, newTypesArrayList);
    }

    private void migrateToVersion10(SQLiteDatabase db) {
        //call_id and status for sms_log
        addColumnInTable(db, "sms_log", "call_id", "text", "''");
        // On existing rows, status defaults to 0 and call_id to ''.
        addColumnInTable(db, "sms_log", "status", "integer", "0");
    }

    /**
     *adding key sender_ref_id to sms_log
     */
    private void migrateToVersion11(SQLiteDatabase db) {
        addColumnInTable(db, "sms_log", "sender_ref_id", "text", "''");
    }

    private void migrateToVersion12(SQLiteDatabase db) {
        Log.e("MigrationLog", "migrating to version 12");
        // Every purchase row requires amount, token and product_id as text under an autoincrement
        // key.
        db.execSQL("create table if not exists inapp_purchase_table(_id integer primary key autoincrement, amount text not null,  token text not null, product_id text not null)");
    }

}
