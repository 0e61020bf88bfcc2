/*
 * Checks that PushStickyService asks to be restarted: onStartCommand returns START_STICKY and
 * schedules an elapsed-realtime wake-up alarm. Destroying the service schedules another wake-up.
 */
package com.elvalio.itelmobiledialer.pushhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushStickyServiceTest {

    @Test
    public void startAndDestroyEachScheduleTheNextWakeUp() {
        ServiceController<PushStickyService> controller = Robolectric.buildService(PushStickyService.class).create();
        PushStickyService service = controller.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));

        // Starts the service with a null intent, flags 0 and start id 1.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

        // Clears the alarms scheduled so far, so the assertion after destroy only sees an alarm
        // set by onDestroy.
        alarms.getScheduledAlarms().clear();
        controller.destroy();
        assertNotNull("destroy brings the service back", alarms.getNextScheduledAlarm());
    }
}
