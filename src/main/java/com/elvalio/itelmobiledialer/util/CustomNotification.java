/*
 * Posts and cancels the app's notifications through one instance, which holds the application
 * context. The constructor registers two channels on Android O and later. Each kind of
 * notification has a fixed id, so posting again replaces the previous one of that kind, and the
 * cancel methods remove notifications by that id. Every tap goes through activityIntent, which
 * wraps the intent in a PendingIntent and uses the same id as its request code. A missed call
 * takes the place of the incoming call's notification.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

/**
 * The app's status-bar notifications: the service's foreground notification, the incoming and
 * missed call, and new instant messages.
 */
public class CustomNotification {

    /**
     * On O and later, a channel's importance, not setPriority, decides whether a notification
     * peeks. The system keeps a channel's importance once it is created, so a different importance
     * needs a new id.
     */
    private static final String CHANNEL_SERVICE = "dialer_service";
    private static final String CHANNEL_ALERTS = "dialer_alerts";

    /**
     * Each id must stay distinct, because it is both the notification slot and the PendingIntent
     * request code.
     */
    private static final int APPLICATION_NOTIFICATION_ID = 1;
    private static final int INCOMING_CALL_NOTIFICATION_ID = 2;
    private static final int MISSED_CALL_NOTIFICATION_ID = 3;
    private static final int IM_NOTIFICATION_ID = 4;

    private static CustomNotification instance;

    private final Context context;
    private final NotificationManager manager;

    private CustomNotification(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ALERTS,
                    "Calls and messages", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static synchronized CustomNotification getNotificationInstance(Context context) {
        if (instance == null) {
            // The application context is used so that the singleton keeps no activity alive.
            instance = new CustomNotification(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Makes the service a foreground service, with the app's ongoing notification; a tap opens
     * the main screen.
     */
    public void showApplicationNotiication(Service service) {
        Intent intent = new Intent(context, RootActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_SERVICE)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(activityIntent(APPLICATION_NOTIFICATION_ID, intent))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // startForeground needs a non-zero id. This notification stays shown while the service is
        // in the foreground.
        service.startForeground(APPLICATION_NOTIFICATION_ID, builder.build());
    }

    /**
     * The incoming call, opening the call screen intent on a tap. headsUp shows it at high
     * priority; defaults are the Notification.DEFAULT_* sound/vibration flags.
     */
    public void showIncomingCallNotification(String number, boolean headsUp, int defaults, Intent intent) {
        // headsUp and setPriority apply only before O. On O and later, the high importance of the
        // alerts channel applies either way. The caller's intent gets FLAG_ACTIVITY_NEW_TASK added
        // by activityIntent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(context.getString(R.string.incoming_call))
                .setContentText(number)
                .setContentIntent(activityIntent(INCOMING_CALL_NOTIFICATION_ID, intent))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setPriority(headsUp ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);
        manager.notify(INCOMING_CALL_NOTIFICATION_ID, builder.build());
    }

    /**
     * A missed call from number; it replaces the incoming call's notification. A tap opens the
     * call history.
     */
    public void showMissdedCallNotiication(String number) {
        // The incoming call's notification is cancelled first, so the call never shows as both
        // incoming and missed.
        manager.cancel(INCOMING_CALL_NOTIFICATION_ID);
        Intent intent = new Intent(context, RootActivity.class).putExtra("missed", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // a running RootActivity takes it in onNewIntent
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle("Missed call")
                .setContentText(number)
                .setContentIntent(activityIntent(MISSED_CALL_NOTIFICATION_ID, intent))
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .setAutoCancel(true);
        manager.notify(MISSED_CALL_NOTIFICATION_ID, builder.build());
    }

    public void cancelMissedCallotification() {
        manager.cancel(MISSED_CALL_NOTIFICATION_ID);
    }

    /**
     * A new instant message; a later one replaces it. A tap opens the sender's thread.
     */
    public void showIMNotiication(String from, String text) {
        showIMNotiication(from, text, null);
    }

    /**
     * The same, with the message's call id, which the push receivers pass.
     */
    public void showIMNotiication(String from, String text, String callId) {
        // callId may be null when the two-argument form is used. The same id together with
        // FLAG_UPDATE_CURRENT means a later message overwrites these extras, so a tap opens the
        // latest sender.
        Intent intent = new Intent(context, RootActivity.class).putExtra("hi", true)
                .putExtra("number", from).putExtra("message", text).putExtra("callid", callId)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(from)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(activityIntent(IM_NOTIFICATION_ID, intent))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);
        manager.notify(IM_NOTIFICATION_ID, builder.build());
    }

    public void cancelIMNotification() {
        manager.cancel(IM_NOTIFICATION_ID);
    }

    /** Each notification its own request code: those opening RootActivity differ only in their extras. */
    private PendingIntent activityIntent(int requestCode, Intent intent) {
        // The context is the application's, not an activity's, so the started activity needs a
        // task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23. From Android 12 on, a pending intent must state
            // its mutability.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
