/*
 * Process-wide values shared across threads: the class lock guards the resumed-activity count, and
 * volatile makes the provisioning flag visible to every thread.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * Process-wide state: how many of the app's activities are resumed, and whether provisioning has
 * been processed.
 */
public class ApplicationState {

    /**
     * Incremented and decremented only under the class lock, so concurrent pause and resume calls
     * never lose a step.
     */
    private static int resumedActivities;
    private static volatile boolean initialized;

    public static synchronized void activityResumed() {
        resumedActivities++;
    }

    public static synchronized void activityPaused() {
        resumedActivities--;
    }

    /**
     * Set by SIPProvider once the provisioning response has been processed.
     */
    public static void setInitializationState(boolean state) {
        initialized = state;
    }

    public static boolean getInitializationState() {
        return initialized;
    }
}
