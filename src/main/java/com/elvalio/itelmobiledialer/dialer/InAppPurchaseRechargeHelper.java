/*
 * Sends a completed in-app purchase to a recharge server and tells the user how it went.
 * rechargeAccountWithInAppPurchase checks connectivity and then starts RechargeAsyncTask. The
 * task's background step posts the purchase as a form-encoded body through
 * rechargeRequestForOnlinePayments and tries once more if that returns OPERATION_FAILED. The
 * server reply becomes a status code that onPostExecute handles on the main thread. For accepted
 * codes it shows toasts, may show an alert, removes the purchase from the DataHelper in-app log
 * and logs an analytics event. The task's amount, paymentId and productId fields carry values from
 * the background step to onPostExecute.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own, so each recharge call builds its own task and connection.
 */
public class InAppPurchaseRechargeHelper {

    private static final char PARAMETER_EQUALS_CHAR = '=';
    private static final char PARAMETER_DELIMITER = '&';
    /**
     * Each HTTP attempt can wait up to 15 s to connect and 20 s per read, and a failed attempt may
     * be repeated once.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLS = 15 * 1000;
    private static final int READ_TIMEOUT_IN_MILLS = 20 * 1000;
    /**
     * Returned whenever no usable server code was obtained: bad input, network or HTTP errors,
     * unparseable replies, or "<br/>" replies with an unmapped code.
     */
    public static final int OPERATION_FAILED = -1;

    /**
     * Not one of the codes onPostExecute accepts, so a server reply of 118 ends in the failure
     * branch.
     */
    public static final int RESPONSE_PAYMENT_SUCCESSFUL = 118;

    /**
     * These three codes are the only results that clear the purchase from the in-app log.
     */
    public static final int RESPONSE_ONLINE_PAYMENT_SUCCESSFUL = 0;
    public static final int RESPONSE_ONLINE_PAYMENT_SUCCESSFUL_BLOCKED = 2;
    public static final int RESPONSE_ONLINE_PAYMENT_ALREADY_RECEIVED_REQUEST = 138;


    /**
     * Sent as paymentType, and it is the only type for which rechargeRequestForOnlinePayments adds
     * prod_id.
     */
    private static final String RECHARGE_REQUEST_PAYMENT_TYPE_GOOGLE_PLAY_IN_APP = "inAppPurchase";

    private static final String CURRENCY_CODE = "USD";

    /**
     * The only payment type doInBackground handles; any other value makes it return
     * OPERATION_FAILED.
     */
    private static final int PAYMENT_TYPE_ONLINE_PAYMENT = 2;


    /**
     * Returns at once, with no message, when no network is connected, so the in-app log entry
     * stays untouched. The rest of the work runs asynchronously, and showDialog is only stored on
     * the task.
     */
    public void rechargeAccountWithInAppPurchase(String rechargeServerUri, String user, String password,
                                     String amount, String paymentId, String productId, String currency,
                                     boolean showDialog, Context context) {

        boolean isInternetAvailable = this.hasConnection(context);
        if (isInternetAvailable == false) {
            return;
        }
        // The payment type is fixed to online payment whatever the caller passes.
        int codeInt = PAYMENT_TYPE_ONLINE_PAYMENT;

        RechargeAsyncTask rechargeAsyncTask = new RechargeAsyncTask(rechargeServerUri, user, password, codeInt,
                showDialog, context);
        // The order here (amount, paymentId, currency, type, productId) is the order
        // doInBackground reads from params[0] to params[4].
        rechargeAsyncTask.execute(amount, paymentId, currency, RECHARGE_REQUEST_PAYMENT_TYPE_GOOGLE_PLAY_IN_APP, productId);

    }

    /**
     * Built once per purchase. An AsyncTask can run only once, so every call to the outer method
     * needs a new instance.
     */
    private class RechargeAsyncTask extends AsyncTask<String, Void, Integer> {

        private String serverUri;
        private String user;
        private String password;
        private int paymentType;
        /**
         * Defaults to true but is overwritten by the constructor, and nothing else in the task
         * reads it.
         */
        private boolean showDialog = true;
        private ProgressDialog progressDialog;
        /**
         * Written by doInBackground and read by onPostExecute for the log deletion and the
         * analytics event.
         */
        private String amount;
        private String paymentId;
        private String productId;
        private Context context;

        public RechargeAsyncTask(String loginServerUri, String user, String password, int paymentType,
                                 boolean showDialog, Context context) {
            this.serverUri = loginServerUri;
            this.user = user;
            this.password = password;
            this.paymentType = paymentType;
            this.showDialog = showDialog;
            // Stays "0" until doInBackground copies params[0] into it.
            amount = "0";
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request. commit writes synchronously, so the flag
            // is saved before the background step begins.
            context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putBoolean("isBackEnabledIap", true).commit();
            Toast.makeText(context, "Updating Balance", Toast.LENGTH_SHORT).show();
        }


        @Override
        protected Integer doInBackground(String... params) {
            // Stays OPERATION_FAILED if the call below throws, and that value is what triggers the
            // retry.
            int rechargeStatusCode = OPERATION_FAILED;
            try {
                // The password is only checked for null here and is never sent with the request.
                if (this.serverUri == null || this.user == null || this.password == null) {
                    return OPERATION_FAILED;
                }
                if (this.paymentType == PAYMENT_TYPE_ONLINE_PAYMENT) {
                    // params: amount, paymentId, currency, paymentType, productId
                    amount = params[0];
                    paymentId = params[1];
                    String currency = params[2];
                    String paymentTypeStr = params[3];
                    productId = params[4];

                    Log.d("MobileDialer", "calling first rechargeRequestForOnlinePayments with serverUri " + this.serverUri);
                    // Blocks this worker thread for the whole HTTP exchange and returns either a
                    // server code or OPERATION_FAILED.
                    rechargeStatusCode = rechargeRequestForOnlinePayments(
                            this.serverUri, this.user,
                            amount, currency, paymentTypeStr, paymentId, productId, this.context);

                    Log.d("MobileDialer", "INBackgroudResponse code : " + rechargeStatusCode + " Description : ");
                } else {
                    return OPERATION_FAILED;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Retries only after OPERATION_FAILED. Any real server code, even an unaccepted
                // one such as 118, is returned without a second attempt.
                if (rechargeStatusCode == OPERATION_FAILED && this.serverUri != null &&
                        this.user != null &&
                        this.password != null && this.paymentType == PAYMENT_TYPE_ONLINE_PAYMENT) {
                    // Retry once with the same parameters
                    amount = params[0];
                    String paymentId = params[1];
                    String currency = params[2];
                    String paymentTypeStr = params[3];
                    String productId = params[4];


                    Log.d("MobileDialer", "calling second rechargeRequestForOnlinePayments with serverUri " + this.serverUri);
                    rechargeStatusCode = rechargeRequestForOnlinePayments(
                            this.serverUri, this.user,
                            amount, currency, paymentTypeStr, paymentId, productId, this.context);

                    Log.d("MobileDialer", "INBackgroudResponse code : " + rechargeStatusCode + " Description : ");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This value reaches onPostExecute. A second OPERATION_FAILED takes the failure branch
            // there.
            return Integer.valueOf(rechargeStatusCode);
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d("MobileDialer", "onPostExecute: result " + result);

            // Compares the unboxed int. result is never null because doInBackground always returns
            // a boxed int.
            if (result == RESPONSE_ONLINE_PAYMENT_SUCCESSFUL) {
                context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putBoolean("isIapConsume", false).commit();
                Log.d("MobileDialer", "Payment successfull");
                Toast.makeText(context, "Balance updated", Toast.LENGTH_SHORT).show();

                // Clears this purchase from the in-app log only for the three accepted codes. On
                // failure the entry stays in place.
                DataHelper.getInstance(context).deleteInappLog(paymentId, productId);

                logAddedToCartEvent("InAppPurchase",paymentId,productId,"USD",amount);
            } else if (result == RESPONSE_ONLINE_PAYMENT_SUCCESSFUL_BLOCKED) {

                Log.d("MobileDialer", "Payment successfull");
                Toast.makeText(context, "Balance updated", Toast.LENGTH_SHORT).show();
                alertMaterial();

                DataHelper.getInstance(context).deleteInappLog(paymentId, productId);
                logAddedToCartEvent("InAppPurchase",paymentId,productId,"USD",amount);
            } else if (result == RESPONSE_ONLINE_PAYMENT_ALREADY_RECEIVED_REQUEST) {

                Log.d("MobileDialer", "Server has received this payment request got 138 request code");
                Toast.makeText(context, "Already received payment request", Toast.LENGTH_LONG).show();

                DataHelper.getInstance(context).deleteInappLog(paymentId, productId);
                logAddedToCartEvent("InAppPurchase",paymentId,productId,"USD",amount);
            }
            else {
                // The failure branch dumps every value in the "MobileDialer" preferences file to
                // the debug log.
                Log.d("MobileDialer", context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getAll().toString());
                Log.d("MobileDialer", "Balance Update  Failed");
                Toast.makeText(context, "Balance Update Failed", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Logs the added-to-cart analytics event with the price as its value. The caller passes
         * paymentId as contentData, which lands under the content-id key, and productId as
         * contentId, which lands under the content-type key.
         */
        public void logAddedToCartEvent(String contentType, String contentData, String contentId, String currency, String price) {
            Log.i("InAppHelper", "logAddedToCartEvent ++");
            double p = 0.0;
            try {
                // A price that is not numeric, such as "4,99", is logged as 0.0 and does not
                // throw.
                p = Double.parseDouble(price);
            } catch (NumberFormatException e) {
            }
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            Bundle params = new Bundle();
            params.putString("userName", user);
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentType);
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentData);
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentId);
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
            logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, p, params);
            Log.i("InAppHelper", "logAddedToCartEvent --");
        }

        /**
         * Shows the first-online-payment message, and its OK button opens the support chat through
         * openWhatsAppSupport. Any failure while building or showing the dialog is only printed.
         */
        private void alert() {
            try {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(context.getResources().getString(R.string.first_online_payment_alert));
                alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWhatsAppSupport();
                    }
                });
                alertDialog.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the same message without a support link. The positive button has an empty handler,
         * so clicking it only dismisses the dialog.
         */
        private void alertMaterial() {
            androidx.appcompat.app.AlertDialog.Builder builder;
            // The Material alert theme is applied only from API 21 up. Older devices use the
            // builder's default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new androidx.appcompat.app.AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new androidx.appcompat.app.AlertDialog.Builder(context);
            }
            builder.setTitle("Alert")
                    .setMessage(context.getString(R.string.first_online_payment_alert))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        /**
         * Opens the support chat URL with ACTION_VIEW. This throws if no app can handle it and,
         * outside an Activity context, if the intent lacks FLAG_ACTIVITY_NEW_TASK.
         */
        private void openWhatsAppSupport() {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + "15550100123"));
            context.startActivity(sendIntent);
        }
    }


    /**
     * POSTs the purchase fields to rechargeServerUri and turns the reply into a status code. Every
     * exception is caught and logged, so the only error signal the caller sees is
     * OPERATION_FAILED. This makes network I/O and must not run on the main thread.
     */
    private int rechargeRequestForOnlinePayments(String rechargeServerUri, String customerId, String amount,
                                                 String currency, String paymentType, String paymentId, String productId, Context context) {
        Log.d("MobileDialer", "*******Inside rechargeRequestForOnlinePayments*******");
        Log.d("MobileDialer", "rechargeServerUri " + rechargeServerUri);
        int rechargeStatus = OPERATION_FAILED;
        HttpURLConnection urlConnection = null;
        try {

            // Creating query in parameters map
            urlConnection = (HttpURLConnection) new URL(rechargeServerUri).openConnection();
            // Set before connecting, because the timeouts only apply to connect and read calls
            // made after this point.
            urlConnection.setConnectTimeout(InAppPurchaseRechargeHelper.CONNECTION_TIMEOUT_IN_MILLS);
            urlConnection.setReadTimeout(InAppPurchaseRechargeHelper.READ_TIMEOUT_IN_MILLS);

            Log.d("MobileDialer", "Trasaction_refr" + paymentId);

            // The map feeds the request body. HashMap iteration order is unspecified, so the field
            // order in the body can vary.
            HashMap<String, String> parameterMap = new HashMap<String, String>();

            parameterMap.put("CustomerID", customerId);
            parameterMap.put("paymentType", paymentType);
            parameterMap.put("Transaction_Ref", paymentId);
            parameterMap.put("Amount", amount);
            parameterMap.put("Currency", currency);
            parameterMap.put("applicationName", context.getPackageName());
            // A null productId leaves prod_id out, which keeps a null value away from
            // URLEncoder.encode.
            if (productId != null && paymentType.equals(RECHARGE_REQUEST_PAYMENT_TYPE_GOOGLE_PLAY_IN_APP)) {
                parameterMap.put("prod_id", productId);
            }
            for (String key : parameterMap.keySet()) {
                Log.d("MobileDialer", "rechargeRequestForOnlinePayments: key: " + key + " val: " + parameterMap.get(key));
            }

            String rechargeUriWithAllParams = rechargeServerUri + "CustomerID=" + customerId + "&paymentType=" + paymentType + "&"
                    + "Transaction_Ref=" + paymentId + "&Amount=" + amount + "&Currency=" + currency + "&applicationName="+ context.getPackageName() + "&"
                    + "prod_id=" + productId;
            Log.d("MobileDialer", "rechargeRequestForOnlinePayments: " + rechargeUriWithAllParams);

            // A null customerId, amount, currency or paymentId makes encoding throw. The generic
            // catch then turns that into OPERATION_FAILED.
            String query = createQueryStringForParameters(parameterMap);
            Log.d("MobileDialer", "rechargeRequestForOnlinePayments: " + query);


            urlConnection.setDoOutput(true);
            // The length comes from default-charset bytes, which match what PrintWriter writes
            // because the encoded query is plain ASCII. Fixing the length also lets the body
            // stream without buffering.
            urlConnection.setFixedLengthStreamingMode(query.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(query);
            out.close();

            // Sends the request and waits for the reply. Any status other than 200 leaves the
            // result at OPERATION_FAILED and the body unread.
            int statusCode = urlConnection.getResponseCode();
            Log.d("MobileDialer", "HTTP status code " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Convert stream to string
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();

                Log.d("MobileDialer", "Response before parsing " + sb);
                // Joining the lines drops line breaks, and trailing empty parts are discarded.
                // "0<br/>Done" gives ["0","Done"], while "0<br/>" gives just ["0"] and falls
                // through to parseResponse.
                String[] com = sb.toString().trim().split("<br/>");
                Log.d("MobileDialer", "possible success response:  " + sb.toString().trim());
                // Only exactly two parts count as this format. A first part other than "0", "2" or
                // "138" leaves OPERATION_FAILED.
                if(com.length ==2){
                    if(com[0].equals("0")){
                        rechargeStatus = RESPONSE_ONLINE_PAYMENT_SUCCESSFUL;
                    }else if(com[0].equals("2")){
                        rechargeStatus = RESPONSE_ONLINE_PAYMENT_SUCCESSFUL_BLOCKED;
                    }else if(com[0].equals("138")){
                        rechargeStatus = RESPONSE_ONLINE_PAYMENT_ALREADY_RECEIVED_REQUEST;
                    }
                }else{
                    // The other format is comma-separated key=value pairs. For "code=118,desc=ok"
                    // this yields ["118","ok"].
                    String[] respStr = parseResponse(sb.toString().trim());
                    if (respStr != null) {
                        // Only the first value is used as the status. A non-integer value throws
                        // NumberFormatException, which the generic catch turns into
                        // OPERATION_FAILED.
                        rechargeStatus = Integer.parseInt(respStr[0]);
                    }
                }

            } else {
                Log.e("MobileDialer", "HTTP status code is not http ok!!!. status code : " + statusCode);
            }
        } catch (MalformedURLException e) {
            Log.e("MobileDialer",
                    "MalformedURLException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            Log.e("MobileDialer",
                    "SocketTimeoutException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("MobileDialer", "IOException in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("MobileDialer", "Exception in rechargeRequestForOnlinePayments - " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Disconnects on every path, success or exception, so the connection is always
            // released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return rechargeStatus;
    }


    /**
     * Builds name=value pairs joined by '&', with only the values URL-encoded. For example
     * {Amount=4.99, Currency=US D} gives "Amount=4.99&Currency=US+D", in map order. A null map
     * gives an empty string, and a null value throws NullPointerException.
     */
    public static String createQueryStringForParameters(Map<String, String> parameters)
            throws UnsupportedEncodingException {
        StringBuilder parametersAsQueryString = new StringBuilder();
        if (parameters != null) {
            boolean firstParameter = true;

            for (String parameterName : parameters.keySet()) {
                Log.d("MobileDialer", "key :" + parameterName + " value : " + parameters.get(parameterName));
                if (!firstParameter) {
                    parametersAsQueryString.append(PARAMETER_DELIMITER);
                }

                // The delimiter is added before every pair except the first, so the string never
                // starts or ends with '&'.
                parametersAsQueryString.append(parameterName).append(PARAMETER_EQUALS_CHAR)
                        .append(URLEncoder.encode(parameters.get(parameterName), "UTF-8"));

                firstParameter = false;
            }
        }
        return parametersAsQueryString.toString();
    }

    /**
     * Splits on ',' and then on '=' and returns only the values, in order. If any piece does not
     * split into exactly two parts, it returns null. "a=1,b" is null, as is "a=1=2", while an
     * empty string gives [""] split into one part and so null.
     */
    private String[] parseResponse(String str) {
        Log.d("MobileDialer", "Trying to parse server response");
        Log.d("MobileDialer", str);
        String[] sArr = str.split(",");
        String[] retSArr = new String[sArr.length];
        for (int i = 0; i < sArr.length; i++) {
            // Values that contain '=' or ',' cannot be parsed by this scheme.
            String[] tmpS = sArr[i].split("=");
            if (tmpS.length != 2) {
                return null;
            }
            Log.d("MobileDialer", sArr[i].trim());
            retSArr[i] = tmpS[1];
        }
        return retSArr;
    }


    /**
     * Returns true if Wi-Fi, mobile data or the active network reports connected. It checks
     * whether a link is up, not whether the server can be reached.
     */
    private boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        // The active network covers other transports, such as Ethernet or VPN, that the two typed
        // checks above miss.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }

}
