/*
 * Robolectric tests of the call history tab. Each test writes call log rows straight into the
 * app's database through DataHelper, signs in as 5550001, switches RootActivity to history and
 * drives the list pages through clicks. setUp only starts the servers with one account and builds
 * the host. The launch happens inside each test, so rows written before it are already stored when
 * the lists load. tearDown stops host and servers and turns the signing check off again.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    private StandIns standIns;
    private AndroidHost host;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        host = new AndroidHost(true);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** A call as SIPProvider logs it when the call ends. */
    private void logCall(String number, int type, long duration, String recording) {
        CallLogEntry entry = new CallLogEntry();
        entry.number = number;
        entry.type = (short) type;
        // Backdates each row by one minute per type value plus one; a row of type 2, for example,
        // is stamped 180000 ms ago. Rows of the same type therefore carry nearly the same time.
        entry.time = System.currentTimeMillis() - 60000 * (type + 1);
        entry.duration = duration;
        entry.recordedFilePath = recording;
        // Goes through the app's DataHelper singleton, bound to host.app, so the stored row is
        // what the history screen reads.
        DataHelper.getInstance(host.app).createCallLog(entry);
    }

    /** The history tab; answers the view of the given page. */
    private View historyPage(int page) {
        // Launching here, after logCall, means the history lists load the rows already written.
        root = host.launchSignedIn("5550001", "secret");
        root.switchToHistory();
        host.run(1500);
        // The history tab's activity is RootActivity's current one, which works only because
        // RealTabHost lets LocalActivityManager start it. Page 0 is the list of all calls and page
        // 1 the recorded calls, as these tests use them.
        FragmentActivity history = (FragmentActivity) root.getCurrentActivity();
        return history.getSupportFragmentManager().getFragments().get(page).getView();
    }

    @Test
    public void historyShowsContactNamesRedialsAndDeletes() {
        // With a contact saved for 5550202, that row shows the name instead of the number, while
        // 5550303 has no contact and shows its number.
        host.addContact("Bob Jones", "5550202");
        logCall("5550202", CallLogEntry.CallLogType.OUTGOING, 65000, "");
        logCall("5550303", CallLogEntry.CallLogType.MISSED, 0, "");
        View page = historyPage(0);
        ListView list = page.findViewById(R.id.list_call_logs);
        CallLogActivity history = (CallLogActivity) root.getCurrentActivity();
        assertTrue(AndroidHost.shows(history, "Bob Jones"));
        assertTrue(AndroidHost.shows(history, "5550303"));

        // Enters delete mode and ticks the first row, then leaves and re-enters. After that, only
        // the second row is ticked when take_action deletes, so exactly one of the two rows
        // remains.
        history.findViewById(R.id.delete_call_log).performClick();
        host.run(500);
        list.getChildAt(0).findViewById(R.id.item_select).performClick();
        history.findViewById(R.id.delete_call_log).performClick(); // leaving delete mode drops that tick
        history.findViewById(R.id.delete_call_log).performClick();
        host.run(500);
        list.getChildAt(1).findViewById(R.id.item_select).performClick();
        page.findViewById(R.id.take_action).performClick();
        host.run(1500);
        assertEquals(1, list.getAdapter().getCount());

        // Tapping the remaining row opens a screen whose number field must read 5550202, so the
        // row deleted was 5550303's.
        list.getChildAt(0).findViewById(R.id.log_item).performClick();
        host.run(500);
        assertEquals("5550202", ((TextView) root.getCurrentActivity().findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void allHistoryPagesPastTheFirstFifty() {
        // Sixty rows with numbers 5550310 (i = 0) to 5550369 (i = 59), more than the first fifty
        // the list holds.
        for (int i = 0; i < 60; i++) {
            logCall("55503" + (10 + i), CallLogEntry.CallLogType.INCOMING, 1000, "");
        }
        ListView list = historyPage(0).findViewById(R.id.list_call_logs);
        // Scrolling to row 49, the last of the first fifty, has to bring in the rest; the adapter
        // must then count all 60.
        list.setSelection(49);
        host.run(1500);
        assertEquals(60, list.getAdapter().getCount());
    }

    @Test
    public void aRecordedCallsDetailsShowTheWholeDurationAndDeleteIt() throws Exception {
        File recording = new File(host.app.getFilesDir(), "call.wav");
        // A 4096-byte file, which the details screen must show as 4 KB.
        Files.write(recording.toPath(), new byte[4096]);
        // 3725000 ms is 3725 s, that is 62 minutes and 5 seconds, which is the 62:05 checked
        // below.
        logCall("5550202", CallLogEntry.CallLogType.INCOMING, 3725000, recording.getPath());
        root = host.launchSignedIn("5550001", "secret");
        root.switchToHistory();
        // Switches the history screen to its recorded calls tab; historyPage(1) then launches
        // again and reads that page's list.
        root.getCurrentActivity().findViewById(R.id.recorded_call_tab).performClick();
        host.run(1500);
        ListView list = historyPage(1).findViewById(R.id.list_call_logs);
        list.getChildAt(0).findViewById(R.id.log_item).performClick();
        host.run(500);

        Activity details = host.front();
        assertEquals("62:05", ((TextView) details.findViewById(R.id.callDuration)).getText().toString());
        assertTrue(AndroidHost.shows(details, "(Size - 4 KB)"));

        details.findViewById(R.id.cd_options_button).performClick();
        // The options dialog's delete button asks for confirmation, and the test confirms with the
        // negative button. After that, the screen finishes and both the file and the database row
        // are gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.cd_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(300);
        assertTrue(details.isFinishing());
        assertFalse(recording.exists());
        assertEquals(0, DataHelper.getInstance(host.app).getRecordedCallLogs().getCount());
    }

    @Test
    public void theContextMenuDeletesOneCallAndSelectAllTheRest() {
        for (int i = 0; i < 60; i++) {
            logCall("55503" + (10 + i), CallLogEntry.CallLogType.INCOMING, 1000, "");
        }
        View page = historyPage(0);
        ListView list = page.findViewById(R.id.list_call_logs);
        Fragment all = ((FragmentActivity) root.getCurrentActivity()).getSupportFragmentManager().getFragments().get(0);
        // The row id of row 0, which the fragment's delete handler reads back from the menu info
        // built below.
        long first = list.getAdapter().getItemId(0);
        // Calls the fragment's context menu handler directly with a menu item that carries row 0's
        // menu info, as a long press would supply it.
        all.onContextItemSelected(new RoboMenuItem(R.id.delete_item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, first);
            }
        });
        host.run(1000);
        assertEquals(59, list.getAdapter().getCount());
        // A different id at the top shows that row 0 itself was removed, not just some row.
        assertFalse(first == list.getAdapter().getItemId(0));

        // Enters delete mode, selects all 59 remaining rows and deletes them in one action.
        root.getCurrentActivity().findViewById(R.id.delete_call_log).performClick();
        page.findViewById(R.id.edit_option_select_all).performClick();
        page.findViewById(R.id.take_action).performClick();
        host.run(1000);
        assertEquals(0, list.getAdapter().getCount());
    }
}
