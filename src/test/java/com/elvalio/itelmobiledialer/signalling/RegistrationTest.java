/*
 * Checks SIP registration at start-up with the stored credentials against the StandIns servers,
 * which hold 5550001 with the password "secret" and a balance of 12.5. With the right password,
 * the server sees a registration, SIPProvider.registrationFlag is set and the balance shows as
 * "$12.50". With a wrong password, neither the server registration nor the flag is set.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private StandIns standIns;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        host = new AndroidHost(false);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /**
     * Writes the credentials to the MobileDialer preferences before launch, so the app starts
     * signed in. It then polls for up to 40 × 500 ms until the flag or the server registration
     * appears, and runs 1500 ms more. With a wrong password the loop runs its full 20 s.
     */
    private RootActivity startSignedInAs(String user, String password) {
        host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("password", password).commit();
        RootActivity root = host.launch();
        for (int i = 0; i < 40 && !SIPProvider.registrationFlag && !standIns.servers.isRegistered(user); i++) {
            host.run(500);
        }
        host.run(1500);
        return root;
    }

    @Test
    public void registersWithTheRightPasswordAndShowsTheBalance() {
        RootActivity root = startSignedInAs("5550001", "secret");
        // Waits up to 10 s for the title bar's info view to exist and show "$12.50".
        host.runUntil(() -> root.findViewById(R.id.info) != null
                && "$12.50".equals(((TextView) root.findViewById(R.id.info)).getText().toString()), 10000);

        assertTrue(standIns.servers.isRegistered("5550001"));
        assertTrue(SIPProvider.registrationFlag);
        assertEquals("$12.50", ((TextView) root.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        startSignedInAs("5550001", "wrong");

        assertFalse(standIns.servers.isRegistered("5550001"));
        assertFalse(SIPProvider.registrationFlag);
    }
}
