/*
 * Robolectric tests drive the mobile top-up flow from sign-in to the logged result, against
 * accounts and top-up records held in standIns. setUp seeds account 5550001 with 12.5 USD, and
 * openHub signs in through the MobileDialer preferences, waits for SIP registration and clicks the
 * drawer's top-up row. openRequest, continueWith and topUp then chain the request, cost-check and
 * confirm steps, each ending in a bounded host.run polling loop. Assertions read spinner adapters,
 * the message view of the newest shown dialog and the topuplog cursor.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {

    /**
     * Tests change accounts and top-up statuses here mid-test; it is stopped in tearDown.
     */
    private StandIns standIns;
    private AndroidHost host;
    /**
     * Set as a side effect of openHub; the refused-login test waits for the front activity to be
     * this again.
     */
    private Activity hub;

    @Before
    public void setUp() throws Exception {
        // Turned on before the host is built, and turned off again in tearDown's finally block.
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        // A 12.5 balance covers the 0.625 cost of a 50 top-up; debiting 12.0 leaves 0.5, which
        // does not.
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        host = new AndroidHost(true);
    }

    @After
    public void tearDown() throws Exception {
        // The finally block stops standIns and resets signing even if shutdown or clearing throws,
        // so the next test starts fresh.
        try {
            host.shutdown();
            // Clearing after shutdown empties topuplog, so every test's first logged row has
            // topupid 1.
            DataHelper.getInstance(host.app).clearAllData();
        } finally {
            standIns.stop();
            SigningCheck.setValidSigning(false);
        }
    }

    private void waitUntil(BooleanSupplier done) {
        // At most 60 rounds of 250 ms, which is 15 s of host time. A timeout does not fail here;
        // the assertions that follow catch it.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            host.run(250);
        }
        // Runs 300 ms more even when the condition already holds, letting work queued behind it
        // finish.
        host.run(300);
    }

    /** Taps a hub item once registered (an earlier test's SIP stop may still clear the flag for a moment). */
    private void tap(int id) {
        // Polls for at most 40 × 250 ms, then clicks regardless.
        for (int i = 0; i < 40 && !SIPProvider.registrationFlag; i++) {
            host.run(250);
        }
        hub.findViewById(id).performClick();
    }

    /** Signs in, waits for registration and taps the drawer's mobile top-up item. */
    private Activity openHub() {
        host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "5550001").putString("password", "secret").commit();
        Activity root = host.launch();
        // Both conditions are needed: registration, and the drawer list existing in the launched
        // activity.
        waitUntil(() -> SIPProvider.registrationFlag && root.findViewById(R.id.listViewMore) != null);
        ListView menu = root.findViewById(R.id.listViewMore);
        // Builds every row through the adapter and clicks each row whose text equals
        // menu_mobile_topup; the loop does not stop at the first match.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.menu_icon_text)).getText().equals(root.getString(R.string.menu_mobile_topup))) {
                row.findViewById(R.id.menu_layout).performClick();
            }
        }
        host.run(500);
        return hub = host.front();
    }

    private static List<Object> items(Activity activity, int spinner) {
        Adapter adapter = ((Spinner) activity.findViewById(spinner)).getAdapter();
        List<Object> items = new ArrayList<>();
        // A null adapter yields an empty list instead of throwing, so callers' waits keep polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /** The hub's request: log-in, countries, the first country's operators and its amounts. */
    private Activity openRequest() {
        openHub();
        return request();
    }

    private Activity request() {
        tap(R.id.request_topup_layout);
        // Waits on the amount spinner because it is the last thing filled in, after log-in,
        // countries and operators.
        waitUntil(() -> host.front() instanceof MobileTopUpActivity && !items(host.front(), R.id.topup_amount_spinner).isEmpty());
        return host.front();
    }

    /** Types the number and taps Continue: the server's cost check. */
    private void continueWith(Activity request, String number) {
        ((TextView) request.findViewById(R.id.mobile_number)).setText(number);
        request.findViewById(R.id.button_continue).performClick();
        // Ends on either outcome: the confirmation screen or an error dialog.
        waitUntil(() -> host.front() instanceof ConfirmTopUpActivity || dialogMessage() != null);
    }

    /** The message of the top-up dialog in front, or null. */
    private static String dialogMessage() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scans from newest to oldest and returns the first showing dialog that has a TextView
        // message.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog.findViewById(R.id.message) instanceof TextView) {
                return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
            }
        }
        return null;
    }

    /** The topuplog rows as "topupid number amount status". */
    private List<String> topUpLog() {
        List<String> rows = new ArrayList<>();
        Cursor c = DataHelper.getInstance(host.app).getTopUpLogs();
        while (c.moveToNext()) {
            // Reads cursor columns 1 to 4, for example "1 8801711000000 50 1".
            rows.add(c.getInt(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getInt(4));
        }
        c.close();
        return rows;
    }

    /** Confirms the top-up of 50 to 8801711000000 on the request screen, as far as its result. */
    private void topUp(Activity request) {
        continueWith(request, "+8801711000000");
        // Assumes the cost check opened ConfirmTopUpActivity; after an error dialog this lookup
        // would find no button.
        host.front().findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> dialogMessage() != null && !topUpLog().isEmpty());
    }

    @Test
    public void eachPickedContactWithSeveralNumbersOffersItsOwnNumbers() {
        Activity request = openRequest();
        // Two contacts in turn, each with two numbers. The second chooser item must be the current
        // contact's own second number, not one left from the earlier pick.
        for (String[] contact : new String[][]{{"Alice Smith", "5550101", "5550102"}, {"Bob Jones", "5550201", "5550202"}}) {
            long id = host.addContact(contact[0], contact[1], contact[2]);
            request.findViewById(R.id.button_phonebook).performClick();
            // Answers the phonebook intent with the contact's URI built from its id.
            shadowOf(request).receiveResult(shadowOf(request).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
            AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(contact[2], chooser.getListView().getAdapter().getItem(1));
            chooser.dismiss();
        }
    }

    @Test
    public void hubLogsInByChallengeAndLoadsTheCountries() {
        openHub();
        tap(R.id.request_topup_layout);
        waitUntil(() -> host.front() instanceof MobileTopUpActivity && !items(host.front(), R.id.topup_country).isEmpty());

        assertEquals("[Bangladesh, India]", items(host.front(), R.id.topup_country).toString());
    }

    @Test
    public void aRefusedLogInShowsItsMessageAndTheClosedScreenTakesNoPartInTheNextTopUp() {
        openHub();
        // Changing the password after registration makes the hub's log-in be refused; the wait
        // ends when the hub is in front again.
        standIns.servers.accounts.get("5550001").password = "changed";
        tap(R.id.request_topup_layout);
        waitUntil(() -> host.front() == hub);

        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());

        // With the password restored, exactly one log row and one server top-up must exist.
        standIns.servers.accounts.get("5550001").password = "secret";
        topUp(request());
        assertEquals("[1 8801711000000 50 1]", topUpLog().toString());
        assertEquals(1, standIns.topUp.getTopUps().size());
    }

    @Test
    public void requestAsksTheCostOfTheChosenAmountAndOpensTheConfirmation() {
        Activity request = openRequest();
        assertEquals("[Grameenphone, Robi]", items(request, R.id.topup_operator).toString());
        assertEquals("[Prepaid, Postpaid]", items(request, R.id.topup_service_type).toString());
        assertEquals("BDT", ((TextView) request.findViewById(R.id.local_currency)).getText().toString());
        assertEquals("[50, 100, 200]", items(request, R.id.topup_amount_spinner).toString());
        Spinner operators = request.findViewById(R.id.topup_operator);
        operators.setSelection(1); // Robi takes any amount
        // Robi shows the free-text amount field and hides the spinner; selecting Grameenphone
        // reverses this.
        waitUntil(() -> request.findViewById(R.id.topup_amount).isShown());
        assertFalse(request.findViewById(R.id.topup_amount_spinner).isShown());
        operators.setSelection(0);
        waitUntil(() -> request.findViewById(R.id.topup_amount_spinner).isShown());
        assertFalse(request.findViewById(R.id.topup_amount).isShown());
        ((Spinner) request.findViewById(R.id.topup_amount_spinner)).setSelection(1);
        host.run(300);

        continueWith(request, "+8801711000000");

        Activity confirm = host.front();
        assertTrue(String.valueOf(confirm), confirm instanceof ConfirmTopUpActivity);
        assertTrue(AndroidHost.shows(confirm, "8801711000000"));
        assertTrue(AndroidHost.shows(confirm, "100 BDT"));
        // 100 BDT costs 1.25 USD, as 50 BDT costs 0.625, a rate of 0.0125 USD per BDT.
        assertEquals("1.2500 USD", ((TextView) confirm.findViewById(R.id.cost)).getText().toString().trim());
    }

    @Test
    public void anAmountTheBalanceCannotCoverShowsTheServersMessage() {
        Activity request = openRequest();
        // Leaves 0.5, below the 0.625 cost of the default amount of 50.
        standIns.servers.accounts.debit("5550001", 12.0);

        continueWith(request, "8801711000000");

        assertEquals("Insufficient balance", dialogMessage());
        // The error keeps the request screen in front.
        assertTrue(host.front() == request);
    }

    @Test
    public void confirmSendsTheTopUpShowsItsResultAndLogsIt() {
        topUp(openRequest());

        assertEquals("Top-up of 50 to 8801711000000 completed", dialogMessage());
        assertEquals("[1 8801711000000 50 1]", topUpLog().toString());
        // The 50 top-up debits 0.625: 12.5 minus 0.625 gives 11.875.
        assertEquals(12.5 - 0.625, standIns.servers.accounts.get("5550001").getBalance(), 1e-9);
    }

    @Test
    public void historyRechecksAPendingTopUpUntilTheServerSettlesIt() {
        topUp(openRequest());
        // Closes the result dialog so the hub can be tapped again.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // Server and local row are both set to status 2, the pending state the history screen
        // rechecks.
        standIns.topUp.setTopUpStatus(1, 2);
        DataHelper.getInstance(host.app).updateTopUpLog(1, 2);
        tap(R.id.topup_report_layout);
        // After 6 s of host time the row must still read 2, because the server has not settled it
        // yet.
        host.run(6000);
        assertTrue(AndroidHost.shows(host.front(), "8801711000000"));
        assertEquals("[1 8801711000000 50 2]", topUpLog().toString());

        // Once the server reports 1, the history screen's recheck must update the local row.
        standIns.topUp.setTopUpStatus(1, 1);
        waitUntil(() -> topUpLog().toString().endsWith(" 1]"));

        assertEquals("[1 8801711000000 50 1]", topUpLog().toString());
        assertEquals("Topup Successful", dialogMessage());
    }

    @Test
    public void aResultArrivingWhileTheConfirmationIsPausedIsStillLogged() {
        continueWith(openRequest(), "8801711000000");
        Activity confirm = host.front();
        confirm.findViewById(R.id.confirm_button).performClick();
        // The pause comes right after the click, so the result arrives while the screen is paused;
        // the row must still be written.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(confirm);
        waitUntil(() -> !standIns.topUp.getTopUps().isEmpty());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(confirm);

        assertEquals("[1 8801711000000 50 1]", topUpLog().toString());
    }
}
