/*
 * Checks the prompt MainActivity shows on start when Bluetooth or location is off, and where each
 * answer leads. prompt() sets up a paired pack, overrides the adapter and GPS provider states
 * before start(), and returns the dialog, which must be showing. okAsks presses OK and returns the
 * intent the activity started for a result. The tests feed that intent's result back, or press
 * Cancel, and check whether the activity links, moves on to location settings or finishes.
 */
package mps.mps_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import mps.mps_bike.main.MainActivity;

/** With Bluetooth or location off, resuming the app prompts; OK asks to enable, Cancel leaves. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "mps.mps_bike.main")
public class ConnectivityGuardTest {
    private ActivityController<MainActivity> main;
    private BatteryPack pack;

    @After
    public void end() {
        // Each test leaves an activity in main, which is taken down here to its destroyed state.
        main.pause().stop().destroy();
    }

    private AlertDialog prompt(boolean bluetooth, boolean location) {
        pack = AppHost.pack(true);
        // Set after pack(true) turns Bluetooth on, so this value is the one the activity sees.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, location);
        main = AppHost.start();
        // The prompt is already showing once setup returns, with no looper run in between.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private Intent okAsks(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Taken from the activity's shadow, so the caller can both inspect the request's action
        // and pass it back with a result.
        return shadowOf(main.get()).getNextStartedActivityForResult().intent;
    }

    @Test
    public void bothOffAsksBluetoothAndRefusalLeaves() {
        AlertDialog dialog = prompt(false, false);
        // With both services off, the message has two lines.
        assertEquals(2, shadowOf(dialog).getMessage().toString().split("\n").length);
        Intent request = okAsks(dialog);
        // With both off, Bluetooth is asked for first.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A refused Bluetooth request shows this toast and finishes the activity.
        assertEquals(main.get().getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void bluetoothEnabledFromThePromptLinks() {
        Intent request = okAsks(prompt(false, true));
        // Paused as if the system's enable screen were in front. The adapter is on before the
        // result arrives, as after a real enable.
        main.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, null);
        main.resume();
        assertTrue(AppHost.linked(main.get()));
        // The pack has received writes, so the app talked to it after linking.
        assertFalse(pack.writes.isEmpty());
    }

    @Test
    public void locationOffAsksLocationSettings() {
        Intent request = okAsks(prompt(true, false));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.getAction());
        // Unlike the Bluetooth refusal, going to location settings leaves the activity running.
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void cancelLeaves() {
        // Only Bluetooth is off here, and Cancel finishes without starting any request.
        prompt(false, true).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().isFinishing());
    }
}
