/*
 * Tests buying a calling package. The purchase is refused while the balance is too low, is never
 * sent without a network, and once credited is charged, sets the caller ID and is listed.
 * packagesOnSale signs in, opens "Packages" from the drawer and then "add package", and returns
 * the buy screen once the first package shows. buyFirst opens that package's details if they are
 * not shown and confirms its purchase. The same buy screen is used for all three attempts.
 */
package com.elvalio.itelmobiledialer.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class PackageTest {

    private StandIns standIns;
    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        // A 1.0 balance is below the package's $2.0000 price, so the first attempt must be
        // refused.
        standIns.servers.accounts.add("5550001", "secret", 1.0, "USD");
        host = new AndroidHost(true);
        prefs = host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** Signed in and registered, the drawer's "Packages", then "add package": the packages on sale. */
    private PackageBuyActivity packagesOnSale(String user) {
        // Sets phone to "Unknown", so the caller-ID change after the purchase can be seen.
        prefs.edit().putString("username", user).putString("password", "secret").putString("phone", "Unknown").commit();
        Activity root = host.launch();
        assertTrue(host.runUntil(() -> SIPProvider.registrationFlag && root.findViewById(R.id.listViewMore) != null, 20000));
        AndroidHost.click(root.getWindow().getDecorView(), "Packages");
        assertTrue(host.runUntil(() -> host.front() instanceof PackageActivity, 5000));
        host.front().findViewById(R.id.add_package).performClick();
        assertTrue(host.runUntil(() -> host.front() instanceof PackageBuyActivity
                && AndroidHost.shows(host.front(), "Bangladesh 100 - 100 min"), 5000));
        return (PackageBuyActivity) host.front();
    }

    private void buyFirst(PackageBuyActivity buy) {
        RecyclerView rows = buy.findViewById(R.id.available_package_rv);
        // Expands the row only when its details are not shown yet. The later attempts find them
        // already open.
        if (!AndroidHost.shows(buy, "* Valid for 30 days")) {
            AndroidHost.click(rows, "Bangladesh 100 - 100 min");
        }
        assertTrue(AndroidHost.shows(buy, "* 100 minutes"));
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buy_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Bangladesh 100", ((TextView) confirm.findViewById(R.id.number)).getText().toString());
        confirm.findViewById(R.id.ok_btn).performClick();
    }

    @Test
    public void aPurchaseIsRefusedOrNeverSentUntilTheBalanceCoversItThenListedAndTheCallerIdReset() {
        PackageBuyActivity buy = packagesOnSale("5550001");
        assertTrue(AndroidHost.shows(buy, "$2.0000"));
        // The screen just under the buy screen is the packages list. It later receives the
        // purchase result.
        Activity packages = host.activities.get(host.activities.size() - 2);

        buyFirst(buy);
        assertTrue(host.runUntil(() -> "Insufficient balance".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // no network: the task answers its own "-1" and sends nothing
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // Without an active network the purchase stays local. The old NetworkInfo is kept so it
        // can be restored.
        network.setActiveNetworkInfo(null);
        buyFirst(buy);
        host.run(1000);
        assertEquals("There was something wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(buy.isFinishing());
        // The failed attempt leaves the buy screen open and the caller ID unchanged.
        assertEquals("Unknown", prefs.getString("phone", ""));

        network.setActiveNetworkInfo(connected);
        // 1.0 + 11.5 = 12.5, and after the 2.0 package 10.5 is left.
        standIns.servers.accounts.credit("5550001", 11.5);
        buyFirst(buy);

        assertTrue(host.runUntil(buy::isFinishing, 5000));
        assertEquals(10.5, standIns.servers.accounts.get("5550001").getBalance(), 0.001);
        // A successful purchase sets the caller ID to the username and leads to a fresh
        // registration.
        assertEquals("5550001", prefs.getString("phone", ""));
        assertTrue(host.runUntil(() -> SIPProvider.registrationFlag, 15000));
        // Delivers RESULT_OK to the packages screen as if the buy screen had returned it. The
        // screen then shows the new package and its minutes.
        shadowOf(packages).receiveResult(new Intent(packages, PackageBuyActivity.class), Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> AndroidHost.shows(packages, "Bangladesh 100")
                && AndroidHost.shows(packages, "100 Minutes"), 5000));
    }
}
