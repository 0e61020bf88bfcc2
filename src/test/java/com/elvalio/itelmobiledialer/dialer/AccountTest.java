package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import dialerinfo.SigningCheck;

/** The account screens of a signed-in user (issue 15, jobs 5 and 6). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StandIns standIns;
    private AndroidHost host;
    private SharedPreferences prefs;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        host = new AndroidHost(true);
        prefs = host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        prefs.edit().putString("username", "5550001").putString("password", "secret").putString("phone", "Unknown").commit();
        root = host.launch();
        for (int i = 0; i < 40 && !(standIns.servers.isRegistered("5550001") && root.findViewById(R.id.info) != null); i++) {
            host.run(250);
        }
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** Clicks the item that shows this text, as a finger on it does. */
    static void tap(View view, String text) {
        View found = find(view, text);
        while (!found.hasOnClickListeners()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Activity openAccountFromTheDrawer() {
        tap(root.getWindow().getDecorView(), root.getString(R.string.menu_account_settings));
        host.run(1500);
        return host.front();
    }

    @Test
    public void theAccountShowsCopiesSavesAndLogsOut() {
        Activity account = openAccountFromTheDrawer();
        assertTrue(AndroidHost.shows(account, "5550001") && AndroidHost.shows(account, "secret"));
        account.findViewById(R.id.copy_password).performClick();
        assertEquals("secret", host.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        ((EditText) account.findViewById(R.id.full_name)).setText("Ann Lee");
        ((EditText) account.findViewById(R.id.email_edit)).setText("ann@example.org");
        ((Spinner) account.findViewById(R.id.callerid_spinner)).setSelection(1); // the own number
        host.run(300);
        account.findViewById(R.id.save_button).performClick();
        host.run(2000);
        assertEquals("5550001", prefs.getString("phone", ""));
        Map<String, String[]> profiles = ReflectionHelpers.getField(standIns.billing, "profiles");
        assertArrayEquals(new String[]{"Ann Lee", "ann@example.org"}, profiles.get("5550001"));

        account.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        host.run(1500);
        assertTrue(host.front() instanceof SignupFanyTelActivity);
        assertEquals("", prefs.getString("username", "?") + prefs.getString("password", "?"));
    }

    @Test
    public void savingWithoutAChangeChangesNoCallerId() {
        Activity account = openAccountFromTheDrawer();
        host.run(300);
        account.findViewById(R.id.save_button).performClick();

        assertEquals("Unknown", prefs.getString("phone", ""));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
