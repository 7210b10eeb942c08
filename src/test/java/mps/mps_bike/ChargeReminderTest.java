/*
 * Checks the charge reminder from the alarm's side. Tests stop MainActivity after a link and find
 * the reminder among the AlarmManager shadow's scheduled alarms by its intent action. They compare
 * its start and repeat with what the activity saved in its preferences. The first test fires the
 * alarm to get the notification, cancels it, and sends boot-completed to see it scheduled again
 * from the saved time. The second shows that stopping before any charge is known schedules
 * nothing, and that a low charge moves the first reminder nearer.
 */
package mps.mps_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import mps.mps_bike.common.AlarmInitReceiver;
import mps.mps_bike.main.MainActivity;

/** The charge reminder: scheduled when the app stops, posted by AlarmInitReceiver, re-armed at boot. */
@RunWith(RobolectricTestRunner.class)
public class ChargeReminderTest {
    /**
     * The action of the reminder's broadcast intent; reminder() matches on it alone.
     */
    private static final String REMIND = "mps.mbike.myaction.remindcharge";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Returns null when no scheduled alarm carries the action, which the tests use to assert that
     * none is set.
     */
    private ScheduledAlarm reminder() {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (REMIND.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    @Test
    public void stopSchedulesReminderThatIsPostedAndReArmedAtBoot() {
        BatteryPack pack = AppHost.pack(true);
        // 73 % gives the 90-day first reminder checked below, while the second test's 20 % gives
        // 30 days.
        pack.soc = 73;
        ActivityController<MainActivity> controller = AppHost.start();
        AppHost.linked(controller.get());
        // Taken after the link and before stop, so the 2000 ms tolerance covers the time between
        // this reading and the scheduling.
        long now = System.currentTimeMillis();
        controller.pause().stop();

        SharedPreferences prefs = app.getSharedPreferences("main.MainActivity", 0);
        assertEquals("MPS-BAT", prefs.getString("device_name", null));
        // The boot broadcast re-arms from this saved time, so the alarm's trigger must equal it
        // exactly.
        long saved = prefs.getLong("first_remind_charge", 0);
        assertEquals(now + TimeUnit.DAYS.toMillis(90), saved, 2000);
        ScheduledAlarm alarm = reminder();
        assertEquals(saved, alarm.getTriggerAtMs());
        assertEquals(TimeUnit.DAYS.toMillis(30), alarm.getIntervalMs());
        // since Android 8 a manifest receiver (targetSdk 28) gets only broadcasts aimed at its app
        assertEquals(app.getPackageName(), shadowOf(alarm.operation).getSavedIntent().getPackage());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, AlarmInitReceiver.class)));

        // Firing sends the saved intent, and idling the looper lets AlarmInitReceiver post
        // notification 1.
        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertTrue(shadowOf(n).getContentText().toString().contains("MPS-BAT"));
        // On Android 8 and later a notification is shown only through an existing channel, hence
        // this check.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));

        // Cancelling first proves that the alarm found after boot was made by the boot broadcast
        // and not left over.
        alarms.cancel(alarm.operation);
        assertNull(reminder());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(saved, reminder().getTriggerAtMs());
        assertEquals(TimeUnit.DAYS.toMillis(30), reminder().getIntervalMs());
        controller.destroy();
    }

    @Test
    public void unknownChargeSchedulesNothingLowChargeRemindsIn30Days() {
        BatteryPack pack = AppHost.pack(true);
        pack.soc = 20;
        ActivityController<MainActivity> controller = AppHost.start();
        // Stopped before the link, so no charge is known: there is no alarm, and the saved time
        // reads back as the default 0.
        controller.pause().stop();
        assertNull(reminder());
        assertEquals(0, app.getSharedPreferences("main.MainActivity", 0).getLong("first_remind_charge", 0));

        // restart then resume brings the stopped activity back so it can link.
        controller.restart().resume();
        AppHost.linked(controller.get());
        long now = System.currentTimeMillis();
        controller.pause().stop();
        assertEquals(now + TimeUnit.DAYS.toMillis(30), reminder().getTriggerAtMs(), 2000);
        controller.destroy();
    }
}
