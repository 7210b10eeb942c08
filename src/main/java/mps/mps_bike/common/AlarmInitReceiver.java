/*
 * One receiver handles two broadcasts. Boot completion schedules the reminder again, and the
 * reminder's own action posts a warning that names the saved device.
 */
package mps.mps_bike.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import mps.mps_bike.R;

/**
 * Posts the charge reminder that MainActivity.onStop schedules, and re-arms it at boot from the
 * saved first reminder time. Both read MainActivity's own preferences file.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    private static final String ACTION_REMIND_CHARGE = "mps.mbike.myaction.remindcharge";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("main.MainActivity", Context.MODE_PRIVATE);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            long time2remind = prefs.getLong("first_remind_charge", 0);
            // A stored time of 0 means no reminder was ever scheduled, so nothing is re-armed.
            // Otherwise the reminder repeats every 30 days, which is 2,592,000,000 ms.
            if (time2remind != 0) {
                BikeUtils.scheduleRepeatingAlarm(context.getApplicationContext(), null,
                        ACTION_REMIND_CHARGE, 2, time2remind, TimeUnit.DAYS.toMillis(30));
            }
        } else if (ACTION_REMIND_CHARGE.equals(intent.getAction())) {
            // With no saved device_name, the text is filled with an empty name.
            BikeUtils.postNotification(context, 2, R.string.warning,
                    context.getString(R.string.remind_charge, prefs.getString("device_name", "")),
                    R.drawable.ic_lock_white);
        }
    }
}
