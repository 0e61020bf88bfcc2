/*
 * Turns do-not-disturb on or off for one global number on the billing server and reports the
 * outcome to an OnDoNotDisturbListener. It reuses DIDAsyncTask's static helpers for the same
 * two-step nonce login, then sends a setDoNotDisturb request for didId. No dialog is shown.
 * onPostExecute reads only the status field and decides between failure, success or silence from
 * it and isLast.
 */
package com.elvalio.itelmobiledialer.did;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's do-not-disturb billing call for one DID, in a format chosen here that the billing
 * stand-in in stubs/ serves. GET billingUrl + "api/didHandler.jsp?" (same handler and nonce step
 * as DIDAsyncTask):
 *
 * 1. ?user=U&password=PLAIN -> {"status":"110","nonce":"N"}
 * 2. ?user=U&password=md5hex(N+U+PLAIN)&nonce=N&type=setDoNotDisturb&didID=ID&doNotDisturb=on|off
 *    -> {"status":"0"} on success, otherwise {"status":"<code>","msg":"<text>"}.
 *
 * Action 0 enables do-not-disturb (on), 1 disables it (off). Only the last task of a batch
 * (isLast) reports success; a failure is reported by every task, with isLast as its flag.
 */
public class DoNotDisturbAsynctask extends AsyncTask<Object, Object, Object> {

    /**
     * Any action value other than this one, not only 1, sends off.
     */
    public static final int ACTION_ENABLE = 0;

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
            // "-1" fails JSON parsing in onPostExecute, so status stays empty and onFailed is
            // called.
            return "-1";
        }

        // Same first step as DIDAsyncTask: the plain credentials fetch a nonce, and an empty nonce
        // from a failed call is still used to build the hash.
        String firstUrl = DID_BASE_URL + "user=" + DIDAsyncTask.encode(userName) + "&password=" + DIDAsyncTask.encode(password);
        String nonce = DIDAsyncTask.connectUrlAndReadStream(firstUrl, true);
        String md5 = DIDAsyncTask.createMD5Password(nonce, userName, password);

        String secondUrl = DID_BASE_URL + "user=" + DIDAsyncTask.encode(userName) + "&password=" + md5
                + "&nonce=" + DIDAsyncTask.encode(nonce) + "&type=setDoNotDisturb&didID=" + DIDAsyncTask.encode(didId)
                + "&doNotDisturb=" + (action == ACTION_ENABLE ? "on" : "off");
        Log.d(TAG, "doInBackground: secondUrl: " + secondUrl);
        String secondResponse = DIDAsyncTask.connectUrlAndReadStream(secondUrl, false);
        Log.d(TAG, "doInBackground: secondResponse " + secondResponse);

        return secondResponse;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        // Starts empty, so any parse failure, including an empty body from a failed connection,
        // counts as a failure.
        String status = "";
        try {
            JSONObject jsonRootObject = new JSONObject((String) result);
            status = jsonRootObject.getString("status").trim();
        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }

        // For example, if three DIDs are changed and only the third has isLast true: when all
        // succeed, only the third calls onEnable(true); when the first fails, it calls
        // onFailed(false).
        if (!status.equals("0")) {
            onDoNotDisturbListener.onFailed(isLast);
        } else if (isLast) {
            if (action == ACTION_ENABLE) {
                // The listener always receives true here, because this branch runs only when the
                // server answered with status 0.
                onDoNotDisturbListener.onEnable(true);
            } else {
                onDoNotDisturbListener.onDisable(true);
            }
        }
    }

    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
