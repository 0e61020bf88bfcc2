/*
 * Robolectric tests that drive whole calls through the dialer's screens against the
 * standIns.servers switch, with account 5550001 holding 10.0 USD. setUp stores that account's
 * credentials before launch, so startApp reaches the signed-in tabs. startApp then waits for SIP
 * registration and for the dial pad tab. Each test clicks real views, then checks the call screen,
 * the server's call state, the DataHelper logs and the balance. Every wait goes through waitFor,
 * which advances the host's clock in 250 ms steps. tearDown waits for the service's Media, SIP and
 * Receiver threads to end before it stops the servers.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.database.Cursor;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.content.ClipData;
import android.content.ClipboardManager;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.media.MediaDataSend;
import com.elvalio.itelmobiledialer.media.Ringer;
import com.elvalio.itelmobiledialer.pushhelper.firebase.ReveFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import dialerinfo.SigningCheck;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private StandIns standIns;
    private AndroidHost host;
    private RootActivity root;
    /**
     * Collects every intent the host reports as started, so that calls leaving the app for the
     * phone's own dialer can be found as ACTION_CALL intents.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Turned on for each test and off again in tearDown, so no test leaves it set for the next
        // one.
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        // The 10.0 balance is the starting point of the charge check in the first test and the
        // 8.33 minutes of talk time it expects.
        standIns.servers.accounts.add("5550001", "secret", 10.0, "USD");
        // The anonymous subclass only records started intents into started, on top of what
        // AndroidHost does.
        host = new AndroidHost(true) {
            @Override
            protected void onActivityStarted(Intent intent) {
                started.add(intent);
            }
        };
        // commit writes synchronously, so the launched app already finds the username and password
        // and logs in without showing the sign-up screen.
        host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "5550001").putString("password", "secret").commit();
    }

    private void startApp() {
        root = host.launch();
        // The registration wait is not asserted; the assertion on the dial pad tab below is what
        // fails a test whose start went wrong.
        waitFor(() -> SIPProvider.registrationFlag && standIns.servers.isRegistered("5550001"));
        assertTrue(waitFor(() -> root.getLocalActivityManager().getActivity("tid3") != null));
        // Gives the tabs another half second to settle after the dial pad exists.
        host.run(500);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        // the service stops SIP and media on its own thread: the next test's service must not meet them
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches("Media.*|SIP.*|Receiver.*")));
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /**
     * Polls up to 120 times, running the host 250 ms between checks, which is at most 30 s of host
     * time. It returns the final evaluation so callers can assert it, and a condition already true
     * runs no host time at all.
     */
    private boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            host.run(250);
        }
        return condition.getAsBoolean();
    }

    /**
     * Throws a ClassCastException if the view is not a TextView and a NullPointerException if the
     * id is not in the activity.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ITelMobileDialerGUI dialPad() {
        // "tid3" is the dial pad's id in the root activity's LocalActivityManager.
        return (ITelMobileDialerGUI) root.getLocalActivityManager().getActivity("tid3");
    }

    @Test
    public void dialPadCallRingsConnectsHangsUpAndIsLoggedAndCharged() {
        // Prefix "1" costs 1.2 per minute, so 10.0 / 1.2 gives the 8.33 minutes of talk time
        // checked below.
        standIns.servers.rates.put("1", 1.2);
        startApp();
        ITelMobileDialerGUI dial = dialPad();
        ((ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("n", "(1) 555-12"));
        // The long click opens the popup held in the tipWindow field, whose paste button inserts
        // "(1) 555-12" as 155512. Pressing 3 and 9 and then delete leaves 1555123, and a long
        // click on 0 with the cursor at the start inserts the plus sign.
        dial.findViewById(R.id.number).performLongClick();
        ((PopupWindow) ReflectionHelpers.getField(dial, "tipWindow")).getContentView().findViewById(R.id.paste_button).performClick();
        dial.findViewById(R.id.button_3).performClick();
        dial.findViewById(R.id.button_9).performClick();
        dial.findViewById(R.id.delete).performClick();
        ((EditText) dial.findViewById(R.id.number)).setSelection(0);
        dial.findViewById(R.id.button_0).performLongClick();
        assertEquals("+1555123", dial.getNumber());
        // Talk time and rate appear only once the app has the rate for the number's prefix, so
        // this waits rather than reads at once.
        assertTrue(waitFor(() -> text(dial, R.id.duration).equals("Talk Time: 8.33 min")));
        assertEquals("Rate/Min: $1.2000", text(dial, R.id.rate));

        dial.findViewById(R.id.call).performClick();
        assertTrue(waitFor(() -> host.front() instanceof CallFrameGUIActivity));
        Activity call = host.front();
        assertEquals("Calling...", text(call, R.id.call_status));
        // Waiting for 00:02 makes the call last at least two seconds, which the logged duration
        // check relies on.
        assertTrue(waitFor(() -> text(call, R.id.call_duration).equals("00:02")));
        assertEquals("Connected", text(call, R.id.call_status));
        assertTrue(standIns.servers.isInCall("5550001"));

        call.findViewById(R.id.call_end).performClick();
        assertTrue(waitFor(() -> call.isFinishing() && !standIns.servers.isInCall("5550001")));
        // The newest log row holds the number without its plus in column 1 and the duration in
        // milliseconds in column 4.
        Cursor log = DataHelper.getInstance(host.app).getCallLogs();
        assertTrue(log.moveToFirst());
        assertEquals("1555123", log.getString(1));
        long millis = log.getLong(4);
        log.close();
        assertTrue(millis >= 2000);
        // For 2500 ms the charge is 1.2 * 2500 / 60000 = 0.05, so 9.95 is expected; the tolerance
        // allows for rounding of the billed time.
        assertEquals(10 - 1.2 * millis / 60000, standIns.servers.accounts.get("5550001").getBalance(), 0.021);
        // the balance the app asks for after the call shows on the title bar
        String charged = String.format(Locale.US, "$%.2f", standIns.servers.accounts.get("5550001").getBalance());
        assertTrue(charged, waitFor(() -> text(root, R.id.info).equals(charged)));

        // With the number cleared, the call button refills the last dialled number, without its
        // plus, instead of calling.
        dial.clearNumber();
        dial.findViewById(R.id.call).performClick();
        assertEquals("1555123", dial.getNumber());
        // A 22-digit number is expected not to open the call screen even after 1.5 s.
        dial.setNumber("+1234567890123456789012");
        dial.findViewById(R.id.call).performClick();
        host.run(1500);
        assertFalse(host.front() instanceof CallFrameGUIActivity);
    }

    @Test
    public void incomingCallRingsIsAcceptedWithMediaAndAMissedOneIsNotifiedAndOpensTheHistory() throws Exception {
        startApp();
        // Rings the app from another number; Ringer.RUNNING shows the ringer is active while the
        // call screen offers accept.
        standIns.servers.callApp("5550001", "4420794600");
        assertTrue(waitFor(() -> host.front() instanceof CallFrameGUIActivity));
        Activity call = host.front();
        assertEquals("Incoming call", text(call, R.id.call_status));
        assertTrue(Ringer.RUNNING);
        // Taking the count before accepting means the wait below needs more than 20 new media
        // packets, so it proves audio flows after the answer.
        int received = SIPProvider.receivedDataCount;
        call.findViewById(R.id.call_accept).performClick();
        assertTrue(waitFor(() -> standIns.servers.isInCall("5550001") && SIPProvider.receivedDataCount > received + 20));
        assertFalse(Ringer.RUNNING);
        call.findViewById(R.id.call_end).performClick();
        assertTrue(waitFor(() -> call.isFinishing() && !standIns.servers.isInCall("5550001")));

        // The second call rings for 1.5 s and is ended by the server unanswered, which the app
        // logs as missed.
        standIns.servers.callApp("5550001", "4420794601");
        assertTrue(waitFor(() -> Ringer.RUNNING));
        host.run(1500);
        standIns.servers.hangUp("5550001");
        assertTrue(waitFor(() -> !Ringer.RUNNING && !(host.front() instanceof CallFrameGUIActivity)));
        Cursor log = DataHelper.getInstance(host.app).getCallLogs();
        // Rows come newest first: the missed call, then the earlier accepted one.
        assertTrue(log.moveToFirst());
        assertEquals(CallLogEntry.CallLogType.MISSED, log.getShort(2));
        assertTrue(log.moveToNext());
        assertEquals(CallLogEntry.CallLogType.INCOMING, log.getShort(2));
        log.close();
        // The missed call notification is posted with id 3; sending its intent should switch the
        // root's tab to the call history.
        Notification missed = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        missed.contentIntent.send();
        host.run(500);
        assertTrue(root.getCurrentActivity() instanceof CallLogActivity);
    }

    @Test
    public void aPushWakesTheServiceWhichRegistersTakesTheCallAndStops() throws Exception {
        // the app has run before: its operator code is stored
        host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("op_code", host.app.getString(R.string.opcode)).commit();
        // The messaging service is built directly, with no activity launched, as a push arriving
        // at a stopped app.
        ReveFirebaseMessagingService messaging = Robolectric.buildService(ReveFirebaseMessagingService.class).create().get();
        messaging.handleIntent(FirebaseMessagingService.newMessageIntent(host.app, ReveFirebaseMessagingService.class, "switch",
                Collections.singletonMap("type", "0")));
        assertTrue(waitFor(() -> SIPProvider.registrationFlag && standIns.servers.isRegistered("5550001")));
        standIns.servers.callApp("5550001", "4420794600");
        assertTrue(waitFor(() -> host.front() instanceof CallFrameGUIActivity));
        host.front().findViewById(R.id.call_accept).performClick();
        assertTrue(waitFor(() -> standIns.servers.isInCall("5550001")));
        // The service keeps running during the call and stops itself only once the server hangs
        // up.
        assertFalse(shadowOf(host.service.get()).isStoppedBySelf());
        standIns.servers.hangUp("5550001");
        assertTrue(waitFor(() -> shadowOf(host.service.get()).isStoppedBySelf()));
    }

    @Test
    public void duringACallSpeakerMuteDtmfAndRecordingWork() throws Exception {
        // The recording is written to external storage, so both storage permissions are granted
        // before the app starts.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        startApp();
        dialPad().setNumber("441234567");
        dialPad().findViewById(R.id.call).performClick();
        assertTrue(waitFor(() -> host.front() instanceof CallFrameGUIActivity && standIns.servers.isInCall("5550001")));
        Activity call = host.front();
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The sender is reached through the service's sipProvider field, to read its mute flag
        // directly.
        MediaDataSend send = ReflectionHelpers.getField(ReflectionHelpers.getField(host.service.get(), "sipProvider"), "iMediaDataSend");
        // Speaker and mute are each pressed twice, so the second pair must turn both back off.
        call.findViewById(R.id.call_speaker).performClick();
        call.findViewById(R.id.call_mute).performClick();
        host.run(300);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(ReflectionHelpers.<Boolean>getField(send, "mute"));
        call.findViewById(R.id.call_speaker).performClick();
        call.findViewById(R.id.call_mute).performClick();
        host.run(300);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(ReflectionHelpers.<Boolean>getField(send, "mute"));

        ViewGroup keys = call.findViewById(R.id.call_dialpad);
        ((ViewGroup) keys.getChildAt(0)).getChildAt(0).performClick();
        ((ViewGroup) keys.getChildAt(3)).getChildAt(2).performClick();
        assertTrue(waitFor(() -> standIns.servers.dtmf.size() >= 2));
        assertEquals(Arrays.asList('1', '#'), standIns.servers.dtmf);

        // Records for 1.5 s before hanging up; the recording's row gives, by its id in column 0,
        // the path of the saved file.
        call.findViewById(R.id.call_record).performClick();
        host.run(1500);
        call.findViewById(R.id.call_end).performClick();
        assertTrue(waitFor(() -> call.isFinishing()));
        Cursor recorded = DataHelper.getInstance(host.app).getRecordedCallLogs();
        assertTrue(recorded.moveToFirst());
        File wav = new File(DataHelper.getInstance(host.app).getFilePath(recorded.getLong(0)));
        recorded.close();
        byte[] head = new byte[44];
        try (FileInputStream in = new FileInputStream(wav)) {
            // A WAV file begins with a 44-byte header whose first four bytes are "RIFF"; the size
            // check asks for more than 8000 bytes of samples after it.
            assertEquals(44, in.read(head));
        }
        assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
        assertTrue(wav.length() > 44 + 8000);
    }

    @Test
    public void callThroughHandsTheNumberToTheNativeDialerAndKeepsItInTheAccessNumberHistory() {
        startApp();
        // The number's plus is expected to become 00 at the end of the number handed to the
        // phone's dialer.
        root.sendMakeCallMessage("+441234567", 14);
        assertTrue(waitFor(() -> started.stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction()))));
        Intent dial = started.stream().filter(i -> Intent.ACTION_CALL.equals(i.getAction())).findFirst().get();
        assertTrue(dial.getData().toString(), dial.getData().getSchemeSpecificPart().endsWith("00441234567"));

        // Fakes the phone's own call log with one outgoing call to the dialled number, lasting 42
        // seconds.
        RoboCursor systemLog = new RoboCursor();
        systemLog.setColumnNames(Arrays.asList(CallLog.Calls.TYPE, CallLog.Calls.NUMBER, CallLog.Calls.DURATION));
        systemLog.setResults(new Object[][]{{String.valueOf(CallLog.Calls.OUTGOING_TYPE), dial.getData().getSchemeSpecificPart(), 42L}});
        shadowOf(host.app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, systemLog);
        // The change notification makes the app read the faked log and copy the matching call into
        // its call-through history under the number as the user typed it.
        host.app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        host.run(500);
        Cursor history = DataHelper.getInstance(host.app).getCallThroughCallLogs(10);
        assertTrue(history.moveToFirst());
        assertEquals("+441234567", history.getString(1));
        assertEquals(42000, history.getLong(4)); // the phone's seconds, the app's milliseconds
        history.close();
    }

    @Test
    public void outgoingCallDialogueLeavesNoToTheNativeDialerAndYesToTheApp() {
        startApp();
        // Each answer needs its own dialogue activity, so the same intent builds two.
        Intent ask = new Intent(host.app, OutgoingCallDialogue.class).putExtra("phonenumber", "+441234567");
        // No passes the number unchanged to the phone's dialer and must not start a call on the
        // server.
        Robolectric.buildActivity(OutgoingCallDialogue.class, ask).setup().get().onNo(null);
        host.run(300);
        assertTrue(started.stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction())
                && "+441234567".equals(i.getData().getSchemeSpecificPart())));
        assertFalse(standIns.servers.isInCall("5550001"));

        // Yes places the call through the app, so the server sees the account in a call.
        Robolectric.buildActivity(OutgoingCallDialogue.class, ask).setup().get().onYes(null);
        assertTrue(waitFor(() -> standIns.servers.isInCall("5550001")));
    }
}
