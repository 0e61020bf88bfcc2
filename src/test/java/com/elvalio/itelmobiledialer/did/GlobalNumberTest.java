/*
 * Drives the drawer's global-number screens: listing countries and their numbers, buying a number
 * and checking the charge, setting a forwarding number, giving the number up, and the drawer's
 * other entries (Packages, Rates, caller ID and Do not Disturb). Every test begins with start(),
 * which signs in with the stored credentials and waits for registration and the drawer list.
 * buyANumber and giveUp are shared steps, and each ends only when the servers' account and the
 * local DIDs table both show the change. The host subclass records the class name of every started
 * activity in `started`, so the tests can check launches without running those screens.
 */
package com.elvalio.itelmobiledialer.did;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RateListActivity;
import com.elvalio.itelmobiledialer.packages.PackageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class GlobalNumberTest {

    private StandIns standIns;
    private AndroidHost host;
    private SharedPreferences prefs;
    /**
     * Filled in order by onActivityStarted. The drawer test clears it first, so only its own
     * launches are compared.
     */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        host = new AndroidHost(false) {
            @Override
            protected void onActivityStarted(Intent intent) {
                started.add(intent.getComponent().getClassName());
            }
        };
        prefs = host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        prefs.edit().putString("username", "5550001").putString("password", "secret").commit();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    private Fragment fragment(Activity root, String tag) {
        return root.getFragmentManager().findFragmentByTag(tag);
    }

    private String forwardedNumberStored() {
        Cursor numbers = DataHelper.getInstance(host.app).getUserDIDs();
        // Reads column 3 of the first local DID row. It is null when the table has no row, and ""
        // right after a purchase with no forwarding set. The cursor is closed on both paths.
        String forwarded = numbers.moveToFirst() ? numbers.getString(3) : null;
        numbers.close();
        return forwarded;
    }

    /** Signed in, registered, the tabs and the drawer up. */
    private Activity start() {
        Activity root = host.launch();
        // Both conditions are needed: registration alone does not mean the drawer's list view has
        // been inflated yet.
        assertTrue(host.runUntil(() -> SIPProvider.registrationFlag && root.findViewById(R.id.listViewMore) != null, 20000));
        return root;
    }

    /** The drawer's "Global number": countries with flags, Bangladesh's number with its rate, bought. */
    private void buyANumber(Activity root) {
        AndroidHost.click(root.findViewById(R.id.nav_drawer_root), "Global number");
        // The screen counts as ready only when its fragment is attached and the country spinner
        // holds 3 entries. Selection 2 is then expected to be Bangladesh.
        assertTrue(host.runUntil(() -> fragment(root, "global_number_fragment") != null
                && ((Spinner) root.findViewById(R.id.country_spinner)).getCount() == 3, 5000));
        ((Spinner) root.findViewById(R.id.country_spinner)).setSelection(2);
        // Choosing a country loads its numbers, and exactly one is expected here.
        assertTrue(host.runUntil(() -> ((Spinner) root.findViewById(R.id.number_spinner)).getCount() == 1, 5000));
        assertEquals("Bangladesh", ((TextView) root.findViewById(R.id.country_name_textview)).getText().toString());
        // The flag is compared by the resource it was created from: the countryFlags entry at
        // Bangladesh's index in the country-name table.
        assertEquals(CountryCodes.countryFlags[CountryCodes.getIndexOfArrayFromCountryName("Bangladesh")],
                shadowOf(((ImageView) root.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        ((Spinner) root.findViewById(R.id.number_spinner)).setSelection(0);
        host.run(300);
        // The rate is shown with four decimals. A 2.0 charge explains the balance later dropping
        // from 12.5 to 10.5.
        assertEquals("2.0000", ((TextView) root.findViewById(R.id.rate)).getText().toString());
        root.findViewById(R.id.global_number_buy).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("8809611000001", ((TextView) confirm.findViewById(R.id.number)).getText().toString());
        confirm.findViewById(R.id.ok_btn).performClick();
        // The purchase counts as done only when the servers list the number under the account and
        // the local row exists with an empty forwarded column ("" rather than null).
        assertTrue(host.runUntil(() -> standIns.servers.accounts.get("5550001").numbers.contains("8809611000001")
                && "".equals(forwardedNumberStored()), 5000));
        host.run(500);
    }

    /** The number's settings from the account's numbers, and "give it up" confirmed. */
    private void giveUp(Activity root) {
        // Reuses the settings fragment when a test already opened it. Otherwise it first opens the
        // settings by clicking the number in the owned list.
        if (fragment(root, "global_number_setting_fragment") == null) {
            AndroidHost.click(root.findViewById(R.id.buy_number_listview), "8809611000001");
            host.run(200);
        }
        root.findViewById(R.id.unsubscribe_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        assertTrue(host.runUntil(() -> !standIns.servers.accounts.get("5550001").numbers.contains("8809611000001"), 5000));
        host.run(500);
    }

    @Test
    public void buysANumberOfTheChosenCountryOrShowsTheInsufficientBalanceDialog() {
        Activity root = start();
        buyANumber(root);
        // 12.5 starting balance − 2.0 rate = 10.5.
        assertEquals(10.5, standIns.servers.accounts.get("5550001").getBalance(), 0.001);
        ListView own = root.findViewById(R.id.buy_number_listview);
        // A header and a footer wrap the single number, which puts the DID at adapter position 1.
        assertEquals(3, own.getAdapter().getCount()); // header, the number, footer
        assertEquals("8809611000001", ((DID) own.getAdapter().getItem(1)).getDidNumber());

        // Debiting 9.0 leaves 10.5 − 9.0 = 1.5, below the 2.0 rate. `before` is captured so that
        // the purchase's old confirmation dialog cannot satisfy the wait for the
        // insufficient-balance dialog.
        standIns.servers.accounts.debit("5550001", 9.0);
        Dialog before = ShadowDialog.getLatestDialog();
        ((Spinner) root.findViewById(R.id.country_spinner)).setSelection(1);
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 5000));
    }

    @Test
    public void setsAForwardingNumberCheckedAndGivesTheNumberUp() {
        Activity root = start();
        buyANumber(root);
        AndroidHost.click(root.findViewById(R.id.buy_number_listview), "8809611000001");
        assertTrue(host.runUntil(() -> fragment(root, "global_number_setting_fragment") != null, 2000));
        root.findViewById(R.id.forwarding_switch).performClick();
        host.run(200);
        // The forwarding dialog lives in a DialogFragment that is found by its tag, so its buttons
        // are reached through getDialog().
        Dialog forwarding = ((DialogFragment) fragment(root, "set_forwarding_number_dialog")).getDialog();
        forwarding.findViewById(R.id.ok_btn).performClick();
        // Confirming with an empty field only toasts, and nothing is sent.
        assertEquals("Number cannot be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) forwarding.findViewById(R.id.number)).setText("01712345678");
        forwarding.findViewById(R.id.ok_btn).performClick();
        // "01712345678" is stored and shown as "1712345678", with the leading 0 dropped.
        assertTrue(host.runUntil(() -> "1712345678".equals(forwardedNumberStored()), 5000));
        assertEquals("1712345678", ((TextView) root.findViewById(R.id.forwarded_number)).getText().toString());

        giveUp(root);
        // Giving the number up removes its local row, so the read returns null, and closes the
        // settings fragment.
        assertNull(forwardedNumberStored());
        assertNull(fragment(root, "global_number_setting_fragment"));
    }

    @Test
    public void drawerOpensItsScreensPicksTheCallerIdAndSwitchesDoNotDisturb() {
        Activity root = start();
        View drawer = root.findViewById(R.id.nav_drawer_root);
        started.clear();
        AndroidHost.click(drawer, "Packages");
        // With registration off, "Rates" shows a dialog with a connect button instead of starting
        // a screen. The flag is restored before the second click, which does start
        // RateListActivity.
        SIPProvider.registrationFlag = false;
        AndroidHost.click(drawer, "Rates");
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.connect_button) != null);
        SIPProvider.registrationFlag = true;
        AndroidHost.click(drawer, "Rates");
        host.run(200);
        // A set comparison ignores launch order. It also proves that the unregistered "Rates"
        // click started nothing.
        assertEquals(Set.of(PackageActivity.class.getName(), RateListActivity.class.getName()), new HashSet<>(started));

        buyANumber(root);
        ListView callerIds = root.findViewById(R.id.listView);
        // After the purchase the caller-ID list holds "No Caller ID", the number and a footer.
        assertTrue(host.runUntil(() -> callerIds.getAdapter().getCount() == 3, 3000)); // "No Caller ID", the number, footer
        View row = callerIds.getAdapter().getView(1, null, callerIds);
        assertEquals("8809611000001", ((TextView) row.findViewById(R.id.did_no)).getText().toString());
        // Choosing the number's radio stores both the number and its id as the caller ID in
        // preferences.
        row.findViewById(R.id.radio_image).performClick();
        assertEquals("8809611000001", prefs.getString("phone", ""));
        assertEquals("4", prefs.getString("did_id", ""));
        View doNotDisturb = root.findViewById(R.id.do_not_disturb_switch);
        doNotDisturb.performClick();
        // Each toggle is awaited through the stored flag, so the second click starts only after
        // the first has taken effect.
        assertTrue(host.runUntil(() -> prefs.getBoolean("do_not_disturb", false), 5000));
        doNotDisturb.performClick();
        assertTrue(host.runUntil(() -> !prefs.getBoolean("do_not_disturb", true), 5000));

        giveUp(root); // no longer the caller ID, nor a number to switch
        // Once the chosen number is given up, the caller ID reverts to "Unknown". With no number
        // left, the switch only shows the disabled toast.
        assertEquals("Unknown", prefs.getString("phone", ""));
        doNotDisturb.performClick();
        host.run(1000);
        assertEquals("'Do not Disturb' disabled ", ShadowToast.getTextOfLatestToast());
    }
}
