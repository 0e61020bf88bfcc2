/*
 * Trades a verified phone sign-in for account credentials from the billing server, off the UI
 * thread. The constructor picks the server base URL and keeps only the digits of the phone number.
 * onPreExecute shows a progress dialog. doInBackground builds a GET URL carrying the number, the
 * token and the uid XORed against the number, and reads the whole reply as text. onPostExecute
 * hides the dialog, parses the reply as JSON and calls the listener with the password or with a
 * failure. A network or read error yields an empty string, which then fails JSON parsing and is
 * reported as a failure.
 */
package com.elvalio.itelmobiledialer.firebase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseVerifyAsyncTask extends AsyncTask<String, Void, String> {

    private String TAG = "FirebaseTask";
    /**
     * This runs before the constructor body, which always replaces the value, so only the
     * constructor's choice is used; the billing URL must already be non-null here.
     */
    private String baseUrl = SIPProvider.getStunInfo().billingUrl.toString();
    /**
     * This is appended straight after baseUrl, so baseUrl has to end with '/'. The trailing '?'
     * lets the query parameters follow.
     */
    private String endpointUrl = "api/v2/signupWithFirebase.jsp?";
    private String idToken;
    private String phoneNumber;
    private String uid;

    private OnFirebaseVerifyListener onFirebaseVerifyListener;

    private ProgressDialog progressDialog;
    private Activity activity;

    public FirebaseVerifyAsyncTask(String idToken, String phoneNumber, String uid, Activity activity, OnFirebaseVerifyListener listener) {
        // An empty billing URL falls back to a fixed default server; otherwise the configured one
        // is used with surrounding whitespace trimmed.
        if (SIPProvider.getStunInfo().billingUrl.isEmpty()) {
            this.baseUrl = "http://203.0.113.10/billing/";
        } else {
            this.baseUrl = SIPProvider.getStunInfo().billingUrl.toString().trim();
        }

        this.idToken = idToken;
        // Keeps only digits, e.g. "+880 17-1234" becomes "880171234". The same cleaned number goes
        // into the URL, is used as the XOR key and is passed to the success callback.
        this.phoneNumber = phoneNumber.replaceAll("\\D", "");
        this.uid = uid;
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        this.onFirebaseVerifyListener = listener;
        progressDialog.setMessage("Please wait");
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
    }

    private void showProgressDialog() {

        // A dialog shown on a finishing activity has no window to attach to, so it is skipped.
        if (activity.isFinishing()) {
            return;
        }
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        // Dismissing is skipped once the activity is finishing, so nothing touches a window that
        // is being torn down.
        if (activity.isFinishing()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    protected String doInBackground(String... strings) {

        // The execute() arguments are ignored; everything comes from constructor state.
        String url = buildUrl();
        Log.d(TAG, "doInBackground: " + url);

        String response = connectUrlAndReadStream(url);

        return response;
    }

    private String buildUrl() {
        // XORing the uid with the number can produce control characters, so only this value is
        // URL-encoded; the number and token are appended as they are.
        String encryption = xorEncrypt(uid, phoneNumber);
        String toReturn = "";
        try {
            // accountType is sent with an empty value. If encoding throws, an empty URL is
            // returned, new URL then throws MalformedURLException (an IOException), and the reply
            // becomes empty.
            toReturn = baseUrl + endpointUrl + "mobileNumber=" + phoneNumber + "&requestID=" + idToken + "&uid=" + URLEncoder.encode(encryption, "utf-8") + "&accountType=";
            Log.d(TAG, "buildUrl: " + toReturn);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        hideProgressDialog();

        Log.d(TAG, "onPostExecute: response received");
        try {
            JSONObject jsonObject = new JSONObject(s);

            String status = jsonObject.getString("status");

            // Only the exact string "1" counts as success; any other status calls onVerifyFailed.
            if (status.equals("1")) {

                // passwordBase64 takes precedence over the plain password field. If neither key is
                // present, getString throws JSONException and the catch reports a failure.
                if (jsonObject.has("passwordBase64")){

                    String passwordEncoded = jsonObject.getString("passwordBase64");
                    Log.i(TAG, "base64password received from server");
                    byte[] passwordDecoded = Base64.decodeToByteArray(passwordEncoded);
                    Log.i(TAG, "password decoded");
                    // The bytes are decoded with the platform default charset, which is UTF-8 on
                    // Android.
                    String password = new String(passwordDecoded);

                    onFirebaseVerifyListener.onVerifySuccess(password, phoneNumber, uid);

                }
                else {
                    String password = jsonObject.getString("password");
                    onFirebaseVerifyListener.onVerifySuccess(password, phoneNumber, uid);
                }

            } else {
                onFirebaseVerifyListener.onVerifyFailed("");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "onPostExecute: failed to parse");
            onFirebaseVerifyListener.onVerifyFailed("");
        }
    }

    /**
     * For an HTTP error status getInputStream throws, so such replies also come back as an empty
     * string.
     */
    private String connectUrlAndReadStream(String directUrl) {

        try {
            URL url = new URL(directUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream finalInputStream = new BufferedInputStream(urlConnection.getInputStream());
            return readStreamFirstRequest(finalInputStream);

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Character i of the input is paired with character i mod key length, e.g. "ab" with key "12"
     * gives 'a'^'1' = 'P' and 'b'^'2' = 'P', so "PP". An empty input gives "". An empty key makes
     * the modulo throw ArithmeticException.
     */
    private static String xorEncrypt(String inputString, String password) {
        StringBuilder resultString = new StringBuilder();

        for (int i = 0; i < inputString.length(); i++) {
            char current = inputString.charAt(i);
            char pwd = password.charAt(i % password.length());

            int hexResult = current ^ pwd;
            char result = (char) hexResult;
            resultString.append(result);
        }
        return resultString.toString();
    }

    /**
     * Drains the stream into memory in 8 KB chunks, decoding it as UTF-8. On any exception the
     * text read so far is dropped and "" is returned.
     */
    private String readStreamFirstRequest(InputStream is) {
        try {
            InputStreamReader reader = new InputStreamReader(is, "utf-8");
            StringWriter writer = new StringWriter();

            int BUFFER_SIZE = 1024 * 8;
            char[] buffer = new char[BUFFER_SIZE];
            int remaining = 0;
            while ((remaining = reader.read(buffer)) != -1)
                writer.write(buffer, 0, remaining);

            Log.d(TAG, "readStreamFirstRequest: response received");
            return writer.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
