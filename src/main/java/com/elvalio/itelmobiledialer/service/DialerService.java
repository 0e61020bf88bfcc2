/*
 * Runs in the background as the hub between the dialer screens and the SIP layer. onCreate starts
 * a background handler thread, registers receivers and observers, takes CPU and Wi-Fi locks, and
 * starts the SIP provider. Screens send local broadcasts whose extras are dispatched by
 * mMessageReceiver into call, SMS, IM, group and registration actions. The SIP provider calls back
 * into the public methods here, which store data through DataHelper and forward results to the
 * screens as local broadcasts keyed by extra name. The static mService holds the running instance
 * for the static handler, the binder and static callers; onDestroy clears it.
 */
package com.elvalio.itelmobiledialer.service;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;
import com.elvalio.itelmobiledialer.calllog.CallLogObserver;
import com.elvalio.itelmobiledialer.databaseentry.CallLogEntry;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.InAppPurchaseRechargeHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupFanyTelActivity;
import com.elvalio.itelmobiledialer.ims.DownloadBroadcastImage;
import com.elvalio.itelmobiledialer.ims.IMSStatusFragment;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.Ringer;
import com.elvalio.itelmobiledialer.pushhelper.firebase.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.CallthroughProcessor;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.CustomNotification;
import com.elvalio.itelmobiledialer.util.MyMultiMap;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DialerService extends Service {
    /**
     * Extra key the screens use to ask for the rate and talk time of a number; mMessageReceiver
     * passes it to getRateDuration.
     */
    public static final String GET_RATE_DURATION = "get_rate_duration";
    public static volatile boolean SHOULD_CAPTURE_CALL = true;
    public static boolean isBluetoothScoRequestedToSetOn = false;
    public static boolean SETTING_ASEKD = false;
    /**
     * Set to true while the phone's own line is ringing or off-hook, and to false when it is idle,
     * by the phone-state listeners below.
     */
    public static boolean GSM_FLAG = false;
    /**
     * Set to true when makeCallThroughCall places a call through the phone's own dialer.
     */
    public static boolean CALLTHROUGH_CALL_MADE = false;
    /**
     * Public monitor for other classes; nothing in this class locks on it.
     */
    public static Object signUPLock = new Object();
    /**
     * Cleared by makeCallThroughCall at the same moment CALLTHROUGH_CALL_MADE is set.
     */
    public static boolean FLAG = true;
    /**
     * Filled from the package's versionName in onCreate; it stays null if the package lookup
     * fails.
     */
    public static String DIALER_VERSION;
    /**
     * PopulateContactDirectory calls notify on this monitor once the contact map and the
     * last-contact list are loaded.
     */
    public static Object contactLock = new Object();
    /**
     * Read from and written to the private file LAST_CONTACT.txt by Java serialization; it stays
     * null if the file cannot be read.
     */
    public static volatile List<String> lastContact;
    /**
     * Built on a background thread by PopulateContactDirectory from ContactEngine; it is null
     * until that task finishes.
     */
    public static volatile MyMultiMap<String, String> contactMultiMap;
    /**
     * When true, restartSipProvider skips its connectivity check; onDestroy resets it to false.
     */
    public static volatile boolean WORK_OFFLINE = false;
    public static volatile boolean CALLED_FROM_SERVICE = false;
    //added for GCM support
    public static final String GOT_PUSH = "got_push";
    /**
     * Codes 1 to 26 below are the keys getSipString accepts; each one maps to the localized string
     * resource with the same name.
     */
    public static final int registering = 1;
    public static final int unregistered = 2;
    public static final int registered = 3;
    public static final int connected = 4;
    public static final int invalid_code = 5;
    public static final int incoming_call = 6;
    public static final int invalid_login = 7;
    public static final int call_progressing = 8;
    public static final int group_has_been_created = 9;
    public static final int someone_has_added_you_to_this_group = 10;
    public static final int you_have_left_the_group = 11;
    public static final int someone_has_added_someone_to_group = 12;
    public static final int you_have_changed_group_name = 13;
    public static final int someone_has_changed_group_name = 14;
    public static final int you_have_added_someone_to_this_group = 15;
    public static final int someone_has_removed_you_from_the_group = 16;
    public static final int you_left_the_group = 17;
    public static final int someone_left_group = 18;
    public static final int you_have_removed_someone_from_group = 19;
    public static final int someone_has_removed_someone_from_the_group = 20;
    public static final int balance_colon = 21;
    public static final int opcode = 22;
    public static final int someone_has_added_someone_to_group_notification = 23;
    public static final int someone_has_removed_you_from_the_group_notification = 24;
    public static final int someone_left_group_notification = 25;
    public static final int someone_has_removed_someone_from_the_group_notification = 26;
    /**
     * The single running instance, set in onCreate and cleared in onDestroy; the static
     * ServiceHandler, ServiceBinder and signupCompleted all reach the service through it.
     */
    private static DialerService mService;
    private static final String TAG = "DialerService";
    private static boolean ITEL_CALLTHROUGH_CALL_MADE = false;
    /**
     * Handler bound to the background HandlerThread made in onCreate; every runnable and message
     * posted to it runs one at a time on that thread.
     */
    private ServiceHandler mServiceHandler = null;
    /**
     * Returned by onBind; it gives bound clients the static instance, not this particular object.
     */
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Registered for call-state changes in onCreate and unregistered in onDestroy by listening
     * with no events.
     */
    private MyPhoneStateListener phoneStateListener = new MyPhoneStateListener();
    /**
     * One shared runnable; restartSipProvider starts a new thread on it each time, and its
     * synchronized run keeps concurrent restarts in order.
     */
    private RestartSipProviderRunnable restartSipProviderRunnable = new RestartSipProviderRunnable();
    private Ringer ringer;
    private SharedPreferences preferences;
    /**
     * Created lazily by RestartSipProviderRunnable, so it is null until the first restart thread
     * runs; most callers test it for null first.
     */
    private SIPProvider sipProvider;

    private ArrayList<String> active_features = null;
    private String operatorName;
    private String operatorWebsite;
    /**
     * Replaced each time a notification is shown with the instance
     * CustomNotification.getNotificationInstance returns.
     */
    private CustomNotification cNotif;
    private DataHelper dataHelper;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock cpuLock;
    /**
     * Filled by askForConfiguration from SIPProvider.getStunInfo(); makeCallThroughCall, startIMS,
     * setTopupCredential and the extension-call branches read it without a null check.
     */
    private StunInfo stunInfo;

    //added for GCM support
    private boolean isPushIncoming;
    /**
     * Push call details taken from the start intent in onStartCommand and handed to the SIP
     * provider once registration succeeds.
     */
    private String pushText;
    private String pushCallId;
    private String pushSender;


    /**
     * Posted by onStartCommand when a start intent carries push call text.
     */
    private Runnable pushIncomingRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the single handler thread and re-posts itself every 100 ms, with no timeout,
            // until SIP registration succeeds. Anything posted to mServiceHandler meanwhile runs
            // in between, including GOT_PUSH re-registration, notifications and rate queries.
            if (!SIPProvider.registrationFlag) {
                mServiceHandler.postDelayed(this, 100);
                return;
            }
            sipProvider.handlePushIncomingCall(pushSender, pushCallId, pushText);
        }
    };

    /**
     * Registered in onCreate for the broadcast that makeCallThroughCall sends just before it
     * dials.
     */
    BroadcastReceiver iTelCallThroughReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent_recv) {
            ITEL_CALLTHROUGH_CALL_MADE = true;
        }
    };


    /**
     * Order matters here: mService must be set before DataHelper and the receivers use it, the
     * handler thread must exist before anything posts to mServiceHandler, and the preferences must
     * be loaded before restartSipProvider reads the operator code. Fields declared further down
     * this class (cle, notifRunnable, smsLogEntry) are already set, because field initializers run
     * when the object is built.
     */
    @Override
    public void onCreate() {

        // The ringer exists before any SIP callback can reach startRinging or stopRinging.
        ringer = new Ringer(this);
        // Reset on every service start, so askForConfiguration can open the signup screen once
        // more in this instance.
        SETTING_ASEKD = false;

        // Shows the application notification from CustomNotification; onDestroy later calls
        // stopForeground(true).
        showNotification();
        mService = this;

        // A lookup failure is only logged, so DIALER_VERSION stays at its previous value, which is
        // null on the first start.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            DIALER_VERSION = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        dataHelper = DataHelper.getInstance(mService);
        // Runs at background priority, so work posted to mServiceHandler stays off the main
        // thread; the thread is never quit here.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceHandler = new ServiceHandler(thread.getLooper());

        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Loads the contacts and the last-contact list asynchronously; contactMultiMap stays null
        // until that finishes.
        createContactDirectory();

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        // Screens send their requests on this action, and mMessageReceiver handles them on the
        // main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // Registered for the platform outgoing-call broadcast, but the receiver body is empty.
        registerReceiver(outgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        registerReceiver(iTelCallThroughReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));

        // On device shutdown the receiver calls exit so the SIP provider stops and the database
        // closes.
        registerReceiver(deviceShutdowReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        // Watches the contacts provider and all URIs under it; notifyForDescendants is true.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        // The observer receives the shared cle entry, which makeCallThroughCall fills in before it
        // dials, and gets a Handler on the current thread.
        getApplicationContext().getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver = new CallLogObserver(new Handler(), this, cle));
        // Must come after the preferences are loaded: it reads the operator code and may start the
        // provider thread.
        restartSipProvider();

        //added for GCM support
        checkGCM();

        IntentFilter onlineStatus = new IntentFilter();
        onlineStatus.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, onlineStatus);

        // A partial wake lock keeps the CPU running with the screen off; a failure is only logged,
        // and cpuLock may then stay null, which onDestroy allows for.
        PowerManager reuseCpuLock = (PowerManager) getSystemService(Context.POWER_SERVICE);
        try {
            cpuLock = reuseCpuLock.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
            cpuLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "CpuLock: ", e);
        }
        // Taken from the application context; on failure wifiLock may stay null, which onDestroy
        // also allows for.
        try {
            WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
            Log.e("MobileDialer", "WifiLock: ", e);
        }

        // Restores the saved presence, which changeStatusRunnable later publishes; the defaults
        // are "available" and an empty note.
        IMSStatusFragment.presence_status = preferences.getString("presence_status", "available");
        IMSStatusFragment.presence_note =  preferences.getString("presence_note", "");
        checkPendingInAppPurchase();
    }

    /**
     * For each row in the in-app log it asks InAppPurchaseRechargeHelper to recharge the account
     * on the billing server, using the stored username and password and a fixed "USD" currency. It
     * does nothing when the service is gone, when no billing URL is known, or when DataHelper
     * reports no pending purchase.
     */
    public void checkPendingInAppPurchase(){

        Log.d(TAG, "checkPendingInAppPurchase ++ ");
        if (mService == null) return; // a registration posts this, the service may be gone since

        // Without a billing URL no recharge URI can be built, so pending purchases are left for a
        // later call.
        if (SIPProvider.getStunInfo().billingUrl.isEmpty()) {
            Log.d("MobileDialer", "checkPendingInAppPurchase return as billing url empty ");
            return;
        }
        // Only the pending flag is checked here; the rows retried below come from getInAppLogs.
        boolean hasPendingPurchase = DataHelper.getInstance(mService).hasPendingPurchase();
        if (hasPendingPurchase) {
            Log.e("inapp", "has pending purchase!");
            Cursor cursor = null;
            try {
                cursor = DataHelper.getInstance(mService).getInAppLogs();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // A failed query has already been logged, so the retry is skipped.
            if(cursor==null)
                return;

            InAppPurchaseRechargeHelper rechargeHelper = new InAppPurchaseRechargeHelper();

            String mRechargeServerUri = SIPProvider.getStunInfo().billingUrl.toString() + "api/rechargeByAPI.jsp?";
            Log.i("MobileDialer", "DialerService mRechargeServerUri " + mRechargeServerUri);

            // Empty strings are used when no credentials are stored; the recharge request is still
            // sent.
            String userName = preferences.getString("username", "");
            String pass = preferences.getString("password", "");



            // With an empty cursor, moveToFirst leaves it past the end, so the loop below runs
            // zero times.
            cursor.moveToFirst();

            // retry every pending purchase stored in the in-app log
            while (!cursor.isAfterLast()) {
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                String token =  cursor.getString(cursor.getColumnIndex("token"));
                String product_id =  cursor.getString(cursor.getColumnIndex("product_id"));

                Log.i("MobileDialer", "DialerService calling rechargeAccountWithInAppPurchase mRechargeServerUri " + mRechargeServerUri);

                // Each row is sent as its own request with the same helper instance; the false
                // argument is passed the same way on every call.
                rechargeHelper.rechargeAccountWithInAppPurchase(
                        mRechargeServerUri,
                        userName,
                        pass,
                        amount,
                        token,
                        product_id,
                        "USD",
                        false,
                        mService);
                cursor.moveToNext();
            }

        } else {
            Log.e("masud", "No pending purchase!");
        }
    }

    /**
     * Asks FCMRegistrationIntentService to start; onCreate calls this on every service creation.
     */
    private void checkGCM() {

        startService(new Intent(this, FCMRegistrationIntentService.class));
    }

    /**
     * Handles the two kinds of start intent: a push call, which waits for registration through
     * pushIncomingRunnable, and a push wake-up, which refreshes registration on the handler
     * thread. START_STICKY lets the system recreate the service with a null intent, so both checks
     * test the intent for null first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // isPushIncoming is recomputed on every start, so a later plain start clears it and
        // endCall or closeOutgoingCallDialogue will then not stop the service.
        if (intent != null && intent.hasExtra(GCMMessageReceiver.PUSH_TEXT)) {
            isPushIncoming = true;
            pushText = intent.getStringExtra(GCMMessageReceiver.PUSH_TEXT);
            pushCallId = intent.getStringExtra(GCMMessageReceiver.PUSH_CALLID);
            pushSender = intent.getStringExtra(GCMMessageReceiver.PUSH_SENDER);
            // The push details are stored in fields before posting, so a second push arriving
            // before registration overwrites them and that one runnable instance is posted again.
            mServiceHandler.post(pushIncomingRunnable);
        } else {
            isPushIncoming = false;
        }

        // The wake-up work runs on the handler thread; the receiver's completeWakefulIntent is
        // called right after posting, before that work runs.
        if (intent != null && intent.hasExtra(GOT_PUSH)) {
            mServiceHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        // A dim screen lock is held only while the branch runs and is released in
                        // the finally block, even if a SIP call throws.
                        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                                "GCM");
                        wakeLock.acquire();
                        try {
                        // A registration with argument 60 is sent only when the provider exists
                        // and the STUN data's switch address and port pass the validity check.
                        if (sipProvider != null && !SIPProvider.getStunInfo().isSwitchIpIntAndPortInvalid()) {
                            Log.i(TAG, "GOT_PUSH sending registration");
                            sipProvider.registration(60);
                        }
                        // A live but paused registration is resumed; when there is no provider, or
                        // its registration is not running, the whole provider is restarted
                        // instead.
                        if (sipProvider != null && sipProvider.isRegistrationAlive() && sipProvider.isRegistrationPaused()) {
                            Log.i(TAG, "GOT_PUSH resuming registration");
                            sipProvider.resumeRegistration();
                        } else if (sipProvider == null || !sipProvider.isRegistrationRunning()) {
                            Log.i(TAG, "GOT_PUSH restarting SIPProvider");
                            restartSipProvider();
                        }
                        } finally {
                            wakeLock.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
            // Receives the same start intent the push receiver passed in.
            GCMMessageReceiver.completeWakefulIntent(intent);
        }
        //service will be restored in event of Termination
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * Tears down what onCreate set up; each receiver registered there is unregistered here, since
     * unregistering one that was never registered would throw.
     */
    @Override
    public void onDestroy() {
        // Makes the splash screen show again on the next launch and forgets work-offline mode.
        RootActivity.SPLASH_FLAG = true;
        WORK_OFFLINE = false;

        // mService is cleared early, so tasks already posted to ServiceHandler and the binder see
        // null from here on.
        stopForeground(true);
        mService = null;

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, 0);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(outgoingCallReceiver);
        unregisterReceiver(deviceShutdowReceiver);
        unregisterReceiver(iTelCallThroughReceiver);

        getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
        getApplicationContext().getContentResolver().unregisterContentObserver(callLogObserver);
        // Each lock is released only if it was created and is still held, so a lock that failed to
        // be acquired in onCreate does not cause a throw here.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (cpuLock != null && cpuLock.isHeld()) {
            cpuLock.release();
        }

        // Shutdown of the SIP provider runs on its own thread and may finish after super.onDestroy
        // returns.
        exit();
        super.onDestroy();
    }

    /**
     * Static entry point that resumes SIP registration and broadcasts the operator details that
     * start the root screen; it needs a running service and a created provider.
     */
    private static void signupCompleted() {
        mService.sipProvider.resumeRegistration();
        mService.sendIntentMessageToStartRoot();
    }

    /**
     * Messages come from the handler's pool; send them back through sendMessage so ServiceHandler
     * dispatches them by their what code.
     */
    public Message getNewMessage() {
        return mServiceHandler.obtainMessage();
    }


    /**
     * Either argument may be null; when both are given, the message is queued before the runnable.
     */
    public void sendMessage(Message msg, Runnable runnable) {
        if (msg != null) {
            mServiceHandler.sendMessage(msg);
        }

        if (runnable != null) {
            mServiceHandler.post(runnable);
        }
    }

    /**
     * Synchronized on the service so that checking the connection and the operator code, and
     * starting the restart thread, do not interleave between callers.
     */
    private synchronized void restartSipProvider() {
        // With no network and work-offline off, the splash screen gets the "newtork_unavialble"
        // key and nothing is started.
        if (!WORK_OFFLINE && !Util.hasConnection(this)) {
            sendIntentMessageofSPlash("newtork_unavialble", "");
            return;
        }
        // the operator code has to be known before the SIP provider is started
        if (getOperatorCode().length() < 2) {
            // An operator code shorter than two characters, such as "" or "7", makes the splash
            // screen ask the user; the provider is not started until a later restart.
            getOperatorCodeFromUser();
        } else {
            // The provider's restart runs on a new thread each time, off the caller's thread.
            new Thread(restartSipProviderRunnable).start();
        }

    }

    /**
     * Opens the signup screen when no username or password is stored, the STUN data allows auto
     * provisioning and VOIP, and signup has not been asked for yet in this service instance. It
     * returns true only when it opened the screen, and it refreshes the stunInfo field on every
     * call.
     */
    public boolean askForConfiguration() {
        String username = getUsername();
        String password = getPassword();
        getAccessNumber();
        Log.d(TAG, "askForConfiguration: ");
        // Later calls, transfers, IM checks and top-up setup read stunInfo, so this must have run
        // before they do.
        stunInfo = SIPProvider.getStunInfo();

        if (!SETTING_ASEKD && (username == null || username.length() == 0 || password == null || password.length() == 0) && stunInfo.AUTO_PROVISION) {
            if (stunInfo.VOIP) {
                Intent intent = new Intent(this, SignupFanyTelActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mService.startActivity(intent);
                // Set after the screen opens, so any later call returns false until onCreate
                // resets it.
                SETTING_ASEKD = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Short numbers of three characters or fewer are dialed exactly as typed. Longer ones are
     * first turned into "+" form and then given the international prefix chosen by the stored
     * caller ID. The invite goes out on its own thread, and the call screen opens right away.
     */
    private void makeVOIPCall(String number) {
        Log.e("saugatha-test-contact", "[DialerService] makeVOIPCall n before "+number);
        // Three characters or fewer, such as "123", skip all prefix handling; the call screen gets
        // the same text as both the displayed number and the rate number.
        if(number.length()<=3){
            Log.e("saugatha-test-contact", "[DialerService] makeVOIPCall n after "+number);
            Log.e("saugatha-test-contact", "[DialerService] makeVOIPCall number [after applying logic] "+number);
            final String dialNumber = number;
            // The invite is sent on a new thread so the caller's thread is not held by the network
            // work.
            new Thread() {
                @Override
                public void run() {
                    if (sipProvider != null) {
                            sipProvider.invite(new ByteArray(dialNumber.toString()));
                    }
                }
            }.start();
            startOutgoingCallActivity("outgoing", number, number);
        }else {
            // The longest prefix is tested first so "0011" does not match the "00" rule:
            // "0011441234" gives "+441234", "011441234" gives "+441234", "00441234" gives
            // "+441234", and "441234" gives "+441234".
            if (!number.startsWith("+")) {

                // Every branch above leaves the number starting with "+", so the "else" arms below
                // that keep the number as it is are not reached after this step.
                if(number.startsWith("0011")) {
                    number = "+" + number.substring(4);
                }
                else if (number.startsWith("011")) {
                    number = "+" + number.substring(3);
                }
                else if (number.startsWith("00")) {
                    number = "+" + number.substring(2);
                }
                else{
                    number = "+" + number;
                }
            }
            final String dialNumber;

            Log.e("saugatha-test-contact", "[DialerService] makeVOIPCall n after "+number);
            // The stored caller ID decides the outgoing prefix: "Unknown", in any case, turns
            // "+441234" into "00441234", and any other value, including empty, turns it into
            // "011441234".
            final String currentCallerID = preferences.getString("phone", "");
            Log.e("saugatha-test-contact", "[DialerService] makeVOIPCall currentCallerID "+currentCallerID);
            if (currentCallerID.equalsIgnoreCase("Unknown")) {
                if (number.startsWith("+"))
                    dialNumber = "00" + number.substring(1);
                else
                    dialNumber = number;
            } else {
                if (number.startsWith("+"))
                    dialNumber = "011" + number.substring(1);
                else
                    dialNumber = number;
            }

            Log.e("saugatha-test-contact", "[DialerService] makeVOIPCall number [after applying logic] "+dialNumber);
            // The invite carries the prefixed number, while the call screen shows the "+" form and
            // uses the prefixed number for its rate lookup.
            new Thread() {
                @Override
                public void run() {
                    if (sipProvider != null) {
                            sipProvider.invite(new ByteArray(dialNumber.toString()));
                    }
                }
            }.start();
            startOutgoingCallActivity("outgoing", number, dialNumber);
        }
    }

    /**
     * Places a call through the phone's own dialer when the STUN data enables it. The shared
     * call-log entry and the static flags are set first so the call-log observer and other classes
     * see them. The number is rewritten by CallthroughProcessor, and the ACTION_CALL intent is
     * started 300 ms later on the handler thread.
     */
    private void makeCallThroughCall(String number) {
        if (!stunInfo.CALLTHROUGH)
            return;
        // cle is the same object handed to CallLogObserver in onCreate, so these fields are what
        // the observer sees; the time is taken before the dial.
        cle.number = number;
        cle.time = System.currentTimeMillis();
        cle.type = 3;
        CALLTHROUGH_CALL_MADE = true;
        FLAG = false;

        final Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The raw number was already saved in cle.number above; only the dialed URI uses the
        // processed form.
        number = CallthroughProcessor.processNumber(number, preferences, true);
        Uri uri = Uri.parse("tel:" + number);
        // Sent before dialing; iTelCallThroughReceiver sets ITEL_CALLTHROUGH_CALL_MADE when it
        // arrives.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.outgoingcall");
        sendBroadcast(intent);
        callIntent.setData(uri);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started from the handler thread with FLAG_ACTIVITY_NEW_TASK, since a service has no
        // activity task of its own.
        mServiceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(callIntent);
            }
        }, 300);
    }

    /**
     * Outgoing VOIP calls are placed only while SIP registration is up; otherwise the request is
     * dropped without feedback.
     */
    private void startCall(String number) {
        if (sipProvider != null && SIPProvider.registrationFlag) {
            makeVOIPCall(number);
        }
    }

    /**
     * Used for both answering and dialing: the provider's acceptIncomingCall result picks the
     * path, and it stays 0 when there is no provider.
     */
    private void makeCall(String number) {
        int returnValue = 0;
        if (sipProvider != null) {
            returnValue = sipProvider.acceptIncomingCall();
        }
        // 1 answers the pending incoming call on a new thread, 0 dials the given number, and any
        // other return value does nothing.
        switch (returnValue) {
            // if incoming call is accepted
            case 1:
                new Thread() {
                    @Override
                    public void run() {
                        if (sipProvider != null) {
                            sipProvider.acceptCall();
                        }
                    }
                }.start();
                break;
            // outgoing call
            case 0:
                startCall(number);
                break;
        }
    }

    /**
     * Hangs up on a new thread; if the service was started for a push call, it then stops itself.
     */
    private void endCall() {
        new Thread() {
            @Override
            public void run() {
                if (sipProvider != null) {
                    sipProvider.bye();
                }
                // mService is checked because the service may already be destroyed by the time the
                // thread runs.
                if (mService != null) {
                    if (mService.isPushIncoming) {
                        mService.stopSelf();
                    }
                }
            }
        }.start();
    }

    /**
     * Opens the SMS screen with the number prefilled. It shows a toast instead when SIP is not
     * registered, or when the provider's SMS address has port 0. It does nothing when there is no
     * provider or no SMS address.
     */
    private void startSMS(String number) {
        if (!SIPProvider.registrationFlag) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else if (sipProvider != null && sipProvider.smsAddress != null) {
            // A port of 0 means no SMS server address is known.
            if (sipProvider.smsAddress.getPort() == 0) {
                Toast.makeText(this, getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, NewSMSActivity.class);
                intent.putExtra("to1", number);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Refuses with a toast when the STUN data has IM turned off, or when SIP is not registered;
     * otherwise it opens the message screen for the number. stunInfo must already be set by
     * askForConfiguration.
     */
    private void startIMS(String number) {
        if (!stunInfo.IM) {
            Toast.makeText(this, R.string.im_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        if (!SIPProvider.registrationFlag) {
            Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(DialerService.this, SendMessageActivity.class);
            intent.putExtra("number", number);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void startRegistration() {
        if (sipProvider != null) {
            sipProvider.StartRegistration();
        }
    }

    /**
     * Clears the balance on screen, then pauses registration and reloads the credentials in the
     * provider, if one exists.
     */
    private void stopRegistration() {
        // An empty string is passed through to the screen unchanged, so the balance field goes
        // blank.
        updateBalance("");
        if (sipProvider != null) {
            Log.i("saugatha-test", "pause and update credential in sipprovider");
            sipProvider.pauseRegistration();
            sipProvider.updateCredential();
        }
    }

    /**
     * Hands the top-up Connector the stored credentials and the resolved host address of the
     * provider's top-up endpoint; the provider, its topupAddress and stunInfo must all be set.
     */
    public void setTopupCredential() {
        Connector.setCredential(getUsername(), getPassword(), sipProvider.topupAddress.getAddress().getHostAddress(),
                stunInfo.mobileTopUpServerPort);
    }

    /**
     * Stops the provider without restart, resets the subscriber table and closes the database on a
     * new thread; none of this happens when no provider was ever created.
     */
    private void exit() {
        new Thread() {
            @Override
            public void run() {
                if (sipProvider != null) {
                    sipProvider.stop(false);
                    DataHelper.getInstance(DialerService.this).resetSubscriber();
                    dataHelper.closeDbOpenHelper();
                }
            }
        }.start();
    }

    /**
     * Returns an empty string unless both the provider and stunInfo exist.
     */
    public String getSwitchIpPort() {
        if (sipProvider != null) {
            if (stunInfo != null)
                return stunInfo.SWITCH_IP.toString();
        }
        return "";
    }


    /**
     * Starts the contact-loading task; it runs in the background and notifies contactLock when
     * finished.
     */
    private void createContactDirectory() {

        new PopulateContactDirectory().execute();
    }

    /**
     *method for opening new window for call
     * @param fromDialer incoming or outgoing
     * @param number number shown on the call screen
     * @param n_r number used for the rate lookup
     */
    public void startOutgoingCallActivity(String fromDialer, String number, String n_r) {
        Intent intent = new Intent(this, CallFrameGUIActivity.class);
        intent.putExtra("from_dialer", fromDialer);
        intent.putExtra("number", number);
        intent.putExtra("number_rate", n_r);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // commit writes the flag synchronously, so the call screen sees homekeyexit false as soon
        // as it starts.
        preferences.edit().putBoolean("homekeyexit", false).commit();
        startActivity(intent);

        // For incoming calls, the same intent also backs a heads-up notification; the 0 means no
        // default sound or vibration flags.
        if (fromDialer.equals("incoming")) {
            showIncomingCallNotification(number, true, 0, intent);
        }
    }

    /**
     *method for opening new window for call
     * @param fromDialer incoming or outgoing
     * @param number number shown on the call screen
     */
    public void startCallActivity(String fromDialer, String number) {
        // Same as startOutgoingCallActivity, but without the number_rate extra.
        Intent intent = new Intent(this, CallFrameGUIActivity.class);
        intent.putExtra("from_dialer", fromDialer);
        intent.putExtra("number", number);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        preferences.edit().putBoolean("homekeyexit", false).commit();
        startActivity(intent);

        if (fromDialer.equals("incoming")) {
            showIncomingCallNotification(number, true, 0, intent);
        }
    }

    /**
     * The notification instance is stored in cNotif, replacing the one shown before.
     */
    private void showIncomingCallNotification(String number, boolean headsup, int defaults, Intent intent) {
        cNotif = CustomNotification.getNotificationInstance(this);
        cNotif.showIncomingCallNotification(number, headsup, defaults, intent);
    }

    /**
     * Stores an incoming SIP message and notifies the user, skipping any call ID already in the
     * database. For a group message it first creates the group if it is not known and queries its
     * details. Text holding a file marker with a file name that contains a dot is handed to
     * DownloadBroadcastImage; other text is logged and notified here. Both non-file and
     * unnamed-file messages go through the shared smsLogEntry and notifRunnable.
     */
    public void incomingMessage(String serverUrl, com.elvalio.itelmobiledialer.newMessaging.Message m) {
        Log.i("saugatha-test", " incomingMessage ++");
        // Drops duplicates by call ID before anything is written, so a repeated delivery creates
        // neither a group nor a notification.
        if (DataHelper.getInstance(getApplicationContext()).doesMessageExist(m.getCallID())) {
            return;
        }
        // An empty group ID means a one-to-one message.
        if (!m.getGroupId().equals("")) {
            if (!dataHelper.checkForGroup(m.getGroupId())) {
                dataHelper.createGroup(m.getCallID(), m.getGroupId(), m.getGroupName(), m.getGroupMembers(), 0);
                sipProvider.queryGroupInfo(m.getGroupId());
            }
        }
        Log.d(TAG, "incomingMessage: callid " + m.getCallID());
        Log.i("saugatha-test","[DialerService] incomingMessage content = "+m.getMsgContent().toString());
        Log.i("saugatha-test","m.getGroupId() = "+m.getGroupId());
        // messages carrying a file reference
        if (m.getMsgContent().toString().contains("file:{{")) {

            String text = m.getMsgContent().toString();

            // The caption is everything before "file:{{". The file name runs from just past the
            // 7-character marker to the first "}" after the marker. Example: "hi
            // file:{{a.jpg}}" gives caption "hi " and file "a.jpg".
            int startIndex = text.indexOf("file:{{");
            // The search starts at the marker, so a "}" earlier in the caption is not matched.
            int endIndex = text.indexOf("}", startIndex);

            // A marker with no closing "}", such as "x file:{{a.jpg", drops the whole message
            // without storing it.
            if (startIndex == -1 || endIndex == -1) {
                return;
            } else {
                String imageText = text.substring(0, startIndex);

                String fileName = text.substring(startIndex + 7, endIndex);
                Log.i("saugatha","fileName = "+fileName);
                Log.i("saugatha","textWithFile = "+imageText);

                // Only a name with a dot, such as "a.jpg", is downloaded; "file:{{}}" or
                // "file:{{abc}}" falls to the else branch and stores just the caption as text.
                if (fileName.length() > 0 && fileName.contains(".")) {
                    new DownloadBroadcastImage(mService, m.getFromUser().toString(), imageText).execute(fileName, getUsername(), getPassword(),
                            serverUrl, m.getFromUser().toString());
                } else {
                    // smsLogEntry is one object reused for every message and overwritten field by
                    // field.
                    if (smsLogEntry == null) {
                        smsLogEntry = new SmsLogEntry();
                    }
                    smsLogEntry.number = m.getFromUser().toString();
                    smsLogEntry.time = System.currentTimeMillis();
                    smsLogEntry.content = imageText;
                    smsLogEntry.type = 3;
                    smsLogEntry.callId = m.getCallID();
                    Log.i("saugatha-notification","incoming content = "+smsLogEntry.content);
                    Log.i("saugatha-notification","incoming callerId = "+m.getCallID());
                    // The existence check is repeated just before the write, since
                    // DownloadBroadcastImage may also be storing messages.
                    if (!dataHelper.doesMessageExist(m.getCallID())) {
                        dataHelper.createCallLogForBroadCast(smsLogEntry);
                        notifRunnable.setValues(m.getFromUser().toString(), imageText, "-1");
                        mServiceHandler.post(notifRunnable);
                    }
                    Log.d(TAG, "onReceivesms:  " + DataHelper.getInstance(mService).getUnreadMessageCount());
                }
            }
        }
        else {
            Log.i("Saugatha","{DialerService} fromUser = "+m.getFromUser());
            Log.d(TAG, "onReceivesms:  " + DataHelper.getInstance(mService).getUnreadMessageCount());
            // messageEntry only carries the number, content and group ID to the notification; the
            // stored record is smsLogEntry.
            MessageEntry messageEntry = new MessageEntry();
            messageEntry.content = m.getMsgContent().toString();
            messageEntry.number = m.getFromUser().toString();
            messageEntry.groupId = m.getGroupId();
            if (smsLogEntry == null) {
                smsLogEntry = new SmsLogEntry();
            }
            smsLogEntry.number = m.getFromUser().toString();
            smsLogEntry.time = System.currentTimeMillis();
            smsLogEntry.content = m.getMsgContent().toString();
            smsLogEntry.type = 3;
            smsLogEntry.callId = m.getCallID();
            Log.i("saugatha-notification","incoming content = "+messageEntry.content);
            Log.i("saugatha-notification","incoming callerId = "+m.getCallID());
            // The "-1" group ID used for files marks the notification as non-private, while
            // one-to-one text passes its empty group ID so showNotification can suppress it for an
            // open chat.
            if (!dataHelper.doesMessageExist(m.getCallID())) {
                dataHelper.createCallLogForBroadCast(smsLogEntry);
                notifRunnable.setValues(messageEntry.number, messageEntry.content, messageEntry.groupId);
                mServiceHandler.post(notifRunnable);
            }
        }
        Log.i("saugatha-test", " incomingMessage --");
    }

    /**
     * Records a sent message as a new entry with status 1 and delivery status -1, in the group log
     * when the message has a group ID and in the one-to-one log otherwise.
     */
    public void handleOutgoingMessage(com.elvalio.itelmobiledialer.newMessaging.Message m, String text) {

        MessageEntry messageEntry = new MessageEntry();
        messageEntry.content = text;
        messageEntry.number = m.getUser();
        messageEntry.time = m.getTimeStamp();
        messageEntry.type = 0;
        messageEntry.status = 1;
        messageEntry.delivery_status = -1;
        messageEntry.callerId = m.getCallID();
        messageEntry.groupId = m.getGroupId();

        if (!m.getGroupId().equals("")) {
            dataHelper.createGroupMessageLog(messageEntry);
        } else {
            dataHelper.createMessageLog(messageEntry);
        }
    }

    /**
     * The toast is shown from the handler thread rather than the caller's thread.
     */
    public void updateSmsStatus(final String status) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, status, Toast.LENGTH_LONG).show();
            }
        });
    }


    public void updateInfo(String info) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_info", info);
    }


    public void updateDisplayStatus(String status) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_display_status", status);
    }

    public void updateRegistrationImage(boolean status) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_registration_image", status);
    }

    public void startRinging() {
        ringer.ring();
    }

    public void stopRinging(boolean isDirect) {
        ringer.stopRinging(isDirect);
    }

    /**
     * A non-empty argument is only a signal: it is replaced by the formatted balance from
     * SIPProvider, so "12.5" or any other text sends "$12.50". An empty argument is forwarded as
     * empty and clears the field.
     */
    public void updateBalance(String info) {
        Log.d("ItelMobile", "updateBalance: in method " + info);
        if (!TextUtils.isEmpty(info))
            info = getFanytelBalance();

        sendMessage("com.elvalio.itelmobiledialer.message.update_balance", info);
    }

    /**
     * Formats SIPProvider.currentBalance with US number rules and two decimals, then adds a dollar
     * sign. For example, "7" gives "$7.00" and "3.456" gives "$3.46". A value that does not parse,
     * such as "n/a", becomes "$n/a".
     */
    private String getFanytelBalance() {
        String currentBalance = SIPProvider.currentBalance ;
        DecimalFormat dFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        dFormat.applyPattern("#0.00");
        // parseDouble throws on text that is not a number; the catch keeps the raw string.
        try {
            currentBalance = dFormat.format(Double.parseDouble(SIPProvider.currentBalance));
        } catch (Exception e) {
        }
        currentBalance = "$" + currentBalance;

        return currentBalance;
    }

    public void updateNumber(String number) {
        sendMessage("com.elvalio.itelmobiledialer.message.update_number", number);
    }


    /**
     * Only stored; sendIntentMessageToStartRoot broadcasts it to the splash screen.
     */
    public void updateOperatorName(String info) {
        operatorName = info;
    }

    public void updateOperatorWebsite() {
        sendMessage("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public void resetText() {
        sendMessage("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    /**
     * The splash screen receives the "get_operator" key; restartSipProvider calls this when no
     * operator code of at least two characters is stored.
     */
    public void getOperatorCodeFromUser() {
        sendIntentMessageofSPlash("get_operator", "");
    }

    /**
     * All dial-pad updates share one action, and the screens tell them apart by the single extra
     * key.
     */
    private void sendMessage(String key, String message) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendMessage(String key, boolean message) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Call-screen updates use this separate action, again with one extra whose key names the
     * update.
     */
    private void sendDialerMessage(String key, String message) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Adds a subscriber row for any non-empty username that is not the logged-in user's own.
     */
    public void addSubsriber(String username) {
        if (username.length() > 0) {
            if (!username.equals(getUsername())) {
                dataHelper.createSubscriber(username);
            }
        }
    }


    /**
     * Writes the new presence to the database, then sends two broadcasts: one with the
     * "changestatus" flag and one with the status code.
     */
    public void updatePresenceState(String username, int status, String note) {

        dataHelper.updateSubscriber(username, status, note);
        sendIntentMessageOfPresence("changestatus", true);
        sendIntentMessageOfPresence(status);
    }

    private void sendIntentMessageOfPresence(int status) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("status_changed", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendIntentMessageOfPresence(String key, boolean status) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(key, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendIntentMessageOfPresence(String key, String info) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(key, info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Promotes the PIN stored at signup to the saved password before telling the signup screen
     * that signup succeeded.
     */
    public void onSuccessfulSignup() {
        String pin = preferences.getString("TEMP_PIN", "");
        preferences.edit().putString("password", pin).commit();
        sendIntentMessageToSignup("requesttype", "success");

    }


    public void onFailedSignup() {
        sendIntentMessageToSignup("requesttype", "failed");
    }

    public void onSignupAckReceived() {
        sendIntentMessageToSignup("requesttype", "sms_ack");
    }

    private void sendIntentMessageToSignup(String key, String status) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The splash screen listens on "splash_intent"; the key names the event, such as
     * "get_operator".
     */
    private void sendIntentMessageofSPlash(String key, String status) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Starts the root screen through the splash listener; it carries the operator name and website
     * with no key of its own.
     */
    private void sendIntentMessageToStartRoot() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("operator_name", operatorName);
        intent.putExtra("operator_website", operatorWebsite);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Closes the outgoing-call dialog and, for a service started by a push, stops the service.
     */
    public void closeOutgoingCallDialogue() {
        sendDialerMessage("stop_dialogue", "");

        if (isPushIncoming) {
            mService.stopSelf();
        }
    }

    /**
     * Ends the call screen; when the push receiver flagged a push call, the flag is cleared and
     * the service stops.
     */
    public void finishCallActivity() {
        sendDialerMessage("call_finish", "Call End");

        if (GCMMessageReceiver.isPushCall) {
            GCMMessageReceiver.isPushCall = false;

            if (mService != null) {
                mService.stopSelf();
            }
        }
    }

    public void updateDuration(String time) {
        sendDialerMessage("display_duration", time);
    }

    public void updateCallStatus(String callStatus) {
        sendDialerMessage("display_status", callStatus);
    }


    public String getSwitchIP() {
        return preferences.getString("switch_ip", "0.0.0.0");
    }

    /**
     * Encodes the stored text with the platform's default charset; an empty setting gives an empty
     * array.
     */
    public byte[] getIVR() {
        return preferences.getString("ivr", "").getBytes();
    }

    /**
     * Integer.parseInt throws NumberFormatException when the stored port is not a number; the
     * default is "0".
     */
    public int getSwitchPort() {
        return Integer.parseInt(preferences.getString("switch_port", "0"));
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public String getCallThroughPin() {
        return preferences.getString("PIN", "");
    }

    public String getCallThroughPass() {
        return preferences.getString("pass", "");
    }

    public String getPhone() {
        return preferences.getString("phone", "");
    }

    public String getAccessNumber() {
        return preferences.getString("access", "");
    }

    public String getOperatorCode() {
        return preferences.getString("op_code", "");
    }

    public String getPrimaryOperatorCode() {
        return getString(R.string.primary_opcode);
    }

    /**
     * Pauses registration when signup is needed, then opens the root screen and tells the dialer
     * that the STUN data is processed.
     */
    public void stopSplashScreen() {
        if (askForConfiguration()) {
            sipProvider.pauseRegistration();
        }
        sendIntentMessageToStartRoot();
        notifyStunProcessed();
        // After this, each "get_registration_status" request calls this method again.
        stunResolved = true;
    }

    /**
     * Shows the application notification from CustomNotification.
     */
    private void showNotification() {
        cNotif = CustomNotification.getNotificationInstance(this);
        cNotif.showApplicationNotiication(this);
    }

    /**
     * The notification is skipped only when the message screen is open, the message is one-to-one,
     * and the sender matches the open conversation, ignoring case. A group ID of "-1", as
     * broadcasts and file messages use, has a non-zero length, so those are always shown.
     */
    protected void showNotification(String from, String text, String groupid) {
        Log.i("saugatha-notification","from = "+from);
        if (SendMessageActivity.ACTIVE && groupid.length() == 0 && from.equalsIgnoreCase(SendMessageActivity.number)) {
            return;
        } else {
            cNotif = CustomNotification.getNotificationInstance(this);
            cNotif.showIMNotiication(from, text);
        }
    }

    /**
     * Does nothing until SIPProvider reports a balance from the switch; otherwise the rate request
     * goes out on the handler thread, and its reply comes back through processRateTalkTime.
     */
    public void getRateDuration(final String number) {
        if (!(SIPProvider.gotBalanceFromItelSwitchPlus))
            return;
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                sipProvider.sendRateTalkTimeGetMessage(number);
            }
        });
    }

    /**
     * The reply reaches the dial pad under the "rate_duration" key.
     */
    public void processRateTalkTime(String message) {
        sendMessage("rate_duration", message);
    }

    public String getGCMRegId() {
        return preferences.getString("gcm_registration_id", "");
    }

    private void notifyStunProcessed() {
        sendDialerMessage("broadcast_message_stun_processed", "");
    }

    /**
     * Fills the access number and language with the first values from the STUN data, but only when
     * each is still empty and the list has at least one entry.
     */
    private void resetPreferenceIfNeeded() {
        SharedPreferences.Editor editor = preferences.edit();
        if (stunInfo.accessNumbers.size() > 0 && preferences.getString("access", "").equals("")) {
            editor.putString("access", stunInfo.accessNumbers.get(0));
        }
        if (stunInfo.languageId.size() > 0 && preferences.getString("language", "").equals("")) {
            editor.putString("language", stunInfo.languageId.get(0));
        }
        editor.commit();
    }

    public String getSignupPin() {
        return preferences.getString("username", "");
    }

    /**
     * Reads a string resource; any letter case of "true" turns SMS authentication on.
     */
    public boolean isSMSauthEnabled() {
        return getString(R.string.sms_auth).equalsIgnoreCase("true");
    }

    /**
     * Any failure, including a missing file, leaves lastContact unchanged; the stream is not
     * closed when readObject throws.
     */
    public void LoadLastContactFromFile() {
        try {
            ObjectInputStream stream = new ObjectInputStream(openFileInput("LAST_CONTACT.txt"));
            lastContact = (List<String>) stream.readObject();
            stream.close();
        } catch (IOException e) {
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, so each save replaces the whole file.
     */
    public void saveLastContactToFile() {
        try {
            ObjectOutputStream stream = new ObjectOutputStream(openFileOutput("LAST_CONTACT.txt", 0));
            stream.writeObject(lastContact);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first non-empty value is kept; later calls do not replace it.
     */
    public void setAccessNumber(String number) {
        if (getAccessNumber().length() == 0) {
            preferences.edit().putString("access", number).commit();
        }
    }

    /**
     * Stores the user's own picture hash only when it differs from the saved one.
     */
    public void downloadProfilePicture(String hash) {
        if (!hash.equals(preferences.getString("mypichash", ""))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
            preferences.edit().putString("mypichash", hash).commit();
        }
    }

    /**
     * Compares the hash with the one stored for this subscriber, and the hash is not saved here.
     */
    public void downloadProfilePicture(String username, String hash) {
        if (!hash.equals(dataHelper.getSubscriberHash(username))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            mServiceHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Ends the SIP call when the phone line goes off-hook while a SIP call is answered, and shows
     * a toast with the app name.
     */
    private class MyPhoneStateListenerOld extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_IDLE)
                DialerService.GSM_FLAG = false;
            else
                DialerService.GSM_FLAG = true;
            // CallState._200_OK is the answered-call state, so calls still ringing or dialing are
            // left alone.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null
                    && SIPProvider.callState == CallState._200_OK) {
                endCall();
                Toast.makeText(mService.getApplicationContext(), getString(com.hbb20.R.string.app_name) + " call disconnected", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * The listener in use: rather than ending the SIP call, it sets the provider's hold flag while
     * the phone line is off-hook during an answered SIP call, and clears it when the line goes
     * idle.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Ringing counts as busy too, so GSM_FLAG is true for both the ringing and off-hook
            // states.
            if (state == TelephonyManager.CALL_STATE_IDLE)
                DialerService.GSM_FLAG = false;
            else
                DialerService.GSM_FLAG = true;
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null
                    && SIPProvider.callState == CallState._200_OK) {
                sipProvider.sendHoldFlag = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null
                    && SIPProvider.callState == CallState._200_OK) {
                sipProvider.sendHoldFlag = false;
            }

        }
    }

    /**
     * On a connectivity change, the provider's local IP address is refreshed off the main thread;
     * nothing happens before a provider exists.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (sipProvider != null) {
                    // An AsyncTask keeps network work off the main thread, where this receiver
                    // runs.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            sipProvider.updateLocalIp();
                            return null;
                        }
                    }.execute();
                }
            }
        }
    };

    public class RestartSipProviderRunnable implements Runnable {

        // synchronized: restarts run on threads of their own, and two at once (a push that starts
        // the service) must not both find no provider and create two.
        @Override
        public synchronized void run() {
            if (sipProvider == null) {
                sipProvider = new SIPProvider(DialerService.this);
            }
            // restart runs on every call, whether the provider is new or reused.
            sipProvider.restart();

        }

    }

    /**
     * Posted by mMessageReceiver for both plain and Facebook signup; it sends signup packet 100
     * with no extra data, and the provider must already exist.
     */
    Runnable SignupRunnable = new Runnable() {

        @Override
        public void run() {
            sipProvider.sendSignupPacket(100, null);
        }
    };


    /**
     * this method is called when user asks for IVR call through onscreen menu.
     */
    Runnable hearIVRRunnable = new Runnable() {

        @Override
        public void run() {
            // Uses packet code 102 with no extra data on the handler thread.
            sipProvider.sendSignupPacket(102, null);
        }
    };



    /**
     * This method changes the presence status
     */
    Runnable changeStatusRunnable = new Runnable() {

        @Override
        public void run() {
            // Publishes the status as is, and the note when one is set, else the status again;
            // with status "busy" and note "", both values are "busy".
            sipProvider.publish(IMSStatusFragment.presence_status, IMSStatusFragment.presence_note.length() == 0 ? IMSStatusFragment.presence_status
                    : IMSStatusFragment.presence_note);
        }
    };

    /**
     * Loads contact numbers and names, then the saved last-contact list, on a background thread,
     * and notifies one waiter on contactLock.
     */
    private class PopulateContactDirectory extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // ContactEngine reads the contacts here; readers on other threads see null until this
            // assignment.
            contactMultiMap = ContactEngine.getContactNumbersAndNames(DialerService.this);
            LoadLastContactFromFile();

            try {
                // notify wakes at most one thread waiting on contactLock; a thread that starts
                // waiting after this point is not woken by it.
                synchronized (contactLock) {
                    contactLock.notify();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * This method handles the messages from local broadcast manager
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each local broadcast on the dialer request action. The first
        // key found, in the order below, picks a single action; later keys in the same intent are
        // ignored. Network-bound work is posted to mServiceHandler or put on its own thread, while
        // the rest runs here.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            // An intent with no extras is ignored.
            if (extras != null) {
                if (extras.containsKey("requesttype")) {
                    String requestType = extras.getString("requesttype");
                    if (requestType != null) {
						// "signup" and "signup_facebook" post the same runnable; "voicecall" asks
						// for the voice call, and "pinverification" sends the stored PIN.
						if (requestType.equalsIgnoreCase("signup")) {
                            mServiceHandler.post(SignupRunnable);
                        }
                        else if (requestType.equalsIgnoreCase("signup_facebook")) {
                            mServiceHandler.post(SignupRunnable);
                        }
                        else if (requestType.equalsIgnoreCase("voicecall")) {
                            mServiceHandler.post(hearIVRRunnable);
                        }

						else if (requestType.equalsIgnoreCase("pinverification")) {
                            mServiceHandler.post(verificationRunnable);
                        }
                    }
                }
				else if(extras.containsKey("shownumber")){
                    String dialedNumber = extras.getString("shownumber");

                    updateNumber(dialedNumber);
                }
                else if (extras.containsKey("startcall")) {
                    // The number is shown on the dial pad before makeCall decides between
                    // answering and dialing.
                    final String dialedNumber = extras.getString("startcall");
                    Log.e("saugatha-test-contact", "[DialerService] dialedNumber "+dialedNumber);
                    updateNumber(dialedNumber);
                    makeCall(dialedNumber);
                } else if (extras.containsKey("callivr")) {
                    // Each service extension is called only when STUN data gives it a non-empty
                    // value; stunInfo must already be set.
                    if (stunInfo.IVR_EXTENSION.length != 0) {
                        final String dialedNumber = stunInfo.IVR_EXTENSION.toString();
                        makeCall(dialedNumber);
                    }
                } else if (extras.containsKey("callvoicemail")) {
                    if (stunInfo.VOICE_MAIL_EXTENSION.length != 0) {
                        final String dialedNumber = stunInfo.VOICE_MAIL_EXTENSION.toString();
                        makeCall(dialedNumber);
                    }

                } else if (extras.containsKey("callsupport")) {
                    if (stunInfo.SUPPORT_EXTENSION.length != 0) {
                        final String dialedNumber = stunInfo.SUPPORT_EXTENSION.toString();
                        makeCall(dialedNumber);
                    }
                } else if (extras.containsKey("acceptcall")) {
                    // An empty number is passed because only the answer path is wanted; if no call
                    // is waiting, it falls to startCall.
                    makeCall("");

                } else if (extras.containsKey("rejectcall")) {
                    endCall();

                } else if (extras.containsKey("sendsms")) {
                    // Sends one SMS per address, each only while registered and with the leading
                    // "+" or "00" removed: "+4477" and "004477" both become "4477", while "4477"
                    // is sent as is.
                    String[] addresses = extras.getStringArray("to1");
                    String sms = extras.getString("compose");
                    if (sipProvider != null && SIPProvider.registrationFlag && addresses != null) {
                        for (int i = 0; i < addresses.length; i++) {
                            Log.d("DialerService", "onReceive: sending sms to " + addresses[i]);
                            String number = (addresses[i]);
                            if (addresses[i].startsWith("+")) {
                                number = addresses[i].substring(1);
                            } else if(addresses[i].startsWith("00"))
                            {
                                number = addresses[i].substring(2);
                            }
                            sipProvider.sendSms(number, sms);
                        }
                    }
                } else if (extras.containsKey("startsms")) {
                    String numbers = extras.getString("startsms");
                    startSMS(numbers);
                } else if (extras.containsKey("creategroup")) {
                    // The array must hold at least two entries, and a provider must exist.
                    String[] groupinfo = extras.getStringArray("creategroup");
                    sipProvider.createGroup(groupinfo[0], groupinfo[1]);
                } else if (extras.containsKey("startims")) {
                    String number = extras.getString("startims");
                    startIMS(number);
                } else if (extras.containsKey("outgoingmessage")) {
                    String[] messageinfo = extras.getStringArray("outgoingmessage");

                    // Nothing is sent unless the first entry is present and non-empty; the second
                    // entry is passed as is.
                    if (messageinfo != null)
                        if (messageinfo[0] != null)
                            if (messageinfo[0].length() != 0) {
                                sipProvider.message(messageinfo[0], messageinfo[1], false);
                            }


                } else if (extras.containsKey("outgoinggroupmessage")) {
                    String[] messageinfo = extras.getStringArray("outgoinggroupmessage");
                    if (messageinfo != null)
                        if (messageinfo[0] != null)
                            if (messageinfo[0].length() != 0) {
                                sipProvider.message(messageinfo[0], messageinfo[1], true);
                            }
                } else if (extras.containsKey("changegroupname")) {
                    String[] groupinfo = extras.getStringArray("changegroupname");
                    if (groupinfo != null)
                        if (groupinfo[0] != null)
                            if (groupinfo[0].length() != 0) {
                                sipProvider.changeGroupName(groupinfo[0], groupinfo[1]);
                            }
                } else if (extras.containsKey("addgroupmember")) {
                    String[] groupinfo = extras.getStringArray("addgroupmember");
                    if (groupinfo != null)
                        if (groupinfo[0] != null)
                            if (groupinfo[0].length() != 0) {
                                sipProvider.addGroupMembers(groupinfo[0], groupinfo[1]);
                            }
                } else if (extras.containsKey("removegroupmember")) {
                    String[] groupinfo = extras.getStringArray("removegroupmember");
                    if (groupinfo != null)
                        if (groupinfo[0] != null)
                            if (groupinfo[0].length() != 0) {
                                sipProvider.removeGroupMembers(groupinfo[0], groupinfo[1]);
                            }
                } else if (extras.containsKey("leavegroup")) {
                    // Leaving a group is sent as removing the logged-in user from that group.
                    String groupinfo = extras.getString("leavegroup");
                    sipProvider.removeGroupMembers(groupinfo, getUsername());
                } else if (extras.containsKey("changestatus")) {
                    // Presence is published only while registered; otherwise the request is
                    // dropped.
                    if (sipProvider != null && SIPProvider.registrationFlag)
                        mServiceHandler.post(changeStatusRunnable);
                } else if (extras.containsKey(GET_RATE_DURATION)) {
                    // A null number is ignored.
                    String number = extras.getString(GET_RATE_DURATION);
                    if (number != null)
                        getRateDuration(number);
                } else if (extras.containsKey("from_call")) {
                    String fromCall = extras.getString("from_call");
                    if (fromCall == "accept")
                        makeCall("");
                    else if (fromCall == "reject")
                        endCall();
                    else if (fromCall == "start_bluetooth") {
                        sipProvider.iMediaDataRecv.startBluetooth();
                    } else if (fromCall == "stop_bluetooth") {
                        sipProvider.iMediaDataRecv.stopBluetooth();
                    } else if (fromCall == "start_speaker") {
                        sipProvider.iMediaDataRecv.startSpeaker();
                    } else if (fromCall == "stop_speaker") {
                        sipProvider.iMediaDataRecv.stopSpeaker();
                    } else if (fromCall == "start_mute") {
                        sipProvider.iMediaDataSend.startMute();
                    } else if (fromCall == "stop_mute") {
                        sipProvider.iMediaDataSend.stopMute();
                    } else if (fromCall == "start_sound") {
                        sipProvider.iMediaDataRecv.startSound();
                    } else if (fromCall == "stop_sound") {
                        sipProvider.iMediaDataRecv.stopSound();
                    }
                } else if (extras.containsKey("send_dtmf")) {
                    // Only the first character of the tone string is sent, so the string must not
                    // be empty.
                    String tone = extras.getString("send_dtmf");
                    sipProvider.iMediaDataSend.sendDtmf(tone.charAt(0));
                } else if (extras.containsKey("restart_sip_provider")) {
                    restartSipProvider();
                } else if (extras.containsKey("stop_registration")) {
                    stopRegistration();
                } else if (extras.containsKey("start_registration")) {
                    startRegistration();
                } else if (extras.containsKey("im_broadcast_file_received")) {
					String message = extras.getString("content");
					String callerId = extras.getString("fromUser");
                    showBroadcastNotification(callerId, message);
				}
				else if (extras.containsKey("send_unregister")) {
                    // Passes 0 to registration; the provider must exist.
                    if (sipProvider != null) {
                        sipProvider.registration(0);
                    }
                } else if (extras.containsKey("get_registration_status")) {
                    //updating the balance field, available on the main screen
                    updateBalance(SIPProvider.registrationFlag? SIPProvider.currentBalance + "" : "");
                    Log.d("ItelMobile updating", "onReceive: "+getFanytelBalance());
                    //updating the registration status image, available on the main screen
                    updateRegistrationImage(SIPProvider.registrationFlag);
                    //updating registration status on the screen
                    updateDisplayStatus(SIPProvider.registrationFlag ? getString(R.string.registered) : getString(R.string.registering));
                    // Only after stopSplashScreen has run once does a status request run it again,
                    // which re-sends the start-root broadcast.
                    if (stunResolved)
                        stopSplashScreen();


                }
            }

        }
    };

    private BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    /**
     * Reuses exit, so the database closes on its own thread during device shutdown.
     */
    private BroadcastReceiver deviceShutdowReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            exit();
        }
    };

    /**
     * One entry reused by incomingMessage; each message overwrites its fields before they are
     * written.
     */
    private SmsLogEntry smsLogEntry = null;

    /**
     * One shared runnable, filled by setValues and then posted; run shows whatever values were set
     * last.
     */
    NotificationHandler notifRunnable = new NotificationHandler();

    /**
     * Set by stopSplashScreen; from then on, "get_registration_status" requests repeat that call.
     */
    boolean stunResolved = false;

    /**
     * Carries a sender, text and group ID to showNotification on the handler thread.
     */
    class NotificationHandler implements Runnable {
        String number;
        String content;
        String groupId;

        private void setValues(String number, String content, String groupId) {
            this.number = number;
            this.content = content;
            this.groupId = groupId;
        }

        @Override
        public void run() {
            showNotification(number, content, groupId);
        }
    }


    long lastTimeofCall = 0;

    /**
     * Shared with CallLogObserver through its constructor, so the same object sees the
     * call-through number, time and type written by makeCallThroughCall.
     */
    private CallLogEntry cle = new CallLogEntry();
    private CallLogObserver callLogObserver;

    long lastTimeofUpdate = 0;
    long threshold_time = 2000;

    /**
     * Registered on the contacts URI in onCreate with a null handler; onChange only calls the base
     * method.
     */
    private final ContentObserver contentObserver = new ContentObserver(null) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }


    };

    /**
     * Broadcasts with no extras before writing the group, then adds a system message: "Group has
     * been created" when the creator is the logged-in user, or "<creator> has added you to the
     * group" otherwise.
     */
    public void onGroupCreated(String username, String callerId, String groupId, String groupName, String groupMembers, int unread) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        dataHelper.createGroup(callerId, groupId, groupName, groupMembers, unread);
        if (username.equals(getUsername()))
            dataHelper.createSystemMessage(callerId, groupId, "Group has been created");
        else
            dataHelper.createSystemMessage(callerId, groupId, username + " has added you to the group");
    }

    /**
     * The broadcast with the group ID goes out before the database row is updated.
     */
    public void onGroupInfoUpdated(String callerId, String groupId, String groupName, String groupMembers, int creator, int member) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_info", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        dataHelper.updateGroup(callerId, groupId, groupName, groupMembers, creator, member);
    }

    public void notifyNewGroupMembers(String info) {
        sendIntentMessageOfPresence("update_group_members", info);
    }

    public void notifyNewGroupLeft(String info) {
        sendIntentMessageOfPresence("group_left", info);
    }

    public void notifyNewGroupJoined(String info) {
        sendIntentMessageOfPresence("group_joined", info);
    }

    public void notifyNewGroupName(String info) {
        sendIntentMessageOfPresence("update_group_name", info);
    }

    /**
     * Adds an account with the stored username as its name and the package name as its type, only
     * when both username and password are non-empty.
     */
    public void addAccount() {

        if (!getUsername().equals("") && !getPassword().equals("")) {
            Account account = new Account(getUsername(), getPackageName());
            AccountManager am = AccountManager.get(this);
            am.addAccountExplicitly(account, getPassword(), null);
        }

    }


    /**
     * An empty or null username keeps the stored one; the PIN is kept as TEMP_PIN until
     * onSuccessfulSignup makes it the password.
     */
    public void onSignupPinReceived(String username, String PIN) {
        if (username != null && username.length() != 0)
            preferences.edit().putString("username", username).commit();

        // SharedPreferences treats a null value as removing the key, so a null PIN clears
        // TEMP_PIN.
        preferences.edit().putString("TEMP_PIN", PIN).commit();

        sendIntentMessageToSignup("requesttype", "pin_received");

    }


    Runnable verificationRunnable = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "verificationRunnable run");
            Log.d(TAG, "verificationRunnable run: "+ preferences.getString("username", ""));

            // Sends packet 101 with the stored TEMP_PIN, or an empty string if there is none.
            sipProvider.sendSignupPacket(101, preferences.getString("TEMP_PIN", ""));
        }
    };

    /**
     * Posts the notification with group ID "-1" so showNotification never suppresses it.
     */
    private void showBroadcastNotification(String number, String content) {
        notifRunnable.setValues(number, content, "-1");
        mServiceHandler.post(notifRunnable);
    }

    public void showAccountBlockPopup() {
        sendMessage("account_blocked_alert", "");
    }

    /**
     * Saves the number and logs a "Successful Interaction" event through the Facebook app-events
     * logger, with the username and the dialed number.
     */
    public void updateLastDialNumber(String lastNumber) {
        preferences.edit().putString("last_dialed_number", lastNumber).commit();

        facebookEventSuccessfulInteraction(lastNumber);
    }

    private void facebookEventSuccessfulInteraction(String dialedNumber) {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle parameters = new Bundle();
        parameters.putString("userName", preferences.getString("username", ""));
        parameters.putString("dialedNumber", dialedNumber);
        logger.logEvent("Successful Interaction", parameters);
    }

    public void showRemainingMinutes(String minutes) {
        Log.d("DialerService", "showRemainingMinutes: "+minutes);
        sendDialerMessage("remaining_package_mint", minutes);
    }

    public void showPackageId(String packageId) {

        Log.d(TAG, "showPackageId: " + packageId);

        sendDialerMessage("package_id_value", packageId);
    }

    /**
     * Maps the status and group codes declared at the top to localized strings; any other value
     * returns an empty string.
     */
    public String getSipString(int what){
        String temp = "";

        switch (what){
            case registering:
                temp = getString(R.string.registering);
                break;
            case unregistered:
                temp = getString(R.string.unregistered);
                break;
            case registered:
                temp = getString(R.string.registered);
                break;
            case connected:
                temp = getString(R.string.connected);
                break;
            case invalid_code:
                temp = getString(R.string.invalid_code);
                break;
            case incoming_call:
                temp = getString(R.string.incoming_call);
                break;
            case invalid_login:
                temp = getString(R.string.invalid_login);
                break;
            case call_progressing:
                temp = getString(R.string.call_progressing);
                break;
            case group_has_been_created:
                temp = getString(R.string.group_has_been_created);
                break;
            case someone_has_added_you_to_this_group:
                temp = getString(R.string.someone_has_added_you_to_this_group);
                break;
            case you_have_left_the_group:
                temp = getString(R.string.you_have_left_the_group);
                break;
            case someone_has_added_someone_to_group:
                temp = getString(R.string.someone_has_added_someone_to_group);
                break;
            case you_have_changed_group_name:
                temp = getString(R.string.you_have_changed_group_name);
                break;
            case someone_has_changed_group_name:
                temp = getString(R.string.someone_has_changed_group_name);
                break;
            case you_have_added_someone_to_this_group:
                temp = getString(R.string.you_have_added_someone_to_this_group);
                break;
            case someone_has_removed_you_from_the_group:
                temp = getString(R.string.someone_has_removed_you_from_the_group);
                break;
            case you_left_the_group:
                temp = getString(R.string.you_left_the_group);
                break;
            case someone_left_group:
                temp = getString(R.string.someone_left_group);
                break;
            case you_have_removed_someone_from_group:
                temp = getString(R.string.you_have_removed_someone_from_group);
                break;
            case someone_has_removed_someone_from_the_group:
                temp = getString(R.string.someone_has_removed_someone_from_the_group);
                break;
            case balance_colon:
                temp = getString(R.string.balance_colon);
                break;
            case opcode:
                temp = getString(R.string.opcode);
                break;
            case someone_has_added_someone_to_group_notification:
                temp = getString(R.string.someone_has_added_someone_to_group_notification);
                break;
            case someone_has_removed_you_from_the_group_notification:
                temp = getString(R.string.someone_has_removed_you_from_the_group_notification);
                break;
            case someone_left_group_notification:
                temp = getString(R.string.someone_left_group_notification);
                break;
            case someone_has_removed_someone_from_the_group_notification:
                temp = getString(R.string.someone_has_removed_someone_from_the_group_notification);
                break;
        }

        return temp;
    }

    /**
     * True only when both external-storage read and write permissions are granted.
     */
    public boolean isFilePermissionAvailable() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            return true;
        }

        return false;
    }

    public void clearNumber(){
    }

    private String getFormattedBalance(){
        return null;
    }

    /**
     * Returns the static instance, which is null once onDestroy has run.
     */
    public class ServiceBinder extends Binder {
        DialerService getService() {
            return mService;
        }
    }


    /**
     * Static, so it holds no reference to the service and reaches it through mService; the what
     * codes map to the service actions, and msg.obj carries the number where one is needed.
     */
    private final static class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every case except 7 and 12 calls the service without a null check, so such messages
            // need a running service.
            switch (msg.what) {
                // Code 12 is accepted and ignored; codes not listed here go to Handler's default
                // handling.
                case 12:
                    break;

                case 1:
                    mService.makeCall((String) msg.obj);
                    break;

                case 10:
                    mService.endCall();
                    break;

                case 2:
                    mService.startSMS((String) msg.obj);
                    break;

                case 11:
                    mService.startRegistration();
                    break;
                case 13:
                    mService.makeVOIPCall((String) msg.obj);
                    break;
                case 14:
                    mService.makeCallThroughCall((String) msg.obj);
                    break;

                case 3:
                    mService.startIMS((String) msg.obj);
                    break;

                // stop the service
                case 7:
                    // Stopping is skipped once the service is gone, since mService is then null.
                    if (mService != null) {
                        mService.stopSelf();
                        Log.i("MobileDialer", "service stopped");
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
