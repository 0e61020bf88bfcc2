/*
 * Robolectric tests of the account screens. setUp starts the servers with account 5550001, stores
 * that user's credentials in the app's MobileDialer preferences and launches RootActivity. It then
 * waits until the server sees the user registered and the root shows its info view. Tests open
 * screens from the drawer or by starting a declared activity directly, type into fields, and tap
 * views found by their text. Results are checked in the shared preferences, in server-side fields
 * read by reflection, and in toasts, dialogs and the intents the app starts.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AndroidHost;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.util.Configuration;
import com.elvalio.mobiledialer.fanytel.fanytel.BuildConfig;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import dialerinfo.SigningCheck;

/** The account screens of a signed-in user. */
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
        // commit writes synchronously, so the credentials are stored before launch() reads them.
        // phone starts as Unknown, the value that savingWithoutAChangeChangesNoCallerId expects to
        // stay.
        prefs.edit().putString("username", "5550001").putString("password", "secret").putString("phone", "Unknown").commit();
        root = host.launch();
        // Waits up to 80 rounds of 250 ms, 20 s in all, for both registration and the main view.
        // On timeout the loop just ends, and the tests fail later.
        for (int i = 0; i < 80 && !(standIns.servers.isRegistered("5550001") && root.findViewById(R.id.info) != null); i++) {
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
        // When no clickable view shows the text, find answers null and this line throws, so a
        // missing item fails the test at the tap.
        clickable(find(view, text)).performClick();
    }

    private static View clickable(View view) {
        // Climbs parent by parent until a view has a click listener. A parent that is not a View,
        // such as the view root, ends the walk with null.
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private static View find(View view, String text) {
        // A TextView counts only if it or an ancestor is clickable, so a plain label with the same
        // text does not end the search.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && clickable(view) != null) {
            return view;
        }
        // Depth first, and the first match wins. The loop condition checks the type, so a leaf
        // view's children are never asked for.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Activity openAccountFromTheDrawer() {
        // Finds the drawer entry by its string resource. After 1500 ms the account screen is in
        // front.
        tap(root.getWindow().getDecorView(), root.getString(R.string.menu_account_settings));
        host.run(1500);
        return host.front();
    }

    @Test
    public void theAccountShowsCopiesSavesAndLogsOut() {
        Activity account = openAccountFromTheDrawer();
        assertTrue(AndroidHost.shows(account, "5550001") && AndroidHost.shows(account, "secret"));
        // The clipboard is checked after each copy button, and the second copy must replace the
        // first.
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        account.findViewById(R.id.copy_user_name).performClick();
        assertEquals("5550001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        account.findViewById(R.id.copy_password).performClick();
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((EditText) account.findViewById(R.id.full_name)).setText("Ann Lee");
        ((EditText) account.findViewById(R.id.email_edit)).setText("ann@example.org");
        ((Spinner) account.findViewById(R.id.callerid_spinner)).setSelection(1); // the own number
        // Lets the text and spinner changes settle before the save click.
        host.run(300);
        account.findViewById(R.id.save_button).performClick();
        // Reads BillingServer's private profiles map by reflection; the save request puts name and
        // email in it under 5550001.
        Map<String, String[]> profiles = ReflectionHelpers.getField(standIns.billing, "profiles");
        // Waits up to 20000 ms for the billing request. The caller id is checked only after it, as
        // the same save sets both.
        host.runUntil(() -> profiles.get("5550001") != null, 20000);
        assertEquals("5550001", prefs.getString("phone", ""));
        assertArrayEquals(new String[]{"Ann Lee", "ann@example.org"}, profiles.get("5550001"));

        account.findViewById(R.id.logout).performClick();
        // Confirms logout in the app's own dialog. Both credentials must be blank afterwards, so
        // the concatenation is empty; keys that were missing entirely would give ??.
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

        // Saving with nothing changed leaves phone at the Unknown set in setUp and shows no toast
        // at all.
        assertEquals("Unknown", prefs.getString("phone", ""));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Starts a screen that no code starts, as Android starts a declared activity. */
    private Activity open(Class<? extends Activity> screen) {
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        host.app.startActivity(new Intent(host.app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        return host.front();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void accountSettingsSetsAnOwnNumberAsCallerIdShowsTheVersionAndHelpsWithPush() {
        ShadowBuild.setBrand("Huawei"); // a brand whose auto-start settings keep pushes coming, installed
        // Registers that brand's protect activity, so the package manager reports it as installed
        // and the push help row is shown.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        // Makes 5550001 the owner of the first entry in BillingServer's private dids list, so the
        // settings screen has an own number to offer.
        ReflectionHelpers.setField(((java.util.List<?>) ReflectionHelpers.getField(standIns.billing, "dids")).get(0), "owner", "5550001");
        Activity settings = open(AccountSettingsActivity.class);
        // Polls up to 80 rounds of 250 ms until 12025550101 appears; find also requires it to be
        // clickable.
        for (int i = 0; i < 80 && find(settings.getWindow().getDecorView(), "12025550101") == null; i++) {
            host.run(250);
        }

        assertTrue(AndroidHost.shows(settings, Configuration.VERSION));
        tap(settings.getWindow().getDecorView(), "12025550101");
        // Tapping the number stores it as phone at once, with no save step.
        assertEquals("12025550101", prefs.getString("phone", ""));
        assertTrue(settings.findViewById(R.id.ll_push).isShown());
        settings.findViewById(R.id.ll_push).performClick();
        // The push row opens a dialog whose title is the brand in upper case.
        assertEquals("HUAWEI", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void thePasswordChangesOnlyWhenTheCurrentOneMatches() {
        Activity change = open(SettingsChangeActivity.class);
        type(change, R.id.cur_pass, "wrong");
        type(change, R.id.new_pass, "new1");
        type(change, R.id.retype_pass, "new1");
        // A wrong current password is refused with this toast, and the stored password stays
        // secret.
        change.findViewById(R.id.save_button).performClick();
        assertEquals("Current password does not match.", ShadowToast.getTextOfLatestToast());
        type(change, R.id.cur_pass, "secret");
        type(change, R.id.new_pass, "new1");
        type(change, R.id.retype_pass, "new1");
        change.findViewById(R.id.save_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With the right password the app asks for confirmation. After OK and 100 ms, the new
        // password is in the preferences.
        host.run(100);
        assertEquals("new1", prefs.getString("password", ""));

        // The dialogue checks against the stored password, now new1, so secret is refused below
        // and new1 is accepted.
        Activity dialogue = open(PasswordChangeDialogue.class);
        type(dialogue, R.id.old_password, "secret");
        type(dialogue, R.id.new_password, "new2");
        // Searches from the field's root view, since the button with the title text sits in the
        // dialogue's own window.
        tap(dialogue.findViewById(R.id.new_password).getRootView(), dialogue.getString(R.string.change_password_title));
        assertEquals(dialogue.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
        type(dialogue, R.id.old_password, "new1");
        type(dialogue, R.id.new_password, "new2");
        tap(dialogue.findViewById(R.id.new_password).getRootView(), dialogue.getString(R.string.change_password_title));
        assertEquals("new2", prefs.getString("password", ""));
    }

    @Test
    public void optionsTakeAManualUserAndRegisterIt() {
        standIns.servers.accounts.add("5550002", "pw2", 1, "USD");
        Activity options = open(Options.class);
        type(options, R.id.username, "5550002");
        type(options, R.id.password, "pw2");
        tap(options.getWindow().getDecorView(), options.getString(R.string.ok_button));
        // Waits up to 80 rounds of 250 ms for the server to see 5550002 registered; the screen
        // must also be finishing after OK.
        for (int i = 0; i < 80 && !standIns.servers.isRegistered("5550002"); i++) {
            host.run(250);
        }
        assertTrue(options.isFinishing());
        assertTrue(standIns.servers.isRegistered("5550002"));
    }

    @Test
    public void retailSettingsRefuseAnInvalidSwitchAndSaveTheRestOnOk() {
        PreferenceActivity settings = (PreferenceActivity) open(RetailSettingsActivity.class);
        Preference switchIp = settings.findPreference("switch_ip");

        assertFalse(switchIp.getOnPreferenceChangeListener().onPreferenceChange(switchIp, "300.1.1.1"));
        assertTrue(switchIp.getOnPreferenceChangeListener().onPreferenceChange(switchIp, "127.0.0.1"));
        assertEquals("127.0.0.1", switchIp.getSummary().toString());
        ((EditTextPreference) switchIp).setText("127.0.0.1");
        // OK with an address but no port is refused with this toast, and the screen stays open.
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.ok_button));
        assertEquals("please enter a valid port", ShadowToast.getTextOfLatestToast());

        // The preference keys do not match the stored names. user_name, caller_id, ivr_extension
        // and auto_start_state end up as username, phone, ivr and autostart, as the joined string
        // below checks.
        String[][] entries = {{"switch_port", "5060"}, {"user_name", "5550003"}, {"password", "pw3"}, {"caller_id", "5550004"}, {"ivr_extension", "123"}};
        for (String[] entry : entries) {
            ((EditTextPreference) settings.findPreference(entry[0])).setText(entry[1]);
        }
        ((CheckBoxPreference) settings.findPreference("auto_start_state")).setChecked(true);
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.ok_button));
        assertTrue(settings.isFinishing());
        assertEquals("127.0.0.1 5060 5550003 pw3 5550004 123 true", String.join(" ", prefs.getString("switch_ip", ""), prefs.getString("switch_port", ""),
                prefs.getString("username", ""), prefs.getString("password", ""), prefs.getString("phone", ""), prefs.getString("ivr", ""), "" + prefs.getBoolean("autostart", false)));
    }

    /** What the item opens: the screen the app starts on its click. */
    private String opens(View item) {
        item.performClick();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        // An explicit intent gives its class name. An implicit one gives its action followed by
        // its data, as the support check shows.
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction() + started.getData();
    }

    /** Contacts us the way of this button of the contact dialog; answers the screen it opens, if asked to wait for one. */
    private Activity contactUs(Activity about, int way, boolean opensAScreen) {
        // Opens the contact dialog anew for each way, since the way's button is looked up on the
        // latest dialog.
        about.findViewById(R.id.contactus_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(way).performClick();
        // Only ways that start an activity inside the app need host time; email just records an
        // intent.
        if (opensAScreen) {
            host.run(1000);
        }
        return host.front();
    }

    @Test
    public void aboutShowsTheVersionAndTheWebsiteAndContactsUsEachWay() {
        Activity about = open(AboutActivity.class);
        assertTrue(AndroidHost.shows(about, about.getString(R.string.version) + " " + BuildConfig.VERSION_NAME));
        TextView website = about.findViewById(R.id.infoText7);
        ((Spanned) website.getText()).getSpans(0, website.length(), ClickableSpan.class)[0].onClick(website);
        // Clicks the website link's span directly, as a finger on the link would, and the started
        // intent must carry the site address.
        assertEquals("http://www.dialer.example", shadowOf(host.app).getNextStartedActivity().getDataString());

        contactUs(about, R.id.contact_us_email_button, false);
        Intent email = shadowOf(host.app).getNextStartedActivity();
        assertArrayEquals(new String[]{about.getString(R.string.contact_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The SMS and IM screens get the support number without a plus, in the extras to1 and
        // number; the call screen below gets it with one.
        assertEquals("15550100100", contactUs(about, R.id.contact_us_sms_button, true).getIntent().getStringExtra("to1"));
        assertEquals("15550100100", contactUs(about, R.id.contact_us_ims_button, true).getIntent().getStringExtra("number"));
        contactUs(about, R.id.contact_us_call_button, true);
        // The call screen is looked up among all the activities the host has started, not taken as
        // the front one.
        assertEquals("+15550100100", host.activities.stream().filter(a -> a instanceof CallFrameGUIActivity).findFirst().get().getIntent().getStringExtra("number"));
    }

    @Test
    public void theMorePageAndTheSignupChoiceOpenTheirScreens() {
        Activity more = open(MorePageActivity.class);
        // opens() reads each click's intent straight after it, with no host time in between, so
        // each check sees only that item's start.
        assertEquals(Options.class.getName(), opens(more.findViewById(R.id.settings)));
        assertEquals(RechargeOptionMoreActivity.class.getName(), opens(more.findViewById(R.id.recharge)));
        assertEquals(RechargeWEBActivity.class.getName(), opens(more.findViewById(R.id.transfer_credit)));
        assertEquals(RechargeReportWEBActivity.class.getName(), opens(more.findViewById(R.id.recharge_report)));
        assertEquals(RateActivity.class.getName(), opens(more.findViewById(R.id.rates)));
        assertEquals(Intent.ACTION_VIEW + "fb-messenger://m.me/sample.support", opens(more.findViewById(R.id.support)));

        Activity choice = open(SignupMainActivity.class);
        assertEquals(SignupLoginActivity.class.getName(), opens(choice.findViewById(R.id.login_button)));
        choice = open(SignupMainActivity.class);
        assertEquals(SignupFanyTelActivity.class.getName(), opens(choice.findViewById(R.id.signup_button)));

        Activity news = open(SMSWebActivity.class);
        // The news screen loads its page on start; the URL is read back from the WebView's shadow.
        assertEquals("http://www.dialer.example/news.html", shadowOf((WebView) news.findViewById(R.id.sms_web_page)).getLastLoadedUrl());
    }
}
