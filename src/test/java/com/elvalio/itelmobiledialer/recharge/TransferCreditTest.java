/*
 * Sends credit from the account tab of a SignedIn root to another user, and checks the alerts,
 * toasts and balances that follow. send opens tab 4 once and caches its TransferCreditActivity, so
 * every later send in a test types into the same form. The refusal test goes through an empty
 * amount, a zero amount, a stale stored password, an unknown user and a missing registration, in
 * that order. The balance is checked once the password, user and amount cases are done.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.SignedIn;
import com.elvalio.itelmobiledialer.dialer.TransferCreditActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TransferCreditTest extends SignedIn {

    /**
     * Is null until the first send, which fills it from the tab's current activity.
     */
    private TransferCreditActivity account;

    private void send(String target, String amount) {
        if (account == null) {
            ((TabHost) root.findViewById(android.R.id.tabhost)).setCurrentTab(4);
            host.run(300);
            account = (TransferCreditActivity) root.getLocalActivityManager().getCurrentActivity();
        }
        ((EditText) account.findViewById(R.id.target_pin)).setText(target);
        ((EditText) account.findViewById(R.id.amount)).setText(amount);
        account.findViewById(R.id.send_button).performClick();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("MobileDialer", 0);
    }

    @Test
    public void aTransferMovesCreditAndClearsTheForm() {
        // Sends 2 from 12.5, leaving 10.5, and the target goes from 1.0 to 3.0. The form fields
        // are cleared after success.
        send("5550002", "2");

        assertEquals("Balance transferred successfully", alert());
        assertEquals(10.5, balance("5550001"), 1e-9);
        assertEquals(3.0, balance("5550002"), 1e-9);
        assertEquals("", text(account, R.id.target_pin));
        assertEquals("", text(account, R.id.amount));
    }

    @Test
    public void refusalsShowTheirMessages() {
        send("5550002", "");
        assertEquals("Please fill out all fields", ShadowToast.getTextOfLatestToast());
        send("5550002", "0");
        assertEquals("Amount must be greater than zero", ShadowToast.getTextOfLatestToast());
        // The stale password is restored straight after the send, so later sends use the right
        // one. The failure alert is still read afterwards.
        prefs().edit().putString("password", "stale").commit();
        send("5550002", "1");
        prefs().edit().putString("password", "secret").commit();
        assertEquals("Balance transfer failed, invalid password", alert());
        send("5559999", "1");
        assertEquals("Invalid user", alert());
        // After four refusals the balance is still 12.5.
        assertEquals(12.5, balance("5550001"), 1e-9);

        // With registrationFlag false, a send shows a dialog with a connect button instead of
        // transferring. This static flag is shared state.
        com.elvalio.itelmobiledialer.signalling.SIPProvider.registrationFlag = false;
        send("5550002", "1");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.connect_button));
    }
}
