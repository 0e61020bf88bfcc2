package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.InviteFriendsActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dialerinfo.SigningCheck;
import standin.Accounts;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    private StandIns standIns;
    private AndroidHost host;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        standIns.servers.accounts.add("5550001", "secret", 12.5, "USD");
        host = new AndroidHost(false);
        host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "5550001").putString("password", "secret").commit();
        root = host.launch();
        for (int i = 0; i < 40 && !standIns.servers.isRegistered("5550001"); i++) {
            host.run(500);
        }
        host.run(2000);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** The type column of the number's rows in sms_log: 0 sent, 1 failed. */
    private String types(String number) {
        StringBuilder s = new StringBuilder();
        Cursor c = DataHelper.getInstance(host.app).getSmsLogsByContact(number);
        while (c.moveToNext()) {
            s.append(c.getInt(c.getColumnIndexOrThrow("type")));
        }
        c.close();
        return s.toString();
    }

    @Test
    public void newSmsIsSentToOneNumberAndFailsForAnother() {
        root.switchToSMS();
        SMSHistoryFragmentActivity sms = (SMSHistoryFragmentActivity) root.getLocalActivityManager().getCurrentActivity();
        sms.findViewById(R.id.new_sms).performClick();
        host.run(300);
        ((EditText) sms.findViewById(R.id.recipient_number)).setText("+15551234567");
        sms.findViewById(R.id.add_contact).performClick();
        ((EditText) sms.findViewById(R.id.recipient_number)).setText("12");
        ((EditText) sms.findViewById(R.id.message_body)).setText("hello there");
        sms.findViewById(R.id.send_sms).performClick();
        for (int i = 0; i < 80 && (types("15551234567").isEmpty() || types("12").isEmpty()); i++) {
            host.run(250);
        }

        assertEquals("0", types("15551234567"));
        assertEquals("1", types("12"));
        assertEquals("Hello there", standIns.servers.smsLog.get(0).text);
    }

    @Test
    public void theServersSmsAreMergedOnceAndListedUnderTheirDay() {
        standIns.servers.accounts.get("5550001").sms.add(new Accounts.Sms("5550003", "5550001", "from the server"));
        root.switchToSMS();
        for (int i = 0; i < 20 && types("5550003").isEmpty(); i++) {
            host.run(250);
        }
        root.switchToDialPad();
        host.run(300);
        root.switchToSMS();
        host.run(2000);
        assertEquals("0", types("5550003"));

        SMSHistoryFragmentActivity sms = (SMSHistoryFragmentActivity) root.getLocalActivityManager().getCurrentActivity();
        ListView list = sms.findViewById(R.id.sms_history);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.header_spec).getVisibility());
        assertEquals(sms.getString(R.string.today), ((TextView) row.findViewById(R.id.header)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.noti_count)).getText().toString());
    }

    @Test
    public void aFriendTypedByHandIsInvitedByTheAppsSms() {
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        host.run(500);
        invite.findViewById(R.id.invite_by_sms).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mView")).setText("15551234567");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 80 && types("15551234567").isEmpty(); i++) {
            host.run(250);
        }

        assertEquals("0", types("15551234567"));
        assertEquals(invite.getString(R.string.sms_content), standIns.servers.smsLog.get(0).text);
    }
}
