/*
 * Lets the real TabHost, TabSpec and ActivityGroup code run under Robolectric, so a tab's activity
 * is started and attached by the framework itself. TabChildActivity changes only how an activity
 * finds its parent. RealActivityGroup inherits that parent lookup and otherwise lets
 * ActivityGroup's real methods answer. NoSdkSandbox answers the sandbox question that the activity
 * start path asks before it launches anything.
 */
package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tab specs to itself and never starts a tab's activity. These shadows
 * replace it and its TabSpec shadow and implement nothing, so the real TabHost runs: RootActivity's tabs start
 * their activities through its LocalActivityManager, as on Android, with RootActivity as their parent.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** A tab's activity has the tab activity as its parent, as LocalActivityManager attached it. */
    @Implements(Activity.class)
    public static class TabChildActivity extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        @Override
        protected Activity getParent() {
            // The shadow's own answer comes first. Only when it has none is the framework field
            // mParent read, and an activity with neither still gets null.
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
        }
    }

    /** The tab activity's current activity is its LocalActivityManager's, as on Android (Robolectric's answers null). */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends TabChildActivity {
    }

    /** A tab's activity is the app's own, never an SDK sandbox's (Robolectric's package manager can't answer that). */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Answering false for every context and intent keeps each activity start on the
            // ordinary path, whatever the intent names.
            return false;
        }
    }
}
