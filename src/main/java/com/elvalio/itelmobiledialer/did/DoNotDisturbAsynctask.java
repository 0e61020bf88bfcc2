package com.elvalio.itelmobiledialer.did;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the do-not-disturb billing call of one DID; the format is chosen here and a billing
 * stand-in must serve the same. GET billingUrl + "api/didHandler.jsp?" (same handler and nonce
 * step as DIDAsyncTask):
 *
 * 1. ?user=U&password=PLAIN -> {"status":"110","nonce":"N"}
 * 2. ?user=U&password=md5hex(N+U+PLAIN)&nonce=N&type=setDoNotDisturb&didID=ID&doNotDisturb=on|off
 *    -> {"status":"0"} on success, otherwise {"status":"<code>","msg":"<text>"}.
 *
 * Action 0 enables do-not-disturb (on), 1 disables it (off). Only the last task of a batch
 * (isLast) reports success; a failure is reported by every task, with isLast as its flag.
 */
public class DoNotDisturbAsynctask extends AsyncTask<Object, Object, Object> {

    public static final int ACTION_ENABLE = 0;
    public static final int ACTION_DISABLE = 1;

    private static final String TAG = "DoNotDisturbAsynctask";
    private final String DID_BASE_URL =
            SIPProvider.getStunInfo().billingUrl.toString() + "api/didHandler.jsp?";

    private int serviceType;
    private int action;
    private Context context;
    private OnDoNotDisturbListener onDoNotDisturbListener;
    private String didId;
    private boolean isLast;
    private final String userName;
    private final String password;

    public DoNotDisturbAsynctask(int serviceType, int action, Context context,
                                 OnDoNotDisturbListener onDoNotDisturbListener, String didId, boolean isLast) {
        this.serviceType = serviceType;
        this.action = action;
        this.context = context;
        this.onDoNotDisturbListener = onDoNotDisturbListener;
        this.didId = didId;
        this.isLast = isLast;

        SharedPreferences sharedPreferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userName = sharedPreferences.getString("username", "");
        password = sharedPreferences.getString("password", "");
    }

    @Override
    protected Object doInBackground(Object[] params) {

        if (!isInternetAvailable()) {
            return "-1";
        }

        String firstUrl = DID_BASE_URL + "user=" + encode(userName) + "&password=" + encode(password);
        String nonce = connectUrlAndReadStream(firstUrl, true);
        String md5 = createMD5Password(nonce, userName, password);

        String secondUrl = DID_BASE_URL + "user=" + encode(userName) + "&password=" + md5
                + "&nonce=" + encode(nonce) + "&type=setDoNotDisturb&didID=" + encode(didId)
                + "&doNotDisturb=" + (action == ACTION_ENABLE ? "on" : "off");
        Log.d(TAG, "doInBackground: secondUrl: " + secondUrl);
        String secondResponse = connectUrlAndReadStream(secondUrl, false);
        Log.d(TAG, "doInBackground: secondResponse " + secondResponse);

        return secondResponse;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        String status = "";
        try {
            JSONObject jsonRootObject = new JSONObject((String) result);
            status = jsonRootObject.getString("status").trim();
        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }

        if (!status.equals("0")) {
            onDoNotDisturbListener.onFailed(isLast);
        } else if (isLast) {
            if (action == ACTION_ENABLE) {
                onDoNotDisturbListener.onEnable(true);
            } else {
                onDoNotDisturbListener.onDisable(true);
            }
        }
    }

    private String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private String createMD5Password(String nonce, String username, String password) {

        MessageDigest md = null;
        byte byteData[];
        String stringToMd5 = nonce + username + password;

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(stringToMd5.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byteData = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    private String connectUrlAndReadStream(String url, boolean isFirstCall) {

        String buffer = "";
        try {
            URL APIurl = new URL(url);
            HttpURLConnection con = (HttpURLConnection) APIurl.openConnection();

            BufferedInputStream in = new BufferedInputStream(con.getInputStream());

            if (isFirstCall) {
                buffer = readStreamFirstRequest(in);
            } else {
                buffer = readStreamSecondRequest(in);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    private String readStreamSecondRequest(InputStream in) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        String buffer = "";

        try {
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    buffer = buffer + line;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    private String readStreamFirstRequest(InputStream in) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        String buffer = "";
        String nonce = "";

        try {
            while ((line = reader.readLine()) != null) {
                buffer = buffer + line;
            }

            JSONObject jsonRootObject = new JSONObject(buffer);
            nonce = jsonRootObject.getString("nonce").trim();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
        return nonce;
    }

    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
