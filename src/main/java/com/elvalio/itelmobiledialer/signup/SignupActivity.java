/*
 * Runs phone-number sign-up in two screen states: number entry, then code entry. The user picks a
 * country and number and confirms. The activity then starts Firebase phone verification through
 * mCallbacks, and onCodeSent stores mVerificationId and switches to the code screen. A code can
 * arrive by typing, through the SMS Retriever listener, or through a raw SMS_RECEIVED broadcast.
 * Each path saves it as TEMP_PIN in the shared preferences and posts OnActivateRunnable, which
 * signs in with mVerificationId. A successful sign-in fetches an ID token and hands it to
 * FirebaseVerifyAsyncTask, whose onVerifySuccess callback stores the password, asks the dialer to
 * restart its SIP provider and finishes.
 */
package com.elvalio.itelmobiledialer.signup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;
import com.elvalio.itelmobiledialer.dialer.SignupFanyTelActivity;
import com.elvalio.itelmobiledialer.firebase.FirebaseVerifyAsyncTask;
import com.elvalio.itelmobiledialer.firebase.OnFirebaseVerifyListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ApplicationState;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryInfoProvider;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnFirebaseVerifyListener so that FirebaseVerifyAsyncTask, started from
 * getUserIdToken, can report its result back into onVerifySuccess or onVerifyFailed on this
 * activity.
 */
public class SignupActivity extends BaseActivity implements OnFirebaseVerifyListener {
    /**
     * These ids are passed to showDialog and removeDialog, and onCreateDialog switches on them to
     * build the matching AlertDialog.
     */
    private static final int CONFIRM_SMS_SEND = 5;
    private static final int CONFIRM_SIGNUP = 4;
    private static final int EXIT = 3;

    private static final int PICK_COUNTRY_CODE = 100;
    /**
     * Request code that onActivityResult compares against before it reads a picked country from
     * the result intent.
     */
    private int SIGN_UP_ACTIVITY_COUNTRY_SELECTION_REQUEST = 110;

    /**
     * Shown by onVoice; its dialog sends a voice-call request to the dialer.
     */
    private static final int DIALOG_PIN = 1;
    private static final int DIALOG_EMPTY = 2;

    /**
     * The single progress dialog. showProgressDialog reuses it while it is showing, and
     * hideProgressDialog sets it back to null, so at most one exists at a time.
     */
    private ProgressDialog pD;
    private SharedPreferences pref;
    /**
     * Built in onSignUp as "+", then the picker's country code, then the typed digits. It is used
     * for display, for the saved username and as the number Firebase verifies.
     */
    private String number;
    private Button signupButton;
    private Button signupButton2;
    private Button resendButton;
    private Button noSmsButton;
    private EditText numberField;
    private EditText passwordField;
    private TextView tv1;
    private TextView tv2;
    private TextView tvCounter;
    private TextView tvResendCode;
    private TextView tvHelp;
    private TextView phoneNumberDisplay;
    private TextView pageTitle;
    private CountryCodePicker ccp;
    private Drawable downArrow;
    private String countryCode;
    /**
     * Set true by detectCountry whenever the SIM reports a non-empty ISO country code, even when
     * that code has no Country entry.
     */
    private boolean autoDetected;
    Country country;
    ArrayList<String> lineNumbers;
    /**
     * Set true when a code is submitted in OnActivateRunnable, and cleared when the dialer
     * broadcasts a failed or unsuccessful result.
     */
    boolean sendPinVerification;
    private boolean flag = false;
    /**
     * Volatile because it is written from the broadcast receiver and from onResend. It is set on
     * an sms_ack broadcast and cleared when the user returns to number entry.
     */
    private volatile boolean smsAckReceived = false;

    private String countryISOCode = null;
    private static final String TAG = "SignupActivity";

    private FirebaseAuth mAuth;

    /**
     * Holds null until onCodeSent stores the id, and OnActivateRunnable needs it to build a
     * credential, so a code can only be checked after Firebase has reported the SMS as sent.
     */
    private String mVerificationId;

    /**
     * Saved in onCodeSent; resendVerificationCode takes a token of this type to force a new SMS
     * for the same number.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";

    /**
     * Set true once a verification request is issued and cleared by the completed and failed
     * callbacks. It is carried across recreation through onSaveInstanceState and
     * onRestoreInstanceState.
     */
    private boolean mVerificationInProgress = false;

    /**
     * Bound to the main looper, so runnables posted from onResendOTP run on the UI thread.
     */
    Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the views, registers the receivers, fills in country and number, and only then
        // builds mCallbacks. The callbacks exist before any button can start a verification.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup_main);

        // Created here rather than at field declaration because getMainLooper needs the activity
        // context.
        mHandler = new Handler(getMainLooper());
        signupButton = (Button) findViewById(R.id.signup);
        signupButton2 = (Button) findViewById(R.id.signup2);
        // The verify button stays disabled until the code field has text; the TextWatcher below
        // toggles it.
        signupButton2.setEnabled(false);
        resendButton = (Button) findViewById(R.id.resend);
        noSmsButton = (Button) findViewById(R.id.nosms);
        tv1 = (TextView) findViewById(R.id.text1);
        // This view id comes from the country-picker library's R class, not the app's.
        tv2 = (TextView) findViewById(com.hbb20.R.id.text2);
        phoneNumberDisplay = (TextView) findViewById(R.id.phone_number_display);
        pageTitle = (TextView) findViewById(R.id.page_title);
        tvCounter = (TextView) findViewById(R.id.tvCounter);
        tvResendCode = (TextView) findViewById(R.id.tvResendCode);
        tvHelp = (TextView) findViewById(R.id.tvHelp);

        ccp = (CountryCodePicker) findViewById(R.id.text_country_code);

        numberField = (EditText) findViewById(R.id.numberfield);
        passwordField = (EditText) findViewById(R.id.passfield);
        passwordField.addTextChangedListener(new TextWatcher() {

            // Checks the whole field after every edit, so clearing it, as showResendButtonBar
            // does, disables the button again.
            public void afterTextChanged(Editable s) {
                if(passwordField.getText().toString().length() > 0)
                    signupButton2.setEnabled(true);
                else
                    signupButton2.setEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        // The MobileDialer preferences hold username, phone, TEMP_PIN and password across the
        // steps of this flow; mode 0 keeps the file private to the app.
        pref = getSharedPreferences("MobileDialer", 0);

        // One receiver object is registered twice: through LocalBroadcastManager for the dialer's
        // sign-up intents and with the system for incoming SMS. onReceive tells the two apart by
        // action, and onDestroy unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        registerReceiver(mMessageReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        // The drawable gets fixed 30×30 pixel bounds so it can be drawn without intrinsic sizing.
        downArrow = getResources().getDrawable(R.drawable.arrow_down);
        downArrow.setBounds(0, 0, 30, 30);

        // Runs first so that country is set before setInitialInfo and handleCountryCodePicker read
        // it.
        detectCountry();

        // Starts from an empty list, so if detectLineNumbers throws, lineNumbers stays empty
        // rather than holding what detectCountry loaded.
        lineNumbers = new ArrayList<String>();
        detectLineNumbers();
        // Starts the SMS Retriever and attaches the OTP listener early, so a code that arrives at
        // any point while the activity lives is picked up.
        startSmsRetriever();
        check();

        // Puts the screen into the number-entry state before the number field is prefilled.
        showSignUpButtonBar();

        setInitialInfo();
        handleCountryCodePicker();

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns to SignupFanyTelActivity and finishes this screen, the same as the
                // hardware back key in onKeyDown.
                startActivity(new Intent(SignupActivity.this, SignupFanyTelActivity.class));
                SignupActivity.this.finish();
            }
        });

        findViewById(R.id.phone_number_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit control next to the displayed number reuses onResend, which clears the
                // field and returns to number entry.
                onResend(v);
            }
        });

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Initialize phone auth callbacks
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                Log.d(TAG, "onVerificationCompleted:" + credential);
                // Clears the in-progress flag before signing in so a saved instance state does not
                // report a pending verification.
                mVerificationInProgress = false;
                Toast.makeText(getApplicationContext(), "status: verification succeeded", Toast.LENGTH_LONG).show();

                // An auto-verified credential goes straight to sign-in without passing through
                // TEMP_PIN or OnActivateRunnable.
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.w(TAG, "onVerificationFailed", e);
                mVerificationInProgress = false;

                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    Toast.makeText(getApplicationContext(), "Invalid phone number.", Toast.LENGTH_LONG).show();
                    // hideProgressDialog sets pD to null, so the unconditional call below becomes
                    // a no-op on this branch.
                    hideProgressDialog();
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // The SMS quota for the project has been exceeded
                    Toast.makeText(SignupActivity.this, "Quota exceeded.",
                            Toast.LENGTH_SHORT).show();
                }
                hideProgressDialog();
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.d(TAG, "onCodeSent:" + verificationId);

                // Save verification ID and resending token so we can use them later
                mVerificationId = verificationId;
                // Both values are kept for later: the id lets OnActivateRunnable build a
                // credential, and the token lets a resend force a new SMS.
                mResendToken = token;

                // Update UI
                Toast.makeText(getApplicationContext(), "status: code sent", Toast.LENGTH_LONG).show();

                // Switches to code entry, removes the "waiting for SMS" progress dialog shown by
                // OnSignupRunnable, and starts the resend countdown.
                showResendButtonBar();
                hideProgressDialog();
                handleTimer();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("unused")
    private void detectLineNumbersOld() {
        // Reads the SIM country but keeps it only in countryCode; the shown code calls
        // detectLineNumbers instead of this method.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        countryCode = tm.getSimCountryIso();
        lineNumbers = TelephonyInfo.getInstance(this).getNumbers();
    }

    private void detectLineNumbers() {
        // Any exception from TelephonyInfo is printed and ignored, and lineNumbers keeps its
        // previous value.
        try {
            lineNumbers = TelephonyInfo.getInstance(this).getNumbers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setInitialInfo() {
        // Maps the SIM ISO code to a Country, falling back to the Afghanistan entry, then sets the
        // picker and prefills the local part of the first line number.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        countryISOCode = tm.getSimCountryIso();

        country = CountryInfoProvider.countryIsoCodeToCountry.get(countryISOCode);
        if (country == null) {
            country = CountryInfoProvider.countryNameToCountry.get("Afghanistan");
        }

        if (country != null) {
            setSelectedCountry(country);

            if (lineNumbers != null) {
                // Takes the first detected line number, lets Util.translateNumber format it
                // against the country's dialing code, then drops as many leading characters as the
                // code has. For example, dialing code "44" with a result of "447700900000" leaves
                // "7700900000".
                String subscrB = lineNumbers.get(0);
                subscrB = Util.translateNumber(subscrB, Integer.parseInt(country.dialingCode));
                subscrB = subscrB.substring(country.dialingCode.length());
                numberField.setText(subscrB);
                // Places the cursor after the prefilled digits.
                numberField.setSelection(numberField.length());
            }
        }
    }

    @SuppressLint("NewApi")
    private void check() {
        int y = 0;
        Display dis = getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= 13) {
            Point p = new Point();
            dis.getSize(p);
            y = p.y;
        } else {
            y = dis.getHeight();
        }

        if (y < 480) {
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }
    }


    @Override
    protected void onDestroy() {
        // Both registrations from onCreate must be removed: one from LocalBroadcastManager and one
        // from the system.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    /**
     * Number-entry state. The counter label is reset to "30", and the resend and help links are
     * grayed and disabled until a later countdown re-enables them.
     */
    private void showSignUpButtonBar() {
        signupButton.setVisibility(View.VISIBLE);
        ccp.setVisibility(View.VISIBLE);
        signupButton2.setVisibility(View.INVISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
        noSmsButton.setVisibility(View.INVISIBLE);

        tvCounter.setVisibility(View.GONE);
        tvResendCode.setVisibility(View.GONE);
        tvHelp.setVisibility(View.GONE);

        tvResendCode.setTextColor(getResources().getColor(R.color.gray));
        tvHelp.setTextColor(getResources().getColor(R.color.gray));
        tvCounter.setText("30");
        tvResendCode.setEnabled(false);
        tvHelp.setEnabled(false);

        findViewById(R.id.phone_number_display_layout).setVisibility(View.GONE);
        findViewById(R.id.signup_button_bar).setVisibility(View.VISIBLE);

        findViewById(R.id.phone_input_layout).setVisibility(View.VISIBLE);
        numberField.setVisibility(View.VISIBLE);
        findViewById(R.id.liner).setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.GONE);
        tv1.setText(R.string.signup_text_1);
        tv2.setText(R.string.signup_info_1);
        pageTitle.setText(R.string.signup_page_title);
    }

    /**
     * Code-entry state. It empties and focuses the code field, so a new code always starts from
     * blank and the verify button is disabled again.
     */
    private void showResendButtonBar(){
        signupButton.setVisibility(View.INVISIBLE);
        this.ccp.setVisibility(View.GONE);
        signupButton2.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.GONE);

        tvCounter.setVisibility(View.VISIBLE);
        tvResendCode.setVisibility(View.VISIBLE);
        tvHelp.setVisibility(View.VISIBLE);

        findViewById(R.id.phone_number_display_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.signup_button_bar).setVisibility(View.GONE);
        findViewById(R.id.phone_input_layout).setVisibility(View.GONE);
        numberField.setVisibility(View.GONE);
        findViewById(R.id.liner).setVisibility(View.GONE);
        passwordField.setVisibility(View.VISIBLE);
        passwordField.setText("");
        passwordField.requestFocus();
        tv1.setText(R.string.signup_text_2);
        tv2.setText("");
        pageTitle.setText(R.string.signup_verification_title);
    }

    /**
     * Builds number from the picker code and the field, dropping one leading zero. For example,
     * code "880" with "01712345678" or with "1712345678" both give "+8801712345678".
     */
    public void onSignUp(View v) {
        showSignUpButtonBar();

        if (numberField.getText().toString().startsWith("0")) {
            number = "+" + this.ccp.getSelectedCountryCode() + this.numberField.getText().toString().substring(1);
        } else {
            number = "+" + this.ccp.getSelectedCountryCode() + this.numberField.getText().toString();
        }

        phoneNumberDisplay.setText(number);


        // An invalid number only warns: the dialog's continue button still opens CONFIRM_SIGNUP,
        // so the user can go ahead anyway.
        if (!Util.isValidNumber(number, this.ccp.getSelectedCountryCode())) {
            confirmationAlertDialog(getString(R.string.entered_number_not_valid), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removing before showing makes onCreateDialog rebuild the dialog, so its text
                    // carries the current number instead of the cached one.
                    removeDialog(CONFIRM_SIGNUP);
                    showDialog(CONFIRM_SIGNUP);
                }
            });
        } else {
            // The empty-field check is reached only after Util.isValidNumber has accepted the
            // built number.
            if (numberField.getText().length() == 0) {
                Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
            } else if (!ApplicationState.getInitializationState()) {
                Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
            } else if (SIPProvider.sendSMSFromPhone) {
                removeDialog(CONFIRM_SMS_SEND);
                showDialog(CONFIRM_SMS_SEND);
            } else {
                removeDialog(CONFIRM_SIGNUP);
                showDialog(CONFIRM_SIGNUP);
            }
        }
    }

    public void onResend(View v) {
        //Update UI
        smsAckReceived = false;
        // Clears the number and the SMS acknowledgement so the next onSignUp starts fresh.
        numberField.setText("");
        showSignUpButtonBar();
    }

    public void onVoice(View v) {
        removeDialog(DIALOG_PIN);
        showDialog(DIALOG_PIN);
    }

    public void onActivate(View v) {
        // Commits the typed code as TEMP_PIN before posting OnActivateRunnable, which reads it
        // back from the preferences.
        if (passwordField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
        } else {
            pref.edit().putString("TEMP_PIN", passwordField.getText().toString()).commit();
            new Handler().post(new OnActivateRunnable());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case CONFIRM_SMS_SEND:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button).setMessage(R.string.signup_message_want_to_send_sms).setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Posting defers sendSMSMessage to a later pass of the main loop,
                                // after this click has been handled.
                                new Handler().post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sendSMSMessage();
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        numberField.setText("");
                        dismissDialog(CONFIRM_SMS_SEND);
                    }
                }).create();
                break;
            case CONFIRM_SIGNUP:
                // The message is formatted with the picker library's app_name string and the
                // current number when the dialog is built.
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(com.hbb20.R.string.app_name), number)).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Confirming starts Firebase verification through OnSignupRunnable.
                        new Handler().post(new OnSignupRunnable());
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        numberField.setText("");
                        dismissDialog(CONFIRM_SIGNUP);
                    }
                }).create();
                break;
            case EXIT:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
                        exit();
                    }
                }).setNegativeButton(R.string.no_button, null).create();
                break;
            case DIALOG_PIN:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), number, getString(com.hbb20.R.string.app_name))).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Asks the dialer, through a local broadcast, to deliver the PIN by voice
                        // call.
                        sendIntentMessageToDialer("requesttype", "voicecall");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        numberField.setText("");
                    }
                }).create();
                break;
            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    private void sendSMSMessage() {
        // Sends "IMEI:" plus the device IMEI to a fixed number. Only if the send does not throw
        // does it start Firebase verification; any exception shows a retry toast instead.
        String msg = "IMEI:" + Util.getIMEI(this);
        try {
            SmsManager smgr = SmsManager.getDefault();
            smgr.sendTextMessage("01700000000", null, msg, null, null);
            Toast.makeText(getApplicationContext(), R.string.sms_sent,
                    Toast.LENGTH_LONG).show();
            new Handler().post(new OnSignupRunnable());

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Shared by the confirm dialog, the SMS path and onResendOTP. It saves the username as the
     * digits of number, so "+8801712345678" becomes "8801712345678", shows a progress dialog and
     * requests a code.
     */
    private class OnSignupRunnable implements Runnable {
        public void run() {

            // Commits the username before verification starts, so onVerifySuccess can later log it
            // from the preferences.
            pref.edit().putString("username", number.replaceAll("\\D", "")).putString("phone", getString(R.string.unknown_callerid)).commit();

            showProgressDialog(getString(R.string.waiting_for_sms));

            Log.i("SignupActivity", "startPhoneNumberVerification with number = "+number);
            // This always issues a fresh request without mResendToken, including when the user
            // taps resend.
            startPhoneNumberVerification(number);

        }
    }

    /**
     * Starts the Play services SMS Retriever and registers an OtpReceivedListener with
     * SignUpSMSBroadcastReceiver. A received OTP follows the same TEMP_PIN and OnActivateRunnable
     * path as a typed code.
     */
    private void startSmsRetriever() {
        // Starts SmsRetriever, which waits for one matching SMS message. The matching
        // SMS message will be sent via a Broadcast Intent with
        // action SmsRetriever#SMS_RETRIEVED_ACTION.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        // Listen for success/failure of the start Task. If in a background thread, this
        // can be made blocking using Tasks.await(task, [timeout]);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
                Log.i("Signup", "SMS Receiver started sucessfully");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failed to start retriever, inspect Exception for more details
                Log.i("Signup", "SMS Receiver starting failed");
            }
        });

        SignUpSMSBroadcastReceiver.attachListener(new OtpReceivedListener() {
            @Override
            public void onOtpReceived(String otp) {

                Toast.makeText(SignupActivity.this, "Your OTP is : " + otp, Toast.LENGTH_LONG).show();

                // The OTP is committed before the runnable is posted, because OnActivateRunnable
                // reads it back from the preferences.
                pref.edit().putString("TEMP_PIN", otp).commit();
                new Handler().post(new OnActivateRunnable());
                // Runs before the posted runnable, so the waiting dialog closes and
                // OnActivateRunnable then opens a new one for the sign-in step.
                hideProgressDialog();
            }

            @Override
            public void onFailed() {
                Toast.makeText(SignupActivity.this, "otp retrieve failed ", Toast.LENGTH_LONG).show();
            }
        });
    }

    @SuppressWarnings("unused")
    private class OnActivateRunnable implements Runnable {


        public void run() {
            // Marks a PIN as submitted. The dialer's failed or unsuccessful broadcasts clear this
            // flag.
            sendPinVerification = true;
            Log.d("Signup", "OnActivateRunnable");

            showProgressDialog(getString(R.string.singup_in_progress));
            // Pairs the stored TEMP_PIN with mVerificationId from onCodeSent and signs in with the
            // resulting credential.
            verifyPhoneNumberWithCode(mVerificationId, pref.getString("TEMP_PIN", ""));
        }
    }

    private void sendIntentMessageToDialer(String key, String value) {
        // Sends one key and value to the dialer through LocalBroadcastManager on the
        // dialerguiintent action.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system SMS branch parses only the first PDU, so message holds just the first
            // part of a multi-part SMS.
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    SmsMessage[] msgs = null;

                    Object[] PDUs = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[PDUs.length];
                    msgs[0] = SmsMessage.createFromPdu((byte[]) PDUs[0]);
                    String message = msgs[0].getMessageBody();
                    String origin = msgs[0].getOriginatingAddress();
                    // Only an SMS whose sender matches the signup_sms_token resource, ignoring
                    // case, is used, and its whole body is taken as the code.
                    if (origin.equalsIgnoreCase(getString(R.string.signup_sms_token))) {
                        Toast.makeText(SignupActivity.this, origin + ":" + message, Toast.LENGTH_LONG).show();
                        pref.edit().putString("TEMP_PIN", message).commit();
                        new Handler().post(new OnActivateRunnable());
                        hideProgressDialog();
                    }
                }
            } else if ("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String requesttype = bundle.getString("requesttype");
                    // Success closes the progress dialog, asks the dialer to restart its SIP
                    // provider and finishes the activity.
                    if (requesttype.equalsIgnoreCase("success")) {
                        hideProgressDialog();
                        Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                        flag = true;
                        restartSipProvider();
                        finish();
                    } else if (requesttype.equalsIgnoreCase("sms_ack")) {
                        // The dialer's acknowledgement that its SMS went out moves the screen to
                        // code entry.
                        smsAckReceived = true;
                        showResendButtonBar();
                    } else if (requesttype.equalsIgnoreCase("pin_received")) {
                        // Once the dialer reports that a PIN was received, it is asked to run PIN
                        // verification.
                        sendIntentMessageToDialer("requesttype", "pinverification");
                        hideProgressDialog();
                    } else if (requesttype.equalsIgnoreCase("failed")) {
                        // failed and unsuccessful do the same thing: reset both flags and leave
                        // the screen as it is.
                        sendPinVerification = false;
                        flag = false;
                    } else if (requesttype.equalsIgnoreCase("unsuccessful")) {
                        sendPinVerification = false;
                        flag = false;
                    }
                }
            }
        }
    };

    private void hideProgressDialog() {
        // Setting pD to null after dismiss makes repeated calls harmless and makes the next show
        // create a new dialog.
        if (pD != null) {
            pD.dismiss();
            pD = null;
        }
    }

    private void showProgressDialog(String mes) {
        // Reuses a visible dialog and only changes its text, so moving from "waiting for SMS" to
        // "sign-up in progress" never stacks two dialogs.
        if (pD != null && pD.isShowing()) {
            pD.setMessage(mes);
        } else {
            pD = ProgressDialog.show(this, "", mes, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        // Back goes to SignupFanyTelActivity and finishes this screen. The method returns false
        // for every key, including this one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, SignupFanyTelActivity.class));
            finish();
            return false;
        }

        return false;
    }

    private synchronized void restartSipProvider() {
        // Only the presence of the restart_sip_provider extra is sent; the dialer side of the
        // local broadcast acts on it.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void exit() {
        // Broadcasts an exit request on the splash_intent action, then finishes this activity.
        Intent splashIntent = new Intent("splash_intent");
        splashIntent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(splashIntent);
        this.finish();
    }

    private void detectCountry() {
        autoDetected = false;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the SIM's ISO code. A code with no Country entry sets the picker to AF, and an
        // empty code leaves country unchanged.
        countryCode = tm.getSimCountryIso();

        // Loads line numbers without a guard; onCreate later replaces this list and reloads it
        // through detectLineNumbers.
        lineNumbers = TelephonyInfo.getInstance(this).getNumbers();

        if (countryCode != null && countryCode.length() != 0) {
            country = CountryInfoProvider.countryIsoCodeToCountry.get(countryCode);
            if (country == null) {
                ccp.setCountryForNameCode("AF");
                country = CountryInfoProvider.countryIsoCodeToCountry.get("AF");
            }
            autoDetected = true;
        }

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Only a RESULT_OK reply to the country-selection request is handled, and a missing
        // CountryName parcelable is ignored.
        if (resultCode == RESULT_OK) {
            if (reqCode == SIGN_UP_ACTIVITY_COUNTRY_SELECTION_REQUEST) {
                Country c = data.getParcelableExtra("CountryName");

                if (c != null) {
                    setSelectedCountry(c);
                }
            }
        }


    }

    private void setSelectedCountry(Country c) {
        // The picker is driven by ISO code, so its dialing code follows the chosen country.
        this.ccp.setCountryForNameCode(c.isoCode);
    }

    private void handleCountryCodePicker() {
        ccp.setCcpDialogShowNameCode(true);
        ccp.setCcpDialogShowPhoneCode(true);

        // Runs after setInitialInfo. If country is still null it falls back to the BD entry, then
        // sets the picker only when a Country was actually found.
        if (country == null) {
            //default bd
            ccp.setCountryForNameCode("BD");
            country = CountryInfoProvider.countryIsoCodeToCountry.get("BD");
        }

        if (country != null) {
            ccp.setCountryForNameCode(country.isoCode);
        }

    }

    private void confirmationAlertDialog(String message, DialogInterface.OnClickListener onPositiveClickListener) {

        // Unlike the id-based dialogs, this one is built fresh on every call and is not cached by
        // onCreateDialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.continue_button, onPositiveClickListener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the in-progress flag survives recreation; mVerificationId and mResendToken are not
        // saved.
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, mVerificationInProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mVerificationInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
    }
    private boolean validatePhoneNumber() {
        // Rejects a null or empty number with a toast and accepts anything else without checking
        // its format.
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(this, "Invalid phone number", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }
    private void startPhoneNumberVerification(String phoneNumber) {
        // The timeout passed here is 0 seconds, while resendVerificationCode passes 60. Results
        // arrive through mCallbacks, bound to this activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                0,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks

        // Set once the request has been issued; onVerificationCompleted or onVerificationFailed
        // clears it later.
        mVerificationInProgress = true;
    }

    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        // Combines the id from onCodeSent with the code the user or an SMS supplied, then signs in
        // through the same path as auto-verification.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        // Same request as startPhoneNumberVerification, but with a 60-second timeout and the saved
        // token, so Firebase sends a new SMS for the same number.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // The listener is registered with this activity, so the Tasks API removes it when the
        // activity stops.
        final Task<AuthResult> resultTask = mAuth.signInWithCredential(credential);

        resultTask.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // On success the progress dialog closes and getUserIdToken starts the
                        // server step. On failure a toast is shown, with extra detail for an
                        // invalid code.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                                hideProgressDialog();
                                FirebaseUser user = task.getResult().getUser();
                                Log.d(TAG, "onComplete: " + user.getDisplayName());
                                Log.d(TAG, "onComplete: " + user.getEmail());
                                Log.d(TAG, "onComplete: " + user.getPhoneNumber());
                                Log.d(TAG, "onComplete: uid " + user.getUid());

                                getUserIdToken();
                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                Log.d(TAG, "task.getException() " + task.getException().toString());
                                Log.d(TAG, "task.getException().getMessage() " + task.getException().getMessage().toString());
                                Log.d(TAG, "task.getException().getLocalizedMessage() " + task.getException().getLocalizedMessage().toString());

                                Log.d(TAG, "task.getException().getErrorCode() " + ((FirebaseAuthInvalidCredentialsException) task.getException()).getErrorCode());
                                Toast.makeText(getApplicationContext(), "signInWithCredential:failure.", Toast.LENGTH_SHORT).show();
                                hideProgressDialog();
                                Toast.makeText(getApplicationContext(), "TaskException: " + task.getException().getMessage().toString(), Toast.LENGTH_LONG).show();
                            } else {
                                hideProgressDialog();
                                Toast.makeText(getApplicationContext(), "signInWithCredential:failure.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    private void getUserIdToken() {
        // Forces a token refresh, then starts FirebaseVerifyAsyncTask on the thread pool with the
        // token, phone number and uid. The activity is passed as both the context and the
        // listener.
        final FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mUser != null) {
            mUser.getIdToken(true)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                Log.d(TAG, "onComplete: token received");
                                Log.d(TAG, "onComplete: uid: " + mUser.getUid());

                                //retrieving credentials from server after successful sign in
                                new FirebaseVerifyAsyncTask(idToken, mUser.getPhoneNumber(), mUser.getUid(), SignupActivity.this, SignupActivity.this)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                // A failed token request is only logged, leaving the activity on
                                // the code screen.
                                Log.d(TAG, "onComplete: error " + task.getException().getLocalizedMessage());
                            }
                        }
                    });
        }
    }
    @Override
    public void onVerifySuccess(String password, String phoneNumber, String firebaseId) {
        // Undoes two XOR layers, first with the phone number and then with the Firebase id; the
        // result is stored as the password.
        String originalPassword = xorEncrypt(password, phoneNumber);
        originalPassword = xorEncrypt(originalPassword, firebaseId);

        Log.d(TAG, "onVerifySuccess: number->" + pref.getString("username", ""));

        pref.edit().putString("password", originalPassword).commit();

        Toast.makeText(this, "Sign Up Successful", Toast.LENGTH_SHORT).show();

        restartSipProvider();

        finish();
    }

    @Override
    public void onVerifyFailed(String errorMessage) {
        // Server-side failure only shows a toast; nothing is reset, so the user stays on the code
        // screen.
        Toast.makeText(this, "Verification failed from serever ", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onVerifySuccess(String password, String f, String s, String whatsAppMessage) {
        // This overload also finishes sign-up but stores no password; it only logs the welcome
        // text, restarts the SIP provider and finishes.
        Log.d(TAG, "onVerifySuccess: welcome message: " + whatsAppMessage);

        Log.d(TAG, "onVerifySuccess: number->" + pref.getString("username", ""));

        Toast.makeText(this, "Sign Up Successful", Toast.LENGTH_SHORT).show();

        restartSipProvider();

        finish();
    }

    /**
     * XORs each character with the key, repeating the key through i % key.length(). For "AB" with
     * key "1": 65^49 gives 'p' and 66^49 gives 's'. Applying it again with the same key restores
     * the input. An empty key throws ArithmeticException whenever the message is non-empty.
     */
    private static String xorEncrypt(final String message, final String key) {
        StringBuilder encryptedMsg = new StringBuilder();
        for (int i = 0; i < message.length(); i++) {
            encryptedMsg.append((char) (message.charAt(i) ^ key.charAt(i % key.length())));
        }
        return encryptedMsg.toString();
    }

    private void handleTimer() {
        // Grays both links and starts the countdown. startCountDown ignores the call if a
        // countdown is already running.
        if (tvCounter != null) {
            tvResendCode.setTextColor(getResources().getColor(R.color.gray));
            tvHelp.setTextColor(getResources().getColor(R.color.gray));
            startCountDown();
        }
    }

    /**
     * Each countdown resets this to 30, and it is then decremented on the Timer thread and read on
     * the UI thread.
     */
    int timeLeft = 60;
    private boolean isCountDownRunning = false;

    private void startCountDown() {
        // The guard keeps a second code-sent callback from starting a second timer while the first
        // one still runs.
        if (isCountDownRunning) {
            return;
        }

        isCountDownRunning = true;
        timeLeft = 30;
        final Timer timerT = new Timer();
        // The first tick runs at once, so the label shows 29 first. The thirtieth tick, about 29
        // seconds in, reaches 0, which stops the timer, hides the counter and re-enables the
        // resend and help links.
        timerT.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timeLeft--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timeLeft > 0)
                            tvCounter.setText(String.format(Locale.ENGLISH, "%d", timeLeft));
                        else {
                            isCountDownRunning = false;
                            timerT.cancel();
                            tvCounter.setVisibility(View.GONE);
                            tvResendCode.setTextColor(getResources().getColor(R.color.sidebar_text_color));
                            tvHelp.setTextColor(getResources().getColor(R.color.sidebar_text_color));
                            tvResendCode.setEnabled(true);
                            tvHelp.setEnabled(true);
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    public void onResendOTP(View view) {
        // Re-runs the whole OnSignupRunnable path, saving the username and requesting a fresh
        // code, rather than calling resendVerificationCode.
        mHandler.post(new OnSignupRunnable());
    }

    public void onHelp(View view) {
        gotoSupport();
    }

    private void gotoSupport() {
        // Opens the support URL with ACTION_VIEW. If startActivity throws because no app can
        // handle it, an install hint toast is shown instead.
        try {
            Intent whatsAppIntent = new Intent(Intent.ACTION_VIEW);
            String url = "http://api.whatsapp.com/send?phone=" + "15550000000";
            whatsAppIntent.setData(Uri.parse(url));
            startActivity(whatsAppIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Please install whatsapp app", Toast.LENGTH_SHORT).show();
        }
    }
}
