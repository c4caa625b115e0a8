/*
 * Test helper that finds the scheduled alarm whose PendingIntent targets a given receiver class
 * and fires it through Robolectric's alarm manager shadow.
 */
package com.velnotix.neighborhood;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The alarms that the app set, fired as the alarm manager does when one is due. */
public final class Alarm {
    private Alarm() {
    }

    /** Sends the PendingIntent of the alarm set for the receiver, and lets the broadcast reach it. */
    public static void fire(Class<? extends BroadcastReceiver> receiver) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the component class name saved in the PendingIntent; only the first
            // matching alarm fires.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                // Gives the looper time to deliver the broadcast before the caller checks its
                // effects.
                Idle.forMillis(100);
                return;
            }
        }
        // Fails the test when no such alarm was scheduled.
        fail("no alarm set for " + receiver.getSimpleName());
    }
}
