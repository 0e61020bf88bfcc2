/*
 * Runs the app from its launcher activity for 20 seconds of host time and prints each change in
 * what a person would see. The anonymous AndroidHost reports every activity the app starts. Once a
 * second the front activity is described, plus RootActivity when something else covers it, by
 * walking the visible view tree for non-empty texts. A screen is printed only when its description
 * differs from the last one printed, so a still screen appears once. Nothing is asserted.
 */
package com.elvalio.itelmobiledialer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The start: runs the app from its launcher under the Robolectric host, with the operator's stand-in servers on
 * loopback, and prints what a person would see. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns standIns = new StandIns();
        say("stand-ins up; provisioning.servers=" + System.getProperty("provisioning.servers"));

        AndroidHost host = new AndroidHost(true) {
            @Override
            protected void onActivityStarted(Intent intent) {
                say("the app starts " + intent.getComponent().getShortClassName());
            }
        };
        // Names the activity that the package manager lists as the launcher for the app's own
        // package.
        say("launcher: " + host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()).getComponent().getShortClassName());
        Activity root = host.launch();
        String shown = "";
        for (int second = 0; second < 20; second++) {
            String screen = describe("in front", host.front());
            // When another screen covers it, RootActivity's texts are added too, so both layers
            // show in the printout.
            if (host.front() != root) {
                screen += "\n" + describe("behind it", root);
            }
            // Compares the whole multi-line description, so any change in a visible text reprints
            // the screen.
            if (!screen.equals(shown)) {
                say(screen);
                shown = screen;
            }
            host.run(1000);
        }
        host.shutdown();
        standIns.stop();
        say("end");
    }

    private static String describe(String where, Activity activity) {
        if (activity == null) {
            return where + ": no screen";
        }
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return where + ": " + activity.getClass().getSimpleName() + texts;
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown also checks every ancestor, so a hidden subtree is cut off here together with
        // all its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each text goes on its own indented line, in depth-first order of the view tree.
            texts.append("\n    | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
