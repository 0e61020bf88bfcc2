/*
 * Checks that one account number's call history first lists about the last month of calls, then
 * refuses a 'to' date earlier than the 'from' date and lists only the calls inside a picked
 * period. setUp seeds an account that owns the number, bills three calls to it and stores the
 * sign-in credentials. The test launches the app, waits for SIP registration and opens the history
 * screen with the number as its "didnumber" extra. It then drives the two date fields through
 * pick(). tearDown shuts the host, stops the servers and clears the signing flag so no later test
 * inherits it.
 */
package com.elvalio.itelmobiledialer.did;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class DidCallHistoryTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private StandIns standIns;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD").numbers.add("8809611000001");
        long now = System.currentTimeMillis();
        // The calls sit 1 minute, 10 days and 40 days back. The default view must show two, so the
        // 40-day call falls outside it, and a 7-days-back-to-today period keeps only the first.
        standIns.billing.addDidCall("8809611000001", "15550199", "8809611000001", now - 60000, 90, 0.02);
        standIns.billing.addDidCall("8809611000001", "15550188", "8809611000001", now - 10 * DAY, 30, 0.02);
        standIns.billing.addDidCall("8809611000001", "15550177", "8809611000001", now - 40 * DAY, 30, 0.02);
        host = new AndroidHost(false);
        // The app signs in with these keys at launch. commit() writes them synchronously, so they
        // are stored before host.launch() runs.
        host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "5550001").putString("password", "secret").commit();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    private static String daysAgo(int days) {
        // Uses the same "dd MMM yyyy" pattern the date fields are compared in. days * DAY is
        // computed as a long, so it cannot overflow int; days = 0 gives today's date.
        return new SimpleDateFormat("dd MMM yyyy").format(System.currentTimeMillis() - days * DAY);
    }

    /** Picks the date some days back in the picker that the date field opens. */
    private void pick(TextView field, int days) {
        field.performClick();
        // The click on the field is expected to have opened a DatePickerDialog as the newest
        // dialog, so the cast depends on that.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, -days);
        // Calendar months are zero-based, as updateDate expects. Subtracting days through Calendar
        // rolls over month and year boundaries correctly.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the caller reads the field or the
        // toast.
        host.run(100);
    }

    private int rows(ListView list) {
        // Returns -1 while no adapter is set, so "not loaded yet" is never mistaken for an empty
        // list of 0 rows.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Nothing in the app starts the number's call history: the test starts it as its caller would, with the number. */
    @Test
    public void showsTheCallsOfTheLastMonthThenOfAPickedPeriodAndRefusesAWrongOne() {
        Activity root = host.launch();
        assertTrue(host.runUntil(() -> SIPProvider.registrationFlag, 20000));
        Activity history = Robolectric.buildActivity(DidCallHistoryActivity.class,
                new Intent(root, DidCallHistoryActivity.class).putExtra("didnumber", "8809611000001")).setup().get();
        ListView list = history.findViewById(R.id.list_view);
        // Two rows are expected: the calls 1 minute and 10 days back. The 40-day call lies outside
        // the default window.
        assertTrue(host.runUntil(() -> rows(list) == 2, 5000));
        assertTrue(AndroidHost.shows(history, "15550199"));

        TextView from = history.findViewById(R.id.from_time);
        TextView to = history.findViewById(R.id.to_time);
        // From 5 days back to 8 days back makes the 'to' date earlier than 'from'. The toast must
        // follow, and the 'to' field must keep today's date.
        pick(from, 5);
        pick(to, 8);
        assertEquals("Please select a valid 'To Date'", ShadowToast.getTextOfLatestToast());
        assertEquals(daysAgo(0), to.getText().toString());
        // Moving 'from' to 7 days back gives a valid period ending today, so on submit only the
        // call from a minute ago remains.
        pick(from, 7);
        assertEquals(daysAgo(7), from.getText().toString());
        history.findViewById(R.id.submit).performClick();
        assertTrue(host.runUntil(() -> rows(list) == 1, 5000));
    }
}
