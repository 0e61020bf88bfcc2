/*
 * Exercises chat, group, presence, file and invitation flows between the signed-in user 5550001
 * and a second account 5550002 held in the contacts provider. setUp saves the credentials,
 * launches the app and waits for the servers to see the registration. Tests reach DialerService
 * with local broadcasts on the dialerguiintent action, as the app's screens do, or make the
 * servers deliver a message with sendMessageToApp. Results are read from the servers' messages,
 * smsLog and presence, and from DataHelper's tables through column(). Notifications are read from
 * the NotificationManager shadow. tearDown shuts the host down before stopping the servers.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dialerinfo.SigningCheck;
import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private StandIns standIns;
    private AndroidHost host;
    private RootActivity root;
    /**
     * The raw contact id that addContact returns, later used to attach an e-mail row to the same
     * contact.
     */
    private long bob;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        standIns.servers.accounts.add("5550002", "other", 1, "USD");
        host = new AndroidHost(true);
        // The contact is added before launch, so the provider already holds it when the app first
        // reads the phone book.
        bob = host.addContact("Bob", "5550002");
        host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "5550001").putString("password", "secret").commit();
        root = host.launch();
        // Polls for at most 40 × 500 ms = 20 s; the 3 s after that let the app's work that follows
        // registration run on its threads and the main looper.
        for (int i = 0; i < 40 && !standIns.servers.isRegistered("5550001"); i++) {
            host.run(500);
        }
        host.run(3000);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** Opens the chat with number as another screen does, and sends text from it. */
    private SendMessageActivity chatAndSend(String number, String text) {
        // The startims extra asks the service to open a chat with number. The loop waits at most
        // 100 × 200 ms = 20 s for SendMessageActivity to be in front.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startims", number));
        for (int i = 0; i < 100 && !(host.front() instanceof SendMessageActivity); i++) {
            host.run(200);
        }
        SendMessageActivity chat = (SendMessageActivity) host.front();
        ((EditText) chat.findViewById(R.id.message_out)).setText(text);
        chat.findViewById(R.id.button_send).performClick();
        return chat;
    }

    /**
     * Reads every remaining row from the cursor's current position and puts a '|' after each
     * value, then closes the cursor. No rows gives ""; rows "a" and "b" give "a|b|".
     */
    private String column(Cursor c, String name) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            s.append(c.getString(c.getColumnIndexOrThrow(name))).append('|');
        }
        c.close();
        return s.toString();
    }

    @Test
    public void withFriendsSubscribedSipRestartsAndStillReceives() {
        // the restart the screens ask for stops SIP, which waits for the subscription thread
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("restart_sip_provider", ""));
        // First waits up to 5 s for the flag to drop, then up to 20 s for it to rise again. This
        // way the test sees a full restart, not the flag as it was before the stop.
        host.runUntil(() -> !SIPProvider.registrationFlag, 5000);
        host.runUntil(() -> SIPProvider.registrationFlag, 20000);
        host.run(1000);

        // The servers deliver "still here" to 5550001 from 5550002; the app logs it under 5550002.
        assertTrue(standIns.servers.sendMessageToApp("5550001", "5550002", "still here"));
        DataHelper db = DataHelper.getInstance(host.app);
        // Equality with "still here|" requires exactly one stored row after the restart.
        assertTrue(host.runUntil(() -> column(db.getSmsLogsByContact("5550002"), "content").equals("still here|"), 20000));
    }

    @Test
    public void aTextIsDeliveredAndTheAnswerStoredOnceNotifiedAndItsThreadOpened() throws Exception {
        SendMessageActivity chat = chatAndSend("5550002", "hello :-)");
        DataHelper db = DataHelper.getInstance(host.app);
        // Waits at most 80 × 250 ms = 20 s for the one outgoing message's delivery status to read
        // 200.
        for (int i = 0; i < 80 && !column(db.getMessages("5550002"), "deliverystatus").equals("200|"); i++) {
            host.run(250);
        }
        assertEquals("200|", column(db.getMessages("5550002"), "deliverystatus"));
        ListView list = chat.findViewById(R.id.message_list);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.message_me);
        // The ":-)" in the sent text must turn into exactly one ImageSpan in the row shown for it.
        assertEquals(1, ((Spanned) row.getText()).getSpans(0, row.length(), ImageSpan.class).length);
        Accounts.Sms sent = standIns.servers.messages.get(0);
        // The servers record the sender, recipient and text exactly as typed.
        assertEquals("5550001>5550002:hello :-)", sent.from + ">" + sent.to + ":" + sent.text);

        assertTrue(standIns.servers.sendMessageToApp("5550001", "5550002", "hi back"));
        // Waits up to 20 s for the reply to be stored, then 2 s more, so that a duplicate or a
        // notification would have time to appear.
        for (int i = 0; i < 80 && column(db.getSmsLogsByContact("5550002"), "content").isEmpty(); i++) {
            host.run(250);
        }
        host.run(2000);
        assertEquals("hi back|", column(db.getSmsLogsByContact("5550002"), "content"));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size()); // the app's own: no alert for the chat that is open

        // Leaving the chat means the next message is not for an open chat, so it must raise a
        // second notification.
        chat.onBackPressed();
        host.run(500);
        assertTrue(standIns.servers.sendMessageToApp("5550001", "5550002", "are you there?"));
        assertTrue(host.runUntil(() -> shadowOf(nm).size() == 2, 20000));
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Only the message-category notification is opened; its intent leads the host to start
            // ShowSMSDetailsActivity.
            if (Notification.CATEGORY_MESSAGE.equals(n.category)) {
                n.contentIntent.send();
            }
        }
        host.run(1000);
        assertTrue(host.front() instanceof ShowSMSDetailsActivity);
        assertTrue(AndroidHost.shows(host.front(), "are you there?"));
    }

    @Test
    public void aLongTextGoesInPartsAndIsJoinedAgainOnReceipt() {
        // new char[500] holds 500 '\0' characters; after the replace the text is 500 'x' followed
        // by "end", 503 characters in all.
        String text = new String(new char[500]).replace('\0', 'x') + "end";
        chatAndSend("5550001", text);
        DataHelper db = DataHelper.getInstance(host.app);
        // Sending to the user's own number brings both parts back to the app. The wait ends once
        // the stored content contains the final "end".
        for (int i = 0; i < 80 && !column(db.getSmsLogsByContact("5550001"), "content").contains("end"); i++) {
            host.run(250);
        }
        host.run(1000);

        // The 503-character text goes out as exactly two messages, which may arrive in either
        // order.
        assertEquals("two parts", 2, standIns.servers.messages.size());
        String a = standIns.servers.messages.get(0).text, b = standIns.servers.messages.get(1).text;
        assertTrue("parts in any order", text.equals(a + b) || text.equals(b + a));
        // The parts are stored once, joined into the whole text, and the outgoing message has
        // status 200.
        assertEquals(text + "|", column(db.getSmsLogsByContact("5550001"), "content"));
        assertEquals("200|", column(db.getMessages("5550001"), "deliverystatus"));
    }

    /** A local broadcast to DialerService, as the app's screens send it. */
    private void toService(String key, String... values) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // A single value goes out as a String extra and several as a String[] extra. The 1.5 s run
        // then gives the service time to act.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(values.length == 1 ? intent.putExtra(key, values[0]) : intent.putExtra(key, values));
        host.run(1500);
    }

    @Test
    public void aGroupIsCreatedRenamedChangedAndLeft() {
        DataHelper db = DataHelper.getInstance(host.app);
        // Members are passed as one ';'-separated string together with the group name; the first
        // group created is named "group1".
        toService("creategroup", "5550002;5550003", "Team");
        assertEquals("Team", db.getGroupName("group1"));
        toService("outgoinggroupmessage", "group1", "hi team");
        Accounts.Sms sent = standIns.servers.messages.get(0);
        assertEquals("5550001>group1:hi team", sent.from + ">" + sent.to + ":" + sent.text);
        // The group message must not come back into the sender's own log.
        assertEquals("not back to its sender", "", column(db.getSmsLogsByContact("5550001"), "content"));

        toService("changegroupname", "group1", "Crew");
        toService("addgroupmember", "group1", "5550004");
        toService("removegroupmember", "group1", "5550003");
        assertEquals("Crew", db.getGroupName("group1"));
        // Adding 5550004 and removing 5550003 leaves the members in the order [5550002, 5550004].
        assertEquals("[5550002, 5550004]", java.util.Arrays.toString(db.getGroupNumbers("group1")));
        toService("leavegroup", "group1");
        // After leaving, checkIfMember answers 0 for the group.
        assertEquals(0, db.checkIfMember("group1"));
    }

    @Test
    public void theImScreensListTheChatAndFriendsPresenceAndPublishTheOwn() {
        chatAndSend("5550002", "hello");
        // The servers publish 5550002 as available with the note "at lunch", as if from another
        // device.
        standIns.servers.publishElsewhere("5550002", "available", "at lunch");
        host.run(1000);
        host.app.startActivity(new Intent(host.app, IMSFragmentActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        IMSFragmentActivity ims = (IMSFragmentActivity) host.front();
        ListView conversations = ims.findViewById(R.id.ims_history);
        assertTrue(conversations.getAdapter().getCount() > 0);
        ListView friends = ims.findViewById(R.id.friend_list);
        View friend = friends.getAdapter().getView(0, null, friends);
        assertEquals("Bob: at lunch", ((TextView) friend.findViewById(R.id.name)).getText() + ": " + ((TextView) friend.findViewById(R.id.status)).getText());
        // The presence icon for an available friend is drawn from the platform's presence_online
        // drawable.
        assertEquals(android.R.drawable.presence_online, shadowOf(friend.findViewById(R.id.state).getBackground()).getCreatedFromResId());

        ims.findViewById(R.id.status).performClick();
        host.run(500);
        // Ticking busy and then tapping the status layout opens the dialog for the status note.
        ims.findViewById(R.id.ims_status_busy_chek).performClick();
        ims.findViewById(R.id.ims_status_layout).performClick();
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("in a meeting");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(2000);
        // The servers' private presence map, keyed by number, holds the last document the user
        // published.
        String published = ((java.util.Map<String, String>) ReflectionHelpers.getField(standIns.servers, "presence")).get("5550001");
        // The published document doubles as the failure message, so a mismatch shows what was
        // actually sent.
        assertTrue(published, published.contains("<im:im>busy</im:im>") && published.contains("<note>in a meeting</note>"));
    }

    @Test
    public void aFileMessageIsFetchedFromTheBillingServerAndOpensFromItsThread() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 4 × 4 image written as PNG gives real image bytes to fetch and compare later.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", png);
        // The file is registered on the billing server under account 5550001 as pic.png; the
        // message names it inside file:{{...}}.
        standIns.billing.addFile("5550001", "pic.png", png.toByteArray());
        assertTrue(standIns.servers.sendMessageToApp("5550001", "5550002", "look file:{{pic.png}}"));
        DataHelper db = DataHelper.getInstance(host.app);
        // The app logs the message with a "[file]" marker once it has handled the file reference.
        host.runUntil(() -> column(db.getSmsLogsByContact("5550002"), "content").contains("[file]"), 20000);
        root.switchToSMS();
        host.run(500);
        // Clicking the contact's name in the SMS tab climbs to the nearest clickable ancestor,
        // which opens that contact's thread.
        AndroidHost.click(root.getCurrentActivity().getWindow().getDecorView(), "Bob");
        host.run(1000);
        ListView thread = host.front().findViewById(R.id.sms_list);
        ViewGroup media = thread.getAdapter().getView(0, null, thread).findViewById(R.id.message_multimedia);
        media.getChildAt(0).performClick();
        // The image view starts an activity whose data URI must yield the same bytes that were
        // served.
        java.io.InputStream image = host.app.getContentResolver().openInputStream(shadowOf(host.app).getNextStartedActivity().getData());
        assertArrayEquals(png.toByteArray(), image.readAllBytes());
        image.close();
        // DownloadBroadcastImage saves to the fixed /storage/emulated/0/fanytel/, which a host lets only root write
        new java.io.File("/storage/emulated/0/fanytel/pic.png").delete();
    }

    @Test
    public void pickedFriendsAreInvitedByTheAppsSmsAndByMail() {
        ContentValues mail = new ContentValues();
        mail.put(Data.RAW_CONTACT_ID, bob);
        mail.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        // Adds an e-mail row to the same raw contact, so the mail invitation has an address to
        // use.
        mail.put(Email.ADDRESS, "bob@example.org");
        host.app.getContentResolver().insert(Data.CONTENT_URI, mail);
        Intent sent = null;
        // Two passes, one per button. Each opens the invite screen, ticks the first contact,
        // presses the button and confirms, then idles the main looper. sent keeps the last
        // activity started, so it ends as the mail intent.
        for (int button : new int[]{R.id.invite_by_sms, R.id.invite_by_email}) {
            host.app.startActivity(new Intent(host.app, InviteFriendsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            host.run(1000);
            ListView contacts = host.front().findViewById(android.R.id.list);
            contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.invite).performClick();
            host.front().findViewById(button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            sent = shadowOf(host.app).getNextStartedActivity();
        }
        // The SMS invitation goes through the servers, so the test waits up to 20 s for their
        // smsLog.
        host.runUntil(() -> !standIns.servers.smsLog.isEmpty(), 20000);
        Accounts.Sms sms = standIns.servers.smsLog.get(0);
        assertEquals("5550002:" + host.app.getString(R.string.sms_content), sms.to + ":" + sms.text);
        // The mail invitation is an ACTION_SEND intent whose EXTRA_EMAIL array holds only the
        // contact's address.
        assertEquals(Intent.ACTION_SEND + "[bob@example.org]", sent.getAction() + java.util.Arrays.toString(sent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void theOpenChatFollowsTheServicesBalanceUpdates() {
        // An empty text is enough here; only the open chat screen matters.
        SendMessageActivity chat = chatAndSend("5550002", "");
        // The chat's balance view is looked up through the com.hbb20 R class.
        TextView balance = chat.findViewById(com.hbb20.R.id.info);
        toService("get_registration_status", "");
        // Once the service is asked for the registration status, the open chat's balance view must
        // show the account's 12.5.
        assertTrue(balance.getText().toString(), balance.getText().toString().contains("12.5"));
    }
}
