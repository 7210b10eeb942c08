/*
 * Drives MainActivity's settings screen under Robolectric. Each test starts the app through
 * AppHost, taps the main screen's settings entry, then clicks views by id and reads their text.
 * One test unpairs a linked pack and checks that the stored pairing, the connection state and the
 * shown values are all cleared. The other changes units and unlocks diagnostics, restarts, and
 * checks that both were kept. openSettings sets the shared controller and activity fields and end
 * tears them down, so every test must call openSettings before anything else.
 */
package mps.mps_bike;

import static mps.mps_bike.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import mps.mps_bike.main.MainActivity;

/** The settings screen, reached from the main screen's settings icon. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "mps.mps_bike.main")
public class SettingsTest {
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @After
    public void end() {
        // Destroys the activity that openSettings started; main is null here if a test never
        // called openSettings.
        main.pause().stop().destroy();
        AppHost.freshProcess();
    }

    private void openSettings() {
        main = AppHost.start();
        activity = main.get();
        // The tap at index 3 opens settings, and run(100) has to pass before the settings views
        // are looked up.
        AppHost.tap(activity, 3);
        AppHost.run(100);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void linkedPackThenUnpair() {
        BatteryPack pack = AppHost.pack(true);
        pack.soc = 60;
        openSettings();
        // The battery value comes from the pack later, so the test polls until it shows soc 60
        // rather than reading it once.
        assertTrue(AppHost.until(() -> text(activity, R.id.battery_value).equals("60 %")));
        assertEquals("96 %", text(activity, R.id.battery_health_value));
        assertEquals(AppHost.ADDRESS, text(activity, R.id.paired_value));
        assertEquals("Unpair", text(activity, R.id.paired_btn));
        click(R.id.paired_btn);
        AppHost.run(2000);
        SharedPreferences prefs = activity.getSharedPreferences("main.MainActivity", 0);
        // Unpairing must write 0 to pack_paired and remove the stored address, not just hide it on
        // screen.
        assertEquals(0, prefs.getInt("pack_paired", -1));
        assertFalse(prefs.contains("bt_mac"));
        assertEquals(0, activity.getBleState());
        assertEquals("Pair", text(activity, R.id.paired_btn));
        assertEquals("none", text(activity, R.id.paired_value));
        assertEquals("-- %", text(activity, R.id.battery_value));
        // forgotten: no new connection is tried
        assertEquals(1, shadowOf(pack.device).getBluetoothGatts().size());
    }

    @Test
    public void unitsAndDiagnosticsKeptAcrossRestart() {
        // Uses an unpaired pack and writes 10 km of total mileage before start, so the unit change
        // has a value to convert: 10 km shows as 6.21 miles.
        AppHost.pack(false);
        RuntimeEnvironment.getApplication().getSharedPreferences("main.MainActivity", 0).edit()
                .putFloat("total_mileage", 10).commit();
        openSettings();
        RadioGroup units = activity.findViewById(R.id.unitSwitch);
        // Child 1 of the unit group is the miles option.
        units.getChildAt(1).performClick();
        // three taps on help, then 2.5 s pass: the count starts again
        for (int i = 0; i < 3; i++) click(R.id.group_help);
        AppHost.run(2500);
        click(R.id.group_help);
        assertEquals(View.GONE, activity.findViewById(R.id.diagnostic_static).getVisibility());
        for (int i = 0; i < 3; i++) click(R.id.group_help);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.diagnostic_static).getVisibility());
        click(R.id.back_ic);
        AppHost.run(100);
        assertEquals("mile", text(activity, R.id.main_total_unit));
        assertEquals("6.21", text(activity, R.id.main_total_value).replace(',', '.'));
        // restart (a device calls no onServiceDisconnected on unbind)
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        main.pause().stop().destroy();
        AppHost.freshProcess();
        openSettings();
        // The unit choice and the unlocked diagnostics must both survive the fresh process, so
        // they have to come from stored settings and not from the destroyed activity.
        assertTrue(((RadioButton) ((RadioGroup) activity.findViewById(R.id.unitSwitch)).getChildAt(1)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.diagnostic_static).getVisibility());
        click(R.id.back_ic);
        AppHost.run(100);
        // The first half checked the total's unit and this checks today's, so both labels follow
        // the setting.
        assertEquals("mile", text(activity, R.id.main_today_unit));
        assertEquals("6.21", text(activity, R.id.main_total_value).replace(',', '.'));
    }
}
