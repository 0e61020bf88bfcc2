/*
 * Runs the app's main screen: a splash layout that gives way to a five-tab screen, with a
 * navigation drawer, a balance line and a registration indicator. On creation it starts and binds
 * the dialer service, then listens on the local "splash_intent" action; the first operator-name
 * broadcast schedules tab setup, and other keys in that broadcast open the operator-code dialog,
 * show the network alert, exit, log out or refresh the SMS badge. While resumed, a content
 * observer on the SMS log keeps the unread badge current, and a connectivity receiver is
 * registered. With stored credentials, each resume adds the drawer fragment, asks once for storage
 * permission and fetches the user's DIDs until they arrive; without them it opens the signup
 * screen. Call, registration and exit requests go to the bound service as messages, while SIP
 * restarts go out as local broadcasts.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.did.DID;
import com.elvalio.itelmobiledialer.did.DIDAsyncTask;
import com.elvalio.itelmobiledialer.did.GlobalNumberFragment;
import com.elvalio.itelmobiledialer.did.NavDrawerFragment;
import com.elvalio.itelmobiledialer.did.OnDidResponseListener;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookFragmentActivity;
import com.elvalio.itelmobiledialer.pushhelper.PushStickyService;
import com.elvalio.itelmobiledialer.pushhelper.ShowSingleDialog;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.NetworkChangeReceiver;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab screen is hosted through TabActivity, so each tab's content is a whole activity started
 * from an Intent. This class is also the listener for DID requests, though only the user-DID
 * response does any work here.
 */
public class RootActivity extends TabActivity implements OnDidResponseListener {
    /**
     * Extra keys checked in the "splash_intent" broadcast; the receiver acts on whether a key is
     * present, not on its value.
     */
    public static final String NETWORK_UNAVAILABLE = "newtork_unavialble";
    public static final String SHOW_TAB_NOTIFICATION = "show_tab_notification";
    /**
     * Static, so it holds for every instance in the process: true shows the splash layout in
     * onCreate, and the receiver clears it on the first operator-name broadcast. After that, later
     * operator-name broadcasts are ignored and a re-created activity builds its tabs at once.
     */
    public static boolean SPLASH_FLAG = true;
    public static final String GET_OPERATOR_CODE = "get_operator";
    /**
     * Request code used when the Options screen is opened for credentials; onActivityResult routes
     * its result to registration or to the credential alert.
     */
    private static final int PREF_ASKED = 100010;
    /**
     * Tab indices must follow the order of the addTab calls in setupTabs.
     */
    private static final int SMS = 0;
    private static final int HISTORY = 1;
    private static final int DIALPAD = 2;
    private static final int CONTACTS = 3;
    private static final int ACCOUNT = 4;
    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog.
     */
    private static final int OPERATOR_CODE = 100;
    private static final int NETWORK_ALERT = 12;
    private static final int CREDENTIAL_ALERT = 100011;
    public static final String STOP_SPLASH = "splash_stop";
    /**
     * Filled from SIPProvider in setupTabs; checkForSettings reads its fields, so it must not run
     * before setupTabs has run.
     */
    static StunInfo stunInfo;
    private final int PERMISSION_REQUEST_CODE = 1037;
    private NetworkChangeReceiver mNetworkReceiver;
    TextView notification;
    private TabHost tabHost;
    /**
     * Created on the main thread when the activity is built, so every runnable posted to it runs
     * on the UI thread. That is why setBalance and setRegistrationButton can be called from other
     * threads.
     */
    private Handler handler = new Handler();
    private DrawerLayout drawerLayout;
    private ImageView registrationView;
    private Intent serviceIntent;
    private DialerServiceBinder mServiceBinder = null;
    private SharedPreferences pref;
    private SetupTabRunnable setupTabRunnable;
    private GetOperatorCodeRunnable getOperatorCodeRunnable;
    private Intent intent;
    private ShowNetworkAlertRunnable showNetworkAlertRunnable = new ShowNetworkAlertRunnable();
    private TextView balanceView;
    private String opname;
    private String website;
    private NavDrawerFragment navDrawerFragment;
    /**
     * Set in onUsersDidListResponse; until then each onResume starts another DID fetch.
     */
    private boolean fetchDIDCompleted = false;
    private Handler notificationHandler = new Handler();
    /**
     * The observer is given notificationHandler, so its onChange callbacks, and the view updates
     * they make, are delivered on the main thread.
     */
    private NotificationObserver notificationObserver = new NotificationObserver(notificationHandler);
    /**
     * A non-null value means the activity was restored, and setNavDrawerFragment then skips adding
     * a second drawer fragment.
     */
    private Bundle mSavedInstanceState;
    /**
     * Makes setupTabs run at most once per instance, although it can be reached from onCreate
     * twice and from the delayed splash runnable.
     */
    private boolean tabSetupCompleted = false;
    private LinearLayout navDrawerButton;
    private MultiplePermissionsListener multiplePermissionsListener;

    /**
     * Only the first key found is acted on, in the order listed, so a broadcast holding both
     * "operator_name" and "exit" only sets up the tabs.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                if (b.containsKey("operator_name")) {
                    if (SPLASH_FLAG) {
                        SPLASH_FLAG = false;
                        opname = intent.getExtras().getString("operator_name");
                        website = intent.getExtras().getString("operator_website");
                        setupTabRunnable = new SetupTabRunnable();
                        // Tab setup waits 1500 ms after the operator info arrives, so the splash
                        // stays on screen a moment before setupTabs replaces the layout.
                        handler.postDelayed(setupTabRunnable, 1500);
                    }
                } else if (b.containsKey(GET_OPERATOR_CODE)) {
                    getOperatorCodeFromUser();
                } else if (b.containsKey(NETWORK_UNAVAILABLE)) {
                    showNetworkAlert();
                } else if (b.containsKey("exit")) {
                    exit();
                } else if (b.containsKey("logout")) {
                    logout();
                } else if (b.containsKey(SHOW_TAB_NOTIFICATION)) {
                    showTabNotification();
                }
            }
        }
    };
    /**
     * Set when the user opens Wi-Fi settings from a network dialog; the next onResume sees it,
     * restarts the SIP provider by broadcast and clears it.
     */
    private boolean enteredWiFiSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        pref = getSharedPreferences("MobileDialer", 0);

        // Copies the stored first-launch flag into a static field of the dial pad activity; it
        // defaults to true when the key has never been written.
        ITelMobileDialerGUI.FIRST_RUN = pref.getBoolean("first_launch", true);

        // service start when application run
        serviceIntent = new Intent(this, DialerService.class);
        startService(serviceIntent);

        // Service calls in this class go through this binder; only sendMakeCallMessage and
        // sendEndCallMessage check for a missing service before using it.
        mServiceBinder = new DialerServiceBinder(RootActivity.this).doBindService();

        // Registered here and unregistered in onDestroy, so it receives broadcasts for the whole
        // life of the activity, including while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));

        // fall back to the built-in operator code if none is stored
        if (pref.getString("op_code", "").length() == 0) {
            // Seeds an empty or missing "op_code" from the built-in string resource; commit writes
            // synchronously, so later reads see the value.
            pref.edit().putString("op_code", getString(R.string.opcode)).commit();
        }
        getOperatorCodeRunnable = new GetOperatorCodeRunnable();
        // for splash screen
        if (SPLASH_FLAG) {
            setContentView(R.layout.splash);
        } else {
            setupTabs();
        }
        // On API 22 and below the tabs are built right away, even during the splash. Because of
        // tabSetupCompleted, the later delayed call, or a second call in the else branch, does
        // nothing.
        if (Build.VERSION.SDK_INT <= 22) {
            setupTabs();
        }

        // The call screen and login checks run before any SMS-notification extra is handled.
        checkForNotification();
        checkForRegistrationStatus();

        DataHelper.getInstance(getApplicationContext()).moveDataFromCallLogToSMS();
    }

    private void checkForRegistrationStatus() {
        // Asks the dialer side, over the local broadcast manager, to report the current
        // registration status.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("get_registration_status", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Registered on the Context rather than the local manager, because connectivity changes are
     * system broadcasts. onPause unregisters it and sets it to null, so each resume and pause
     * stays paired.
     */
    private void registerNetworkBroadcastForNougat() {
        mNetworkReceiver = new NetworkChangeReceiver();
        registerReceiver(mNetworkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onDestroy() {
        // The binder is unbound before the service is stopped, and the service is stopped whenever
        // this activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        mServiceBinder.doUnbindService();
        stopService(serviceIntent);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("saugatha-test", "[RootActivity] onResume++");

        // Coming back from Wi-Fi settings triggers one SIP restart through the local-broadcast
        // path.
        if (enteredWiFiSettings) {
            restartSipProvider();
            enteredWiFiSettings = false;
        }

        // Need to call this where TabBar notification is re-set
        showTabNotification(DataHelper.getInstance(getApplicationContext()).getUnreadMessageCount());
        // With notifyForDescendants true, changes to URIs under the SMS log URI also trigger the
        // observer.
        getContentResolver().registerContentObserver(DataHelper.SMS_LOG_URI, true, notificationObserver);

        // Counts as logged in only when both stored username and password are non-empty; otherwise
        // the signup screen is brought to the front.
        if (pref.getString("username", "").length() > 0 && pref.getString("password", "").length() > 0) {

            // Safe to call on each resume: setNavDrawerFragment returns early once a drawer
            // fragment exists or state was restored.
            setNavDrawerFragment();

            // The flag defaults to true, and the permission listener sets it to false on every
            // outcome, so the storage request is made at most once.
            if (pref.getBoolean("need_to_check_storage_permission", true)) {
                Log.i("RootActivity", "Asking for storage permission");
                getStartUpPermissions("");
            } else {
                Log.i("RootActivity", "NOT Asking for storage permission");
            }

            if (!fetchDIDCompleted) {
                // Runs on the thread-pool executor, so it is not queued behind other AsyncTasks on
                // the default serial executor. This activity is passed in, and it implements
                // OnDidResponseListener.
                new DIDAsyncTask(2, 1, "", this, this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        } else {
            Intent i = new Intent(RootActivity.this, SignupFanyTelActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }

        // Registered on every resume and undone in onPause.
        registerNetworkBroadcastForNougat();

    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(notificationObserver);
        // the network receiver was registered on the context, not the local broadcast manager
        if (mNetworkReceiver != null) {
            unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
    }

    private void setupTabs() {
        // The flag is set before any work, so a second call during this run, or a later call,
        // returns at once.
        if (tabSetupCompleted) return;
        tabSetupCompleted = true;

        setContentView(R.layout.root);
        // Captured here for checkForSettings, which reads its provisioning and authentication
        // fields.
        stunInfo = SIPProvider.getStunInfo();
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        registrationView = (ImageView) findViewById(R.id.registration_status);

        balanceView = (TextView) findViewById(R.id.info);
        // Tapping the balance opens the recharge screen.
        balanceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(RootActivity.this, RechargeOptionMoreActivity.class));

            }
        });
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // setup tab host
        tabHost.setup();
        TabHost.TabSpec spec1, spec2, spec3, spec4, spec5;
        spec1 = tabHost.newTabSpec("tide1");
        spec2 = tabHost.newTabSpec("tid2");
        spec3 = tabHost.newTabSpec("tid3");
        spec4 = tabHost.newTabSpec("tid4");
        spec5 = tabHost.newTabSpec("tid5");


        // The order of these addTab calls fixes the tab indices: SMS 0, history 1, dial pad 2,
        // contacts 3, account 4. The constants and the switch below depend on that order.
        addTab(spec1, getString(R.string.sms), getResources().getDrawable(
                R.drawable.message_tab_icon_selector), new Intent(this, SMSHistoryFragmentActivity.class));

        addTab(spec2, getString(R.string.history), getResources().getDrawable(
                R.drawable.globo_tab_icon_selector_history),
                new Intent(this, CallLogActivity.class));

        addTab(spec3, getString(R.string.dialpad), getResources().getDrawable(
                R.drawable.globo_tab_icon_selector_dialpad), new Intent(this,
                ITelMobileDialerGUI.class));

        addTab(spec4, getString(R.string.contacts), getResources().getDrawable(
                R.drawable.globo_tab_icon_selector_contacts), new Intent(this,
                PhoneBookFragmentActivity.class));

        addTab(spec5, getString(R.string.account), getResources().getDrawable(
                R.drawable.tab_account_selector), new Intent(this,
                TransferCreditActivity.class));

        // The dial pad (index 2) is the first tab shown, and the badge is filled before the
        // observer is registered in onResume.
        switchToDialPad();
        showTabNotification(DataHelper.getInstance(getApplicationContext()).getUnreadMessageCount());

        // for first starter
        SharedPreferences sharePref = getSharedPreferences("MobileDialer", 0);
        // The first-run popup is shown once: the flag is written false a few lines below and never
        // set true here.
        boolean isFirst = sharePref.getBoolean("key_is_first_run_protected", true);
        if (isFirst) {
            new ShowSingleDialog().showSinglePopup(this);  // show single dialog for first time users
        }
        startService(new Intent(this, PushStickyService.class));// service started here
        pref.edit().putInt("key_protected_is_destroyed", 200).commit();
        pref.edit().putBoolean("key_is_first_run_protected", false).commit();

        // Also called from onResume; whichever call reaches it first with nav_container present
        // adds the fragment.
        setNavDrawerFragment();
        drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        navDrawerButton = (LinearLayout) this.findViewById(R.id.nav_drawer_button);

        navDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the drawer that sits on the start/left edge.
                if (!drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
                    drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
                } else {
                    drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
                }
            }
        });


        // Any global-number fragment laid over the tab content is removed on every tab change, so
        // it does not stay on top of the new tab. The title view is shown only for the dial pad
        // (index 2).
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Fragment globalNumberFragmentFound = getFragmentManager().findFragmentByTag("global_number_fragment");
                Fragment globalNumberSettingFragmentFound = getFragmentManager().findFragmentByTag("global_number_setting_fragment");

                if (globalNumberFragmentFound != null) {
                    Log.d("rootactivity", "onTabChanged: " + globalNumberFragmentFound.isAdded());
                    RootActivity.this.getFragmentManager().beginTransaction().remove(globalNumberFragmentFound).commit();
                }

                if (globalNumberSettingFragmentFound != null) {
                    Log.d("rootactivity", "onTabChanged: " + globalNumberSettingFragmentFound.isAdded());
                    RootActivity.this.getFragmentManager().beginTransaction().remove(globalNumberSettingFragmentFound).commit();
                }


                switch (tabHost.getCurrentTab()) {
                    case SMS:
                        findViewById(R.id.title).setVisibility(View.GONE);
                        break;
                    case HISTORY:
                        findViewById(R.id.title).setVisibility(View.GONE);
                        break;
                    case DIALPAD:
                        findViewById(R.id.title).setVisibility(View.VISIBLE);
                        break;
                    case CONTACTS:
                        findViewById(R.id.title).setVisibility(View.GONE);
                        break;
                    case ACCOUNT:
                        findViewById(R.id.title).setVisibility(View.GONE);
                        break;
                }
            }
        });

        // Asks for the registration status again now that the indicator view exists.
        checkForRegistrationStatus();
    }

    public void showTabbarLayout(boolean show) {
        if (show) findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
        else {
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing while the current layout lacks nav_container, after a state restore, or once a
     * drawer fragment exists. So at most one fragment is added per instance.
     */
    private void setNavDrawerFragment() {
        if (findViewById(R.id.nav_container) != null) {
            if (mSavedInstanceState != null || navDrawerFragment != null) {
                return;
            }
            navDrawerFragment = new NavDrawerFragment();

            Bundle args = new Bundle();
            navDrawerFragment.setArguments(args);

            navDrawerFragment.setOnGlobalLayoutClickListener(new NavDrawerFragment.OnGlobalLayoutClickListener() {
                @Override
                public void onGlobalLayoutClick() {
                    // The drawer is closed first, and GlobalNumberFragment is added over the tab
                    // content only if none is present, so repeated taps do not stack copies.
                    drawerLayout.closeDrawer(Gravity.LEFT);
                    Fragment fragmentFound = getFragmentManager().findFragmentByTag("global_number_fragment");
                    if (fragmentFound == null) {
                        getFragmentManager()
                                .beginTransaction()
                                .add(android.R.id.tabcontent,
                                        new GlobalNumberFragment(),
                                        "global_number_fragment")
                                .commit();
                    }
                }
            });

            // Add the fragment to the nav drawer container
            getFragmentManager().beginTransaction().add(R.id.nav_container, navDrawerFragment, "").commitAllowingStateLoss();

        }
    }

    /**
     * Removes at most one fragment per call, checking the settings fragment first. With both
     * present, the first call removes the settings fragment and returns true, and the next call
     * removes the global-number fragment.
     */
    public boolean removeGlobalFragmentIfActive() {
        Fragment globalFragmentFound = getFragmentManager().findFragmentByTag("global_number_fragment");
        Fragment globalSettingFragmentFound = getFragmentManager().findFragmentByTag("global_number_setting_fragment");

        if (globalSettingFragmentFound != null) {
            getFragmentManager().beginTransaction().remove(globalSettingFragmentFound).commit();
            return true;
        } else if (globalFragmentFound != null) {
            getFragmentManager().beginTransaction().remove(globalFragmentFound).commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when it actually closed an open left drawer, so a caller can treat the
     * event as handled.
     */
    public boolean removeNavDrawerIfOpened() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        }
    }

    private void checkForSettings() {
        String username = pref.getString("username", "");
        String password = pref.getString("password", "");
        String PIN = pref.getString("PIN", "");
        String pass = pref.getString("pass", "");
        // Options are needed when auto-provisioning is off and the username or password is empty.
        boolean needsOptions = !stunInfo.AUTO_PROVISION && ((username.length() == 0) || (password.length() == 0));
        // authentication type 1 needs a PIN, type 2 needs a PIN and a password
        if ((stunInfo.CALLTHROUGH == true)
                && (((stunInfo.DID_AUTHENTICATION_TYPE == 1) && (PIN
                .length() == 0)) || ((stunInfo.DID_AUTHENTICATION_TYPE == 2) && ((PIN
                .length() == 0) || (pass.length() == 0)))))
            needsOptions = true;
        if (needsOptions) {
            // The result comes back to onActivityResult under PREF_ASKED.
            startActivityForResult(new Intent(this, Options.class), PREF_ASKED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For PREF_ASKED, OK starts registration through the service. Cancel shows the credential
        // alert, which reopens Options or finishes. Request code 15 leads to exit.
        switch (requestCode) {

            case PERMISSION_REQUEST_CODE:
                break;

            case PREF_ASKED:
                if (resultCode == RESULT_OK) {
                    sendStartRegistrationMessage();
                } else if (resultCode == RESULT_CANCELED) {
                    showDialog(CREDENTIAL_ALERT);
                }
                break;
            case 15:
                exit();
                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Tells ApplicationState the user is leaving the app, for example with Home, as opposed to
        // a change inside the app.
        ApplicationState.activityPaused();
    }

    /**
     * Each switch method does nothing before setupTabs has created tabHost.
     */
    public void switchToDialPad() {
        if (tabHost != null) {
            tabHost.setCurrentTab(DIALPAD);
        }
    }

    public void switchToHistory() {
        if (tabHost != null) {
            tabHost.setCurrentTab(HISTORY);
        }
    }

    public void switchToMore() {
        if (tabHost != null) {
            tabHost.setCurrentTab(ACCOUNT);
        }
    }

    public void switchToContact() {
        if (tabHost != null) {
            tabHost.setCurrentTab(CONTACTS);
        }
    }

    public void switchToFavorite() {
        if (tabHost != null) {
            // The static flag is set before the switch, so the contacts activity can read it when
            // it becomes current.
            PhoneBookFragmentActivity.selectFav = true;
            tabHost.setCurrentTab(CONTACTS);
        }
    }

    public void switchToSMS() {

        if (tabHost != null) {
            tabHost.setCurrentTab(SMS);
        }
    }

    private void checkForNotification() {

        // Priority order: an active call brings the call screen forward; otherwise a logged-out
        // user is sent to signup, unless "show_login_page" is true; only then is the launch intent
        // checked for an SMS notification.
        if (SIPProvider.voiceRunning) {
            Intent intent = new Intent(this, CallFrameGUIActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            return;
        } else if (isLoggedOut() && !pref.getBoolean("show_login_page", false)) {
            Intent loginIntent = new Intent(this, SignupFanyTelActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(loginIntent);
            return;
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("hi")) { // opens sms detail activity
            Log.d("bundle", "checkForNotification: " + bundle.size());
            Log.d("bundle", "checkForNotification: " + bundle.getString("number"));
            String number = bundle.getString("number");
            Log.i("bundle", "onNewIntent number = " + number);
            Log.i("bundle", "onNewIntent message = " + bundle.getString("message"));
            Log.i("bundle", "onNewIntent callid = " + bundle.getString("callid"));


            // The "hi" extra marks an SMS notification launch: the details screen opens for the
            // given number with type 4.
            Intent i = new Intent(this, ShowSMSDetailsActivity.class);
            Bundle b = new Bundle();
            b.putString("number", number); // must be destination number, not number of any device
            b.putInt("type", 4);
            i.putExtras(b);
            startActivity(i);
        } else {
            Log.d("bundle", "checkForNotification: no bundle");
        }

    }

    private boolean isLoggedOut() {
        // True when either the stored username or the stored password is empty, which is the
        // opposite of the test in onResume.
        return pref.getString("username", "").isEmpty() || pref.getString("password", "").isEmpty();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("saugatha-test", "[RootActivity] onNewIntent++");

        if (SIPProvider.voiceRunning) {
            Intent callFrameIntent = new Intent(this, CallFrameGUIActivity.class);
            callFrameIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(callFrameIntent);
            return;
        } else if (isLoggedOut()) {
            Intent loginIntent = new Intent(this, SignupFanyTelActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(loginIntent);
            return;
        }

        Bundle bnd = intent.getExtras();
        if (bnd != null && bnd.containsKey("hi")) { // opens sms detail activity
            String number = intent.getExtras().getString("number");
            Log.i("saugatha-notification", "onNewIntent number = " + number);

            Intent i = new Intent(this, ShowSMSDetailsActivity.class);
            Bundle b = new Bundle();
            b.putString("number", number);
            b.putInt("type", 4);
            i.putExtras(b);
            startActivity(i);
            switchToSMS();
        } else if (bnd != null && bnd.containsKey("missed")) { // opens in missed tab
            switchToHistory();
        } else {
            switchToDialPad();
        }
    }

    /**
     * Switches to the dial pad first so that getCurrentActivity returns the dial pad activity,
     * which the cast then requires.
     */
    public void updateNumber(String number) {
        switchToDialPad();
        ((ITelMobileDialerGUI) getCurrentActivity()).setNumber(number);
    }

    /**
     * This route restarts through a message to the bound service and switches to the dial pad
     * first. The private restartSipProvider below uses a local broadcast instead.
     */
    public void restartSIPProvider() {
        switchToDialPad();
        Message msg = mServiceBinder.getBoundedService().getNewMessage();
        msg.what = 12;
        mServiceBinder.getBoundedService().sendMessage(msg, null);
    }

    public void setTopupCredential() {
        mServiceBinder.getBoundedService().setTopupCredential();
    }

    /**
     * Restarts this activity with its own intent: it finishes, then relaunches with animations
     * turned off on both the exit and the start.
     */
    public void reload() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    private void addTab(TabHost.TabSpec spec, String tabText,
                        Drawable drawable, Intent intent) {
        // Inflating with the tab widget as parent but without attaching lets the indicator take
        // the widget's layout params; addTab attaches it later.
        View tabIndicator = LayoutInflater.from(this).inflate(
                R.layout.tab_indicator,
                getTabWidget(), // tab widget is the parent
                false);
        final TextView tv = (TextView) tabIndicator.findViewById(R.id.option_name);
        tv.setText(tabText);
        ImageView image = (ImageView) tabIndicator.findViewById(R.id.icon);
        image.setImageDrawable(drawable);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The badge view is kept only from the tab labelled exactly "SMS", so with a translated
        // label notification stays null and the badge methods do nothing.
        if (tabText.equals("SMS")) {
            notification = (TextView) tabIndicator.findViewById(R.id.notification);
        }

        spec.setIndicator(tabIndicator);
        spec.setContent(intent);

        // The icon of a tab labelled "Chat" shows a toast when tapped.
        if (tabText.equals("Chat")) {
            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Toast.makeText(RootActivity.this, "Coming Soon", Toast.LENGTH_SHORT).show();
                }
            });
        }

        tabHost.addTab(spec);
    }


    /**
     * A count of 0, or a missing badge view, hides the badge; otherwise it shows the number, for
     * example 3 shows "3".
     */
    public void showTabNotification(int count) {
        if (notification != null && count != 0) {
            notification.setVisibility(View.VISIBLE);
            notification.setText(count + "");
        } else {
            resetNotification();
        }
    }

    /**
     * Same display rule, but the count comes from getMessageNotificationCount rather than the
     * unread count used by the observer and onResume.
     */
    public void showTabNotification() {
        DataHelper datahelper = DataHelper.getInstance(this);
        int count = datahelper.getMessageNotificationCount();
        if (notification != null && count != 0) {
            notification.setVisibility(View.VISIBLE);
            notification.setText(count + "");
        } else {
            resetNotification();
        }
    }

    public void resetNotification() {
        if (notification != null) {
            notification.setVisibility(View.GONE);
        }
    }

    public void setRegistrationButton(boolean active) {
        // The drawable is chosen on the calling thread and applied on the main thread;
        // registrationView must already be set by setupTabs.
        final int id = active ? R.drawable.active : R.drawable.inactive;
        handler.post(new Runnable() {
            @Override
            public void run() {
                registrationView.setBackgroundResource(id);
            }
        });
    }

    public void setBalance(String balance) {
        final CharSequence balanceText = balance;
        Log.d("Show Balance: ", "run: " + balance);
        // Posted to the main handler so callers off the UI thread can update the balance;
        // balanceView exists only after setupTabs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                balanceView.setText(balanceText);
            }
        });

    }

    /**
     * Switches to the dial pad, then returns the service's switch address as a string.
     */
    public String getSwitchIpPort() {
        switchToDialPad();
        return mServiceBinder.getBoundedService().getSwitchIpPort();
    }

    /**
     * Returns silently when the service is not bound or not yet connected; the call type becomes
     * the message code and the party the payload.
     */
    public void sendMakeCallMessage(String partyToCall, int callType) {
        if (mServiceBinder == null) return;
        if (mServiceBinder.getBoundedService() == null) return;
        Message msg = mServiceBinder.getBoundedService().getNewMessage();
        msg.what = callType;
        msg.obj = partyToCall;
        mServiceBinder.getBoundedService().sendMessage(msg, null);
    }

    public void sendEndCallMessage() {
        if (mServiceBinder == null) return;
        if (mServiceBinder.getBoundedService() == null) return;
        Message msg = mServiceBinder.getBoundedService().getNewMessage();
        msg.what = 10;
        mServiceBinder.getBoundedService().sendMessage(msg, null);
    }

    public void sendStartRegistrationMessage() {
        Message msg = mServiceBinder.getBoundedService().getNewMessage();
        msg.what = 11;
        mServiceBinder.getBoundedService().sendMessage(msg, null);
    }

    /**
     * Signals the service, then finishes; onDestroy then unbinds and stops the service.
     */
    public void exit() {
        Message msg = mServiceBinder.getBoundedService().getNewMessage();
        msg.what = 7;
        mServiceBinder.getBoundedService().sendMessage(msg, null);
        finish();
    }

    /**
     * Finishes now and schedules a relaunch of this activity about one second later.
     * FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, and RTC does not
     * wake a sleeping device.
     */
    private void logout() {
        finish();
        Intent i = new Intent(this, RootActivity.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456,
                i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(RootActivity.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                mPendingIntent);
    }

    public String getOperatorName() {
        return opname;
    }

    public String getOperatorWebsite() {
        return website;
    }

    /**
     * Posted to the handler so the dialog is shown on the UI thread, whatever thread delivered the
     * request.
     */
    public void getOperatorCodeFromUser() {
        handler.post(getOperatorCodeRunnable);
    }

    /**
     * With showDialog, each id's dialog is built here once and then reused, so the operator-code
     * text field keeps its earlier contents. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case OPERATOR_CODE:
                return createOperatorDialogue(R.string.operator_code, R.string.operator_code_hint);
            case NETWORK_ALERT:
                return createNetworkDialog(R.string.network_dialog_title, R.string.network_dialog_content);
            case CREDENTIAL_ALERT:
                return createCredentialAlert();
        }
        return null;
    }

    private Dialog createCredentialAlert() {
        return new AlertDialog.Builder(RootActivity.this).setTitle(R.string.empty_credential_title).setIcon(R.drawable.icon)
                .setMessage(R.string.empty_credential_alert).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes reopens Options under PREF_ASKED, so a second cancel brings this
                        // alert back again.
                        RootActivity.this.startActivityForResult(new Intent(RootActivity.this, Options.class), PREF_ASKED);// go to option screen
                    }
                }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RootActivity.this.finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        RootActivity.this.finish();
                    }
                }).create();
    }

    private Dialog createOperatorDialogue(int title, int hint) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.icon).setTitle(title);

        final EditText editText = new EditText(this);
        // Numeric keyboard only; the entry is stored as typed, empty text included.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(hint);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String opcode = editText.getText().toString();
                // The code is written synchronously before the restart broadcast, so the restart
                // can read the new value.
                RootActivity.this.pref.edit().putString("op_code", opcode).commit();

                restartSipProvider();
            }
        });

        // Dismissing with Back or an outside tap ends the app through exit.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                exit();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setView(editText, 10, 10, 10, 10);

        return dialog;
    }

    private Dialog createNetworkDialog(int title, int msg) {
        return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(msg).setTitle(title)
                .setPositiveButton(R.string.network_dialog_connect, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening Wi-Fi settings sets the flag, so returning triggers a SIP
                        // restart in onResume.
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        enteredWiFiSettings = true;
                    }
                }).setNegativeButton(R.string.network_dialog_work_offlie, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sets the service's static offline switch before asking for a restart.
                        DialerService.WORK_OFFLINE = true;
                        restartSipProvider();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exit();
                    }
                }).create();

    }

    /**
     * Synchronized on this activity; it only sends the "restart_sip_provider" request on the
     * dialer GUI action.
     */
    private synchronized void restartSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void getRateDuration(String countryCode) {
        // Asks for rates only while SIPProvider reports a registration; otherwise nothing happens.
        if (SIPProvider.registrationFlag) {
            mServiceBinder.getBoundedService().getRateDuration(countryCode);
        }
    }

    private void showNetworkAlert() {
        // Posts the same runnable instance each time, so the dialog is built on the UI thread.
        handler.post(showNetworkAlertRunnable);
    }

    private final class ShowNetworkAlertRunnable implements Runnable {
        @Override
        public void run() {
            showNoInternetDialog();
        }
    }

    /**
     * Unlike the NETWORK_ALERT dialog, this one is built anew on each call and is not cached.
     */
    public void showNoInternetDialog() {

        final Dialog dialog = new Dialog(RootActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.no_internet_dialog);

        // Connect opens Wi-Fi settings and marks the restart for onResume; offline switches the
        // service to offline mode and restarts at once.
        dialog.findViewById(R.id.offline_button).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.connect_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                enteredWiFiSettings = true;
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.offline_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DialerService.WORK_OFFLINE = true;
                restartSipProvider();
            }
        });

        dialog.show();

    }

    @Override
    public void onCountryListResponse(String[] countryName, int[] countryCode) {
    }

    @Override
    public void onDIDListResponse(ArrayList<DID> dids) {
    }

    @Override
    public void onUsersDidListResponse(ArrayList<DID> dids) {
        // Marks the fetch done before storing, so onResume stops asking even if storing fails.
        // Each DID gets one entry, so a list of 3 creates 3 entries.
        fetchDIDCompleted = true;
        Log.d("RootActivity", "onUsersDidListResponse: " + dids.size());

        for (int i = 0; i < dids.size(); i++) {
            DataHelper.getInstance(this).createUserDidEntry(dids.get(i));
        }
    }

    @Override
    public void onBuyUsersDID(DID did) {
    }

    @Override
    public void onUnsubscribeDid(DID did) {
    }

    @Override
    public void onForwardedNumberSet(String forwardedNumber) {
    }


    /**
     * Refreshes the SMS badge whenever the SMS log changes while the activity is resumed.
     */
    private class NotificationObserver extends ContentObserver {

        public NotificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Sends the one-argument callback to the two-argument one, so both forms run the same
            // refresh.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d("onsmsurichange", "onChange: " + DataHelper.getInstance(getApplicationContext()).getUnreadMessageCount());
            showTabNotification(DataHelper.getInstance(getApplicationContext()).getUnreadMessageCount());
        }
    }

    /**
     * Posted with a delay from the receiver; setupTabs' own guard makes a late or repeated run
     * harmless.
     */
    private final class SetupTabRunnable implements Runnable {
        @Override
        public void run() {
            setupTabs();
        }
    }

    /**
     * Runs on the UI thread because it is posted to handler; showDialog reuses the cached
     * operator-code dialog.
     */
    private final class GetOperatorCodeRunnable implements Runnable {
        @Override
        public void run() {
            showDialog(OPERATOR_CODE);
        }
    }

    private void getStartUpPermissions(String alertType) {
        // Every outcome, whether permanently denied, partly denied or all granted, sets the flag
        // to false, so the request is not repeated on later resumes.
        multiplePermissionsListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {

                if (report.isAnyPermissionPermanentlyDenied()) {
                    pref.edit().putBoolean("need_to_check_storage_permission", false).commit();
                } else if (!report.areAllPermissionsGranted()) {
                    pref.edit().putBoolean("need_to_check_storage_permission", false).commit();
                } else if (report.areAllPermissionsGranted()) {
                    Log.i("RootActivity", "All permission granted...NEED_TO_CHECK_PERMISSION to false");
                    pref.edit().putBoolean("need_to_check_storage_permission", false).commit();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                // Continues straight to the system prompt instead of showing an explanation first.
                token.continuePermissionRequest();
            }
        };
        // Requests read and write external storage together; the listener gets one report for
        // both.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(multiplePermissionsListener).check();
    }

    public void openNewSMSFragment() {
        // Only shows a toast with a fixed message; no fragment is opened here.
        Toast.makeText(this, "Show New SMS fragment", Toast.LENGTH_LONG).show();
    }
}
