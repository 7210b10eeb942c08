/*
 * Pairs the pack through Settings → Pair under Robolectric. openDeviceList taps through
 * MainActivity, takes the intent it starts for a result and builds DeviceListActivity from it.
 * scan then feeds advertisement records straight into every LE scan callback registered on the
 * shadow adapter. The tests check which devices the list keeps and what a row shows, and that
 * tapping a row saves the pack and finishes the list with RESULT_OK. Handing that result back to
 * MainActivity must lead to a link.
 */
package mps.mps_bike;

import static mps.mps_bike.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import mps.mps_bike.main.DeviceListActivity;
import mps.mps_bike.main.MainActivity;
import mps.mps_bike.main.UartService;

/** Settings → Pair opens the LE device list; tapping the pack saves it and returns RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "mps.mps_bike.main")
public class PairingTest {
    private ActivityController<MainActivity> main;
    private ActivityController<DeviceListActivity> list;
    /**
     * The intent MainActivity started for a result; it builds the list activity and is passed back
     * with the result.
     */
    private Intent started;

    @After
    public void end() {
        list.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** The device list that Settings → Pair opens. */
    private ListView openDeviceList() {
        main = AppHost.start();
        // a phone with Bluetooth LE, which the app's manifest requires
        shadowOf(main.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Icon 3 is the settings icon of the main screen's row.
        AppHost.tap(main.get(), 3);
        AppHost.run(100);
        main.get().findViewById(R.id.paired_btn).performClick();
        started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Built from the same intent, so the list gets whatever extras MainActivity put in it.
        list = Robolectric.buildActivity(DeviceListActivity.class, started).setup();
        return list.get().findViewById(R.id.new_devices);
    }

    private static BluetoothDevice device(String address, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The list's filter reads this type; below, the dual-mode device is left out even though
        // its record matches.
        shadowOf(device).setType(type);
        return device;
    }

    /** One scan result whose record ends with the given bytes. */
    private static void scan(BluetoothDevice device, byte[] tail) {
        // copyOf pads the fixed 10-byte start with zeros to the full length, and the tail fills
        // from offset 10.
        byte[] record = Arrays.copyOf(new byte[] {2, 0x01, 0x06, 7, 0x09, 'O', 't', 'h', 'e', 'r'}, 10 + tail.length);
        System.arraycopy(tail, 0, record, 10, tail.length);
        for (BluetoothAdapter.LeScanCallback cb
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // RSSI -70 differs from the pack's -60, so the row's RSSI check below can only match
            // the pack's own advertisement.
            cb.onLeScan(device, -70, record);
        }
    }

    @Test
    public void pairFromSettings() {
        BatteryPack pack = AppHost.pack(false);
        ListView view = openDeviceList();
        Button button = list.get().findViewById(R.id.btn_cancel);
        assertEquals("Cancel", button.getText().toString());
        // Bonded before the advertisement, so the row can read "Paired".
        shadowOf(pack.device).setBondState(BluetoothDevice.BOND_BONDED);
        pack.advertise(-60);
        // an LE device without the UART service, and a dual-mode one with it, are left out
        scan(device("AA:00:00:00:00:02", BluetoothDevice.DEVICE_TYPE_LE), new byte[] {3, 0x03, 0x0f, 0x18});
        scan(device("AA:00:00:00:00:03", BluetoothDevice.DEVICE_TYPE_DUAL), UartService.serviceUuidBytes);
        // Only the pack survives the filter.
        assertEquals(1, view.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row to read.
        View item = view.getAdapter().getView(0, null, view);
        assertEquals("MPS-BAT", text(item, R.id.name));
        assertEquals(AppHost.ADDRESS, text(item, R.id.address));
        assertEquals("Paired", text(item, R.id.paired));
        assertTrue(text(item, R.id.rssi).endsWith("-60"));
        // Ten seconds on the main looper end the scan, and the button switches from Cancel to
        // Scan.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("Scan", button.getText().toString());
        shadowOf(view).performItemClick(0);
        assertTrue(list.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        SharedPreferences prefs = main.get().getSharedPreferences("main.MainActivity", 0);
        // The app's own preferences file, named after the activity, now holds the paired flag and
        // the pack's address.
        assertEquals(1, prefs.getInt("pack_paired", 0));
        assertEquals(AppHost.ADDRESS, prefs.getString("bt_mac", null));
        // back on the main screen, the saved pack is linked
        main.pause();
        shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, shadowOf(list.get()).getResultIntent());
        main.resume();
        assertTrue(AppHost.until(() -> main.get().getBleState() == 3));
    }

    @Test
    public void scanRecordNeedsTheWholePattern() {
        AppHost.pack(false);
        ListView view = openDeviceList();
        byte[] ends = UartService.serviceUuidBytes.clone();
        // Keeps only the first and last bytes of the pattern and zeroes everything between them.
        Arrays.fill(ends, 1, ends.length - 1, (byte) 0);
        scan(device("AA:00:00:00:00:04", BluetoothDevice.DEVICE_TYPE_LE), ends);
        scan(device("AA:00:00:00:00:05", BluetoothDevice.DEVICE_TYPE_LE), UartService.serviceUuidBytes);
        // The pack never advertises here, so the one row is the device whose record holds the
        // whole pattern.
        assertEquals(1, view.getAdapter().getCount());
        assertEquals("AA:00:00:00:00:05", ((BluetoothDevice) view.getAdapter().getItem(0)).getAddress());
    }
}
