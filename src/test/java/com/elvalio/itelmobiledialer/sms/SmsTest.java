/*
 * Robolectric tests that drive the dialer's SMS screens from taps through to the local sms_log
 * table and to what standIns.servers received or sent. setUp gives the servers account 5550001 and
 * stores the same credentials in the MobileDialer preferences. It then launches the root activity
 * and advances host time until the servers see the account registered, so every test starts from
 * that signed-in root. The tests click views, advance time with host.run or host.runUntil, and
 * read results back through types(), the servers' smsLog and rows the adapters build. smsTabWith,
 * openFirstThread, row, longClick and tick chain these steps, and each assumes the SMS tab or a
 * thread is already in front.
 */
package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import dialerinfo.SigningCheck;
import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * All three are rebuilt in setUp for each test and released in tearDown, and the helpers read
     * them instead of taking them as arguments.
     */
    private StandIns standIns;
    private AndroidHost host;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        // Turned on before anything else and back off in tearDown, so the flag covers exactly one
        // test.
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        // The same number and password are written to the preferences below, so the launch signs
        // in as this account.
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        host = new AndroidHost(true);
        // commit() writes synchronously, so the credentials are stored before host.launch() starts
        // the app.
        host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "5550001").putString("password", "secret").commit();
        root = host.launch();
        // Runs up to 40 rounds of 500 ms, 20 s of host time, until the servers report the account
        // registered. After the last round it goes on without asserting, and the fixed 2000 ms
        // that follows gives the app a further 2 s before the test begins.
        for (int i = 0; i < 40 && !standIns.servers.isRegistered("5550001"); i++) {
            host.run(500);
        }
        host.run(2000);
    }

    @After
    public void tearDown() throws Exception {
        // The app host is shut down before the servers it talks to are stopped.
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** The type column of the number's rows in sms_log: 0 sent, 1 failed. */
    private String types(String number) {
        // Appends one digit per row in the cursor's order. One sent row gives "0", a received
        // message and its reply give "00", and no rows give "", which the polling loops read as
        // not logged yet.
        StringBuilder s = new StringBuilder();
        Cursor c = DataHelper.getInstance(host.app).getSmsLogsByContact(number);
        while (c.moveToNext()) {
            s.append(c.getInt(c.getColumnIndexOrThrow("type")));
        }
        // Closed on every call, since the polling loops call types() up to 80 times per test.
        c.close();
        return s.toString();
    }

    @Test
    public void newSmsIsSentToOneNumberAndFailsForAnother() {
        root.switchToSMS();
        SMSHistoryFragmentActivity sms = (SMSHistoryFragmentActivity) root.getLocalActivityManager().getCurrentActivity();
        sms.findViewById(R.id.new_sms).performClick();
        host.run(300);
        ((EditText) sms.findViewById(R.id.recipient_number)).setText("+15551234567");
        // Adds the first number as a recipient. The second, "12", is left in the field and is
        // still a recipient when Send is pressed, as the two assertions below show.
        sms.findViewById(R.id.add_contact).performClick();
        ((EditText) sms.findViewById(R.id.recipient_number)).setText("12");
        ((EditText) sms.findViewById(R.id.message_body)).setText("hello there");
        sms.findViewById(R.id.send_sms).performClick();
        // Runs at most 80 rounds of 250 ms, 20 s of host time, until both numbers have a row. The
        // numbers are looked up without the leading + that was typed.
        for (int i = 0; i < 80 && (types("15551234567").isEmpty() || types("12").isEmpty()); i++) {
            host.run(250);
        }

        assertEquals("0", types("15551234567"));
        // "12" ends with the failed type 1, while the full number is logged as sent, type 0.
        assertEquals("1", types("12"));
        // The servers' log holds the text with its first letter capitalized from the typed "hello
        // there".
        assertEquals("Hello there", standIns.servers.smsLog.get(0).text);
    }

    @Test
    public void theServersSmsAreMergedOnceAndListedUnderTheirDay() {
        // Puts an SMS from 5550003 to the signed-in account on the servers before the tab is
        // opened, so opening the tab merges it.
        standIns.servers.accounts.get("5550001").sms.add(new Accounts.Sms("5550003", "5550001", "from the server"));
        root.switchToSMS();
        for (int i = 0; i < 20 && types("5550003").isEmpty(); i++) {
            host.run(250);
        }
        // Leaving the tab, coming back and waiting 2 s gives the merge a second chance. A single
        // "0" afterwards shows the message was not added twice.
        root.switchToDialPad();
        host.run(300);
        root.switchToSMS();
        host.run(2000);
        assertEquals("0", types("5550003"));

        SMSHistoryFragmentActivity sms = (SMSHistoryFragmentActivity) root.getLocalActivityManager().getCurrentActivity();
        ListView list = sms.findViewById(R.id.sms_history);
        // Row 0 is built by the adapter rather than read from the list's on-screen children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.header_spec).getVisibility());
        assertEquals(sms.getString(R.string.today), ((TextView) row.findViewById(R.id.header)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.noti_count)).getText().toString());
    }

    @Test
    public void aFriendTypedByHandIsInvitedByTheAppsSms() {
        // Built directly with Robolectric, outside the root's tabs, while the signed-in app keeps
        // running.
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        host.run(500);
        invite.findViewById(R.id.invite_by_sms).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mView")).setText("15551234567");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 80 && types("15551234567").isEmpty(); i++) {
            host.run(250);
        }

        assertEquals("0", types("15551234567"));
        // The servers receive the app's own sms_content string as the invitation text.
        assertEquals(invite.getString(R.string.sms_content), standIns.servers.smsLog.get(0).text);
    }

    /** The SMS tab once it has merged the server's SMS to the user from each number. */
    private SMSHistoryFragmentActivity smsTabWith(String... numbers) {
        for (String n : numbers) {
            // Each number gets one SMS to 5550001 on the servers, with the number in its text.
            standIns.servers.accounts.get("5550001").sms.add(new Accounts.Sms(n, "5550001", "hi from " + n));
        }
        host.run(1100); // the server lists SMS up to the request's second
        root.switchToSMS();
        // Waits up to 20 s of host time, but only for the last number's row. The extra second
        // below lets the list show the merged conversations before the tab is returned.
        host.runUntil(() -> !types(numbers[numbers.length - 1]).isEmpty(), 20000);
        host.run(1000);
        return (SMSHistoryFragmentActivity) root.getCurrentActivity();
    }

    /** Row i of the list as its adapter makes it. */
    private static View row(Activity activity, int listId, int i) {
        ListView list = activity.findViewById(listId);
        // A null convertView makes the adapter inflate a fresh row on each call, so clicks on it
        // reach the listeners the adapter sets.
        return list.getAdapter().getView(i, null, list);
    }

    /** The thread of the tab's first conversation, opened as a user taps its row. */
    private ShowSMSDetailsActivity openFirstThread(SMSHistoryFragmentActivity sms) {
        row(sms, R.id.sms_history, 0).performClick();
        host.runUntil(() -> host.front() instanceof ShowSMSDetailsActivity, 20000);
        host.run(500);
        return (ShowSMSDetailsActivity) host.front();
    }

    private void longClick(ShowSMSDetailsActivity thread, int i, int button) {
        // i is the message's position in the thread's list. The long click goes straight to the
        // sms_content view's listener, which opens thread.popupWindow, and the given button in it
        // is then clicked.
        View message = row(thread, R.id.sms_list, i).findViewById(R.id.sms_content);
        org.robolectric.Shadows.shadowOf(message).getOnLongClickListener().onLongClick(message);
        thread.popupWindow.getContentView().findViewById(button).performClick();
        host.run(500);
    }

    @Test
    public void aThreadIsAnsweredAndItsMessageCopiedAndDeletedThenTheWholeThread() {
        ShowSMSDetailsActivity thread = openFirstThread(smsTabWith("5550003"));
        ((EditText) thread.findViewById(R.id.sms_message_text)).setText("thanks");
        thread.findViewById(R.id.send_button).performClick();
        // Two rows for 5550003 mean the received message and the reply are both logged.
        host.runUntil(() -> types("5550003").length() == 2, 20000);
        Accounts.Sms sent = standIns.servers.smsLog.get(0);
        // The reply goes from the account to the thread's number, with "thanks" capitalized.
        assertEquals("5550001>5550003:Thanks", sent.from + ">" + sent.to + ":" + sent.text);
        host.run(500);

        // Row 1 is the reply, after the received message at row 0. It is copied here and deleted
        // next.
        longClick(thread, 1, R.id.im_popup_me_copy_textview);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Thanks", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        longClick(thread, 1, R.id.im_popup_me_delete_textview);
        // The one "0" left is the received message, so only the reply was deleted.
        assertEquals("0", types("5550003"));

        thread.findViewById(R.id.delete_sms_thread).performClick();
        // Deleting the thread removes every row for the number and finishes the thread screen.
        assertEquals("", types("5550003"));
        assertTrue(thread.isFinishing());
    }

    @Test
    public void theThreadsCallButtonCallsItsNumber() {
        // Puts a rate of 1.0 on the 555 prefix, which covers 5550003.
        standIns.servers.rates.put("555", 1.0);
        ShowSMSDetailsActivity thread = openFirstThread(smsTabWith("5550003"));
        thread.findViewById(R.id.call_from_sms).performClick();
        // Both conditions must hold within 20 s: the call screen is in front and the servers count
        // the account as in a call.
        assertTrue(host.runUntil(() -> host.front() instanceof CallFrameGUIActivity && standIns.servers.isInCall("5550001"), 20000));
        host.front().findViewById(R.id.call_end).performClick();
        assertTrue(host.runUntil(() -> !standIns.servers.isInCall("5550001"), 20000));
        Cursor log = DataHelper.getInstance(host.app).getCallLogs();
        assertTrue(log.moveToFirst());
        // Column 1 of the first call-log row holds the dialled number.
        assertEquals("5550003", log.getString(1));
        log.close();
    }

    /** Ticks in delete mode the conversations with the numbers that tick accepts. */
    private void tick(SMSHistoryFragmentActivity sms, java.util.function.Predicate<String> tick) {
        ListView list = sms.findViewById(R.id.sms_history);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getItem returns the adapter's cursor moved to row i, whose column 1 is the
            // conversation's number.
            if (tick.test(((Cursor) list.getAdapter().getItem(i)).getString(1))) {
                row(sms, R.id.sms_history, i).findViewById(R.id.item_select).performClick();
            }
        }
    }

    @Test
    public void conversationsTickedInDeleteModeAreDeletedThenAllBySelectAll() {
        SMSHistoryFragmentActivity sms = smsTabWith("5550003", "5550004", "5550005");
        sms.findViewById(R.id.delete_sms_log).performClick();
        tick(sms, number -> number.equals("5550004"));
        sms.findViewById(R.id.delete_sms_log).performClick(); // leaving delete mode drops that tick
        sms.findViewById(R.id.delete_sms_log).performClick();
        // After re-entering delete mode, only 5550003 and 5550005 are ticked. A 5550004 row left
        // after the delete shows that its earlier tick was dropped.
        tick(sms, number -> !number.equals("5550004"));
        sms.findViewById(R.id.take_action).performClick();
        assertEquals("", types("5550003") + types("5550005"));
        assertEquals("0", types("5550004"));

        // One second passes before delete mode is entered again, this time for select all.
        host.run(1000);
        sms.findViewById(R.id.delete_sms_log).performClick();
        sms.findViewById(R.id.edit_option_select_all).performClick();
        sms.findViewById(R.id.take_action).performClick();
        assertEquals("", types("5550004"));
    }

    @Test
    public void anIncomingMessageCountsOnTheSmsTabUntilItsThreadIsRead() {
        // The notification view in tab 0's indicator counts unread SMS.
        TextView badge = ((android.widget.TabHost) root.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).findViewById(R.id.notification);
        // The servers push a message from 5550002 to the signed-in app, and the call returns true
        // only if it was delivered.
        assertTrue(standIns.servers.sendMessageToApp("5550001", "5550002", "are you there"));
        assertTrue(host.runUntil(() -> badge.getVisibility() == View.VISIBLE, 20000));
        assertEquals("1", badge.getText().toString());

        root.switchToSMS();
        host.run(1000);
        ShowSMSDetailsActivity thread = openFirstThread((SMSHistoryFragmentActivity) root.getCurrentActivity());
        // the tabs behind the thread pause while it shows and resume when the user goes back, as on Android
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
        thread.onBack(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(root);
        host.run(500);
        // Once the thread has been read and the root resumed, the badge is gone.
        assertEquals(View.GONE, badge.getVisibility());
    }
}
