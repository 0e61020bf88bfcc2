/*
 * Walks the phone sign-up flow from first launch. The flow covers the sign-up screen and the
 * optional country picker, then the number confirmation and the code entry, or the code read from
 * an SMS broadcast, or the call-me path. setUp sets the SIM country to gb, so a national number is
 * read in that country. The helpers build on each other: askForACode uses signUp, and enterCode
 * ends in waitForTheVerification. A successful sign-up finishes the activity, stores the
 * credentials and registers with the servers.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dialerinfo.SigningCheck;

/** Sign-up by phone number with the Firebase stand-in and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSignupTest {

    private StandIns standIns;
    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        SigningCheck.setValidSigning(true);
        standIns = new StandIns();
        host = new AndroidHost(true);
        prefs = host.app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // With gb as the SIM country, 07400123456 becomes +447400123456, and the stored username
        // is 447400123456.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        standIns.stop();
        SigningCheck.setValidSigning(false);
    }

    /** From the first start to the sign-up screen: the number typed and checked, in the country picked (its row, as "France (FR)") if one is given. */
    private Activity signUp(String country, String number) {
        RootActivity root = host.launch();
        host.run(250); // the sign-up screen that RootActivity starts, even when provisioning is already done
        // Polls for up to 40 × 250 ms until the title bar shows and SIPProvider's billing URL
        // matches the StandIns billing server.
        for (int i = 0; i < 40 && !(root.findViewById(R.id.info) != null && SIPProvider.getStunInfo().billingUrl.toString().equals(standIns.billing.getUrl())); i++) {
            host.run(250);
        }
        host.front().findViewById(R.id.signup).performClick();
        host.run(300);
        Activity signup = host.front();
        if (country != null) {
            signup.findViewById(R.id.text_country_code).findViewById(com.hbb20.R.id.rlClickConsumer).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            ((EditText) picker.findViewById(com.hbb20.R.id.editText_search)).setText(country.split(" \\(")[0]);
            host.run(300);
            AndroidHost.click(picker.findViewById(com.hbb20.R.id.recycler_countryDialog), country);
        }
        ((EditText) signup.findViewById(R.id.numberfield)).setText(number);
        signup.findViewById(R.id.signup).performClick();
        return signup;
    }

    /** From the first start to the code screen: the number typed, checked and confirmed; the code "sent". */
    private Activity askForACode(String number) {
        Activity signup = signUp(null, number);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500);
        return signup;
    }

    private void enterCode(Activity signup, String code) {
        ((EditText) signup.findViewById(R.id.passfield)).setText(code);
        signup.findViewById(R.id.signup2).performClick();
        waitForTheVerification(signup);
    }

    private void waitForTheVerification(Activity signup) {
        // Stops when the activity finishes, when a toast starts with TaskException, or after 10 s.
        // String.valueOf turns a missing toast into "null", so startsWith cannot fail on null.
        for (int i = 0; i < 40 && !signup.isFinishing() && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("TaskException"); i++) {
            host.run(250);
        }
    }

    @Test
    public void theCodeSentToTheNumberSignsUpAndRegisters() {
        Activity signup = askForACode("07400123456");

        // Types the code that PhoneAuthProvider last sent to the number in +44 form.
        enterCode(signup, PhoneAuthProvider.lastCodeSentTo("+447400123456"));
        for (int i = 0; i < 40 && !standIns.servers.isRegistered("447400123456"); i++) {
            host.run(250);
        }
        assertTrue(signup.isFinishing());
        assertEquals("447400123456", prefs.getString("username", ""));
        assertTrue(standIns.servers.isRegistered("447400123456"));
        assertTrue(SIPProvider.registrationFlag);
    }

    @Test
    public void aNumberNotValidInThePickedCountryWarns() {
        Activity signup = signUp("France (FR)", "07400123456");

        // With France picked, the leading 0 is dropped and +33 is added, which gives
        // +337400123456. That number is warned about as not valid.
        assertEquals("+337400123456", ((TextView) signup.findViewById(R.id.phone_number_display)).getText().toString());
        assertEquals(signup.getString(R.string.entered_number_not_valid), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void aWrongCodeShowsTheError() {
        Activity signup = askForACode("07400123456");

        enterCode(signup, "000000");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("TaskException: The sms verification code"));
        // A refused code stores no password.
        assertEquals("", prefs.getString("password", ""));
    }

    @Test
    public void theCodeReadFromTheSmsVerifies() {
        Activity signup = askForACode("07400123456");

        // Broadcasts a successful SMS retrieval whose text contains the code sent. No code is
        // typed, and the password is still stored.
        host.app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is " + PhoneAuthProvider.lastCodeSentTo("+447400123456")));
        waitForTheVerification(signup);
        assertTrue(signup.isFinishing());
        assertTrue(prefs.getString("password", "").length() > 0);
    }

    @Test
    public void callMeGetsThePinFromTheAutoSignupServerAndRegisters() {
        Activity signup = askForACode("07400123456");

        signup.findViewById(R.id.nosms).performClick(); // the control that showSignUpButtonBar hides, and nothing shows again
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 40 && !standIns.servers.isRegistered("447400123456"); i++) {
            host.run(250);
        }
        assertTrue(signup.isFinishing());
        // The stored password is the one the servers hold for the new account 447400123456.
        assertEquals(standIns.servers.accounts.get("447400123456").password, prefs.getString("password", ""));
        assertTrue(standIns.servers.isRegistered("447400123456"));
    }
}
