/*
 * Delivers instant messages to the app as Firebase messages and as c2dm broadcasts, then reads
 * what DataHelper stored for the sender's number. setUp marks the signing check valid and writes
 * the username and password into the MobileDialer preferences. The tests check that a message
 * repeated under the same CallID is stored and notified once, and that a file part is cut from the
 * stored text. They also check that deleting a message from its thread removes it, and that a
 * brand-specific first-run popup appears only on the first start.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.pushhelper.firebase.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.sms.PopupWindow;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import dialerinfo.SigningCheck;

/** The app is signed in but not running: an IM comes by push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application, shared by every helper here. The credentials written in setUp
     * land in its preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SigningCheck.setValidSigning(true);
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "5550001").putString("password", "secret").commit();
    }

    @After
    public void tearDown() {
        SigningCheck.setValidSigning(false);
    }

    private void push(String type, String callId, String text) {
        push(type, callId, text, "5550077");
    }

    /**
     * Puts type, number, message and CallID into a data map. It hands that map, as a Firebase
     * message intent with sender "host", straight to handleIntent on a newly created service.
     */
    private void push(String type, String callId, String text, String number) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("number", number);
        data.put("message", text);
        data.put("CallID", callId);
        Robolectric.buildService(ReveFirebaseMessagingService.class).create().get()
                .handleIntent(FirebaseMessagingService.newMessageIntent(app, ReveFirebaseMessagingService.class, "host", data));
    }

    private void gcm(String callId, String text) {
        gcm(callId, text, "5550077");
    }

    /**
     * Sends the same fields as broadcast extras with type fixed to "1", addressed to the app's own
     * package. It then idles the main looper so the receiver runs before the method returns.
     */
    private void gcm(String callId, String text, String number) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", "1").putExtra("number", number).putExtra("message", text).putExtra("CallID", callId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String contents() {
        return contents("5550077");
    }

    /**
     * Joins the content column of every SMS log row for the number, putting a '|' after each. Two
     * messages "a" and "b" give "a|b|", and no rows give "".
     */
    private String contents(String number) {
        StringBuilder s = new StringBuilder();
        Cursor c = DataHelper.getInstance(app).getSmsLogsByContact(number);
        while (c.moveToNext()) {
            s.append(c.getString(c.getColumnIndexOrThrow("content"))).append('|');
        }
        c.close();
        return s.toString();
    }

    @Test
    public void anImByPushIsStoredAndNotifiedOnceWhateverWayItComesAgain() {
        // call-1 arrives four times, by push as type 1 and type 4, by c2dm, and by push again, but
        // it is stored only once. call-2 is stored after it, giving "hi by push|second|", and one
        // notification is present.
        push("1", "call-1", "hi by push");
        push("4", "call-1", "hi by push");
        gcm("call-1", "hi by push");
        gcm("call-2", "second");
        push("4", "call-1", "hi by push");

        assertEquals("hi by push|second|", contents());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aFileMessageWhoseTextHasABraceIsStoredWhicheverWayItComes() {
        // The text from "file:" on is left out of what is stored, and the braces before it stay.
        // "Menu {soup} file:{{menu}}" is stored as "Menu {soup} ", whichever path it came by.
        push("1", "call-5", "Menu {soup} file:{{menu}}", "5550055");
        gcm("call-6", "Room {2} file:{{plan}}", "5550055");

        assertEquals("Menu {soup} |Room {2} |", contents("5550055"));
    }

    @Test
    public void aBroadcastMessageDeletedFromItsThreadIsGone() {
        push("1", "call-9", "to delete", "5550009");
        ShowSMSDetailsActivity thread = Robolectric.buildActivity(ShowSMSDetailsActivity.class, new Intent(app, ShowSMSDetailsActivity.class)
                .putExtra("number", "5550009").putExtra("status", 3L)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = thread.findViewById(R.id.sms_list);
        // Creates row 0 through the adapter instead of taking an attached child. It then calls the
        // content view's long-click listener directly to open the message popup.
        View message = list.getAdapter().getView(0, null, list).findViewById(R.id.sms_content);
        shadowOf(message).getOnLongClickListener().onLongClick(message);
        // The popup is read from the activity's private popupWindow field, so the delete entry can
        // be clicked.
        PopupWindow popup = ReflectionHelpers.getField(thread, "popupWindow");
        popup.getContentView().findViewById(R.id.im_popup_me_delete_textview).performClick();

        assertEquals("", contents("5550009"));
    }
    @Test
    public void theFirstRunPopupShowsOnceOnABrandItNamesAndOpensItsSettings() throws Exception {
        // Sets the brand and registers its settings activity, so the popup's positive button has a
        // component to start.
        ShadowBuild.setBrand("Huawei");
        ComponentName settings = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        StandIns standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 1, "USD");
        try {
            // Runs two starts on fresh hosts. Only the first start should show the popup, titled
            // with the upper-cased brand, and the second should show none.
            for (int start = 1; start <= 2; start++) {
                AndroidHost host = new AndroidHost(false);
                com.elvalio.itelmobiledialer.dialer.RootActivity root = host.launch();
                host.runUntil(() -> root.getCurrentActivity() != null, 10000); // the tabs, after the splash
                AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
                // "none" stands for no dialog, so a popup on the second start fails with its title
                // in the message.
                assertEquals(start == 1 ? "HUAWEI" : "none", popup == null ? "none" : shadowOf(popup).getTitle().toString());
                if (popup != null) {
                    popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    assertEquals(settings, shadowOf(app).getNextStartedActivity().getComponent());
                    // Resetting the latest dialog ensures the second pass sees null unless that
                    // start shows a new popup.
                    ShadowAlertDialog.reset();
                }
                host.shutdown();
            }
        } finally {
            standIns.stop();
        }
    }
}
