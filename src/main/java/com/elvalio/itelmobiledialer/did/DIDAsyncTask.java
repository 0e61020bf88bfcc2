/*
 * Runs one global-number request against the billing server off the main thread and hands the
 * parsed answer to an OnDidResponseListener. The constructor reads the stored username and
 * password and can prepare a blocking wait dialog. doInBackground first fetches a nonce, then
 * sends a second request authenticated by an MD5 of nonce, username and password, with parameters
 * chosen by serviceType and requestType. onPostExecute closes the dialog, and parseResponse routes
 * the JSON by the same two values to at most one listener method. The static helpers are shared
 * with DoNotDisturbAsynctask.
 */
package com.elvalio.itelmobiledialer.did;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.BlockDialog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's global number (DID) billing calls, in a path and formats chosen here that the billing
 * stand-in in stubs/ serves. GET billingUrl + "api/didHandler.jsp?", in two steps like
 * api/packageHandler.jsp:
 *
 * 1. ?user=U&password=PLAIN -> {"status":"110","nonce":"N"}
 * 2. ?user=U&password=md5hex(N+U+PLAIN)&nonce=N&type=T[&...] -> {"status":"0",...} on success,
 *    otherwise {"status":"<code>","msg":"<text>"}.
 *
 * (serviceType,requestType) -> type and its answer:
 * (2,1) type=getUserDIDs                 -> "response":[{"didID","didOwner","didNumber","forwardedNumber","expireDate"}]
 * (3,-1) type=getCountries               -> "response":["Egypt","France",...] (English names)
 * (2,2) type=getDIDs&country=NAME        -> "response":[{"didID","didNumber","rate"}];
 *                                           status "2" = insufficient balance
 * (2,3) type=setForwardedNumber&didID=ID&forwardedNumber=NUM ("" turns forwarding off)
 * (2,4) type=unsubscribeDID&didID=ID
 * (2,5) type=buyDID&didID=ID             -> "response":{"didID","didOwner","didNumber","forwardedNumber","expireDate"}
 * Parameter values are URL-encoded (UTF-8).
 */
public class DIDAsyncTask extends AsyncTask<Object, Object, Object> {

    public static final int SERVICE_TYPE_DID = 2;
    public static final int SERVICE_TYPE_COUNTRY = 3;

    public static final int REQUEST_USERS_DIDS = 1;
    public static final int REQUEST_DIDS_OF_COUNTRY = 2;
    public static final int REQUEST_SET_FORWARDED_NUMBER = 3;
    public static final int REQUEST_UNSUBSCRIBE_DID = 4;
    public static final int REQUEST_BUY_DID = 5;

    private static final String STATUS_SUCCESS = "0";
    private static final String STATUS_INSUFFICIENT_BALANCE = "2";

    private static final String TAG = "DIDAsyncTask";
    /**
     * Built for each instance at construction, so SIPProvider must already hold the billing URL
     * when the task is created.
     */
    private final String DID_BASE_URL =
            SIPProvider.getStunInfo().billingUrl.toString() + "api/didHandler.jsp?";

    private int serviceType;
    private int requestType;
    private String countryName;
    private DID did;
    private Context context;
    private OnDidResponseListener onDidResponseListener;
    private boolean showDialog;
    private BlockDialog blockDialog;
    private final String userName;
    private final String password;

    public DIDAsyncTask(int serviceType, int requestType, String countryName, Context context,
                        OnDidResponseListener onDidResponseListener) {
        this(serviceType, requestType, countryName, context, onDidResponseListener, true);
    }

    /**
     * Used for requests that act on an existing number. countryName is set empty, and did must be
     * non-null, because buildRequestParameters reads its ID for request types 3, 4 and 5.
     */
    public DIDAsyncTask(int serviceType, int requestType, DID did, Context context,
                        OnDidResponseListener onDidResponseListener) {
        this(serviceType, requestType, "", context, onDidResponseListener, true);
        this.did = did;
    }

    public DIDAsyncTask(int serviceType, int requestType, String countryName, Context context,
                        OnDidResponseListener onDidResponseListener, boolean showDialog) {
        this.serviceType = serviceType;
        this.requestType = requestType;
        this.countryName = countryName;
        this.context = context;
        this.onDidResponseListener = onDidResponseListener;
        this.showDialog = showDialog;

        SharedPreferences sharedPreferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userName = sharedPreferences.getString("username", "");
        password = sharedPreferences.getString("password", "");

        // Without a dialog, onPreExecute shows nothing, and parseResponse does not toast server
        // failure messages.
        if (showDialog) {
            blockDialog = new BlockDialog(context, context.getString(R.string.please_wait));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showDialog)
            blockDialog.show();
    }

    private void dismissDialog() {
        if (blockDialog != null && blockDialog.isShowing()) {
            blockDialog.dismiss();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {

        if (!isInternetAvailable()) {
            // "-1" is not a JSON object, so parseResponse fails on it, only logs the error, and
            // calls no listener method.
            return "-1";
        }

        String firstUrl = DID_BASE_URL + "user=" + encode(userName) + "&password=" + encode(password);
        // Returns an empty string if the request, the read or the JSON parsing fails; that empty
        // nonce is still used for the second call.
        String nonce = connectUrlAndReadStream(firstUrl, true);
        Log.d(TAG, "nonceReceived= " + nonce);
        // Only the hash, never the plain password, goes into the second URL; being hex, it needs
        // no encoding.
        String md5 = createMD5Password(nonce, userName, password);

        String secondUrl = DID_BASE_URL + "user=" + encode(userName) + "&password=" + md5
                + "&nonce=" + encode(nonce) + buildRequestParameters();
        Log.d(TAG, "doInBackground: secondUrl: " + secondUrl);
        String secondResponse = connectUrlAndReadStream(secondUrl, false);
        Log.d(TAG, "doInBackground: secondResponse " + secondResponse);

        return secondResponse;
    }

    private String buildRequestParameters() {
        // A country request ignores requestType entirely.
        if (serviceType == SERVICE_TYPE_COUNTRY) {
            return "&type=getCountries";
        }
        switch (requestType) {
            case REQUEST_USERS_DIDS:
                return "&type=getUserDIDs";
            case REQUEST_DIDS_OF_COUNTRY:
                // The country name is URL-encoded; for example, United States is sent as
                // United+States.
                return "&type=getDIDs&country=" + encode(countryName);
            case REQUEST_SET_FORWARDED_NUMBER:
                // The forwarded number must be non-null because URLEncoder rejects null; an empty
                // string is sent as forwardedNumber= with no value.
                return "&type=setForwardedNumber&didID=" + encode(did.getDidID())
                        + "&forwardedNumber=" + encode(did.getForwardedNumber());
            case REQUEST_UNSUBSCRIBE_DID:
                return "&type=unsubscribeDID&didID=" + encode(did.getDidID());
            case REQUEST_BUY_DID:
                return "&type=buyDID&didID=" + encode(did.getDidID());
            default:
                // Unknown request types send only the credentials and the nonce, with no type
                // parameter.
                return "";
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        // The dialog is closed before parsing, so it goes away on every outcome, including errors.
        dismissDialog();

        String response = (String) result;
        // An empty result, from a failed connection or read, calls no listener method at all.
        if (!TextUtils.isEmpty(response)) {
            parseResponse(response);
        }
    }

    private void parseResponse(String response) {
        try {
            JSONObject jsonRootObject = new JSONObject(response);
            String status = jsonRootObject.getString("status").trim();

            if (!status.equals(STATUS_SUCCESS)) {
                Log.e(TAG, "parseResponse: status " + status);
                // Insufficient balance on a country listing is reported as a null list, which the
                // caller can tell apart from an empty list. Other failures only toast the server's
                // msg, and only when the task was started with a dialog.
                if (serviceType == SERVICE_TYPE_DID && requestType == REQUEST_DIDS_OF_COUNTRY
                        && status.equals(STATUS_INSUFFICIENT_BALANCE)) {
                    onDidResponseListener.onDIDListResponse(null);
                } else if (showDialog && jsonRootObject.has("msg")) {
                    Toast.makeText(context, jsonRootObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if (serviceType == SERVICE_TYPE_COUNTRY) {
                JSONArray array = jsonRootObject.getJSONArray("response");
                String[] countryNames = new String[array.length()];
                int[] countryFlags = new int[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    countryNames[i] = array.getString(i);
                    int index = CountryCodes.getIndexOfArrayFromCountryName(countryNames[i]);
                    // A name that CountryCodes does not know gets flag 0, which keeps both arrays
                    // the same length and order. For example, if the second of two names is
                    // unknown, countryFlags is {flag of the first, 0}.
                    countryFlags[i] = index >= 0 ? CountryCodes.countryFlags[index] : 0;
                }
                onDidResponseListener.onCountryListResponse(countryNames, countryFlags);
                return;
            }

            switch (requestType) {
                case REQUEST_USERS_DIDS: {
                    JSONArray array = jsonRootObject.getJSONArray("response");
                    ArrayList<DID> dids = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        dids.add(parseUserDID(array.getJSONObject(i)));
                    }
                    onDidResponseListener.onUsersDidListResponse(dids);
                    break;
                }
                case REQUEST_DIDS_OF_COUNTRY: {
                    JSONArray array = jsonRootObject.getJSONArray("response");
                    ArrayList<DID> dids = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject didObj = array.getJSONObject(i);
                        dids.add(new DID(didObj.getString("didID"), didObj.getString("didNumber"),
                                didObj.getString("rate")));
                    }
                    onDidResponseListener.onDIDListResponse(dids);
                    break;
                }
                // Nothing from the response body is read for these cases; the listener receives
                // the values this task sent, taken from did.
                case REQUEST_SET_FORWARDED_NUMBER:
                    onDidResponseListener.onForwardedNumberSet(did.getForwardedNumber());
                    break;
                case REQUEST_UNSUBSCRIBE_DID:
                    onDidResponseListener.onUnsubscribeDid(did);
                    break;
                case REQUEST_BUY_DID:
                    // The bought number comes back as a single object and is parsed like one entry
                    // of the getUserDIDs list.
                    onDidResponseListener.onBuyUsersDID(parseUserDID(jsonRootObject.getJSONObject("response")));
                    break;
            }
        } catch (JSONException e) {
            // A missing field or malformed body ends parsing here, after any listener call already
            // made, so the caller may get no callback.
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * getString throws if any of the five fields is absent, which aborts parsing of the whole list
     * rather than skipping the entry.
     */
    private DID parseUserDID(JSONObject didObj) throws JSONException {
        return new DID(didObj.getString("didID"), didObj.getString("didOwner"), didObj.getString("didNumber"),
                didObj.getString("forwardedNumber"), didObj.getString("expireDate"));
    }

    static String encode(String value) {
        try {
            // UTF-8 support is required on every Java platform, so the fallback of returning the
            // raw value should not occur.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Hashes nonce + username + password as UTF-8 bytes and returns 32 lowercase hex digits.
     */
    static String createMD5Password(String nonce, String username, String password) {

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
            // & 0xff first maps each byte to 0–255. Adding 0x100 then forces three hex digits, and
            // substring(1) drops the first one, keeping any leading zero. For example, byte 0x0a
            // gives 0x10a, written "10a", which becomes "0a".
            hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return hexString.toString();
    }

    /**
     * Makes a plain GET. Any IOException, including one raised when reading an HTTP error
     * response, leaves the result as the empty string.
     */
    static String connectUrlAndReadStream(String url, boolean isFirstCall) {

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

    /**
     * Joins the body's non-empty lines with no separator between them; a read error returns
     * whatever was joined so far.
     */
    static String readStreamSecondRequest(InputStream in) {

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

    /**
     * Reads the whole body, then returns only its trimmed nonce field, or an empty string on a
     * read or parse failure.
     */
    static String readStreamFirstRequest(InputStream in) {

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
        // Only checks that some network is connected or connecting, not that the billing server is
        // reachable.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
