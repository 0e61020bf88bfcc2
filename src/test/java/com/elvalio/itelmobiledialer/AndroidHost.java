package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import contactsprovider.ContactsProviderStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of Android where Robolectric doesn't on its own: it serves the contacts provider (the stand-in),
 * starts the launcher activity, creates
 * DialerService when the app starts it, hands its binder to the app's bind call, destroys it when the app
 * stops it, starts the activities the app starts, destroys those that finish, and runs the main looper while the app's
 * threads work.
 */
public class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    public ServiceController<DialerService> service;
    private boolean serviceCreated;
    private boolean shuttingDown;
    private final boolean startActivities;

    public AndroidHost(boolean startActivities) {
        this.startActivities = startActivities;
        // the tab activities of RootActivity are launched by the activity thread, which asks its system context
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
        // a new start is a new process: no provisioning, registration or local receivers left from an earlier test's run
        ReflectionHelpers.setStaticField(com.elvalio.itelmobiledialer.signalling.SIPProvider.class, "stunInfo", null);
        com.elvalio.itelmobiledialer.signalling.SIPProvider.registrationFlag = false;
        DialerService.lastContact = null; // nor the phone book subscribed last
        DialerService.contactMultiMap = null;
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // and its database opened anew, on this test's files
        ReflectionHelpers.setStaticField(DataHelper.class, "instance", null);
        // the system's contacts provider
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Android creates the content providers the manifest declares when the process starts (Facebook's init provider)
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
        controllers.add(root);
        return root.get();
    }

    /** Starts the app signed in as user and runs it until it has registered and shows its tabs. */
    public RootActivity launchSignedIn(String user, String password) {
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", user).putString("password", password).commit();
        RootActivity root = launch();
        for (int i = 0; i < 40 && (!SIPProvider.registrationFlag || root.getCurrentActivity() == null); i++) {
            run(500);
        }
        return root;
    }

    /** Hands the result of a finished activity to the one that started it for result, as Android does. */
    public static void returnResult(Activity finished, Activity requester) {
        shadowOf(requester).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A contact with mobile numbers, as the phone's contacts app saves it; answers its id. */
    public long addContact(String name, String... numbers) {
        long raw = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{StructuredName.CONTENT_ITEM_TYPE, name});
        for (String number : numbers) {
            rows.add(new String[]{Phone.CONTENT_ITEM_TYPE, number});
        }
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, raw);
            values.put(Data.MIMETYPE, row[0]);
            values.put(Data.DATA1, row[1]);
            values.put(Data.DATA2, Phone.TYPE_MOBILE);
            app.getContentResolver().insert(Data.CONTENT_URI, values);
        }
        return raw;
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

    /** Runs as run() does until the condition holds or at most maxMillis have passed; the condition's last value. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(100);
        }
        return condition.getAsBoolean();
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

    /** Clicks the view with this text (shown or not), or its nearest ancestor that takes clicks. */
    public static void click(View root, String text) {
        View view = find(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("nothing to click shows " + text);
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        if (view instanceof android.widget.AdapterView) {
            // rows not laid out (off screen or not yet): as the list's adapter makes them
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View found = find(list.getAdapter().getView(i, null, list), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Called for each activity the app starts, before the host starts it. */
    protected void onActivityStarted(Intent intent) {
    }

    private void dispatch() {
        dispatchServices();
        for (ActivityController<? extends Activity> controller : controllers) { // a finishing activity goes, its receivers with it
            if (!shuttingDown && controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            onActivityStarted(started);
            if (startActivities && started.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity shown = null;
                    for (Activity a : activities) { // REORDER_TO_FRONT brings a running one to the front with the intent, as Android does
                        if ((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && type.isInstance(a) && !a.isFinishing()) shown = a;
                    }
                    activities.remove(shown);
                    for (ActivityController<? extends Activity> controller : controllers) {
                        if (controller.get() == shown) controller.newIntent(started);
                    }
                    if (shown == null) {
                        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started).setup();
                        controllers.add(controller);
                        shown = controller.get();
                    }
                    activities.add(shown);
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
        shuttingDown = true; // the activities go last, as the process does
        for (Activity activity : activities) {
            if (!activity.isDestroyed()) {
                activity.finish();
            }
        }
        stopService();
        // the service stops SIP on a thread of its own, which marks the app unregistered about a second
        // after it unregisters: let it end before the next test starts
        runUntil(() -> !com.elvalio.itelmobiledialer.signalling.SIPProvider.registrationFlag, 3000);
        run(300);
        // and the service's exit thread (SIP stopped, database closed) and the provisioning thread it stops,
        // before the next test opens its own
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(DialerService.class.getName() + "$") || thread.getName().equals("StunSend")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // then the activities are destroyed, their receivers unregistered
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) {
                controllers.get(i).pause().stop().destroy();
            }
        }
    }
}
