/*
 * Handles incoming Firebase data messages by their "type" field. Types "1" and "4" are instant
 * messages: after a login check and a duplicate check on the CallID, a message with a
 * "file:{{name}}" marker goes to DownloadBroadcastImage, while other text is stored through
 * DataHelper and shown with CustomNotification. Type "0" marks a push-triggered call and starts
 * DialerService. Login state comes from the username and password in the "MobileDialer"
 * preferences, which onMessageReceived loads into the preferences field before isLoggedIn,
 * getUsername and getPassword read it. Any exception during handling is printed and dropped.
 */
package com.elvalio.itelmobiledialer.pushhelper.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.SmsLogEntry;
import com.elvalio.itelmobiledialer.ims.DownloadBroadcastImage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CustomNotification;

import java.util.ArrayList;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM_PUSH";
    private static final ArrayList<String> newMemberJoinedNotificationShownFor = new ArrayList<>();
    private static final ArrayList<String> notificationShowForCall = new ArrayList<>();
    /**
     * Never set: a type "0" push sets GCMMessageReceiver.isPushCall, which DialerService reads.
     */
    public static boolean isPushCall = false;
    SharedPreferences preferences;
    long lastPushTime = 0;
    /**
     * Reused for each file-marker message without a usable file name; its fields are overwritten
     * every time, so it only holds the latest such entry.
     */
    private SmsLogEntry smsLogEntry = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Must be assigned before isLoggedIn, getUsername or getPassword run, since they read this
        // field; it is null until the first message arrives.
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String from = remoteMessage.getFrom();

        Log.i(TAG, "From: " + from);
        // Separate store holding the sender and text of the last plain message, used to drop an
        // immediate repeat of the same message.
        SharedPreferences prefs1 = getSharedPreferences("prevmsgpref", Context.MODE_PRIVATE);
        String prevMessage = prefs1.getString("prevmsg", "");
        String prevFrom = prefs1.getString("prevfrom", "");

        // Messages with an empty data map are ignored.
        if (remoteMessage.getData().size() > 0) {
            Log.i(TAG, "Data Payload: " + remoteMessage.getData().toString());
            try {
                String type = remoteMessage.getData().get("type");
                String number = remoteMessage.getData().get("number");
                String message = remoteMessage.getData().get("message");
                String caller_id = remoteMessage.getData().get("CallID");

                Log.w(TAG, "FCM Got Push type: " + type + " from_number: " + number + " message: " + message + " callerId: " + caller_id);

                // A missing type ends handling; a type other than "0", "1" or "4" also passes
                // through with no action.
                if (type == null) {
                    return;
                }
                if (type.equals("1") || type.equals("4")) {
                    if (!isLoggedIn()) {
                        return;
                    }
                    // A CallID that is already stored ends handling, so a redelivered push is not
                    // saved or notified twice.
                    if (DataHelper.getInstance(this).doesMessageExist(caller_id)) {
                        return;
                    }
                    if (message.contains("file:{{")) {
                        int startIndex = message.indexOf("file:{{");
                        // This is the first '}' after the marker. Example: "hi file:{{a.jpg}}"
                        // gives startIndex 3, endIndex 15 and fileName "a.jpg".
                        int endIndex = message.indexOf("}", startIndex);
                        // startIndex cannot be -1 here since contains succeeded; endIndex is -1
                        // when no '}' follows the marker, and the message is then dropped.
                        if (startIndex == -1 || endIndex == -1) {
                            return;
                        }
                        String textWithFile = message.substring(0, startIndex);                //im without fileurl
                        // The offset 7 is the length of "file:{{", so the name starts right after
                        // the marker.
                        String fileName = message.substring(startIndex + 7, endIndex); //fileUrl
                        Log.i("saugatha", "fileName = " + fileName);
                        Log.i("saugatha", "textWithFile = " + textWithFile);

                        // A name needs a dot to be treated as a file; otherwise only the text
                        // before the marker is saved as a type 3 entry and notified.
                        if (fileName.length() > 0 && fileName.contains(".")) {
                            preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                            // The download task receives the file name, the stored credentials,
                            // the CallID and the sender number.
                            new DownloadBroadcastImage(this, number, textWithFile, true).execute(fileName, getUsername(), getPassword(), caller_id, number);
                        } else {
                            if (smsLogEntry == null) {
                                smsLogEntry = new SmsLogEntry();
                            }
                            smsLogEntry.number = number;
                            smsLogEntry.time = System.currentTimeMillis();
                            smsLogEntry.content = textWithFile;
                            smsLogEntry.type = 3;
                            smsLogEntry.callId = caller_id;
                            if (!DataHelper.getInstance(this).doesMessageExist(caller_id)) {
                                DataHelper.getInstance(this).createCallLogForBroadCast(smsLogEntry);
                            }
                            CustomNotification.getNotificationInstance(this).showIMNotiication(number, textWithFile, caller_id);
                            Log.d(TAG, "onReceivesms:  " + DataHelper.getInstance(this).getUnreadMessageCount());
                        }
                    } else {
                        Log.i("saugatha-notification", "BroadcastReceiver from = " + number);
                        Log.i("saugatha-notification", "BroadcastReceiver message = " + message);
                        Log.i("saugatha-notification", "BroadcastReceiver callerId = " + caller_id);
                        // Shows the message only when sender or text differs from the last plain
                        // message; e.g. "hi" twice in a row from one number gives one entry, while
                        // "hi" then "hello" gives two.
                        if (!prevFrom.equals(number) || !prevMessage.equals(message)) {
                            SmsLogEntry smsLogEntry = new SmsLogEntry();
                            smsLogEntry.number = number;
                            smsLogEntry.time = System.currentTimeMillis();
                            smsLogEntry.content = message;
                            smsLogEntry.type = 4;
                            smsLogEntry.callId = caller_id;
                            if (!DataHelper.getInstance(this).doesMessageExist(caller_id)) {
                                DataHelper.getInstance(this).createCallLogForBroadCast(smsLogEntry);
                            }
                            CustomNotification.getNotificationInstance(this).showIMNotiication(number, message, caller_id);
                        }
                        // The latest message is recorded even when it was a repeat, so the next
                        // push is compared against it.
                        prefs1.edit().putString("prevmsg", message).commit();
                        prefs1.edit().putString("prevfrom", number).commit();
                    }
                    Log.d(TAG, "onReceivesms:  " + DataHelper.getInstance(this).getUnreadMessageCount());
                } else if (type.equals("0")) {
                    if (!isLoggedIn()) {
                        return;
                    }
                    // Set before starting DialerService so the flag is already true when the
                    // service runs.
                    com.elvalio.itelmobiledialer.service.GCMMessageReceiver.isPushCall = true;
                    Intent i = new Intent(this, DialerService.class);
                    i.putExtra("got_push", "");

                    // From Android O, a service started from the background must go through
                    // startForegroundService, and the started service must then call
                    // startForeground within a few seconds.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(i);
                    } else {
                        startService(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when both the stored username and password are non-empty.
     */
    private boolean isLoggedIn() {
        String uName = getUsername();
        String uPass = getPassword();
        Log.d(TAG, "isLoggedIn: " + uName);
        // Logs whether a password is set, not its value.
        Log.d(TAG, "isLoggedIn: password set " + (uPass.length() != 0));
        if (uName.length() == 0 || uPass.length() == 0) {
            return false;
        }
        return true;
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }


}
