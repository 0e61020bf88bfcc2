package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of Android where Robolectric doesn't on its own: it starts the launcher activity, creates
 * DialerService when the app starts it, hands its binder to the app's bind call, destroys it when the app
 * stops it, starts the activities the app starts, and runs the main looper while the app's threads work.
 */
public class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    public ServiceController<DialerService> service;
    private boolean serviceCreated;
    private final boolean startActivities;

    public AndroidHost(boolean startActivities) {
        this.startActivities = startActivities;
        // the tab activities of RootActivity are launched by the activity thread, which asks its system context
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        // a new process: no local broadcast receivers left from an earlier run
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the device's default ringtone, which the media player can open
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(30000, 0));
        Intent serviceIntent = new Intent(app, DialerService.class);
        service = Robolectric.buildService(DialerService.class, serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, DialerService.class), service.get().onBind(serviceIntent));
    }

    /** Starts the app from its launcher icon. */
    public RootActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, launcher).create();
        dispatchServices();
        root.start().postCreate(null).resume().visible();
        activities.add(root.get());
        return root.get();
    }

    /** Lets the app run for the given time: its threads in real time, the main looper alongside. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            dispatch();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        dispatch();
    }

    /** The activity in front: the last one started that is not finishing. */
    public Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing() && !activities.get(i).isDestroyed()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** Whether a shown view of the activity has this text. */
    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Called for each activity the app starts, before the host starts it. */
    protected void onActivityStarted(Intent intent) {
    }

    private void dispatch() {
        dispatchServices();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            onActivityStarted(started);
            if (startActivities && started.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    activities.add(Robolectric.buildActivity(type, started).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void dispatchServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            if (isDialerService(started) && !serviceCreated) {
                serviceCreated = true;
                service.create();
            }
            if (isDialerService(started) && serviceCreated) {
                service.withIntent(started).startCommand(0, 1);
            }
        }
        Intent stopped;
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            if (isDialerService(stopped)) {
                stopService();
            }
        }
        if (serviceCreated && shadowOf(service.get()).isStoppedBySelf()) {
            stopService();
        }
    }

    private void stopService() {
        if (serviceCreated) {
            serviceCreated = false;
            service.destroy();
        }
    }

    private boolean isDialerService(Intent intent) {
        return intent.getComponent() != null && DialerService.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Ends the run: the activities and the service go as when the app's task is removed. */
    public void shutdown() {
        for (Activity activity : activities) {
            if (!activity.isDestroyed()) {
                activity.finish();
            }
        }
        stopService();
    }
}
