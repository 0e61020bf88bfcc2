/*
 * Shows the current balance and a form for transferring credit to another account, and runs inside
 * a RootActivity parent. Submitting checks registration and input, then passes the billing URL,
 * the stored username and password, the target and the amount to RechargeHelper.transferBalance. A
 * local receiver on the dialpad filter refreshes the balance, clears the form after a successful
 * transfer, or fills in a target number. The contact picker's result also fills the target.
 * Keyboard visibility toggles the parent's tab bar, and every pause clears the form.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.phonebook.PhoneBookFragmentActivity;
import com.elvalio.itelmobiledialer.recharge.report.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeHelper;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class TransferCreditActivity extends Activity {

    private TextView balanceView;
    private EditText targetPin, amount, password;
    private String mUser;
    /**
     * Evaluated when the activity object is constructed, before onCreate, so
     * SIPProvider.getStunInfo() and its billingUrl must already be non-null at that point.
     */
    private String mServeruri = SIPProvider.getStunInfo().billingUrl.toString() + "api/addFundAPI.jsp?";
    /**
     * Request code sent with the phone book pick and checked in onActivityResult.
     */
    public static final int PHONEBOOK_REQUEST_FOR_CONTACT = 999;

    private SharedPreferences preferences;

    private static final String TAG = "TransferCreditActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_credit_new_resize);
        // Uses the same "MobileDialer" preferences file as SplashScreen. The username and password
        // for transfers are read from it.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        mUser = preferences.getString("username", "");

        // init assigns the views that the receiver and the click handlers dereference, so it has
        // to run before any of them can fire.
        init();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // An open keyboard hides the parent's tab bar (false) and a closed one shows it again
        // (true).
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    Log.i(TAG, "keyboard is open");
                    handleTabbarLayout(false);
                } else {
                    Log.i(TAG, "keyboard is close");
                    handleTabbarLayout(true);
                }
            }
        });
    }

    /**
     * The argument is passed straight through as the tab bar's visibility flag, with true meaning
     * shown. This requires the activity to be hosted by a RootActivity, because getParent() is
     * cast and dereferenced without a check.
     */
    private void handleTabbarLayout(boolean isOpen) {
        RootActivity parent = (RootActivity) getParent();
        parent.showTabbarLayout(isOpen);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Requests focus on the target field, then toggles the soft keyboard 500 ms later through the
     * view's message queue. A toggle hides the keyboard if it is already visible.
     */
    private void openKeyboardForTargetPin() {
        if (targetPin != null) {
            targetPin.requestFocus();
            targetPin.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).
                            toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }, 500);
        }
    }

    private void init() {
        balanceView = (TextView) findViewById(R.id.balance);
        targetPin = (EditText) findViewById(R.id.target_pin);
        amount = (EditText) findViewById(R.id.amount);
        password = (EditText) findViewById(R.id.password);


        // Shows the balance once at setup. Later values arrive through the update_balance
        // broadcast.
        balanceView.setText(getBalance());

        final Button submit_button = (Button) findViewById(R.id.send_button);
        Typeface tf3 = Typeface.createFromAsset(getAssets(), "fonts/Avenir_Black.otf");
        submit_button.setTypeface(tf3);

    }

    /**
     * Formats SIPProvider.currentBalance with two decimals and US separators. Examples: "1234.5"
     * becomes "1234.50", and "0.5" formats as ".50" and is then prefixed to "0.50". A null balance
     * gives "".
     */
    private String getBalance() {
        String balance = SIPProvider.currentBalance;

        if (balance == null)
            return "";

        try {
            Double d = Double.parseDouble(balance);
            DecimalFormat bdollarFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            bdollarFormat.applyPattern("#.00");
            balance = bdollarFormat.format(d);
            if (balance.startsWith(".")) {
                balance = "0" + balance;
            }
        } catch (NumberFormatException e) {
            // Unparsable balance is shown as received
        }
        return balance;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first closes the parent's navigation drawer if it is open; otherwise it switches to
        // the dial pad. Both cases consume the key, and other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            RootActivity parent = (RootActivity) getParent();
            if (parent.removeNavDrawerIfOpened()) {
                return true;
            } else {
                switchToDialPad();
                return true;
            }
        }

        return false;
    }

    private void switchToDialPad() {
        RootActivity parent = (RootActivity) getParent();
        // Without a parent it falls back to normal back handling.
        if (parent != null) {
            parent.switchToDialPad();
        } else {
            onBackPressed();
        }
    }

    public void onAddCreditClick(View view) {
        Intent intent = new Intent(this, RechargeOptionMoreActivity.class);
        startActivity(intent);
    }

    public void onHistoryClick(View view) {

        // Without SIP registration it shows the no-internet dialog instead of opening the report.
        if (!SIPProvider.registrationFlag) {
            Util.showNoInternetDialog(this);
            return;
        }

        Intent intent = new Intent(this, RechargeReportActivity.class);
        startActivity(intent);
    }

    public void onContactClick(View view) {

        Intent intent = new Intent(this, PhoneBookFragmentActivity.class);
        // Asks the phone book to return a picked number, which comes back as the "result" extra in
        // onActivityResult.
        intent.putExtra("for_number_pickup", true);
        startActivityForResult(intent, PHONEBOOK_REQUEST_FOR_CONTACT);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("tester-contact-pick", "TransferCreditActivity onActivityResult ");
        if (requestCode == PHONEBOOK_REQUEST_FOR_CONTACT) {
            Log.i("tester-contact-pick", "requestCode == PHONEBOOK_REQUEST_FOR_CONTACT ");
            // Cancelled picks are ignored. A RESULT_OK reply is expected to carry a non-null data
            // intent.
            if (resultCode == RESULT_OK) {

                String number = data.getStringExtra("result");


                Log.d(TAG, "onActivityResult: " + number);
                if (number != null) {

                    targetPin.setText(number);

                } else {
                    Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This also runs when the contact picker opens, so an amount typed before picking is
        // cleared. The picked number survives because onActivityResult sets it before the activity
        // resumes.
        resetEditTexts();
        Log.i(TAG, "onPause TransferCreditActivity");
    }

    /**
     * Reads the phone number column from the first row of the query for the given URI. Any
     * exception, including one from an empty cursor, returns "".
     */
    private String contactPicked(Intent data) {
        Cursor cursor = null;
        try {
            String phoneNo;
            Uri uri = data.getData();
            cursor = getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            phoneNo = cursor.getString(phoneIndex);
            return phoneNo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Checks run in order: SIP registration, then non-empty target and amount, then an amount that
     * is not the text "0". Each failure shows a message and returns before any request is made.
     */
    public void onSubmit(View view) {
        if (!SIPProvider.registrationFlag) {
            Util.showNoInternetDialog(this);
            return;
        }
        String t_pin = targetPin.getText().toString();
        String am = amount.getText().toString();
        // The account password comes from preferences, not from the password field, and is "" if
        // none is stored.
        String storedPassword = preferences.getString("password", "");

        if (t_pin.length() == 0 || am.length() == 0) {
            Toast.makeText(this,
                    getString(R.string.fill_out_all_info),
                    Toast.LENGTH_SHORT).show();
            return;
        } else if (am.equalsIgnoreCase("0")) {
            Toast.makeText(this, getString(R.string.amount_must_be_greater_than_zero), Toast.LENGTH_SHORT).show();
            return;
        }


        RechargeHelper rechargeHelper = new RechargeHelper(this);
        rechargeHelper.transferBalance(mServeruri, mUser, storedPassword, t_pin, am);


    }


    private void resetEditTexts() {
        targetPin.setText("");
        amount.setText("");
        password.setText("");
    }

    /**
     * Hides the balance area when the screen is shorter than 592 dp, where dp = pixels / density.
     * Example: 1920 px at density 3.0 is 640 dp and stays visible; at density 3.5 it is about 549
     * dp and gets hidden.
     */
    protected void onShowKeyboard() {
        Log.i(TAG, "onShowKeyboard");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        Log.i(TAG, "height " + height);
        Log.i(TAG, "width " + width);

        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        Log.i(TAG, "dpHeight " + dpHeight);
        Log.i(TAG, "dpWidth " + dpWidth);
        if (dpHeight < 592) {
            View view = findViewById(R.id.credity_display_layout);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the balance area that onShowKeyboard may have hidden.
     */
    protected void onHideKeyboard() {
        Log.i(TAG, "onHideKeyboard");
        View view = findViewById(R.id.credity_display_layout);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Handles three commands keyed by extra name. They are checked in order and only the first key
     * present is acted on.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle data = intent.getExtras();

            if (data != null) {

                if (data.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    balanceView.setText(getBalance());
                } else if (data.containsKey("successful_transfer")) {
                    resetEditTexts();
                } else if (data.containsKey("transfer_credit_number")) {
                    targetPin.setText(data.getString("transfer_credit_number"));
                    // Moves the cursor to the end of the inserted number.
                    targetPin.setSelection(targetPin.length());
                }
            }
        }
    };

}
