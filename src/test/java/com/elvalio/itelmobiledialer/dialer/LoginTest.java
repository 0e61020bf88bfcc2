/*
 * Drives the first start, sign-up screen, log-in, operator-code dialog, missing network and exit
 * as a user would, plus the More page before log-in. Each test starts with one server account
 * (5550001, password secret, balance 12.5 USD), the signing check forced valid, and a fresh
 * AndroidHost that creates every activity the app starts. The tests act by clicking views or
 * calling key and lifecycle methods, and by letting host.run pump the main looper. They read
 * results from host.front(), the latest dialog, the "MobileDialer" shared preferences and the
 * servers' registration state. start, logIn, startSignedInWith and startWithoutANetwork set
 * preferences or connectivity first, then launch.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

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

import dialerinfo.SigningCheck;

/** The first start, log-in, operator code, no network and exit, as a user goes through them, and the More page before log-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A single back key-down event, passed straight to onKeyDown by the tests that press back.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    private StandIns standIns;
    private AndroidHost host;
    private SharedPreferences prefs;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        // The signing check is made valid before the host creates the service, and reset in
        // tearDown so later test classes start from false.
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        // true makes the host create the activities the app starts and list them in
        // host.activities, which front() reads.
        host = new AndroidHost(true);
        prefs = host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        // The host shuts down first, waiting for SIP to unregister and the service threads to end,
        // and only then do the servers they talk to stop.
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** Starts the app and waits until its tabs are up behind whatever it shows in front. */
    private void start() {
        root = host.launch();
        // R.id.info exists once the tab layout is up; the loop polls for at most 40 × 250 ms = 10
        // s. The extra second lets the screen shown in front settle.
        for (int i = 0; i < 40 && root.findViewById(R.id.info) == null; i++) {
            host.run(250);
        }
        host.run(1000);
    }

    private Activity logIn(String user, String password) {
        start();
        // On a first start the front screen is the sign-up screen. Its login button starts the
        // login activity, which the host creates during run(300).
        host.front().findViewById(R.id.login_button).performClick();
        host.run(300);
        Activity login = host.front();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.signin_button).performClick();
        // The loop waits at most 30 × 300 ms = 9 s, and only while a ProgressDialog is the latest
        // dialog and the login screen is still open. It ends early when either condition changes.
        for (int i = 0; i < 30 && !login.isFinishing() && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog; i++) {
            host.run(300);
        }
        return login;
    }

    /**
     * Runs 500 ms so the host's dispatch can see the service stop itself and destroy it. It then
     * checks that the service stopped by itself and the root activity is finishing.
     */
    private void assertServiceStopped() {
        host.run(500);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        assertTrue(root.isFinishing());
    }

    @Test
    public void firstStartShowsTheSignupScreenOnceAndBackExits() {
        start();

        Activity signup = host.front();
        assertTrue(signup instanceof SignupFanyTelActivity);
        // Exactly one sign-up activity exists, so a first start must not open that screen twice.
        assertEquals(1, host.activities.stream().filter(a -> a instanceof SignupFanyTelActivity).count());
        signup.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // its "Yes"
        // Confirming exit must stop the service and finish the root activity.
        assertServiceStopped();
    }

    @Test
    public void aSignUpReplyArrivingWhileTheSignupScreenIsPausedStillClosesIt() {
        start();
        Activity signup = host.front();
        // Only the sign-up screen is paused and nothing resumes it, so the pin_received local
        // broadcast arrives while it is paused.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(signup);
        LocalBroadcastManager.getInstance(signup).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.signupintent").putExtra("requesttype", "pin_received"));
        host.run(100);
        assertTrue(signup.isFinishing());
    }

    @Test
    public void logInRegistersAndShowsTheTabsWithTheBalance() {
        Activity login = logIn("5550001", "secret");

        // A successful log-in closes the login screen and leaves the root tabs in front.
        assertTrue(login.isFinishing());
        assertTrue(standIns.servers.isRegistered("5550001"));
        assertEquals(root, host.front());
        // The 12.5 USD balance appears as "$12.50", with two decimals and the currency sign.
        assertEquals("$12.50", ((TextView) root.findViewById(R.id.info)).getText().toString());
        // After log-in the first_launch flag is stored as false, so the sign-up screen will not
        // come back on the next start.
        assertFalse(prefs.getBoolean("first_launch", true));
    }

    @Test
    public void aWrongPasswordIsAnInvalidLoginAndClearsTheCredentials() {
        Activity login = logIn("5550001", "wrong");

        assertEquals("Invalid Login. Please try again.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(login.isFinishing());
        // Joining both values gives "" only if both are stored as empty strings. A removed key
        // would read as "?" and fail the check.
        assertEquals("", prefs.getString("username", "?") + prefs.getString("password", "?"));
        assertFalse(standIns.servers.isRegistered("5550001"));
    }

    @Test
    public void backOnTheDialPadAsksAndExits() {
        // Saving credentials before start skips sign-up. The dial pad is then the tab registered
        // as "tid3" in the root's LocalActivityManager.
        prefs.edit().putString("username", "5550001").putString("password", "secret").commit();
        start();

        Activity dialPad = root.getLocalActivityManager().getActivity("tid3");
        dialPad.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertServiceStopped();
    }

    @Test
    public void beforeLogInTheMorePageRefusesTopUp() {
        start();
        // The activity is started through the application context, which needs NEW_TASK. The host
        // creates it during the following run.
        host.app.startActivity(new Intent(host.app, MorePageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(500);

        host.front().findViewById(R.id.top_up).performClick();
        // No credentials were saved, so the app is unregistered and top-up must be refused with
        // that string as a toast.
        assertEquals(root.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
    }

    private void startSignedInWith(String operatorCode) {
        // op_code is saved together with the credentials. Tests that save "7" expect the
        // operator-code dialog; "1001" is the code that dialog test enters, and the network tests
        // save it directly.
        prefs.edit().putString("username", "5550001").putString("password", "secret").putString("op_code", operatorCode).commit();
        root = host.launch();
        host.run(1000);
    }

    private void waitForRegistration() {
        // Polls the servers for at most 40 × 250 ms = 10 s; the caller asserts the result.
        for (int i = 0; i < 40 && !standIns.servers.isRegistered("5550001"); i++) {
            host.run(250);
        }
    }

    @Test
    public void withoutAnOperatorCodeTheDialogAsksForItAndSipStartsWithIt() {
        startSignedInWith("7");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(root.getString(R.string.operator_code), shadowOf(dialog).getTitle().toString());
        ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mView")).setText("1001");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRegistration();
        // The entered code replaces the saved "7" in preferences before SIP registers.
        assertEquals("1001", prefs.getString("op_code", ""));
        assertTrue(standIns.servers.isRegistered("5550001"));
    }

    @Test
    public void cancellingTheOperatorCodeExits() {
        startSignedInWith("7");

        // Cancelling, as a back press does, must end in the same exit as the sign-up screen.
        ShadowDialog.getLatestDialog().cancel();
        assertServiceStopped();
    }

    /** Starts signed in without a network; answers the network that was there before. */
    private NetworkInfo startWithoutANetwork() {
        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        // Both the mobile network info and the active network are cleared, so the app finds no
        // connection at launch. The earlier active network is returned so a test can put it back.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        startSignedInWith("1001");
        return before;
    }

    @Test
    public void withoutANetworkWiFiSettingsAreOfferedAndComingBackWithANetworkRegisters() {
        NetworkInfo network = startWithoutANetwork();

        ShadowDialog.getLatestDialog().findViewById(R.id.connect_button).performClick();
        // The settings intent is taken off the started-activity queue here, so the host's later
        // dispatch never sees it.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        host.run(1000);
        // Restoring the network alone does not register within a second. The pause and resume of
        // the root that follow are what bring registration.
        assertFalse(standIns.servers.isRegistered("5550001"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(root);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(root);
        waitForRegistration();
        assertTrue(standIns.servers.isRegistered("5550001"));
    }

    @Test
    public void withoutANetworkTheDialogOffersWorkingOffline() {
        startWithoutANetwork();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without a network the connect button shows, and choosing offline still lets registration
        // go ahead.
        assertTrue(dialog.findViewById(R.id.connect_button).isShown());
        dialog.findViewById(R.id.offline_button).performClick();
        waitForRegistration();
        assertTrue(standIns.servers.isRegistered("5550001"));
    }
}
