/*
 * Shows the signed-in account's stored username and password, its profile name and email, and a
 * caller ID choice, and lets the user copy the credentials, save changes or log out. All values
 * live in the "MobileDialer" shared preferences. On creation a background task fetches the profile
 * from the billing server through a nonce exchange and, on status 0, writes it to preferences and
 * refreshes the fields. Saving stores name, email and a changed caller ID, and asks the SIP layer
 * by local broadcast to re-register. Logout unregisters, waits one second, then clears the local
 * data and opens the sign-up screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the two copy icons and the logout label; every other view gets
 * an anonymous listener.
 */
public class UserActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "UserActivity";
    private TextView username;
    private TextView password;
    private TextView logout;
    private EditText fullNameEdit;
    private EditText emailEdit;
    private ImageView copyUsername;
    private ImageView copyPassword;

    /**
     * Keeps repeated logout taps from stacking dialogs; it is set when a dialog is shown and
     * cleared only by that dialog's dismiss listener.
     */
    private boolean isDialogVisible;
    private SharedPreferences preferences;
    private Handler handler;

    /**
     * Endpoint for both profile tasks: the billing URL from SIPProvider with the handler path
     * appended. It is evaluated once, when the activity object is constructed, so SIPProvider's
     * stun info must already exist by then.
     */
    private String serverUri = SIPProvider.getStunInfo().billingUrl.toString() + "profilePictureHandler.do?";

    private String mFullName;
    private String mEmailId;
    /**
     * mUserPIN and mUserPass are read once in onCreate and are used by both tasks to request a
     * nonce and to build the hashed password.
     */
    private String mUserPIN;
    private String mUserPass;
    /**
     * Set by the caller ID spinner's listener and compared with the stored "phone" value in
     * performSave.
     */
    private String selectedCallerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        setContentView(R.layout.activity_user_fanytel);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        // Read before initView because initView starts GetProfileInfo, whose background thread
        // reads these two fields.
        mUserPIN = preferences.getString("username", "");
        mUserPass = preferences.getString("password", "");

        // Bound to the main looper so the delayed logout runnable can touch views and start
        // activities.
        handler = new Handler(getMainLooper());
        initView();
        username.setText(preferences.getString("username", ""));
        password.setText(preferences.getString("password", ""));

        copyUsername.setOnClickListener(this);
        copyPassword.setOnClickListener(this);
        logout.setOnClickListener(this);
    }

    private void initView() {
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        logout = findViewById(R.id.logout);
        copyUsername = findViewById(R.id.copy_user_name);
        copyPassword = findViewById(R.id.copy_password);
        fullNameEdit = findViewById(R.id.full_name);
        emailEdit = findViewById(R.id.email_edit);
        // Cached values are shown at once; a successful fetch replaces them later through
        // updateUI.
        fullNameEdit.setText(preferences.getString("full_name", ""));
        emailEdit.setText(preferences.getString("email_info", ""));

        //fetch profile data from server by GetProfileInfo AsyncTask
        fetchProfileInfo();

        // Spinner order is the no-caller-ID label at index 0, the username at 1, then each DID.
        // With two DIDs there are four items, and the DIDs sit at indices 2 and 3.
        ArrayList<String> didList = getUserDIDList();
        Log.i(TAG, "didList size " + didList.size());
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.no_caller_id));
        items.add(preferences.getString("username", ""));

        if (didList.size() > 0) {
            for (int index = 0; index < didList.size(); index++) {
                items.add(didList.get(index));
            }
        }

        // No caller ID is stored under "phone" as the unknown_callerid string, so it is mapped
        // back to the no_caller_id label to match item 0; performSave applies the reverse mapping.
        String currentCallerID = preferences.getString("phone", "");
        Log.i(TAG, "currentCallerID = " + currentCallerID);
        if (currentCallerID.equalsIgnoreCase(getString(R.string.unknown_callerid))) {
            currentCallerID = getString(R.string.no_caller_id);
        }
        // indexOf is case-sensitive and gives -1 when the stored ID matches none of the items, for
        // example a DID that is no longer in the database.
        int currentCallerIDIndex = items.indexOf(currentCallerID);
        Log.i(TAG, "currentCallerID index = " + currentCallerIDIndex);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        final Spinner sItemsCallerId = findViewById(R.id.callerid_spinner);
        sItemsCallerId.setAdapter(adapter);
        sItemsCallerId.setSelection(currentCallerIDIndex);
        ImageView callerIdDropDown = findViewById(R.id.callerid_dropdown);
        callerIdDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow icon opens the dropdown exactly as a tap on the spinner would.
                sItemsCallerId.performClick();
            }
        });
        sItemsCallerId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {
                // Reads the spinner's current item instead of indexing by i; both name the same
                // entry.
                selectedCallerID = (String) sItemsCallerId.getSelectedItem();
                Log.i(TAG, "selected_caller_id " + selectedCallerID);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // The language and currency spinners each hold one fixed entry and have no selection
        // listener, so nothing they show is saved.
        items = new ArrayList<>();
        items.add("English");
        adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        final Spinner sItems = findViewById(R.id.language_spinner);
        sItems.setAdapter(adapter);
        ImageView languageDropDown = findViewById(R.id.language_dropdown);
        languageDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sItems.performClick();
            }
        });
        items = new ArrayList<>();
        items.add("USD");
        adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        final Spinner sItemsCur = findViewById(R.id.currency_spinner);
        sItemsCur.setAdapter(adapter);
        ImageView currencyDropDown = findViewById(R.id.currency_dropdown);
        currencyDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sItemsCur.performClick();
            }
        });

        Button saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSave();
            }
        });
    }

    /**
     * Collects column index 2 of every row returned by DataHelper.getUserDIDs; a null cursor gives
     * an empty list.
     */
    private ArrayList<String> getUserDIDList() {
        ArrayList<String> didList = new ArrayList<>();
        DataHelper dataHelper = DataHelper.getInstance(UserActivity.this);
        Cursor userDIDCursor = dataHelper.getUserDIDs();
        if (userDIDCursor != null) {
            while (userDIDCursor.moveToNext()) {
                didList.add(userDIDCursor.getString(2));
            }
        }

        return didList;
    }

    private void performSave() {
        // Name and email are committed locally first, whether or not the later server update
        // succeeds.
        preferences.edit()
                .putString("full_name", fullNameEdit.getText().toString())
                .putString("email_info", emailEdit.getText().toString())
                .commit();
        Log.i(TAG, "selectedCallerID " + selectedCallerID);
        Log.i(TAG, "pref callerID " + preferences.getString("phone", ""));

        // Picking the no-caller-ID label stores the unknown_callerid string instead. If "phone"
        // already holds that string, the check below finds no change.
        if (selectedCallerID.equalsIgnoreCase(getString(R.string.no_caller_id))) {
            selectedCallerID = getString(R.string.unknown_callerid);
        }
        // The comparison ignores case. Only a real change re-registers and shows the toast;
        // choosing the current ID again does nothing.
        if (!selectedCallerID.equalsIgnoreCase(preferences.getString("phone", ""))) {
            Log.i(TAG, "Change caller ID ");
            // Committed before changeCallerID, so the new value is already stored when
            // re-registration is requested.
            preferences.edit().putString("phone", selectedCallerID).commit();
            changeCallerID();
            Toast.makeText(this, "Information updated", Toast.LENGTH_LONG).show();
        } else {
            Log.i(TAG, "No Change caller ID ");
        }

        // Copied into fields because UpdateProfileInfo reads them on its background thread.
        mFullName = fullNameEdit.getText().toString();
        mEmailId = emailEdit.getText().toString();

        // Both values must be non-empty to reach the server. Otherwise only the local copy has
        // changed.
        if (mFullName.length() > 0 && mEmailId.length() > 0) {
            new UpdateProfileInfo().execute();
        }
    }

    /**
     * Sends the unregister broadcast, clears SIPProvider.registrationFlag, then sends the
     * start-registration broadcast, in that order.
     */
    private void changeCallerID() {
        unregisterSipProvider();
        SIPProvider.registrationFlag = false;
        restartRegistration();
    }

    /**
     * Takes a View so it can be bound as a click handler, and behaves like the back key.
     */
    public void onCancel(View view) {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == copyUsername) {
            copyText(username.getText().toString());
        } else if (view == copyPassword) {
            copyText(password.getText().toString());
        } else if (view == logout) {
            showLogOutConfirmationDialog();
        }
    }

    private void copyText(String text) {
        try {
            // Below API 11 the older text ClipboardManager is used; newer versions place a
            // ClipData labelled "Copied Text". Any exception is printed and the toast is skipped.
            if (Build.VERSION.SDK_INT < 11) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the buy_confirmation_dialog layout, blanking its number field and putting the logout
     * question in its title.
     */
    private void showLogOutConfirmationDialog() {
        if (isDialogVisible) {
            return;
        }

        isDialogVisible = true;
        final Dialog dialog;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.buy_confirmation_dialog);
        ((TextView) dialog.findViewById(R.id.number)).setText("");
        ((TextView) dialog.findViewById(com.hbb20.R.id.title)).setText(getString(R.string.log_out_confirmation));
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout starts before the dismiss; the dismiss then fires the listener that
                // clears isDialogVisible.
                doLogOut();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isDialogVisible = false;
            }
        });

        dialog.show();

    }


    /**
     * Runs on the main thread one second after the unregister broadcast. It clears the database,
     * blanks the stored credentials, sets the flags that show the login page and reset settings,
     * zeroes active_package_count, stops registration and leaves for the sign-up screen.
     */
    private Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {

            DataHelper dataHelper = DataHelper.getInstance(UserActivity.this);
            dataHelper.clearAllData();

            preferences.edit()
                    .putString("username", "")
                    .putString("password", "")
                    .putBoolean("show_login_page", true)
                    .putBoolean("first_in_settings", true)
                    .commit();
            preferences.edit().putInt("active_package_count", 0).apply();
            stopSIPRegistration();
            exit();
        }
    };

    private void doLogOut() {
        unregisterSipProvider();
        // Puts a 1000 ms gap between the unregister request and the local cleanup.
        handler.postDelayed(logoutRunnable, 1000);
    }

    private void exit() {
        startActivity(new Intent(UserActivity.this, SignupFanyTelActivity.class));
        finish();
    }

    private synchronized void stopSIPRegistration() {
        // These three methods send the same action. Only the key of the extra differs, and its
        // value is always empty.
        Intent intentNwStateRecreate = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intentNwStateRecreate.putExtra("stop_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentNwStateRecreate);
    }

    private synchronized void unregisterSipProvider() {
        Intent intentNwStateRecreate = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intentNwStateRecreate.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentNwStateRecreate);
    }

    private synchronized void restartRegistration() {
        Intent intentNwStateRecreate = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intentNwStateRecreate.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentNwStateRecreate);
    }

    private void fetchProfileInfo() {
        // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        new GetProfileInfo().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private void updateUI() {
        fullNameEdit.setText(preferences.getString("full_name", ""));
        emailEdit.setText(preferences.getString("email_info", ""));
    }

    /**
     * Reads the static ProfileDataHolder fields, and is called only after GetProfileInfo returns
     * status 0.
     */
    private void saveProfileInfo() {
        preferences.edit()
                .putString("full_name", ProfileDataResponseHandler.ProfileDataHolder.fullName)
                .putString("email_info", ProfileDataResponseHandler.ProfileDataHolder.email)
                .commit();
    }

    /**
     * Two requests: getNonceHttpPost gets a nonce for the PIN, then getProfileData sends the
     * password built by createMD5Password from nonce, PIN and password. The result is the last
     * status code received: the nonce status when no nonce came back, -1 on a null holder or an
     * exception.
     */
    private class GetProfileInfo extends AsyncTask<String, Void, Integer> {

        String type = "getNonce";
        String requesttype = "getProfileInfo";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... params) {

            int response = -1;
            try {

                String nonce = null, password = null;
                ProfileDataResponseHandler.ResponseHolder responseHolder = ProfileDataResponseHandler.getNonceHttpPost(serverUri, type, mUserPIN);
                if (responseHolder != null) {

                    Log.d(TAG, "Status Code at First Request:" + responseHolder.statusCode + " Nonce :" + responseHolder.nonce);
                    response = responseHolder.statusCode;
                    nonce = responseHolder.nonce;

                    if (nonce != null) {

                        //create password by using nonce and user pin and using password
                        password = ProfileDataResponseHandler.createMD5Password(nonce, mUserPIN, mUserPass);
                        response = ProfileDataResponseHandler.getProfileData(requesttype, mUserPIN, nonce, password, serverUri).statusCode;

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;

        }

        @Override
        protected void onPostExecute(Integer response) {
            // Only status 0 counts as success; any other value leaves the fields as they are.
            if (response == 0) {
                saveProfileInfo();
                updateUI();
            }

        }


    }

    /**
     * Same nonce exchange as GetProfileInfo, then updateProfileInfo with updateData "1", sending
     * mFullName and mEmailId and empty strings for the other profile fields. It is started with
     * execute(), so it uses the serial executor.
     */
    private class UpdateProfileInfo extends AsyncTask<String, Void, Integer> {

        String type = "getNonce";
        String updateData = "1";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... params) {
            int response = -1;
            try {

                String oldNonce = null;
                ProfileDataResponseHandler.ResponseHolder nonceByGetNonce = ProfileDataResponseHandler.getNonceHttpPost(serverUri, type, mUserPIN);

                if (nonceByGetNonce != null) {

                    response = nonceByGetNonce.statusCode;
                    oldNonce = nonceByGetNonce.nonce;

                    if (oldNonce != null) {
                        //create password by using oldNonce and user pin and using password
                        String password = ProfileDataResponseHandler.createMD5Password(oldNonce, mUserPIN, mUserPass);
                        ProfileDataResponseHandler.ResponseHolder nonceFromUpdate = ProfileDataResponseHandler.updateProfileInfo(serverUri, updateData, mUserPIN, oldNonce, password, mFullName, "", mEmailId, "", "", "");
                        Log.d(TAG, "Response code and nonce After final Request: " + nonceFromUpdate.statusCode + " and " + nonceFromUpdate.nonce);
                        response = nonceFromUpdate.statusCode;
                    }
                }

            } catch (Exception e) {
                Log.v(TAG, e.getMessage());
            }
            return response;
        }

        @Override
        protected void onPostExecute(Integer response) {
            // Success re-commits the name and email that performSave already stored locally.
            if (response == 0)
                saveProfileInfoFromInput();

        }

    }

    private void saveProfileInfoFromInput() {
        preferences.edit()
                .putString("full_name", mFullName)
                .putString("email_info", mEmailId)
                .commit();
    }
}
