/*
 * Checks that rows written by an earlier schema version survive when DataHelper opens the same
 * database file. Each test creates "mobiledialer.db" through DataBaseOpenHelper at an old version
 * (8 or 1) and inserts one row. It closes that helper and clears DataHelper's cached instance. It
 * then reads the row back through DataHelper's own query and closes DataHelper's helper, so the
 * next test can open the file again.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app is updated over an earlier version's database. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseUpgradeTest {

    @Test
    public void theSmsLogOfVersion8IsKept() {
        Application app = RuntimeEnvironment.getApplication();
        DataBaseOpenHelper earlier = new DataBaseOpenHelper(app, "mobiledialer.db", 8);
        earlier.getWritableDatabase().execSQL("insert into sms_log(number, type, date, content) values(?, ?, ?, ?)",
                new Object[]{"5550003", 0, 1000, "from before the update"});
        earlier.close();
        // Clearing the static instance makes the next getInstance build a new helper on the
        // version-8 file just written, instead of reusing one opened earlier.
        ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);

        Cursor sms = DataHelper.getInstance(app).getSmsLogsByContact("5550003");
        assertTrue(sms.moveToFirst());
        assertEquals("from before the update", sms.getString(sms.getColumnIndexOrThrow("content")));
        sms.close();
        DataHelper.getInstance(app).closeDbOpenHelper();
    }

    @Test
    public void theCallLogOfVersion1IsKept() {
        Application app = RuntimeEnvironment.getApplication();
        DataBaseOpenHelper earlier = new DataBaseOpenHelper(app, "mobiledialer.db", 1);
        earlier.getWritableDatabase().execSQL("insert into log(number, type, date, duration) values(?, ?, ?, ?)",
                new Object[]{"5550003", 1, 1000, 60});
        earlier.close();
        // As above: the fresh DataHelper must meet the version-1 file with its call log row.
        ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);

        Cursor log = DataHelper.getInstance(app).getCallLogs();
        assertTrue(log.moveToFirst());
        // Only the number is checked, since it is the one value that comes from the version-1
        // insert.
        assertEquals("5550003", log.getString(log.getColumnIndexOrThrow("number")));
        log.close();
        DataHelper.getInstance(app).closeDbOpenHelper();
    }
}
