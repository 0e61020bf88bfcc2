/*
 * Performs account recharges, balance transfers and recharge-history lookups against a server
 * using form-encoded HTTP POSTs, and reports each outcome in a dialog, a toast or a listener
 * callback. Each public entry method starts a new AsyncTask. Card, PIN and transfer requests first
 * fetch a nonce for the user, hash nonce plus username plus password with MD5, and send that hash
 * with the same nonce in a second POST. Online payments skip the nonce and post amount, reference
 * and currency directly. Replies are comma-separated key=value pairs, or br-separated rows for
 * history, and their numeric status picks the message shown on the UI thread.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Instances hold only the Context, and each call creates a fresh task, so several requests can run
 * at once, each with its own progress and alert dialog.
 */
public class RechargeHelper {
    /**
     * OPERATION_FAILED is produced locally whenever no request completes or no reply is parsed;
     * the other values are read from the first value of a server reply and matched in
     * onPostExecute.
     */
    public static final int OPERATION_FAILED = -1;
    public static final int RESPONSE_ONLINE_PAYMENT_SUCCESSFUL = 0;
    public static final int RESPONSE_INTERNAL_SERVER_ERROR = 101;
    public static final int RESPONSE_ONLINE_PAYMENT_INVALID_PIN = 103;
    public static final int RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM = 105;
    public static final int RESPONSE_INVALID_NONCE = 106;
    public static final int RESPONSE_INVALID_PASSWORD = 108;
    public static final int RESPONSE_INVALID_USER = 109;
    public static final int RESPONSE_NEW_NONCE_CREATED = 110;
    public static final int RESPONSE_ONLINE_PAYMENT_INVALID_PARAM = 114;
    public static final int RESPONSE_PAYMENT_SUCCESSFUL = 118;
    public static final int RESPONSE_INVALID_SERIAL_CARD_NO = 119;
    public static final int RESPONSE_PAYMENT_FAILURE = 120;
    public static final int RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE = 121;
    public static final int RESPONSE_RECHARGE_HISTORY_FOUND = 122;
    public static final int RESPONSE_ONLINE_PAYMENT_AMOUNT_UNMATCHED = 123;
    public static final int RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED = 124;
    public static final int RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST = 125;
    public static final int RESPONSE_ONLINE_PAYMENT_INCOMPLETE_PAYMENT = 130;
    public static final int RESPONSE_ONLINE_PAYMENT_TRANSACTION_CANCELLED_BY_CUSTOMER = 131;
    public static final int RESPONSE_ONLINE_PAYMENT_REFUSED_PAYMENT_BY_ACQUIRER = 132;
    public static final int RESPONSE_ONLINE_PAYMENT_UNCERTAIN_PAYMENT = 133;
    public static final int RESPONSE_ONLINE_PAYMENT_REFUSED_PAYMENT_FOR_TECHNICAL_ERROR = 134;
    /**
     * Sent as the paymentType form field of an online payment, in place of the numeric payment
     * types below.
     */
    private static final String RECHARGE_REQUEST_PAYMENT_TYPE_INGENICO = "ingenico";
    private static final String RECHARGE_REQUEST_PAYMENT_TYPE_PAYPAL = "paypal";
    private static final String TAG = "Jdoe";
    /**
     * These numeric types pick the branch in doInBackground and onPostExecute; card and PIN
     * requests also send theirs as a decimal string, while the transfer request sends none.
     */
    private static final int PAYMENT_TYPE_RECHARGE_CARD = 1;
    private static final int PAYMENT_TYPE_ONLINE_PAYMENT = 2;
    private static final int PAYMENT_TYPE_PIN = 3;
    private static final int PAYMENT_TYPE_BALANCE_TRANSFER = 4;
    /**
     * Values of the type form field that tell the server which operation a nonce-authenticated
     * POST performs.
     */
    private static final String REQUEST_TYPE_RECHARGE = "recharge";
    private static final String REQUEST_TYPE_RECHARGE_HISTORY = "rechargeHistory";
    private static final String REQUEST_TYPE_BALANCE_TRANSFER = "balanceTransfer";
    /**
     * Non-final statics with English defaults that every constructor overwrites from string
     * resources, so all instances share the titles of the last one built.
     */
    private static String ALERT_DIALOG_TITLE_ERROR = "Error";
    private static String ALERT_DIALOG_TITLE_SUCCESS = "Success";
    private Context mContext;

    /**
     * The context must be able to host dialogs, because every RechargeAyncTask shows a
     * ProgressDialog and an AlertDialog on it.
     */
    public RechargeHelper(Context context) {
        mContext = context;
        ALERT_DIALOG_TITLE_ERROR = mContext.getString(R.string.error);
        ALERT_DIALOG_TITLE_SUCCESS = mContext.getString(R.string.success);
    }

    /**
     * The varargs order matters: doInBackground reads params[0] as the card number and params[1]
     * as the serial.
     */
    public void rechargeAccountByCard(String serverUri, String username, String password, String cardNo, String serial) {
        new RechargeAyncTask(serverUri, username, password, PAYMENT_TYPE_RECHARGE_CARD).execute(cardNo, serial);
    }

    /**
     * doInBackground reads params[0] as the PIN number and params[1] as the PIN password.
     */
    public void rechargeAccountByPin(String serverUri, String username, String password, String pinNo, String pinPassword) {
        new RechargeAyncTask(serverUri, username, password, PAYMENT_TYPE_PIN).execute(pinNo, pinPassword);
    }

    /**
     * params[0] is the PIN to credit and params[1] the amount; on success the task also sends a
     * local broadcast before showing its dialog.
     */
    public void transferBalance(String serverUri, String username, String password, String pinNoToRecharge, String transferAmount) {
        new RechargeAyncTask(serverUri, username, password, PAYMENT_TYPE_BALANCE_TRANSFER).execute(pinNoToRecharge, transferAmount);
    }

    /**
     * No dialogs are shown on this path; the listener is called on the UI thread and may receive
     * null rows.
     */
    public void getRechargeHistory(String serverUri, String username, String password, int historyCount, OnRechargeHistoryFetchedListener listener) {
        new RechargeHistoryAsyncTask(serverUri, username, password, historyCount, listener).execute();
    }

    /**
     * Both online-payment methods pass four params in the order amount, reference, currency,
     * provider string, and differ only in that last string.
     */
    public void rechargeAccountWithPaypal(String serverUri, String username, String password, String amount, String tansactionRef, String currency) {
        new RechargeAyncTask(serverUri, username, password, PAYMENT_TYPE_ONLINE_PAYMENT).execute(amount, tansactionRef, currency, RECHARGE_REQUEST_PAYMENT_TYPE_PAYPAL);

    }

    public void rechargeAccountWithIngenico(String serverUri, String username, String password, String amount, String tansactionRef, String currency) {
        new RechargeAyncTask(serverUri, username, password, PAYMENT_TYPE_ONLINE_PAYMENT).execute(amount, tansactionRef, currency, RECHARGE_REQUEST_PAYMENT_TYPE_INGENICO);
    }

    /**
     * Returns the 32 lowercase hex digits of the MD5 of nonce, username and password concatenated
     * in that order; this is the value sent as the password field, so changing the order or the
     * encoding changes every hash.
     */
    private String createMD5Password(String nonce, String username, String password) {
        String strToBeMd5 = nonce + username + password;
        Log.d(TAG, "Creating md5 password");
        MessageDigest md = null;
        try {
            // MD5 and UTF-8 are both required by the Java platform, so this catch is not expected
            // to run in practice.
            md = MessageDigest.getInstance("MD5");
            md.update(strToBeMd5.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        StringBuffer result = new StringBuffer();
        byte[] digest = md.digest();
        // Each byte becomes exactly two hex digits: adding 256 forces a three-digit result whose
        // leading 1 is dropped, so 0x0A gives 266, "10a", "0a", and byte -1 masks to 255, giving
        // 511, "1ff", "ff".
        for (int i = 0; i < digest.length; i++) {
            //getting the unsigned of the byte
            int b = digest[i] & 0xff;
            // create a number with radix 16
            String s = Integer.toString(256 + b, 16).substring(1);
            result.append(s);
        }
        return result.toString();
    }

    /**
     * Returns the value halves of a comma-separated key=value reply in order and ignores the keys,
     * so "status=110,nonce=abc" gives ["110","abc"]. Returns null if any item lacks exactly one
     * '=', which includes an empty reply and values that themselves contain '='. Values are not
     * trimmed, so a space after '=' later makes parseInt throw.
     */
    private String[] parseResponse(String response) {
        Log.d(TAG, "Trying to parse server response");
        String[] keyValuePair = response.split(",");
        String[] value = new String[keyValuePair.length];

        for (int index = 0; index < keyValuePair.length; index++) {
            String[] keyVal = keyValuePair[index].split("=");
            if (keyVal.length != 2) {
                return null;
            }
            Log.d(TAG, keyValuePair[index].trim());
            // Only the value side is kept, so callers depend on item order: status first, then
            // nonce.
            value[index] = keyVal[1];
        }
        return value;
    }

    /**
     * The first br-separated row must be key=status, and the remaining rows are copied out only
     * for RESPONSE_RECHARGE_HISTORY_FOUND. For "s=122<br>a<br>b" the result is status 122 with
     * rows [a, b], while "s=122" alone leaves the rows null. A first row without exactly one '='
     * keeps OPERATION_FAILED, and a non-numeric status throws NumberFormatException to the caller.
     */
    private RechargeHistoryHolder parseRechargeHistoryResponse(String response) {
        Log.d(TAG, "Trying to parseRechargeHistoryResponse");
        RechargeHistoryHolder holder = new RechargeHistoryHolder();
        holder.statusCode = OPERATION_FAILED;
        holder.historyRows = null;

        String[] houeHistoryRows = response.split("<br>");

        if (houeHistoryRows.length >= 1) {
            String statusCodeRow = houeHistoryRows[0];
            String[] status = statusCodeRow.split("=");
            if (status.length == 2) {
                holder.statusCode = Integer.parseInt(status[1]);
                // Any status other than the found code leaves historyRows null even if rows
                // follow.
                if (holder.statusCode == RESPONSE_RECHARGE_HISTORY_FOUND && houeHistoryRows.length > 1) {
                    holder.historyRows = new String[houeHistoryRows.length - 1];
                    System.arraycopy(houeHistoryRows, 1, holder.historyRows, 0, houeHistoryRows.length - 1);
                }
            }
        }

        return holder;
    }

    /**
     * First step of every nonce-authenticated request: posts only the user and reads back a status
     * and, when present, a nonce. Returns null only when building or executing the POST throws;
     * otherwise it returns a holder whose statusCode stays OPERATION_FAILED if there is no body or
     * the body cannot be parsed. A non-numeric status throws NumberFormatException out of this
     * method, because only ParseException and IOException are caught.
     */
    private ResponseHolder getNonceHttpPost(String serverUri, String username) {
        Log.d(TAG, "**********Inside get nonce new************");
        ResponseHolder holder = new ResponseHolder();
        holder.statusCode = OPERATION_FAILED;
        HttpResponse response = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost getNoncePost = new HttpPost(serverUri);
            List<NameValuePair> nameValuePairs = new ArrayList<>(1);
            nameValuePairs.add(new BasicNameValuePair("user", username));
            getNoncePost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpClient.execute(getNoncePost);
        } catch (Exception ex) {
            Log.e(TAG, "Exeption while http execute of get nonce - " + ex);
            ex.printStackTrace();
            return null;
        }

        // Reached only when execute returned, so response is non-null here.
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null) {
            Log.d(TAG, "responseEntity is null");
        } else {
            String content;
            try {
                content = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "Response before parsing " + content.trim());
                String[] value = parseResponse(content.trim());
                if (value == null) {
                    holder.statusCode = OPERATION_FAILED;
                    holder.nonce = null;
                    Log.d(TAG, "Response can not be parsed properly");
                } else if (value.length == 1) {
                    holder.statusCode = Integer.parseInt(value[0]);
                    holder.nonce = null;
                } else if (value.length == 2) {
                    holder.statusCode = Integer.parseInt(value[0]);
                    holder.nonce = value[1];
                }

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return holder;
    }

    /**
     * Shorthand used when building task messages; it resolves resource ids against mContext.
     */
    private String getString(int value) {
        return mContext.getString(value);
    }

    /**
     * Builds text for log lines only; codes with no case here, such as OPERATION_FAILED, 123 or
     * 130 to 134, yield null, which the log concatenation prints as "null".
     */
    private String describeResponseCode(int responseCode) {
        String description = null;
        switch (responseCode) {
            case RESPONSE_ONLINE_PAYMENT_SUCCESSFUL:
                description = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
                break;
            case RESPONSE_INTERNAL_SERVER_ERROR:
                description = "RESPONSE_INTERNAL_SERVER_ERROR";
                break;
            case RESPONSE_ONLINE_PAYMENT_INVALID_PIN:
                description = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
                break;
            case RESPONSE_ONLINE_PAYMENT_INVALID_PARAM:
                description = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
                break;
            case RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM:
                description = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
                break;
            case RESPONSE_INVALID_NONCE:
                description = "RESPONSE_INVALID_NONCE";
                break;
            case RESPONSE_NEW_NONCE_CREATED:
                description = "RESPONSE_NEW_NONCE_CREATED";
                break;
            case RESPONSE_INVALID_PASSWORD:
                description = "RESPONSE_INVALID_PASSWORD";
                break;
            case RESPONSE_INVALID_USER:
                description = "RESPONSE_INVALID_USER";
                break;
            case RESPONSE_PAYMENT_SUCCESSFUL:
                description = "RESPONSE_PAYMENT_SUCCESSFUL";
                break;
            case RESPONSE_INVALID_SERIAL_CARD_NO:
                description = "RESPONSE_INVALID_SERIAL_CARD_NO";
                break;
            case RESPONSE_PAYMENT_FAILURE:
                description = "RESPONSE_PAYMENT_FAILURE";
                break;
            case RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE:
                description = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
                break;
            case RESPONSE_RECHARGE_HISTORY_FOUND:
                description = "RESPONSE_RECHARGE_HISTORY_FOUND";
                break;
            case RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED:
                description = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
                break;
            case RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST:
                description = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
                break;
        }
        return description;
    }

    /**
     * Receives the history rows, which are null unless the status is
     * RESPONSE_RECHARGE_HISTORY_FOUND with at least one row, together with the final status code.
     */
    public interface OnRechargeHistoryFetchedListener {
        void onRechargeHistoryFetched(String[] historyRows, int statusCode);
    }

    /**
     * Result of the nonce step; nonce stays null when the reply carried only a status.
     */
    private static class ResponseHolder {
        public int statusCode;
        public String nonce;
    }

    /**
     * Result of a history request; historyRows stays null unless rows were returned with the found
     * status.
     */
    private static class RechargeHistoryHolder {
        public int statusCode;
        public String[] historyRows;
    }

    /**
     * Runs one card, PIN, transfer or online-payment request. onPreExecute shows the progress
     * dialog, doInBackground performs the POSTs off the UI thread and returns a status code, and
     * onPostExecute dismisses the progress dialog and maps that code to a dialog, a toast or
     * nothing. An AsyncTask can be executed only once, so each public method creates a new
     * instance.
     */
    private class RechargeAyncTask extends AsyncTask<String, Void, Integer> {
        private String serverUri;
        private String user;
        private String password;
        private int paymentType;
        /**
         * Held in a field so the OK button's listener can dismiss the dialog it belongs to; each
         * buildAlertDialog call replaces it.
         */
        private AlertDialog alertDialog;
        private ProgressDialog progressDialog;

        public RechargeAyncTask(String serverUri, String user, String password, int paymentType) {
            this.serverUri = serverUri;
            this.user = user;
            this.password = password;
            this.paymentType = paymentType;
            // Created in the constructor, so the task must be constructed on a thread that can
            // create dialogs, normally the UI thread, which AsyncTask.execute already requires.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(mContext.getString(R.string.progressing));
        }

        @Override
        protected void onPostExecute(Integer result) {

            // Guarded because the progress dialog may already be gone, for example after the user
            // pressed back, since dialogs are cancelable by default.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            String rechargeError;

            // Prefix for most error messages: transfers use the transfer failure text, and every
            // other type uses the recharge one.
            if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
                rechargeError = mContext.getString(R.string.balance_transfer_failed);
            } else {
                rechargeError = mContext.getString(R.string.recharge_failed);
            }

            // result is unboxed here; doInBackground always returns a non-null value that starts
            // as OPERATION_FAILED.
            switch (result) {
                case OPERATION_FAILED:
                    // OPERATION_FAILED means no request completed or no reply was parsed; card and
                    // other recharge types show the plain recharge failure text, and transfers
                    // show their own failure string.
                    if (paymentType == PAYMENT_TYPE_RECHARGE_CARD) {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, "" + rechargeError);
                    } else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, getString(R.string.balance_transfer_failed));
                    } else {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, "" + rechargeError);
                    }
                    break;

                // This is the code that rechargeRequestForOnlinePayments returns for a successful
                // two-part reply.
                case RESPONSE_ONLINE_PAYMENT_SUCCESSFUL:
                    buildAlertDialog(ALERT_DIALOG_TITLE_SUCCESS, getString(R.string.recharge_success));
                    break;

                case RESPONSE_INTERNAL_SERVER_ERROR:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + mContext.getString(R.string.internal_server_error));
                    break;

                case RESPONSE_INVALID_SERIAL_CARD_NO:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, mContext.getString(R.string.invalid_serial));
                    break;

                case RESPONSE_INVALID_PASSWORD:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + mContext.getString(R.string.recharge_invalid_password));
                    break;

                // Transfers show the invalid_user string on its own; other types prefix the
                // failure text to invalid_user_only.
                case RESPONSE_INVALID_USER:
                    if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, mContext.getString(R.string.invalid_user));
                    } else {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + mContext.getString(R.string.invalid_user_only));
                    }
                    break;
                case RESPONSE_ONLINE_PAYMENT_INVALID_PIN:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + mContext.getString(R.string.invalid_user_only));
                    break;
                // Card and PIN requests report success with this code. An online payment that
                // receives it gets no dialog here. A transfer success sends a local broadcast with
                // a successful_transfer extra before its dialog, so receivers hear of it even
                // before OK is pressed.
                case RESPONSE_PAYMENT_SUCCESSFUL:
                    if (paymentType == PAYMENT_TYPE_RECHARGE_CARD || paymentType == PAYMENT_TYPE_PIN) {
                        buildAlertDialog(ALERT_DIALOG_TITLE_SUCCESS, getString(R.string.recharge_success));
                    } else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {

                        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
                        intent.putExtra("successful_transfer", "");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        buildAlertDialog(ALERT_DIALOG_TITLE_SUCCESS, getString(R.string.balance_transfer_success));
                    }
                    break;

                case RESPONSE_PAYMENT_FAILURE:
                    if (paymentType == PAYMENT_TYPE_RECHARGE_CARD) {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.payment_failed));
                    } else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, getString(R.string.payment_failed_balance_transfer));
                    } else {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.payment_failed));
                    }
                    break;

                // These two codes report by toast rather than dialog, so no OK-button broadcast
                // follows them.
                case RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE:
                    Toast.makeText(mContext, getString(R.string.number_not_in_valid_range),
                            Toast.LENGTH_SHORT).show();
                    break;

                case RESPONSE_RECHARGE_HISTORY_FOUND:
                    Toast.makeText(mContext, getString(R.string.history_found),
                            Toast.LENGTH_SHORT).show();
                    break;

                case RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM:
                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.insufficient_param));
                    break;
                case RESPONSE_ONLINE_PAYMENT_INVALID_PARAM:

                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.invalid_param));
                    break;
                case RESPONSE_ONLINE_PAYMENT_AMOUNT_UNMATCHED:

                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.amount_mismatch));
                    break;
                case RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED:

                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.currency_mismatched));
                    break;
                case RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST:

                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.duplicate_request));
                    break;
                case RESPONSE_ONLINE_PAYMENT_INCOMPLETE_PAYMENT:

                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.incomplete_payment));
                    break;
                case RESPONSE_ONLINE_PAYMENT_TRANSACTION_CANCELLED_BY_CUSTOMER:

                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.transaction_canceled));
                    break;
                case RESPONSE_ONLINE_PAYMENT_REFUSED_PAYMENT_BY_ACQUIRER:

                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.payment_refused));
                    break;
                case RESPONSE_ONLINE_PAYMENT_UNCERTAIN_PAYMENT:

                    buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, rechargeError + ", " + getString(R.string.uncertain_payment));
                    break;

                // Shows nothing, whether the code came from the nonce step without a nonce or from
                // the request itself; the user sees only the progress dialog close.
                case RESPONSE_NEW_NONCE_CREATED:
                    break;


                // Codes with no case, such as RESPONSE_INVALID_NONCE and
                // RESPONSE_ONLINE_PAYMENT_REFUSED_PAYMENT_FOR_TECHNICAL_ERROR, get the same
                // generic failure text as OPERATION_FAILED.
                default:
                    if (paymentType == PAYMENT_TYPE_RECHARGE_CARD) {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, "" + rechargeError);
                    } else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, getString(R.string.balance_transfer_failed));
                    } else {
                        buildAlertDialog(ALERT_DIALOG_TITLE_ERROR, "" + rechargeError);
                    }
                    break;
            }


        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog stays visible
            // for the whole network exchange.
            progressDialog.setMessage(mContext.getString(R.string.one_moment));
            progressDialog.show();
        }

        /**
         * Shows a non-cancelable dialog whose only user exit is OK. Pressing it dismisses the
         * dialog and sends a local broadcast with a start_registration extra, for success and
         * error alike, so any receiver of that action reacts after every reported outcome.
         */
        private void buildAlertDialog(String title, String message) {
            alertDialog = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialog.dismiss();
                            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                            intent.putExtra("start_registration", "");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }).create();
            alertDialog.show();
        }

        /**
         * Returns the last status obtained: OPERATION_FAILED if credentials are missing or
         * anything throws, the nonce step's status if no nonce came back, and otherwise the status
         * of the request itself. The nonce is used twice, inside the MD5 hash and as its own form
         * field, so both uses must come from the same nonce reply.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int rechargeResult = OPERATION_FAILED;

            try {
                // Online payments send no password, but they are still refused here when password
                // is null.
                if (serverUri == null || user == null || password == null) {
                    return rechargeResult;
                }
                if (paymentType == PAYMENT_TYPE_ONLINE_PAYMENT) {
                    String amount = params[0];
                    String tansactionRef = params[1];
                    String currency = params[2];
                    // This local String hides the int paymentType field for the rest of the block
                    // and carries the provider string.
                    String paymentType = params[3];

                    rechargeResult = rechargeRequestForOnlinePayments(user, amount, currency, paymentType, tansactionRef);
                    Log.d(TAG, "Response code : " + rechargeResult + " Description : " + describeResponseCode(rechargeResult));
                } else {
                    // Nonce step; a null result means the POST itself failed, which leaves
                    // OPERATION_FAILED.
                    ResponseHolder getNonceResponse = getNonceHttpPost(serverUri, user);
                    if (getNonceResponse != null) {
                        Log.d(TAG, "Status Code :" + getNonceResponse.statusCode + " Nonce :"
                                + getNonceResponse.nonce);
                        // Kept as the result so that a refusal at the nonce step, such as
                        // RESPONSE_INVALID_USER, reaches onPostExecute when no nonce follows.
                        rechargeResult = getNonceResponse.statusCode;
                        Log.d(TAG, "Response code : " + rechargeResult + " Description : " + describeResponseCode(rechargeResult));
                        if (getNonceResponse.nonce != null) {
                            String md5password = createMD5Password(getNonceResponse.nonce, user, password);
                            if (paymentType == PAYMENT_TYPE_RECHARGE_CARD) {
                                String cardNo = params[0];
                                String serial = params[1];

                                rechargeResult = rechargeRequestByCardHttpPost(cardNo, serial, md5password, getNonceResponse.nonce);
                                Log.d(TAG, "Response code : " + rechargeResult + " Description : " + describeResponseCode(rechargeResult));
                            } else if (paymentType == PAYMENT_TYPE_PIN) {
                                String pinNo = params[0];
                                String pinPassword = params[1];

                                rechargeResult = rechargeRequestByPinHttpPost(pinNo, pinPassword, md5password, getNonceResponse.nonce);
                                Log.d(TAG, "Response code : " + rechargeResult + " Description : " + describeResponseCode(rechargeResult));
                            } else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
                                String pinNoToRecharge = params[0];
                                String transferAmount = params[1];
                                Log.i("asample", "payment type balance transfer");
                                rechargeResult = rechargeRequestByBalanceTransferHttpPost(
                                        pinNoToRecharge, transferAmount, md5password,
                                        getNonceResponse.nonce);
                                Log.d(TAG, "Response code : " + rechargeResult + " Description : " + describeResponseCode(rechargeResult));
                            }


                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return rechargeResult;

        }

        /**
         * The password argument is the MD5 hash from doInBackground, not the account password.
         * Returns OPERATION_FAILED when the POST throws, the reply has no body or parseResponse
         * rejects it; otherwise it returns the first value of the reply, whatever its key.
         */
        private int rechargeRequestByCardHttpPost(String cardNo, String serial, String password,
                                                  String nonce) {
            Log.d(TAG, "*******Inside rechargeRequestByCardHttpPost*******");
            HttpResponse response = null;
            try {
                Log.d(TAG, "Provided Card serial " + serial);
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost rechargePost = new HttpPost(serverUri);
                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("type", REQUEST_TYPE_RECHARGE));
                nameValuePairs.add(new BasicNameValuePair("paymentType",
                        String.valueOf(PAYMENT_TYPE_RECHARGE_CARD)));
                nameValuePairs.add(new BasicNameValuePair("cardNo", cardNo));

                rechargePost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                response = httpClient.execute(rechargePost);
            } catch (Exception ex) {
                Log.e(TAG, "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + ex);
            }

            // response stays null if execute threw, so it is checked before the entity is read.
            HttpEntity responseEntity = response == null ? null : response.getEntity();
            int rechargeResponseCode = OPERATION_FAILED;

            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                String content;
                try {
                    content = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + content.trim());
                    String[] value = parseResponse(content.trim());
                    // Only the first value is used, so any further values in the reply are
                    // ignored.
                    if (value != null) {
                        rechargeResponseCode = Integer.parseInt(value[0]);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return rechargeResponseCode;
        }

        /**
         * Follows the same flow as the card request, but adds pinNo and pinPassword as given,
         * alongside the hashed account password.
         */
        private int rechargeRequestByPinHttpPost(String pinNo, String pinPassword,
                                                 String md5password, String nonce) {
            Log.d(TAG, "*******Inside rechargeRequestByPinHttpPost*******");
            HttpResponse response = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost rechargePost = new HttpPost(serverUri);
                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5password));
                nameValuePairs.add(new BasicNameValuePair("type", REQUEST_TYPE_RECHARGE));
                nameValuePairs.add(new BasicNameValuePair("paymentType",
                        String.valueOf(PAYMENT_TYPE_PIN)));
                nameValuePairs.add(new BasicNameValuePair("pinNo", pinNo));
                nameValuePairs.add(new BasicNameValuePair("pinPassword", pinPassword));

                rechargePost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                response = httpClient.execute(rechargePost);
            } catch (Exception ex) {
                Log.e(TAG, "Exeption during httpExecute of rechargeRequestByPinHttpPost -" + ex);
            }

            HttpEntity responseEntity = response == null ? null : response.getEntity();
            int rechargeResponseCode = OPERATION_FAILED;

            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                String content;
                try {
                    content = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + content.trim());
                    String[] value = parseResponse(content.trim());
                    if (value != null) {
                        rechargeResponseCode = Integer.parseInt(value[0]);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return rechargeResponseCode;
        }

        /**
         * Follows the same flow with type balanceTransfer and no paymentType field; the target PIN
         * and the amount are sent as the strings given, with no numeric check here.
         */
        private int rechargeRequestByBalanceTransferHttpPost(String pinNoToRecharge,
                                                             String transferAmount, String md5password, String nonce) {
            Log.d(TAG, "*******Inside rechargeRequestByBalanceTransferHttpPost*******");
            HttpResponse response = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost rechargePost = new HttpPost(serverUri);
                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5password));
                nameValuePairs.add(new BasicNameValuePair("type", REQUEST_TYPE_BALANCE_TRANSFER));
                nameValuePairs.add(new BasicNameValuePair("pinNoToRecharge", pinNoToRecharge));
                nameValuePairs.add(new BasicNameValuePair("transferAmount", transferAmount));

                rechargePost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                response = httpClient.execute(rechargePost);
            } catch (Exception ex) {
                Log.e(TAG, "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + ex);
            }

            HttpEntity responseEntity = response == null ? null : response.getEntity();
            int rechargeResponseCode = OPERATION_FAILED;

            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                String content;
                try {
                    content = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + content.trim());
                    String[] value = parseResponse(content.trim());
                    if (value != null) {
                        rechargeResponseCode = Integer.parseInt(value[0]);
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return rechargeResponseCode;
        }

        /**
         * Posts the online payment without a nonce or password, keyed by CustomerID, which
         * doInBackground fills with the username. Network failures and a missing body leave
         * OPERATION_FAILED.
         */
        private int rechargeRequestForOnlinePayments(String customerId, String amount, String currency, String paymentType, String transactionRef) {
            Log.d(TAG, "*******Inside rechargeRequestForPaypal*******");
            int rechargeResponseCode = OPERATION_FAILED;

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost postIngenico = new HttpPost(serverUri);

                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("CustomerID", customerId));
                nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
                nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                nameValuePairs.add(new BasicNameValuePair("Amount", amount));
                nameValuePairs.add(new BasicNameValuePair("Currency", currency));
                postIngenico.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse paypalresponse = httpClient.execute(postIngenico);
                HttpEntity responseEntity = paypalresponse.getEntity();

                if (responseEntity == null) {
                    Log.d(TAG, "responseEntity is null");
                } else {
                    String content;
                    try {
                        content = EntityUtils.toString(paypalresponse.getEntity());
                        Log.d(TAG, "Response before parsing " + content.trim());
                        // Two reply shapes are accepted. With exactly two br-separated parts, only
                        // a first part of "0" means success: "0<br/>Done" gives 0, and any other
                        // first part stays OPERATION_FAILED. Otherwise the reply is read as a
                        // key=value list and its first value is taken, so "status=125" gives 125.
                        String[] responseMessages = content.trim().split("<br/>");
                        if (responseMessages.length == 2) {
                            if (responseMessages[0].equals("0")) {
                                rechargeResponseCode = RESPONSE_ONLINE_PAYMENT_SUCCESSFUL;
                            }
                        } else {
                            String[] value = parseResponse(content.trim());
                            if (value != null) {
                                rechargeResponseCode = Integer.parseInt(value[0]);
                            }
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exeption during rechargeRequestForOnlinePayments -" + ex);
            }

            return rechargeResponseCode;
        }
    }

    /**
     * Fetches recharge history with the same nonce-then-hash flow as RechargeAyncTask but shows no
     * UI; the outcome goes only to the listener.
     */
    private class RechargeHistoryAsyncTask extends AsyncTask<Void, Void, RechargeHistoryHolder> {
        private String serverUri;
        private String user;
        private String password;
        private int numberOfRowsToFetch;
        private OnRechargeHistoryFetchedListener listener;

        private RechargeHistoryAsyncTask(String serverUri, String user, String password,
                                         int numberOfRowsToFetch, OnRechargeHistoryFetchedListener listener) {
            this.serverUri = serverUri;
            this.user = user;
            this.password = password;
            this.numberOfRowsToFetch = numberOfRowsToFetch;
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(RechargeHistoryHolder result) {
            // result is never null, because doInBackground and getRechargeHistoryHttpPost always
            // return a holder; without a listener the result is dropped.
            if (listener != null)
                listener.onRechargeHistoryFetched(result.historyRows, result.statusCode);
        }

        @Override
        protected RechargeHistoryHolder doInBackground(Void... params) {
            RechargeHistoryHolder result = new RechargeHistoryHolder();
            result.statusCode = OPERATION_FAILED;
            try {
                // Missing credentials return OPERATION_FAILED with null rows, which the listener
                // receives like any other failure.
                if (serverUri == null || user == null || password == null) {
                    return result;
                }

                ResponseHolder getNonceResponse = getNonceHttpPost(serverUri, user);

                if (getNonceResponse != null) {
                    Log.d(TAG, "Status Code :" + getNonceResponse.statusCode + " Nonce :"
                            + getNonceResponse.nonce);
                    // If no nonce comes back, the listener gets this nonce-step status with null
                    // rows.
                    result.statusCode = getNonceResponse.statusCode;

                    Log.d(TAG, "Response code : " + result.statusCode + " Description : " + describeResponseCode(result.statusCode));

                    if (getNonceResponse.nonce != null) {
                        String md5password = createMD5Password(getNonceResponse.nonce, user,
                                password);
                        // Replaces the whole holder, so from here on the status and rows come only
                        // from the history reply.
                        result = getRechargeHistoryHttpPost(
                                String.valueOf(numberOfRowsToFetch), md5password,
                                getNonceResponse.nonce);

                        Log.d(TAG, "Response code : " + result.statusCode + " Description : " + describeResponseCode(result.statusCode));

                        if (result.historyRows != null) {
                            for (int i = 0; i < result.historyRows.length; i++) {
                                Log.d(TAG, "Row " + i + " -" + result.historyRows[i]);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exeption during doInBackground of RechargeHistoryAsyncTask - " + ex);
            }

            return result;

        }

        /**
         * Posts the row count as a decimal string under historyCount. Any failure returns the
         * initial OPERATION_FAILED holder, including a non-numeric status caught below, because
         * the assignment from parseRechargeHistoryResponse never completes.
         */
        private RechargeHistoryHolder getRechargeHistoryHttpPost(String historyCount,
                                                                 String password, String nonce) {
            RechargeHistoryHolder responseHolder = new RechargeHistoryHolder();
            responseHolder.statusCode = OPERATION_FAILED;
            Log.d(TAG, "*******Inside getRechargeHistoryHttpPost*******");
            HttpResponse response = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost historyPost = new HttpPost(serverUri);
                List<NameValuePair> nameValuePairs = new ArrayList<>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("type", REQUEST_TYPE_RECHARGE_HISTORY));
                nameValuePairs.add(new BasicNameValuePair("historyCount", historyCount));

                historyPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                response = httpClient.execute(historyPost);
            } catch (Exception ex) {
                Log.e(TAG, "Exeption during httpExecute of getRechargeHistoryHttpPost -" + ex);
            }

            HttpEntity responseEntity = response == null ? null : response.getEntity();
            if (responseEntity == null) {
                Log.d(TAG, "responseEntity is null");
            } else {
                String content;
                try {
                    content = EntityUtils.toString(response.getEntity());
                    Log.d(TAG, "Response before parsing " + content.trim());
                    Log.d(TAG, "********start parsing*******");

                    responseHolder = parseRechargeHistoryResponse(content.trim());

                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responseHolder;
        }
    }


}
