/*
 * Fetches, lists and buys call packages by sending a two-step, nonce-based request to the billing
 * server's package handler on a background thread. Parsed results go to an OnPackageApiResponse
 * listener on the UI thread. The first request carries the stored user name and password and
 * returns a JSON nonce. The nonce, user name and password are then hashed with MD5, and the second
 * request sends that hex digest with the nonce and the request type. onPostExecute dismisses the
 * optional wait dialog and routes the response text to a parser chosen by requestType; for a
 * subscribe request, setPackageIdToSubscribe must be called before execution.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.asyncloading.AsyncTask;
import com.elvalio.itelmobiledialer.dialer.BlockDialog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageAsyncTask extends AsyncTask {

    /**
     * Allowed values of requestType; each string is sent as the type query parameter of the second
     * request and also selects the parser in parseResponse.
     */
    public interface REQUEST_TYPE {
        String GET_AVAILABLE_PACKAGES = "getAvailablePackages";
        String GET_SUBSCRIBED_PACKAGES = "getSubscribedPackages";
        String SUBSCRIBE_PACKAGE = "subscribePackage";
        String GET_PAYMENT_GATEWAY_TYPE = "getPaymentGatewayType";
    }

    private static final String TAG = "PackageAsyncTask";
    /**
     * Read once per task from the billing URL held by SIPProvider; the query text is concatenated
     * directly, so any path separator must already be part of the billing URL.
     */
    private final String PACKAGE_BASE_URL =
            SIPProvider.getStunInfo().billingUrl.toString() + "api/packageHandler.jsp?";
    private final String userName;
    private final String password;
    /**
     * Used only by the first request; urlWithUser is the shared prefix that the second request
     * extends with the hashed password and nonce.
     */
    private final String urlWithUserAndPass;
    private final String urlWithUser;
    private final BlockDialog blockDialog;
    /**
     * Receives every outcome; all of its calls happen from onPostExecute, so listeners can touch
     * views directly.
     */
    private OnPackageApiResponse onPackageApiResponse;
    private Activity activity;
    private String requestType;
    private boolean showDialog;
    /**
     * Only read when requestType is SUBSCRIBE_PACKAGE; it stays null unless
     * setPackageIdToSubscribe runs first.
     */
    private String packageIdToSubscribe;

    public PackageAsyncTask(Activity activity, String requestType, boolean showDialog,
                            OnPackageApiResponse onPackageApiResponse) {

        Log.i(TAG, "PACKAGE_BASE_URL = " + PACKAGE_BASE_URL);
        this.activity = activity;
        this.requestType = requestType;
        this.showDialog = showDialog;
        this.onPackageApiResponse = onPackageApiResponse;

        // Credentials come from the "MobileDialer" preferences; a missing key gives the empty
        // string and the URLs are still built with it.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userName = sharedPreferences.getString("username", "");
        password = sharedPreferences.getString("password", "");

        urlWithUserAndPass = PACKAGE_BASE_URL + "user=" + userName + "&password=" + password;
        urlWithUser = PACKAGE_BASE_URL + "user=" + userName;

        // The dialog is always created here but only shown when showDialog is true.
        blockDialog = new BlockDialog(activity, getString(R.string.please_wait));
    }

    /**
     * Must be called before executeOnExecutor, because doInBackground reads this field on the
     * worker thread when building the second URL.
     */
    public void setPackageIdToSubscribe(String packageIdToSubscribe) {
        this.packageIdToSubscribe = packageIdToSubscribe;
    }

    private String getString(int res_id) {
        return activity.getString(res_id);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown on the UI thread before doInBackground starts and dismissed in onPostExecute, so
        // it blocks the screen for both requests.
        if(showDialog)
            blockDialog.show();
    }

    /**
     * The isShowing check makes this a no-op when showDialog was false.
     */
    private void dismissDialog() {
        if (blockDialog != null && blockDialog.isShowing()) {
            blockDialog.dismiss();
        }
    }

    @Override
    protected String doInBackground(Object[] params) {

        // With no connected or connecting network the result is "-1", which onPostExecute still
        // passes to parseResponse; there it fails JSON parsing, so an available-packages request
        // ends in an empty-list callback and a subscribe request ends in onFailed.
        if (!isInternetAvailable()) {
            return "-1";
        }

        String md5;
        String nonce;
        String secondResponse;

        // Step one: if the request or its JSON fails, the nonce is "" and the flow still goes on
        // to the second request.
        String firstUrl = buildFirstUrl();
        Log.d(TAG, "doInBackground: firstUrl: " + urlWithUser);
        nonce = connectUrlAndReadStream(firstUrl, true);
        Log.e(TAG, "nonceReceived= " + nonce);
        // The digest input is nonce, user name and password joined with no separator.
        md5 = createMD5Password(nonce, userName, password);
        Log.e(TAG, "md5= " + md5);

        String secondUrl = buildSecondUrl(md5, nonce, requestType);
        Log.d(TAG, "doInBackground: secondUrl: " + secondUrl);
        // Step two: the result is the reply's non-empty lines joined together, or "" on an I/O
        // failure.
        secondResponse = connectUrlAndReadStream(secondUrl, false);
        Log.d(TAG, "doInBackground: secondresponse " + secondResponse);

        return secondResponse;
    }

    /**
     * Example: for getSubscribedPackages the result is urlWithUser +
     * "&password=<md5>&nonce=<nonce>&type=getSubscribedPackages"; only subscribePackage also
     * appends "&packageID=". Values are appended without URL encoding.
     */
    private String buildSecondUrl(String md5, String nonce, String requestType) {

        String url;

        if (requestType.equals(REQUEST_TYPE.SUBSCRIBE_PACKAGE)) {
            url = urlWithUser + "&password=" + md5 + "&nonce=" + nonce + "&type=" + requestType
                    + "&packageID=" + packageIdToSubscribe;

        } else {
            url = urlWithUser + "&password=" + md5 + "&nonce=" + nonce + "&type=" + requestType;
        }

        return url;
    }

    /**
     * Returns the same URL for every request type; only the second URL depends on requestType.
     */
    private String buildFirstUrl() {

        return urlWithUserAndPass;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        dismissDialog();

        // An empty response, as left by a failed second request, produces no callback, so the
        // listener hears nothing in that case.
        if (result instanceof String) {
            String response = (String) result;
            if (!TextUtils.isEmpty(response)) {
                parseResponse(response);
            }
        }
    }

    /**
     * GET_PAYMENT_GATEWAY_TYPE matches no branch here, so its response is only logged and no
     * callback is made.
     */
    private void parseResponse(String response) {

        Log.i(TAG, "parseResponse = " + response);

        if (requestType.equals(REQUEST_TYPE.GET_AVAILABLE_PACKAGES)) {
            parseAvailablePackageJSON(response);
        } else if (requestType.equals(REQUEST_TYPE.GET_SUBSCRIBED_PACKAGES)) {
            parseSubscribedPackageJSON(response);
        } else if (requestType.equals(REQUEST_TYPE.SUBSCRIBE_PACKAGE)) {

            String status = "";
            try {
                JSONObject jsonRootObject = new JSONObject(response);
                // Status "0" means success. Any other status must carry a "msg" field, otherwise
                // the missing key throws and the generic error string is sent to onFailed instead.
                status = jsonRootObject.getString("status").trim();

                if (status.equals("0")) {
                    onPackageApiResponse.onPackageSubscribed(status);

                } else {
                    String errMsg = jsonRootObject.getString("msg").trim();
                    onPackageApiResponse.onFailed(errMsg);
                }
            } catch (JSONException ex) {
                onPackageApiResponse.onFailed(getString(R.string.there_was_something_wrong));
            }

        }
    }

    /**
     * Always ends in onSubscribedPackageResponse. A JSON error delivers the packages parsed before
     * it; for example, a missing key in the third element keeps only the first two. A non-zero
     * status delivers an empty list.
     */
    private void parseSubscribedPackageJSON(String response) {

        ArrayList<Package> packages = new ArrayList<>();

        if (response != null) {
            try {
                JSONObject jsonRootObject = new JSONObject(response);

                String status = jsonRootObject.getString("status").trim();

                if (status.equals("0")) {

                    JSONArray array = jsonRootObject.getJSONArray("response");

                    for (int i = 0; i < array.length(); i++) {

                        Log.e("Response", i + "");

                        JSONObject pkgObj = array.getJSONObject(i);

                        Package apPackage = new Package();

                        apPackage.setThumbnail(pkgObj.getString("thumbnail"));
                        apPackage.setGroupID(pkgObj.getString("groupID"));
                        apPackage.setPackageID(pkgObj.getString("packageID"));
                        apPackage.setUnUsedMin(pkgObj.getString("unUsedMin"));
                        apPackage.setAvailableMins(pkgObj.getString("availableMins"));
                        apPackage.setPackageType(pkgObj.getString("packageType"));
                        apPackage.setPackageMins(pkgObj.getString("packageMins"));
                        apPackage.setTotalPackageValue(pkgObj.getString("packageValue"));
                        // The subscribed feed uses different key names from the available feed:
                        // validTill comes from "deActivationTime" and activationDate from
                        // "activationTime".
                        apPackage.setValidTill(pkgObj.getString("deActivationTime"));
                        apPackage.setSubtitle(pkgObj.getString("subtitle"));
                        apPackage.setPackageName(pkgObj.getString("packageName"));
                        apPackage.setActivationDate(pkgObj.getString("activationTime"));
                        apPackage.setUnUsedBalance(pkgObj.getString("unUsedBalance"));

                        packages.add(apPackage);
                    }
                }
            } catch (JSONException ex) {
                Log.e("Connection Manager", "Json parsing error: " + ex.getMessage());
            }
        }

        onPackageApiResponse.onSubscribedPackageResponse(packages);
    }

    /**
     * Parses a line-based reply whose first two lines are skipped. Each further line holds 13
     * comma-separated fields in fixed positions. A row with fewer fields is logged and skipped
     * while later rows are still read.
     */
    private void parseSubscribedPackage(String[] response) {
        ArrayList<Package> packages = new ArrayList<>();
        for (int i = 2; i < response.length; i++) {
            try {
                String[] temp = response[i].split(",");
                Package apPackage = new Package();

                apPackage.setPackageID(temp[0]);
                apPackage.setPackageName(temp[1]);
                apPackage.setTotalPackageValue(temp[2]);
                apPackage.setActivationDate(temp[3]);
                apPackage.setDeActivationDate(temp[4]);
                apPackage.setGroupID(temp[5]);
                apPackage.setThumbnail(temp[6]);
                apPackage.setValidTill(temp[7]);
                apPackage.setSubtitle(temp[8]);
                apPackage.setUnUsedBalance(temp[9]);
                apPackage.setAvailableMins(temp[10]);
                apPackage.setPackageType(temp[11]);
                apPackage.setUnUsedMin(temp[12]);

                packages.add(apPackage);
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.e(TAG, "parseAvailablePackage: index out of bound exception "
                        + ex.getLocalizedMessage());
            }
        }
        onPackageApiResponse.onSubscribedPackageResponse(packages);
    }

    /**
     * On a non-zero status the listener gets onFailed and then an empty
     * onAvailablePackageResponse; for example, {"status":"1"} shows the error and sets an empty
     * list. A JSON error skips onFailed but still delivers the packages parsed so far.
     */
    private void parseAvailablePackageJSON(String response) {

        ArrayList<Package> packages = new ArrayList<>();

        try {
            JSONObject jsonRootObject = new JSONObject(response);

            String status = jsonRootObject.getString("status").trim();

            Log.i(TAG, "status should be 0 = " + status);

            if (status.equals("0")) {

                JSONArray array = jsonRootObject.getJSONArray("response");

                // Every listed key is required; getString throws on a missing one, which abandons
                // the loop at that element.
                for (int i = 0; i < array.length(); i++) {

                    Log.i(TAG, i + "");

                    JSONObject pkgObj = array.getJSONObject(i);

                    Package apPackage = new Package();

                    apPackage.setPackageID(pkgObj.getString("packageID"));
                    apPackage.setPackageName(pkgObj.getString("packageName"));
                    apPackage.setTotalPackageValue(pkgObj.getString("totalPackageValue"));
                    apPackage.setAutoRenew(pkgObj.getString("autoRenew"));
                    apPackage.setActivationDate(pkgObj.getString("activationDate"));
                    apPackage.setDeActivationDate(pkgObj.getString("deActivationDate"));
                    apPackage.setValidityPeriod(pkgObj.getString("validityPeriod"));
                    apPackage.setThumbnail(pkgObj.getString("thumbnail"));
                    apPackage.setGroupID(pkgObj.getString("groupID"));
                    apPackage.setGroupName(pkgObj.getString("groupName"));
                    apPackage.setSubtitle(pkgObj.getString("subtitle"));
                    apPackage.setPackageType(pkgObj.getString("packageType"));
                    apPackage.setPackageMins(pkgObj.getString("packageMins"));
                    apPackage.setCurrencySymbol(pkgObj.getString("currencySymbol"));
                    apPackage.setDestinationCodes(pkgObj.getString("destinationCodes"));

                    packages.add(apPackage);
                }
            } else {
                onPackageApiResponse.onFailed(getString(R.string.there_was_something_wrong));
            }
        } catch (JSONException e) {
        }

        onPackageApiResponse.onAvailablePackageResponse(packages);
    }

    /**
     * Line-based counterpart of parseAvailablePackageJSON: it starts at index 2 and expects 15
     * comma-separated fields per line, in the order of the setters below. Short rows are logged
     * and skipped.
     */
    private void parseAvailablePackage(String[] response) {
        ArrayList<Package> packages = new ArrayList<>();
        for (int i = 2; i < response.length; i++) {
            try {
                String[] temp = response[i].split(",");
                Package apPackage = new Package();

                apPackage.setPackageID(temp[0]);
                apPackage.setPackageName(temp[1]);
                apPackage.setTotalPackageValue(temp[2]);
                apPackage.setAutoRenew(temp[3]);
                apPackage.setActivationDate(temp[4]);
                apPackage.setDeActivationDate(temp[5]);
                apPackage.setValidityPeriod(temp[6]);
                apPackage.setThumbnail(temp[7]);
                apPackage.setGroupID(temp[8]);
                apPackage.setGroupName(temp[9]);
                apPackage.setSubtitle(temp[10]);
                apPackage.setPackageType(temp[11]);
                apPackage.setPackageMins(temp[12]);
                apPackage.setCurrencySymbol(temp[13]);
                apPackage.setDestinationCodes(temp[14]);

                packages.add(apPackage);
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.e(TAG, "parseAvailablePackage: index out of bound exception "
                        + ex.getLocalizedMessage());
            }
        }
        onPackageApiResponse.onAvailablePackageResponse(packages);
    }

    /**
     * Produces lowercase hex with two characters per byte, so the 16-byte MD5 result always gives
     * 32 characters.
     */
    private String createMD5Password(String nonce, String username, String password) {

        String md5;
        MessageDigest md = null;
        byte byteData[];
        String stringToMd5 = nonce + username + password;
        Log.d(TAG, "String to be md5 " + nonce + username);

        try {
            md = MessageDigest.getInstance("MD5");
            md.update(stringToMd5.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byteData = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {

            // Adding 0x100 forces a three-digit hex string and substring(1) drops the leading 1,
            // so byte 0x0a gives "10a", which becomes "0a" with its zero kept.
            hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        md5 = hexString.toString();
        return md5;

    }

    /**
     * isFirstCall picks the reader: the first call extracts the nonce from JSON, and the second
     * returns the raw body. An IOException while opening the connection yields "".
     */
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

    /**
     * Blank lines are dropped and the rest are joined without line breaks, so a JSON body spread
     * over several lines still parses as one string.
     */
    private String readStreamSecondRequest(InputStream in) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        String buffer = "";

        try {

            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    Log.d(TAG, "doInBackground:  buffer " + line);
                    buffer = buffer + line;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Only the "nonce" key decides the result; status is read and logged but never checked. A body
     * that is not JSON, or that lacks either key, returns "", unless the nonce was already read
     * before the missing status threw.
     */
    private String readStreamFirstRequest(InputStream in) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        String buffer = "";
        String nonce = "";

        try {

            while ((line = reader.readLine()) != null) {
                buffer = buffer + line;
            }

            Log.d(TAG, "readStreamFirstRequest: " + buffer);

            JSONObject jsonRootObject = new JSONObject(buffer);
            nonce = jsonRootObject.getString("nonce").trim();
            String status = jsonRootObject.getString("status").trim();

            Log.d(TAG, "nonceReceived: " + nonce);
            Log.d(TAG, "status: " + status);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "Json parsing error: " + e.getMessage());
        }
        return nonce;
    }

    /**
     * A network that is still connecting counts as available, so the requests may still fail later
     * with an IOException.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
