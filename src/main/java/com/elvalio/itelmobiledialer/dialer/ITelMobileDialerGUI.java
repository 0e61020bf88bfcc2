/*
 * Runs the dialpad screen as a child activity of a RootActivity: it builds the layout, collects
 * digits from on-screen buttons, hardware keys and clipboard pastes into a NumberView, and passes
 * calls, registration, exit and balance display up to the parent. Other components drive it
 * through a local broadcast whose extras key picks one action. Most setters store a field and post
 * a reused runnable on the main-looper handler, so views change on the main thread and show the
 * latest stored value. Each edit of the number starts an HTTP rate query to the billing server,
 * and the rate and talk time are shown from the current balance. A CPU wake lock and a Wi-Fi lock
 * are taken in onCreate and released in onDestroy, and every call that casts getParent() needs the
 * activity to be hosted by a RootActivity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.appevents.AppEventsLogger;
import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.customview.DynamicTextView;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.SubscriberLoader;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.packages.OnPackageApiResponse;
import com.elvalio.itelmobiledialer.packages.PackageAsyncTask;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.ContactWrapper;
import com.elvalio.itelmobiledialer.util.DTMFTones;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ITelMobileDialerGUI extends FragmentActivity implements View.OnLongClickListener, OnPackageApiResponse {

    /**
     * Log tag used only for the package-count log line; the other log calls pass their own tags.
     */
    private static final String TAG = "ITelMobileDialerGUI";
    /**
     * Extras keys for the local broadcast. The receiver tests which key is present with
     * containsKey, so the key string picks the action and the value carries the data.
     */
    public static final String UPDATE_NUMBER = "com.elvalio.itelmobiledialer.message.update_number";
    public static final String GROUP_CREATED = "com.elvalio.itelmobiledialer.message.group_created";
    public static final String CLEAR_NUMBER = "com.elvalio.itelmobiledialer.message.update_number";
    public static final String UPDATE_SMS_STATUS = "com.elvalio.itelmobiledialer.message.update_sms_status";
    public static final String UPDATE_CALL_STATUS = "com.elvalio.itelmobiledialer.message.update_call_status";
    public static final String UPDATE_DURATION = "com.elvalio.itelmobiledialer.message.update_duration";
    public static final String START_RINGING = "com.elvalio.itelmobiledialer.message.start_ringing";
    public static final String STOP_RINGING = "com.elvalio.itelmobiledialer.message.stop_ringing";
    public static final String UPDATE_BALANCE = "com.elvalio.itelmobiledialer.message.update_balance";
    public static final String UPDATE_REGISTRATION_IMAGE = "com.elvalio.itelmobiledialer.message.update_registration_image";
    public static final String ENABLE_CALL_BUTTON = "com.elvalio.itelmobiledialer.message.enable_call_button";
    public static final String RESET_TEXT = "com.elvalio.itelmobiledialer.message.reset_text";
    public static final String UPDATE_INFO = "com.elvalio.itelmobiledialer.message.update_info";
    public static final String UPDATE_OPERATOR_NAME = "com.elvalio.itelmobiledialer.message.update_operator_name";
    public static final String UPDATE_OPERATOR_WEBSITE = "com.elvalio.itelmobiledialer.message.update_operator_website";
    public static final String UPDATE_DISPLAY_STATUS = "com.elvalio.itelmobiledialer.message.update_display_status";
    public static final String GET_OPERATOR_CODE = "com.elvalio.itelmobiledialer.message.get_operator_code";
    /**
     * Extras key whose string value is a per-minute rate, handed to processRateDuration.
     */
    public static final String RATE_DURATION = "rate_duration";

    /**
     * Request codes for startActivityForResult (PICK_CONTACT, PREF, CALL_LOGS, SIGNUP) and ids for
     * managed dialogs (EXIT, NETWORK_ALERT, OPERATOR_CODE, ASK_CALL_OPTION, SELECT_NUMBER,
     * EMPTY_CREDENTIAL) share one numbering. The two uses never meet, because result codes arrive
     * in onActivityResult and dialog ids in onCreateDialog.
     */
    private static final int PICK_CONTACT = 0;
    private static final int PREF = 1;
    private static final int CALL_LOGS = 2;
    private static final int OPERATOR_CODE = 3;
    private static final int SELECT_NUMBER = 4;
    private static final int SEND_SMS = 5;
    private static final int SMS_LOGS = 6;
    private static final int EXIT = 7;
    private static final int TOPUP = 8;
    public static final int OUTGOING_DIALOGUE = 9;
    private static final int RETAIL_PREF = 10;
    private static final int INVALID_OPERATOR_CODE = 11;
    private static final int NETWORK_ALERT = 12;
    private static final int EMPTY_CREDENTIAL = 13;
    private static final int ASK_CALL_OPTION = 14;
    public static final int SIGNUP = 15;
    private static final int FIRST = 0;
    private static final boolean DEBUG = false;
    /**
     * Tag searched for by removeFavouriteFragmentIFActive when Back is pressed.
     */
    private static final String FAVOURITE_FRAGMENT_TAG = "favourite_fragment_tag";


    public static final String OPERATOR_NAME = "operator_name";
    public static final String OPERATOR_WEBSITE = "operator_website";
    public static final String REGISTRATION_STATUS = "registration_status";
    /**
     * Extras key whose presence alone raises the account-blocked alert; its value is never read.
     */
    public static final String ACCOUNT_BLOCKED_ALERT = "account_blocked_alert";
    public static final boolean RETAIL = false;

    private View callImageButton;
    private TextView operatorNameView;
    private TextView rateView;
    private TextView durationView;
    private TextView packageCountTv;
    /**
     * Set only when LayoutRunnable runs. getNumber, setNumber and the digit helpers dereference
     * it, so none of them may run before the layout is built.
     */
    public NumberView numberView;
    /**
     * Bound to the main looper in onCreate; every view update from the update methods goes through
     * it.
     */
    public Handler handler;
    private DynamicTextView operatorWebsiteView;
    private DynamicTextView statusView;
    private StringBuilder duration;
    /**
     * One instance of each runnable is built in onCreate and posted again and again. The runnables
     * read their fields when they run, so two quick updates before a run show only the second
     * value.
     */
    private CallButtonsRunnable callButtonsRunnable;
    private DisplayInfoRunnable displayInfoRunnable;
    private DisplayStatusRunnable displayStatusRunnable;
    private ResetTextsRunnable resetTextsRunnable;
    private LayoutRunnable layoutRunnable;
    private OperatorNameRunnable operatorNameRunnable;
    private OperatorWebsiteRunnable operatorWebsiteRunnable;
    private ShowNetworkAlertRunnable showNetworkAlertRunnable;
    /**
     * Filled from the contact picker: element 0 is the contact name and the rest are its numbers.
     * The SELECT_NUMBER dialog removes the name before listing the numbers.
     */
    private List<String> phoneList;
    private PopupWindow tipWindow;
    Button copyBtn;
    Button pasteBtn;
    Button selectAllBtn;
    /**
     * Text fields written by the update methods and read later by the matching runnables on the
     * handler.
     */
    private String info;
    private String status;
    private String operatorName;
    private String operatorWebsite;
    private String operatorCode;
    /**
     * Set when the user leaves for Wi-Fi settings from the network alert. onResume restarts the
     * SIP provider once and clears it.
     */
    private boolean enteredWiFiSettings;
    public SharedPreferences preferences;
    public DataHelper dataHelper;
    /**
     * Static, so it is shared by every instance. updateBalance writes it and ResetTextsRunnable
     * clears it.
     */
    public static String balance;
    AudioManager am;
    DTMFTones tones;
    /**
     * Power and Wi-Fi locks. Each is created in its own try block, so a failure leaves only that
     * field null, and onDestroy checks for null before releasing.
     */
    PowerManager.WakeLock screenLock;
    PowerManager.WakeLock proximityLock;
    private PowerManager.WakeLock cpuLock;
    private WifiManager.WifiLock wifiLock;
    private SensorManager sensorManager;
    public static boolean FIRST_RUN = true;

    /**
     * Sets up services, locks and the broadcast receiver, then posts layout building to the
     * handler. Views therefore exist only after onCreate has returned and the posted runnable has
     * run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enteredWiFiSettings = false;
        handler = new Handler(getMainLooper());

        SubscriberLoader.getInstance(this, this.getSupportLoaderManager());
        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Names the current thread so it is easy to find in thread dumps and logs.
        Thread.currentThread().setName("GUI Thread");
        // Opens the "MobileDialer" preferences in mode 0 (private). They hold credentials,
        // op_code, last_dialed_number and active_package_count.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            screenLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MobileDialer");
        } catch (Exception e) {
        }
        try {
            // The proximity screen-off lock is created only on API level 9; on every other level
            // proximityLock stays null.
            if (Build.VERSION.SDK_INT == 9) {
                proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "MobileDialer");
            }
        } catch (Exception e) {
        }
        try {
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
            // The partial wake lock keeps the CPU running for the whole life of the activity,
            // until onDestroy releases it.
            cpuLock.acquire();
        } catch (Exception e) {
        }
        try {
            // The Wi-Fi lock is taken from the application context's WifiManager and held until
            // onDestroy.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            wifiLock.acquire();
        } catch (Exception e) {
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // While this activity is in front, the hardware volume keys adjust the ring stream rather
        // than media volume.
        setVolumeControlStream(AudioManager.STREAM_RING);

        // Set New Intent Filter.....................//
        IntentFilter filter = new IntentFilter("com.elvalio.dialer.dialpad_intent_filter");
        // The receiver listens on the local broadcast manager for this action only and is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver), filter);
        displayInfoRunnable = new DisplayInfoRunnable();
        displayStatusRunnable = new DisplayStatusRunnable();
        operatorNameRunnable = new OperatorNameRunnable();
        operatorWebsiteRunnable = new OperatorWebsiteRunnable();
        showNetworkAlertRunnable = new ShowNetworkAlertRunnable();
        callButtonsRunnable = new CallButtonsRunnable();
        resetTextsRunnable = new ResetTextsRunnable();
        layoutRunnable = new LayoutRunnable();
        // Layout building is posted rather than run inline, so it happens after onCreate returns.
        handler.post(layoutRunnable);
    }

    private void playTone(int tone) {
    }

    /**
     * Does nothing when the stun info has no billing URL. Otherwise it runs the
     * "getSubscribedPackages" task on the shared thread pool, with this activity as the
     * OnPackageApiResponse listener.
     */
    private void getSubscribedPackageCount() {
        if (SIPProvider.getStunInfo().billingUrl == null || SIPProvider.getStunInfo().billingUrl.isEmpty())
            return;

        PackageAsyncTask task = new PackageAsyncTask(this, "getSubscribedPackages", false, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAvailablePackageResponse(ArrayList<com.elvalio.itelmobiledialer.packages.Package> packages) {

    }

    @Override
    public void onSubscribedPackageResponse(ArrayList<com.elvalio.itelmobiledialer.packages.Package> packages) {
        Log.d(TAG, "onAvailablePackageResponse: active package count " + packages.size());
        setActivePackageCountText(packages.size());
        preferences.edit().putInt("active_package_count", packages.size()).apply();

    }

    /**
     * Returns silently when the count view is not bound. Otherwise, for example, a count of 3
     * becomes "3 " plus the active_package string, underlined over its full length and given an
     * orange link colour.
     */
    private void setActivePackageCountText(int count){
        if (packageCountTv == null)
            return;
        String str = count + " " + getString(R.string.active_package);
        SpannableString content = new SpannableString(str);
        content.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        packageCountTv.setText(content);
        packageCountTv.setLinkTextColor(Color.parseColor("#ff6600"));
    }

    @Override
    public void onPackageSubscribed(String productId) {

    }

    @Override
    public void onFailed(String message) {
        setActivePackageCountText(0);
    }

    /**
     * Copies the operator name and website held by the parent RootActivity into this screen
     * through the posting setters.
     */
    private void updateOperatorNameAndWebsite() {
        RootActivity rootActivity = ((RootActivity) getParent());
        updateOperatorName(rootActivity.getOperatorName());
        updateOperatorWebsite(rootActivity.getOperatorWebsite());
    }

    /**
     * Synchronized on the activity, so restarts asked for from the operator dialog and from
     * onResume do not run at the same time.
     */
    private synchronized void restartSipProvider() {
        RootActivity rootActivity = ((RootActivity) getParent());
        rootActivity.restartSIPProvider();
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (cpuLock != null && cpuLock.isHeld()) {
            cpuLock.release();
        }

        handler.removeCallbacks(layoutRunnable);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }


    public void resetTexts() {
        handler.post(resetTextsRunnable);
    }

    /**
     * getNumber, setNumber, deleteNumber and appendToNumber all synchronize on the activity, so
     * one does not run while another is editing the number.
     */
    public synchronized String getNumber() {

        return numberView.getText().toString();
    }

    /**
     * Puts the cursor at the end of the new text. A null number would throw at length().
     */
    public synchronized void setNumber(String number) {
        numberView.setText(number);
        numberView.setSelection(number.length());
    }

    public void clearNumber() {
        setNumber("");
    }

    /**
     * Keeps the balance in the shared static field, where it is also cleared by a reset, and sends
     * it to the parent's balance title.
     */
    public void updateBalance(String balance) {
        Log.d("ItelMobile", "updateBalance: " + balance);
        ITelMobileDialerGUI.balance = balance;
        updateBalanceTitle(balance);

    }

    private void updateDisplayInfo() {
        handler.post(displayInfoRunnable);
    }

    private void showNetworkAlert() {
        handler.post(showNetworkAlertRunnable);
    }

    /**
     * Stores the info text and sends the current static balance to the parent's title again.
     */
    public void updateInfo(String string) {
        info = string;
        updateBalanceTitle(balance);
    }

    public void updateDisplayStatus(String status) {
        updateDisplayStatus(status, false);
    }

    /**
     * With append, the new text is added to the previous status. A status that was never set is
     * null, and Java string concatenation writes it as "null".
     */
    public void updateDisplayStatus(String status, boolean append) {
        if (append)
            this.status = this.status + status;
        else
            this.status = status;
        handler.post(displayStatusRunnable);
    }

    public void updateOperatorName(String operatorName) {
        this.operatorName = operatorName;
        handler.post(operatorNameRunnable);
    }

    public void updateOperatorWebsite(String website) {
        operatorWebsite = website;
        handler.post(operatorWebsiteRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationState.activityResumed();
        if (enteredWiFiSettings) {
            restartSipProvider();
            enteredWiFiSettings = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Handles taps on the dialpad by view id. Digit buttons pass their own digit as the tone
     * index, star passes 10 and hash passes 11, the same indices onKeyDown uses. The call button
     * logs a number-entered event before makeCall reads the current number.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_0:
                playTone(0);
                appendToNumber("0");
                break;
            case R.id.button_1:
                playTone(1);
                appendToNumber("1");
                break;
            case R.id.button_2:
                playTone(2);
                appendToNumber("2");
                break;
            case R.id.button_3:
                playTone(3);
                appendToNumber("3");
                break;
            case R.id.button_4:
                playTone(4);
                appendToNumber("4");
                break;
            case R.id.button_5:
                playTone(5);
                appendToNumber("5");
                break;
            case R.id.button_6:
                playTone(6);
                appendToNumber("6");
                break;
            case R.id.button_7:
                playTone(7);
                appendToNumber("7");
                break;
            case R.id.button_8:
                playTone(8);
                appendToNumber("8");
                break;
            case R.id.button_9:
                playTone(9);
                appendToNumber("9");
                break;
            case R.id.button_star:
                playTone(10);
                appendToNumber("*");
                break;
            case R.id.button_hash:
                playTone(11);
                appendToNumber("#");
                break;
            case R.id.call:
                facebookEventNumberEntered();
                makeCall(getNumber());
                break;
            case R.id.contact:
                navigateToFavoriteContact();
                break;
            case R.id.delete:
                deleteNumber();
                break;
        }
        // After any tap, focus goes back to the number field so typing and the cursor stay there.
        numberView.requestFocus();
    }

    /**
     * Asks the parent to switch to its favourites view.
     */
    private void navigateToFavoriteContact() {
        ((RootActivity) getParent()).switchToFavorite();
    }

    private final class OperatorWebsiteRunnable implements Runnable {
        public void run() {
            operatorWebsiteView.setText(operatorWebsite);
        }
    }

    private final class OperatorNameRunnable implements Runnable {
        public void run() {
            operatorNameView.setText(operatorName);
        }
    }

    private final class DisplayStatusRunnable implements Runnable {
        public void run() {
            statusView.setText(status);
        }
    }

    /**
     * Shows the managed NETWORK_ALERT dialog. onCreateDialog builds it the first time and the
     * activity reuses it afterwards.
     */
    private final class ShowNetworkAlertRunnable implements Runnable {
        public void run() {
            showDialog(NETWORK_ALERT);
        }
    }

    private final class DisplayInfoRunnable implements Runnable {
        public void run() {

        }
    }

    /**
     * Clears the static balance, the info, the rate and duration texts, and the number. Clearing
     * the number fires the TextWatcher, whose empty branch clears rate and duration once more.
     */
    private final class ResetTextsRunnable implements Runnable {
        public void run() {
            balance = "";
            info = "";
            rateView.setText("");
            durationView.setText("");
            duration = new StringBuilder();
            numberView.setText("");
        }
    }

    /**
     * Inflates the main layout, binds the view fields and wires the listeners. It must run before
     * any broadcast or update touches those views.
     */
    private final class LayoutRunnable implements Runnable {


        public void run() {
            setContentView(R.layout.main);
            // Long presses on delete and on 0 go to onLongClick: delete clears the whole number
            // and 0 inserts "+".
            findViewById(R.id.delete).setOnLongClickListener(ITelMobileDialerGUI.this);
            findViewById(R.id.button_0).setOnLongClickListener(ITelMobileDialerGUI.this);
            Configuration config = getResources().getConfiguration();
            // hide the on-screen keypad when a hardware keyboard is present in landscape
            if (config.keyboard != Configuration.KEYBOARD_NOKEYS
                    && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.keypad).setVisibility(View.GONE);
            }
            callImageButton = findViewById(R.id.call);
            operatorNameView = (TextView) findViewById(R.id.operator);
            statusView = (DynamicTextView) findViewById(R.id.status);
            numberView = (NumberView) findViewById(R.id.number);
            // A long press on the number field opens a small popup with copy, paste and select-all
            // buttons, placed below the field's vertical centre.
            numberView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // A new popup is built on each long press, and tipWindow points to the newest
                    // one.
                    tipWindow = new PopupWindow(getApplicationContext());

                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.tooltip_layout, null);

                    tipWindow.setHeight(LayoutParams.WRAP_CONTENT);
                    tipWindow.setWidth(LayoutParams.WRAP_CONTENT);

                    tipWindow.setFocusable(true);
                    tipWindow.setContentView(layout);
                    tipWindow.setBackgroundDrawable(new BitmapDrawable());

                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    // The field's rectangle in screen coordinates, used as the anchor for placing
                    // the popup.
                    Rect anchorRect = new Rect(location[0], location[1], location[0]
                            + v.getWidth(), location[1] + v.getHeight());

                    // The popup content is measured before it is shown so its width can be used to
                    // centre it.
                    layout.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    int popupHeight = layout.getMeasuredHeight();
                    int popupWidth = layout.getMeasuredWidth();
                    // Centres the popup horizontally on the field and puts its top 20 px below the
                    // field's vertical centre. For example, a field at x=100, width 300, top 400,
                    // height 100 with a popup 120 wide gives xPos 250−60=190 and yPos
                    // 500−(50−20)=470.
                    int xPos = anchorRect.centerX() - popupWidth / 2;
                    int yPos = anchorRect.bottom - (anchorRect.height() / 2 - 20);
                    tipWindow.showAtLocation(v, Gravity.NO_GRAVITY, xPos, yPos);
                    copyBtn = (Button) layout.findViewById(R.id.copy_button);
                    copyBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Copies only when there is a non-empty selection; the copied text is
                            // the substring between the selection bounds.
                            int minChar = numberView.getSelectionStart();
                            int maxChar = numberView.getSelectionEnd();
                            if (maxChar != minChar) {
                                String copiedText = numberView.getText()
                                        .toString().substring(minChar, maxChar);
                                try {
                                    // Below API 11 the legacy text ClipboardManager is used; from
                                    // 11 on, a plain-text ClipData labelled "Copied Text" is set
                                    // as the primary clip.
                                    if (Build.VERSION.SDK_INT < 11) {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(copiedText);
                                    } else {
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        android.content.ClipData clip = android.content.ClipData
                                                .newPlainText("Copied Text",
                                                        copiedText);
                                        clipboard.setPrimaryClip(clip);
                                    }

                                    Toast.makeText(getApplicationContext(),
                                            R.string.text_copied_to_clipboard,
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The popup closes whether or not anything was copied.
                            tipWindow.dismiss();

                        }
                    });

                    pasteBtn = (Button) layout.findViewById(R.id.paste_button);
                    pasteBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // pasteText starts empty. Any exception while reading the clipboard is
                            // caught, and the paste logic below then runs with whatever text was
                            // read, possibly "".
                            String pasteText = "";
                            try {
                                if (Build.VERSION.SDK_INT < 11) {
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    pasteText = clipboard.getText().toString();
                                } else {
                                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                    // When there is no primary clip, the popup closes and the
                                    // number is left unchanged.
                                    if (!(clipboard.getPrimaryClip() == null)) {
                                        android.content.ClipData.Item item = clipboard
                                                .getPrimaryClip().getItemAt(0);
                                        pasteText = item.getText().toString();
                                    } else {
                                        tipWindow.dismiss();
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            int minChar = numberView.getSelectionStart();
                            int maxChar = numberView.getSelectionEnd();
                            int numberLength = numberView.getText().length();

                            // Taken when the whole text is selected, and also when the field is
                            // empty, because a 0..0 selection then equals the length 0. Non-digits
                            // are stripped from the pasted text, so "12-34 ab" replaces the number
                            // with "1234". A paste with no digits is refused with a toast.
                            if ((maxChar - minChar) == numberLength) {
                                String pasteNumber = pasteText.replaceAll("\\D", "");
                                if (pasteNumber.length() > 0) {
                                    numberView.setText(pasteNumber);
                                    numberView.setSelection(numberView.getText()
                                            .length());
                                    Toast.makeText(getApplicationContext(),
                                            R.string.text_pasted,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ITelMobileDialerGUI.this, "You can not paste text here", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Otherwise the pasted text replaces the selection, or is inserted
                                // at the cursor. The result is kept only if it is all digits. For
                                // example, "1299" with selection 1..3 and paste "5" becomes "159"
                                // with the cursor at 2. A number already holding "+", "*" or "#"
                                // never passes this check, so such pastes change nothing and show
                                // no toast.
                                CharSequence fullText = numberView.getText()
                                        .subSequence(0, numberLength);
                                StringBuilder finalText = new StringBuilder("");

                                finalText.append(fullText, 0, minChar);
                                finalText.append(pasteText);
                                finalText.append(fullText, maxChar, numberLength);
                                if (finalText.toString().matches("\\d+")) {
                                    numberView.setText(finalText);
                                    numberView
                                            .setSelection(minChar
                                                    + pasteText.length());
                                    Toast.makeText(getApplicationContext(),
                                            R.string.text_pasted,
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                            tipWindow.dismiss();

                        }
                    });

                    selectAllBtn = (Button) layout.findViewById(R.id.select_all_button);
                    selectAllBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Selects the whole number and leaves the popup open, so paste can
                            // follow and take the whole-text branch.
                            numberView.selectAll();
                        }
                    });

                    // Returning true consumes the long press, so the field's default long-press
                    // handling does not also run.
                    return true;
                }
            });
            // After each edit, an empty number clears the rate and duration. A number of 1 to 14
            // characters starts an HTTP rate request; at 15 or more, no request starts and the
            // last shown rate stays. Every keystroke starts its own request.
            numberView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable number) {

                    if (getNumber().length() == 0) {
                        rateView.setText("");
                        durationView.setText("");
                    } else {
                        String str = getNumber();
                        if (str.length() > 0 && str.length() < 15) {
                            getRateDurationByHTTPAPI(str);

                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
            // These views are bound after the watcher is attached but before the posted reset
            // runs, which is the first step that touches them.
            operatorWebsiteView = (DynamicTextView) findViewById(R.id.website);
            rateView = (TextView) findViewById(R.id.rate);
            durationView = (TextView) findViewById(R.id.duration);
            numberView.requestFocus();

            // resetTexts posts its runnable, so it runs after this layout runnable has finished
            // and every view field is bound.
            resetTexts();
            retailInit();
            updateOperatorNameAndWebsite();
            // The save-number area and the add-contact button both open the contact editor with
            // the current number filled in.
            findViewById(R.id.save_number_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addContact();
                }
            });

            findViewById(R.id.add_contact_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addContact();
                }
            });
        }
    }

    private void retailInit() {
    }

    public static final int START_SMS = 501;
    public static final int START_CALL = 500;
    public static final int START_IMS = 502;

    /**
     * Receives the local broadcasts; the local broadcast manager delivers them on the main thread.
     * Keys are checked in a fixed order and only the first one present is acted on, so a bundle
     * holding several keys triggers only one action.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey(ITelMobileDialerGUI.RESET_TEXT)) {
                    resetTexts();
                } else if (bundle.containsKey(ITelMobileDialerGUI.UPDATE_BALANCE)) {
                    Log.d("ItelMobile", "onReceive: " + bundle
                            .getString(ITelMobileDialerGUI.UPDATE_BALANCE));
                    updateBalance(bundle
                            .getString(ITelMobileDialerGUI.UPDATE_BALANCE));
                } else if (bundle.containsKey(ITelMobileDialerGUI.UPDATE_NUMBER)) {
                    setNumber(bundle
                            .getString(ITelMobileDialerGUI.UPDATE_NUMBER));
                } else if (bundle.containsKey(ITelMobileDialerGUI.UPDATE_INFO)) {
                    updateInfo(bundle
                            .getString(ITelMobileDialerGUI.UPDATE_INFO));
                } else if (bundle.containsKey(ITelMobileDialerGUI.UPDATE_OPERATOR_NAME)) {
                    updateOperatorName(bundle
                            .getString(ITelMobileDialerGUI.UPDATE_OPERATOR_NAME));
                } else if (bundle.containsKey(ITelMobileDialerGUI.UPDATE_OPERATOR_WEBSITE)) {
                    updateOperatorWebsite(bundle
                            .getString(ITelMobileDialerGUI.UPDATE_OPERATOR_WEBSITE));
                } else if (bundle.containsKey(ITelMobileDialerGUI.UPDATE_NUMBER)) {
                } else if (bundle.containsKey(ITelMobileDialerGUI.UPDATE_DISPLAY_STATUS)) {
                    updateDisplayStatus(bundle
                            .getString(ITelMobileDialerGUI.UPDATE_DISPLAY_STATUS));
                } else if (bundle.containsKey(ITelMobileDialerGUI.UPDATE_REGISTRATION_IMAGE)) {
                    updateRegistrationImage(bundle
                            .getBoolean(ITelMobileDialerGUI.UPDATE_REGISTRATION_IMAGE));
                } else if (bundle.containsKey(ITelMobileDialerGUI.ENABLE_CALL_BUTTON)) {
                    enableCallButtons(bundle
                            .getBoolean(ITelMobileDialerGUI.ENABLE_CALL_BUTTON));
                } else if (bundle.containsKey(ITelMobileDialerGUI.RATE_DURATION)) {
                    processRateDuration(bundle
                            .getString(ITelMobileDialerGUI.RATE_DURATION));
                } else if (bundle.containsKey("startcall")) {
                    String number = bundle
                            .getString("startcall");
                    makeCall(number);
                } else if (bundle.containsKey(ACCOUNT_BLOCKED_ALERT)) {
                    alertNumberBlock(getString(R.string.account_blocked));
                }
            }
        }
    };

    /**
     * Hands the start-registration request to the parent activity.
     */
    public void sendStartRegistrationMessage() {
        ((RootActivity) getParent()).sendStartRegistrationMessage();
    }

    /**
     * Builds a dialog with a numeric input. OK stores the text as "op_code" with commit, which
     * writes synchronously, so the code is saved before the SIP provider restarts. Cancelling the
     * dialog exits the app.
     */
    public Dialog createOperatorDialogue(int title, int hint) {
        AlertDialog.Builder operatorAlert = new AlertDialog.Builder(this);
        operatorAlert.setIcon(R.drawable.icon).setTitle(title);
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(hint);
        operatorAlert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        operatorCode = editText.getText().toString();
                        preferences.edit().putString("op_code", operatorCode).commit();
                        restartSipProvider();
                    }
                });
        operatorAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                exit();
            }
        });
        AlertDialog dialog = operatorAlert.create();
        // Puts the edit field into the dialog with 10 px of spacing on each side.
        dialog.setView(editText, 10, 10, 10, 10);
        return dialog;
    }

    /**
     * Builds managed dialogs by id. The activity caches each one until removeDialog is called, and
     * ids not handled here return null. In the EXIT dialog the positive button is labelled "no"
     * and does nothing, while the negative "yes" button exits.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case EXIT:
                return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.no_button, null).setNegativeButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        exit();
                    }
                }).create();
            case NETWORK_ALERT:
                // The network alert cannot be dismissed with Back. Connect opens Wi-Fi settings
                // and sets the flag that makes onResume restart the SIP provider; Exit closes the
                // app.
                return new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.no_network_alert).setTitle(R.string.no_network_title).setCancelable(false).setPositiveButton(R.string.connect_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                        enteredWiFiSettings = true;
                    }

                }).setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        exit();
                    }

                }).create();
            case OPERATOR_CODE:
                return createOperatorDialogue(R.string.operator_code, R.string.operator_code_hint);
            case ASK_CALL_OPTION:
                // Both buttons send the number in the field when they are tapped, with route code
                // 13 for the VoIP button and 14 for the callthrough button.
                return new AlertDialog.Builder(this).setTitle(R.string.call_routing_title).setIcon(R.drawable.icon).setMessage(R.string.call_routing_message).setPositiveButton(R.string.call_routing_voip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendMakeCallMessage(getNumber(), 13);
                    }
                }).setNegativeButton(R.string.call_routing_callthrough, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendMakeCallMessage(getNumber(), 14);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dismissDialog(ASK_CALL_OPTION);
                    }
                }).create();
            case SELECT_NUMBER:
                // the first entry of the list is the contact name, the rest are its numbers
                final String title = phoneList.remove(0);
                // Removing the name shifts the list, so the item index "which" points straight at
                // the chosen number, which is set with all non-digits stripped.
                return new AlertDialog.Builder(this).setTitle(title).setIcon(R.drawable.icon).setItems(phoneList.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearNumber();
                        setNumber(phoneList.get(which).replaceAll("\\D", ""));
                    }
                }).create();
            case EMPTY_CREDENTIAL:
                // Yes opens Options with request code PREF, so cancelling out of it comes back to
                // the credential check in onActivityResult. No or cancel finishes the activity.
                return new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title).setIcon(R.drawable.icon).setMessage(R.string.empty_credential_alert).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        startActivityForResult(new Intent(ITelMobileDialerGUI.this, Options.class), PREF);
                    }
                }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).create();
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final KeyCharacterMap keyCharMap = KeyCharacterMap
                .load(event.getDeviceId());
        final char c = keyCharMap.getNumber(keyCode);
        if (c >= '0' && c <= '9') {
            playTone(c - '0');
            appendToNumber(Character.toString(c));
        } else if (c == '*') {
            playTone(10);
            appendToNumber(Character.toString(c));
        } else if (c == '#') {
            playTone(11);
            appendToNumber(Character.toString(c));
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteNumber();
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            makeCall(getNumber());
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            sendEndCallMessage();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (((RootActivity) getParent()).removeGlobalFragmentIfActive()) {
                return true;
            }
            if (((RootActivity) getParent()).removeNavDrawerIfOpened()) {
                return true;
            }

            if (removeFavouriteFragmentIFActive()) {
                return true;
            }

            alertMaterialExit();
            return true;
        } else {
            return false;
        }
        // Every branch handled above consumes the key.
        return true;
    }


    /**
     * Builds an unmanaged exit confirmation, with the material alert theme from Lollipop on, so
     * each Back press that reaches it shows a new dialog. Yes exits and No only closes the dialog.
     */
    private void alertMaterialExit() {

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        else
            alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);


        alertDialogBuilder.setTitle(R.string.exit_title).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation)
                .setNegativeButton(R.string.no_button, null)
                .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        exit();
                    }
                }).show();
    }

    /**
     * Removes the favourites fragment if one is attached under its tag and reports whether it did.
     * The commit runs asynchronously, after this method returns.
     */
    public boolean removeFavouriteFragmentIFActive() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FAVOURITE_FRAGMENT_TAG);

        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            return true;
        }

        return false;
    }


    /**
     * Asks the parent to exit first, then finishes this child activity.
     */
    private void exit() {
        ((RootActivity) getParent()).exit();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SIGNUP:
                    exit();
                    break;
                case PICK_CONTACT:
                    phoneList = ContactWrapper.getInstance().getNameAndPhoneList(this, intent.getData());
                    // The list size chooses the path. Fewer than 2 means no number was found.
                    // Exactly 2 is a name plus one number, which is set directly without its
                    // non-digits. More than 2 opens a chooser.
                    int size = phoneList.size();
                    if (size < 2) {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                    } else if (size == 2) {
                        setNumber(phoneList.get(1).replaceAll("\\D", ""));
                    } else {
                        // Dropping the cached dialog first makes onCreateDialog build
                        // SELECT_NUMBER again from the new list.
                        removeDialog(SELECT_NUMBER);
                        showDialog(SELECT_NUMBER);
                    }
                    break;
                case CALL_LOGS:
                    // The call-log result's "number" extra replaces the number; if the extra is
                    // absent, the number is left unchanged.
                    Object number = intent.getExtras().get("number");
                    if (number != null)
                        setNumber(number.toString());
                    break;
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == PREF) {
            String username = preferences.getString("username", "");
            String password = preferences.getString("password", "");
            if (username.length() == 0 || password.length() == 0) {
                showDialog(EMPTY_CREDENTIAL);
            }
        }
    }

    /**
     * Above API 7 this opens the insert-or-edit contact screen with the number as the phone extra;
     * older levels use the legacy People insert with a "number" extra.
     */
    private void addContact() {
        if (android.os.Build.VERSION.SDK_INT > 7) {
            Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            i.setType("vnd.android.cursor.item/contact");
            i.putExtra(ContactsContract.Intents.Insert.PHONE, getNumber());
            startActivity(i);
        } else {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setData(Contacts.People.CONTENT_URI);
            intent.putExtra("number", getNumber());
            startActivity(intent);
        }
    }

    /**
     * Connect and read timeouts of 20 000 ms, 20 seconds each, for the rate request.
     */
    public static final int CONNECTION_TIMEOUT_IN_MILLS = 20000;
    public static final int READ_TIMEOUT_IN_MILLS = 20000;


    /**
     * Hands the rate lookup for a dialled number to the parent activity.
     */
    private void getRateDuration(String dialedNumber) {
        RootActivity rootActivity = (RootActivity) getParent();
        rootActivity.getRateDuration(dialedNumber);
    }

    /**
     * Fetches the rate text from the checkRate URL on a pool thread and passes it to
     * processRateAPIResponse on the main thread.
     */
    class RequestCallRateTask extends android.os.AsyncTask<String, String, String> {
        public RequestCallRateTask() {
            super();
        }

        @Override
        protected String doInBackground(String... uri) {

            String responseString = "";
            StringBuilder responseBuilder = new StringBuilder(responseString);
            try {
                String uriString = uri[0];
                URL url = new URL(uriString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(CONNECTION_TIMEOUT_IN_MILLS);
                conn.setReadTimeout(READ_TIMEOUT_IN_MILLS);
                conn.setDoInput(true);
                conn.setDoOutput(true);

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    String currentLine;
                    while ((currentLine = bufferedReader.readLine()) != null) {
                        responseBuilder.append(currentLine);
                    }
                    bufferedReader.close();
                } else {
                    Log.d("rate-test", "status code not 200 " + responseCode);
                }
            } catch (IOException e) {
            }
            responseString = responseBuilder.toString();
            return responseString.trim();
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result == null || result.contains("Not Found")) {
                return;
            }

            processRateAPIResponse(result);

        }
    }

    /**
     * Builds the checkRate query from the billing URL, the stored username and the dialled number,
     * then starts the request. Without a billing URL it returns and starts nothing. The billing
     * URL is joined directly to "api/checkRate.jsp", so it must end with a slash for the path to
     * fall under it.
     */
    private void getRateDurationByHTTPAPI(String dialedNumber) {
        Log.i("rate-test", "getRateDurationByHTTPAPI ++ " + System.currentTimeMillis());

        boolean callRateURLConstructed = true;
        String callRateURL = "";

        try {
            if (SIPProvider.getStunInfo().billingUrl == null || SIPProvider.getStunInfo().billingUrl.isEmpty()) {
                Log.i("rate-test", "callRateURL NOT Constructed Return");

                return;
            }

            // Both query values are URL-encoded as UTF-8, so, for example, a space in the username
            // is sent as "+".
            callRateURL = SIPProvider.getStunInfo().billingUrl.toString() + "api/checkRate.jsp?username="
                    + URLEncoder.encode(preferences.getString("username", ""), "UTF-8")
                    + "&dialedNumber=" + URLEncoder.encode(dialedNumber, "UTF-8");

            Log.i("rate-test", "callRateURL = " + callRateURL);


        } catch (UnsupportedEncodingException e) {
            // If encoding fails, or an IllegalArgumentException is raised, the flag is cleared and
            // no request is made.
            callRateURLConstructed = false;
        } catch (IllegalArgumentException e) {
            callRateURLConstructed = false;
        }

        if (callRateURLConstructed) {
            new RequestCallRateTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, callRateURL);
        }

        Log.i("rate-test", "getRateDurationByHTTPAPI -- " + System.currentTimeMillis());
    }

    /**
     * Needs a known balance and keeps only the text before the first "<br/>". It first shows the
     * rate with the current currency. It then parses the rate: a rate of 0 gives "Unlimited", and
     * otherwise the talk time is the balance divided by the rate, rounded to two decimals. For
     * example, balance "10" at rate "0.3" gives 33.333… → 3333 → "33.33 min".
     */
    protected void processRateAPIResponse(String rateString) {
        Log.i("rate-test", "processRateAPIResponse ++" + System.currentTimeMillis());

        if (SIPProvider.currentBalance == null)
            return;

        rateString = rateString.split("<br/>")[0];

        Log.i("rate-test", "rateString " + rateString);

        rateView.setText(getString(R.string.rate) + " " + rateString + " "
                + SIPProvider.currentCurrency + "/min");

        try {

            float rate = 0;
            rate = Float.parseFloat(rateString);
            String duration = "";
            if (rate == 0) {
                duration = "Unlimited";
            } else {
                // If the balance cannot be parsed, duration stays "" and the view shows "Talk
                // Time: " with nothing after it.
                try {
                    rate = Float.parseFloat(SIPProvider.currentBalance);
                    duration = Float.toString(Math
                            .round((rate / Float.parseFloat(rateString)) * 100f) / 100f)
                            + " min";
                } catch (NumberFormatException nfe) {

                } catch (Exception e) {

                }
            }

            // Once parsing succeeds, the earlier rate text is replaced with the "Rate/Min: $" form
            // when a number is present; if the number was cleared meanwhile, both views are
            // cleared. If the rate cannot be parsed, the outer catch leaves the first rate text
            // and the old duration in place.
            if (numberView.getText().length() > 0) {

                rateView.setText("Rate/Min: $" + rateString);
                durationView.setText("Talk Time: " + duration);

            } else {

                rateView.setText("");
                durationView.setText("");
            }
        } catch (Exception e) {

        }

        Log.i("rate-test", "processRateAPIResponse --" + System.currentTimeMillis());
    }

    /**
     * Handles a rate that arrives by broadcast. It returns when the balance or the rate is
     * missing, and clears both views when the rate equals the "undefined" string.
     */
    public void processRateDuration(final String rate) {
        if (SIPProvider.currentBalance == null || rate == null)
            return;
        if (rate.equalsIgnoreCase(getString(R.string.undefined))) {
            rateView.setText("");
            durationView.setText("");
            return;
        }
        float f = 0;
        try {
            f = Float.parseFloat(SIPProvider.currentBalance) / Float.parseFloat(rate);
        } catch (NumberFormatException e) {
        }
        // Each result is rounded to two decimals. Balance "5" at rate "0.12" gives 41.666… →
        // 4166.67 → 4167 → "41.67". An unparsable balance or rate leaves f at 0 and gives "0.0". A
        // rate of "0" (Infinity, or NaN at a zero balance) is shown as "Unlimited", as the HTTP path does.
        final String duration = Float.isInfinite(f) || Float.isNaN(f) ? "Unlimited" : Float.toString(Math.round(f * 100) / 100f) + " min";
        // Views are updated only while a number is present, and the update is posted to the
        // handler.
        if (numberView.getText().length() != 0) {
            handler.post(new Runnable() {
                public void run() {
                    rateView.setText(getString(R.string.rate) + " " + rate + " " + SIPProvider.currentCurrency + "/min");
                    durationView.setText("Talk Time: " + duration);
                }
            });
        }
    }

    /**
     * Numbers over 22 characters place no call; the too-long message goes through updateInfo. A
     * non-empty number of allowed length is saved as "last_dialed_number" with commit and sent to
     * the parent with route code 1.
     */
    private void makeCall(String dialString) {
        int MAX_ALLOWED_LENGTH_WITH_COUNTRY_CODE = 22;
        if (dialString.length() > MAX_ALLOWED_LENGTH_WITH_COUNTRY_CODE) {
            ITelMobileDialerGUI.this.updateInfo(getString(R.string.dialed_number_too_long));
        } else if (dialString.length() == 0) {
            // an empty dial redisplays the last dialed number without its international prefix
            final String lastNumber = preferences.getString("last_dialed_number", "");
            if (lastNumber.length() != 0) {
                String number = lastNumber;
                // For example, "0114412" or "004412" both come back as "4412"; any other prefix is
                // kept as it is.
                if (number.startsWith("011"))
                    number = number.substring(3);
                else if (number.startsWith("00"))
                    number = number.substring(2);
                setNumber(number);
            }
        } else {
            preferences.edit().putString("last_dialed_number", dialString).commit();
            sendMakeCallMessage(dialString, 1);
        }
    }


    /**
     * Logs a "Number Entered" app event with the stored username and the current number as
     * parameters.
     */
    private void facebookEventNumberEntered() {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("userName", preferences.getString("username", ""));
        params.putString("dialedNumber", getNumber());
        logger.logEvent("Number Entered", params);
    }

    /**
     * Hands the number and route code to the parent. Route 1 comes from makeCall, and 13 or 14
     * come from the call-option dialog.
     */
    private void sendMakeCallMessage(String dialString, int callingRoute) {
        ((RootActivity) getParent()).sendMakeCallMessage(dialString, callingRoute);
    }

    /**
     * Hands the end-call request to the parent.
     */
    public void sendEndCallMessage() {
        ((RootActivity) getParent()).sendEndCallMessage();
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                clearNumber();
                break;
            case R.id.button_0:
                appendToNumber("+");
                break;
        }
        return true;
    }

    /**
     * Both digit edits go to NumberView while holding the same activity lock as getNumber and
     * setNumber.
     */
    private synchronized void deleteNumber() {
        numberView.deleteDigit();
    }

    private synchronized void appendToNumber(String content) {
        numberView.insertDigit(content);

    }

    /**
     * Shows a simple message that cannot be cancelled. While one alert is up, alert and
     * alertNumberBlock ignore further calls, and the shared flag clears only when OK is pressed.
     */
    private void alert(String msg) {
        if (isAlertOn)
            return;

        isAlertOn = true;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg).setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            isAlertOn = false;
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shared between alert and alertNumberBlock, so only one of their dialogs can be open at a
     * time.
     */
    private boolean isAlertOn = false;

    /**
     * Same gate as alert, but OK also opens the support chat before the flag is cleared.
     */
    private void alertNumberBlock(String msg) {
        if (isAlertOn)
            return;

        isAlertOn = true;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg).setCancelable(false)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            openWhatsAppSupport();
                            isAlertOn = false;
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the fixed support chat link with an ACTION_VIEW intent, handled by whichever app
     * resolves that link.
     */
    private void openWhatsAppSupport() {
        String url = "https://api.whatsapp.com/send?phone=15550100123";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Holds the requested enabled state until the handler runs it. Since one instance is reused,
     * the state set last before the run is the one applied.
     */
    private final class CallButtonsRunnable implements Runnable {
        private boolean enabled;

        private void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void run() {
            callImageButton.setEnabled(enabled);
        }
    }

    /**
     * Stores the state first, then posts, so the runnable applies the new value on the main
     * thread.
     */
    public void enableCallButtons(boolean enabled) {
        callButtonsRunnable.setEnabled(enabled);
        handler.post(callButtonsRunnable);
    }

    /**
     * Hands the registration indicator state to the parent.
     */
    public void updateRegistrationImage(boolean enabled) {
        ((RootActivity) getParent()).setRegistrationButton(enabled);
    }

    /**
     * Shows the balance through the parent's title. It is reached from updateBalance and
     * updateInfo.
     */
    public void updateBalanceTitle(String balance) {
        ((RootActivity) getParent()).setBalance(balance);
    }
}
