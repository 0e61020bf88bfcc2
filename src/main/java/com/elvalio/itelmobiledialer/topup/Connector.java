/*
 * Keeps one shared TCP session to a top-up server and turns the server's framed replies into
 * stored results plus broadcast intents. setCredential must supply user, password and server
 * address before createConnection, which opens the socket and starts a ReadThread. That thread
 * loops over read(), which returns one whole frame (2-byte type, 2-byte length, body), and hands
 * each frame to responseReceived. responseReceived parses the frame with TopUpEngine, stores the
 * result in a public field and broadcasts an action with no extras, so receivers read the data
 * back from this singleton. A login challenge is answered with md5_1 of challenge, user ID and
 * password. A top-up result, an unknown type or a read error sends a logout if the socket is still
 * up and then closes the session.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public class Connector {

    /**
     * Shared by every caller; combined with loginChallengePassword to build both the
     * login-challenge answer and the logout hash.
     */
    public static String userID = "", password = "";
    public static final int MAX_RESPONSE_SIZE = 8192;
    private static Connector connector = null;
    private static String serverIP = "";
    private static int serverPort;
    /**
     * Built only once, from the context of the first getInstance call; later calls change context
     * but not this dialog, which responseReceived dismisses on login failure, amount list and
     * unknown replies.
     */
    public static ProgressDialog dialog;

    /**
     * Set true by setCredential and never reset in this class.
     */
    public static boolean IS_AVAILABLE = false;
    public static boolean FLAG = true;

    private String Tag = "Connector";

    /**
     * Null until createConnection succeeds, and set back to null by closeConnection.
     */
    private Socket mtuSocket = null;

    /**
     * Replaced on every getInstance call; only its application context is used, for the network
     * check and for broadcasts.
     */
    private Context context = null;

    /**
     * These result fields are written on the reader thread just before the matching broadcast, so
     * a receiver should read a field only after its action arrives.
     */
    public CountryListResponse countryListResponse = null;
    public OperatorListResponse operatorListResponse = null;
    public AmountResponse amountResponse = null;
    public DialerTopupResponse dialerTopupResponse = null;
    /**
     * Set from the login challenge, then replaced by the password carried in the country list
     * reply; later logouts hash whichever value came last.
     */
    public String loginChallengePassword = null;
    public ArrayList<DialerTopupResponse> topupStatusResponse = null;
    public String mobileNo;

    private Connector() {
    }

    /**
     * Lazily creates the single instance, but rebinds context on every call, so the latest
     * caller's context is used for broadcasts.
     */
    public static Connector getInstance(Context context) {
        if (connector == null) {
            connector = new Connector();
            dialog = new ProgressDialog(context);
        }
        connector.context = context;
        return connector;
    }

    public static void setCredential(String userID, String password, String serverIP, int serverPort) {
        Connector.userID = userID;
        Connector.password = password;
        Connector.serverIP = serverIP;
        Connector.serverPort = serverPort;
        IS_AVAILABLE = true;
    }

    /**
     * True only when the singleton exists and its socket is open, connected and not shut down in
     * either direction.
     */
    public boolean isConnected() {
        return connector != null && mtuSocket != null && !mtuSocket.isClosed() && mtuSocket.isConnected()
                && !mtuSocket.isInputShutdown() && !mtuSocket.isOutputShutdown();
    }

    /**
     * Any active network counts, even one that is not yet connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * The Socket constructor blocks until the connection succeeds or fails, so
     * MobileTopUpMainActivity calls this from an AsyncTask. A failure is only logged, so callers
     * check isConnected afterwards.
     */
    public void createConnection() {
        try {

            if (isConnected()) {
                Log.w("TopUpEngine", "Already connected.. Doing nothing..");
            } else {
                Log.i("TopUpEngine", "Connecting to " + serverIP + " on " + serverPort + "...");
                mtuSocket = new Socket(serverIP, serverPort);
                // Must be reset before the thread starts, because an earlier close or error leaves
                // the flag false and the new loop would exit at once.
                readResponse = true;
                readThread = new ReadThread();
                readThread.start();
                Log.v("TopUpEngine", "Connected");
            }
        } catch (IOException e) {
            Log.e("TopUpEngine", "Not Connected");
            e.printStackTrace();
        }
    }

    public void closeConnection() {
        if (mtuSocket == null || mtuSocket.isClosed()) {
            Log.w("TopUpEngine", "Connection already closed.. Nothing to do..");
        } else {
            Log.i("TopUpEngine", "Clossing Connection " + serverIP + " on " + serverPort + "...");
            try {
                // Clearing the flag and closing the socket ends the reader loop; a read blocked on
                // the socket fails once it is closed. This method is also called from the reader
                // thread itself.
                readResponse = false;
                readThread.interrupt();
                mtuSocket.close();
                mtuSocket = null;
                Log.v("TopUpEngine", "Connection Closed");
            } catch (Exception e) {
                Log.e("TopUpEngine", "Connection not Closed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the full frame, header included. Example: a length header of 5 gives a 9-byte array
     * with the body copied from offset 4.
     */
    public byte[] read() throws Exception {
        byte[] responseData = new byte[2];
        mtuSocket.getInputStream().read(responseData, 0, 2);
        Log.d("TopUpEngine", "ReadData: Type : " + CMessage.twoBytesToInt(responseData, 0));
        byte[] l = new byte[2];
        mtuSocket.getInputStream().read(l, 0, 2);
        int len = CMessage.twoBytesToInt(l, 0);
        byte[] body = new byte[len];
        int count = 0;
        // A single read may return fewer bytes than asked, so reading repeats until the body holds
        // exactly len bytes.
        while (count < len) {
            count += mtuSocket.getInputStream().read(body, count, len - count);
        }
        byte[] response = new byte[responseData.length + l.length + body.length];
        System.arraycopy(responseData, 0, response, 0, 2);
        System.arraycopy(l, 0, response, 2, 2);
        System.arraycopy(body, 0, response, 4, len);
        Log.d("TopUpEngine", "ReadData: Returnig : " + new String(response));
        return response;
    }

    /**
     * Clears only the four per-step results; topupStatusResponse, amountListResponse and
     * loginChallengePassword keep their values.
     */
    public void resetAllData() {
        countryListResponse = null;
        operatorListResponse = null;
        amountResponse = null;
        dialerTopupResponse = null;
    }

    public Socket getSocket() {

        return mtuSocket;
    }

    /**
     * These getters dereference a result field directly, so call them only after the matching
     * broadcast has filled it.
     */
    public String getStatusMessage() {
        return dialerTopupResponse.statusMessage;
    }

    public String getTopupAmount() {
        return amountResponse.topUpAmount;
    }

    public String getTopupId() {
        return dialerTopupResponse.topUpID;
    }

    public String getStatusID() {
        return dialerTopupResponse.statusID;
    }

    /**
     * Loop flag shared by ReadThread, createConnection, closeConnection and the default branch of
     * responseReceived.
     */
    private boolean readResponse = true;
    ReadThread readThread = null;

    private class ReadThread extends Thread {
        public ReadThread() {
        }

        @Override
        public void run() {
            byte[] response;
            while (readResponse) {
                if (!isConnected()) {
                    break;
                }
                try {
                    Log.d("TopUpEngine", "waiting");
                    response = connector.read();
                    // Any exception from read or from handling a frame ends the session through
                    // the catch below.
                    responseReceived(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    readResponse = false;
                    if (isConnected()) {
                        TopUpEngine.sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5_1(loginChallengePassword + userID + password));
                    }
                    closeConnection();
                    break;
                }
            }
        }
    }

    public AmountListResponse amountListResponse = null;

    /**
     * Runs on the reader thread. The type is logged in hex, so 522 shows as 20a.
     */
    public void responseReceived(byte[] response) {
        int messageType = CMessage.getMessageType(response);
        Intent intent = new Intent();
        Log.i("TopUpEngine", "Message Type: " + Integer.toHexString(messageType));
        switch (messageType) {
            // login challenge
            case 271:
                loginChallengePassword = TopUpEngine.processLoginChallengeRequest(response);
                Log.i("TopUpEngine", "Login challenge received");
                // The answer goes back on the same socket; the server's next reply arrives through
                // the same reader loop.
                TopUpEngine.sendLoginChallengeResponse(mtuSocket, TopUpEngine.md5_1(loginChallengePassword + userID + password));
                break;

            // country list
            case 522:
                countryListResponse = TopUpEngine.processTopupCountryListResponse(response);
                loginChallengePassword = countryListResponse.password;
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                break;

            // operator list
            case 523:
                operatorListResponse = TopUpEngine.processTopupOperatorListResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                break;

            // amount
            case 524:
                amountResponse = TopUpEngine.processTopupAmountResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");
                context.getApplicationContext().sendBroadcast(intent);
                break;

            // top up result
            case 525:
                // The top-up result ends the session: broadcast first, then logout and close.
                dialerTopupResponse = TopUpEngine.processDialerTopupResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP");
                context.getApplicationContext().sendBroadcast(intent);

                if (isConnected()) {
                    TopUpEngine.sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5_1(loginChallengePassword + userID + password));
                }
                closeConnection();
                break;

            // top up status
            case 526:
                topupStatusResponse = TopUpEngine.processCheckTopupStatusResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
                context.getApplicationContext().sendBroadcast(intent);
                break;

            // login failed
            case 514:
                dialog.dismiss();
                Log.i("TopUpEngine", "Login Failed");
                intent.setAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
                context.getApplicationContext().sendBroadcast(intent);
                Log.i("TopUpEngine", "Login Failed broadcast Message Sent");
                break;

            // amount list
            case 530:
                dialog.dismiss();
                amountListResponse = TopUpEngine.processAmountListResponse(response);
                intent.setAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT_LIST");
                context.getApplicationContext().sendBroadcast(intent);
                Log.i(Tag, "Broadcasting amount list");
                break;
            default:
                // Any type not listed stops the reader loop and ends the session.
                Log.w("TopUpEngine", "Unknown Response : " + Integer.toHexString(messageType));
                readResponse = false;
                if (isConnected()) {
                    TopUpEngine.sendLogoutRequest(mtuSocket, userID, TopUpEngine.md5_1(loginChallengePassword + userID + password));
                }
                closeConnection();
                dialog.dismiss();
                break;
        }
    }
}
