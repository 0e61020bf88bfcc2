/*
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase:firebase-messaging), which no
 * registry here serves. The host delivers a data message by starting the service with an Intent
 * (action com.google.firebase.MESSAGING_EVENT) whose extras are "from" and the data entries;
 * onStartCommand hands it to handleIntent on a worker thread, which calls onMessageReceived.
 *
 * To deliver a message in a try: FirebaseMessagingService.deliver(context,
 * ReveFirebaseMessagingService.class, data) starts the service with such an Intent. A test can build
 * the Intent with newMessageIntent(...) and call handleIntent on the service it created, which runs
 * onMessageReceived on the calling thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** The sender "from" of messages given to deliver(...). */
    public static final String DEFAULT_FROM = "stand-in-sender";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static Intent newMessageIntent(Context context, Class<? extends FirebaseMessagingService> service,
                                          String from, Map<String, String> data) {
        Intent intent = new Intent(context, service);
        intent.setAction(ACTION_MESSAGING_EVENT);
        intent.putExtra("from", from);
        for (Map.Entry<String, String> e : data.entrySet())
            intent.putExtra(e.getKey(), e.getValue());
        return intent;
    }

    public static void deliver(Context context, Class<? extends FirebaseMessagingService> service,
                               Map<String, String> data) {
        context.startService(newMessageIntent(context, service, DEFAULT_FROM, data));
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleIntent(intent);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Runs onMessageReceived for a delivery Intent, on the calling thread.
     */
    public void handleIntent(Intent intent) {
        // This stub drops Intents with other actions or no extras, while Firebase also routes
        // other events, such as deleted messages, to onDeletedMessages, which this stub lacks.
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()) && intent.getExtras() != null)
            onMessageReceived(new RemoteMessage(intent.getExtras()));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
