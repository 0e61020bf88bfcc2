/*
 * Runs a sign-up request in the background: it sends the stored access token, app ID and phone
 * number to a billing sign-up endpoint, then interprets the JSON reply on the UI thread. The
 * progress dialog is shown in onPreExecute and hidden in onPostExecute. A successful reply has its
 * password XORed with the phone number and saved under "password" before a "pin_received"
 * broadcast goes out. Any failure, including an empty reply, is reported through a
 * "facebook_failed" broadcast on the same local signup action.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignUpAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "FacebookSignUpAsyncTask";
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * The constructor always replaces this value, with either the fixed default or the configured
     * billing URL.
     */
    private String baseUrl = SIPProvider.getStunInfo().billingUrl.toString() + "api/signupWithFacebook.jsp?";
    private String accessToken;
    private String appId;
    private String accountType;
    private ProgressDialog progressDialog;
    private String phoneNumber;
    private final SharedPreferences preferences;

    /**
     * Reads the token saved earlier under "facebook_access_token", falling back to an empty string
     * when none is stored, and prepares the dialog and broadcaster before execute() is called.
     */
    public FacebookSignUpAsyncTask(String phoneNumber, Activity activity) {
        this.phoneNumber = phoneNumber;
        preferences = activity.getSharedPreferences("MobileDialer", 0);
        accessToken = preferences.getString("facebook_access_token", "");
        appId = activity.getString(R.string.FACEBOOK_APP_ID);
        accountType = "1";
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.verifying_token));
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        // An empty configured billing URL falls back to the built-in endpoint; otherwise
        // "api/signupWithFacebook.jsp?" is appended to the configured base.
        if (SIPProvider.getStunInfo().billingUrl.isEmpty()) {
            Log.i(TAG, "billingUrl using default" );
            baseUrl = "http://203.0.113.10/billing/api/signupWithFacebook.jsp?";
        }else {
            Log.i(TAG, "billingUrl using from rims" );
            baseUrl = SIPProvider.getStunInfo().billingUrl.toString() + "api/signupWithFacebook.jsp?";
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    @Override
    protected String doInBackground(String... params) {
        // Runs off the UI thread, so the blocking network read is allowed here; params are
        // ignored.
        String urlString = buildUrl();
        Log.d(TAG, "doInBackground: " + baseUrl);
        return connectUrlAndReadStream(urlString);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        hideProgressDialog();
        // s is never null here, because a failed connection or read yields "" rather than null.
        Log.d(TAG, "onPostExecute: response length " + s.length());
        try {
            // All three keys are required: if "password" is missing, even a status "0" reply lands
            // in the catch block, and the exception message is sent instead of the description.
            JSONObject jsonObject = new JSONObject(s);
            String status = jsonObject.getString("status");
            String description = jsonObject.getString("description");
            String password = jsonObject.getString("password");

            // A status other than "0" or "1" sends no broadcast at all.
            if (status.equalsIgnoreCase("0")) {
                sendIntentMessageToSignup("facebook_failed", description);
            } else if (status.equalsIgnoreCase("1")) {
                sendPasswordBroadcast(password);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // An empty reply from a failed request also ends here, since new JSONObject("")
            // throws.
            sendIntentMessageToSignup("facebook_failed", e.getMessage());
        }
    }

    private void sendPasswordBroadcast(String passwordFromServer) {
        // XOR is its own inverse, so applying xorEncrypt again with the same phone number restores
        // the server's password.
        passwordFromServer = xorEncrypt(passwordFromServer, phoneNumber);
        Log.d(TAG, "got SIP password form API");
        // commit() writes synchronously, so the password is stored before listeners receive
        // "pin_received".
        preferences.edit().putString("password", passwordFromServer).commit();
        sendIntentMessageToSignup("requesttype", "pin_received");
    }

    private void sendIntentMessageToSignup(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, value);
        localBroadcastManager.sendBroadcast(intent);
    }

    private String buildUrl() {
        // Parameters are appended in the order accountType, accessToken, appID, mobile, with the
        // values inserted exactly as they are held.
        String builtUrl = baseUrl +
                "accountType=" + accountType +
                "&accessToken=" + accessToken +
                "&appID=" + appId +
                "&mobile=" + phoneNumber;
        Log.d(TAG, "buildUrl: " + baseUrl);
        return builtUrl;
    }

    private String connectUrlAndReadStream(String urlString) {
        HttpURLConnection httpUrlConnection;
        InputStream inputStream = null;
        String response = "";

        try {
            URL url = new URL(urlString);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            // If opening the stream throws an IOException, the method returns the initial "".
            inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());

            response = readStreamFirstRequest(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    private String readStreamFirstRequest(InputStream inputStream) {
        String response = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {

            // Lines are joined with no separators, so a multi-line body becomes one string; if a
            // read fails midway, the text read so far is returned.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                response += line;
            }

            Log.d(TAG, "readStreamFirstRequest: response length " + response.length());

        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    private void showProgressDialog() {
        // Both dialog helpers check state first, so repeated show or hide calls do nothing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    // XORs each character of the password with the phone number, repeated as the key
    private static String xorEncrypt(String passwordFromServer, String mobile) {
        // The key index wraps around the phone number: for a 5-character password and a 3-digit
        // number, key positions run 0,1,2,0,1; an empty number makes i % 0 throw
        // ArithmeticException.
        StringBuilder xorResult = new StringBuilder();
        for (int i = 0; i < passwordFromServer.length(); i++) {
            xorResult.append((char) (passwordFromServer.charAt(i) ^ mobile.charAt(i % mobile.length())));
        }

        return xorResult.toString();
    }

}
