/*
 * Keeps a background service restarting itself. Each start schedules a one-shot alarm that starts
 * the service again about five seconds later, and START_STICKY asks the system to recreate it
 * after it is killed. A timestamp in the app's private shared preferences gates the rescheduling.
 * Destruction also reschedules, and removal of the app's task records a flag and schedules a
 * restart thirty seconds out. Binding is not supported.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class PushStickyService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public PushStickyService() {
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setWakeUpAlarm();
        return Service.START_STICKY;
    }

    private void setWakeUpAlarm() {

        long futureTime = 5000;
        long currentTime = System.currentTimeMillis();
        // Defaults to now when unset, so the first run schedules. Normally the stored time is
        // earlier than now; for example, with 1000 stored and now at 6000 the alarm is set. Only a
        // stored time later than now skips it.
        long lastTime  = this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getLong("key_alarm_time", currentTime);
        if(currentTime >= lastTime) {
            Intent i = new Intent(getApplicationContext(), PushStickyService.class);
            // The same request code and intent are used here and in onTaskRemoved, so both produce
            // matching PendingIntents, and each firing starts the service once.
            PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 1001, i, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // An elapsed-realtime wakeup alarm fires even while the device sleeps, and changes to
            // the wall clock do not affect it.
            alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + futureTime, pintent);
            this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putLong("key_alarm_time", currentTime).commit();
        }else{
            Log.e("alarm", " time not expired yet");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.c2dm.intent.RECEIVE");
        intentFilter.addAction("com.google.android.c2dm.intent.REGISTRATION");
        Log.e("push", " on create  called");
    }

    @Override
    public void onDestroy() {
        Log.e("push", " on destroy command  called");
        setWakeUpAlarm();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("push", " on task removed  called");
        // Records 100 under key_protected_apps_flag before scheduling the restart.
        this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("key_protected_apps_flag", 100).commit();
        Intent i = new Intent(getApplicationContext(), PushStickyService.class);
        PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 1001, i, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The restart after task removal is delayed 30000 ms rather than the 5000 ms used by
        // setWakeUpAlarm.
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, pintent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("push", " on trim memory  called");
    }
}
