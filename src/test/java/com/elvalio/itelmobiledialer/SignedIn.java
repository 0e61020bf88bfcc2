/*
 * Base for Robolectric tests that need a signed-in app. Before each test, the signing check is
 * turned on, the StandIns servers start with two accounts, and RootActivity is launched signed in
 * as 5550001. After each test, all of it is torn down in reverse order. Subclasses share the
 * standIns, host and root fields. The helpers that act on the UI run the host themselves after
 * acting, so a caller can check the result right after calling one.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dialerinfo.SigningCheck;

/** Behind the signing check, signed in as 5550001 ($12.50), registered with the switch stand-in; 5550002 has $1. */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedIn {

    protected StandIns standIns;
    protected AndroidHost host;
    protected RootActivity root;

    @Before
    public void signIn() throws Exception {
        // The signing check has to pass before the host starts the app. shutDown sets it back to
        // false so the next test class does not inherit it.
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        standIns.servers.accounts.add("5550002", "other", 1, "USD");
        host = new AndroidHost(true);
        root = host.launchSignedIn("5550001", "secret");
        // Runs the host for 1500 ms so the launch and registration can proceed before the first
        // test step.
        host.run(1500);
    }

    @After
    public void shutDown() throws Exception {
        // The app stops first and its servers after it, the reverse of the start order.
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    protected double balance(String user) {
        // Reads the balance the server side keeps, not what the app shows, so a test can check
        // what a call or top-up really charged.
        return standIns.servers.accounts.get(user).getBalance();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the next alert the app shows (after its progress dialog), answered with OK (which registers anew). */
    protected String alert() {
        AlertDialog dialog = null;
        // Polls up to 200 rounds of 100 ms, about 20 s of host time. A dialog that is missing, not
        // showing, or a ProgressDialog keeps the loop going; ProgressDialog extends AlertDialog,
        // so it must be skipped explicitly.
        for (int i = 0; i < 200 && (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog); i++) {
            host.run(100);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        // Clears the latest-dialog record so the next alert() call cannot find this dialog again.
        ShadowAlertDialog.reset();
        // Pressing OK makes the app register anew. The loop waits up to 200 rounds of 100 ms for
        // SIPProvider.registrationFlag, so the caller continues with the app registered.
        for (int i = 0; i < 200 && !SIPProvider.registrationFlag; i++) {
            host.run(100);
        }
        return message;
    }

    /** Taps the nav drawer entry with this label. */
    protected void drawer(String label) {
        ListView list = root.findViewById(R.id.nav_container).findViewById(R.id.listViewMore);
        // Rows are built from the adapter instead of read from the list's children, so entries
        // that are not laid out are found too. Every row whose title matches is clicked, not only
        // the first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.menu_icon_text);
            if (title != null && label.equals(title.getText().toString())) {
                row.findViewById(R.id.menu_layout).performClick();
            }
        }
        host.run(500);
    }
}
