/*
 * Scans for Bluetooth LE devices for up to 10 seconds, lists only LE devices whose advertisement
 * record contains UartService.serviceUuidBytes, and returns the chosen device's address to the
 * calling activity. onCreate checks for BLE support and an adapter, then populateList builds the
 * list, the RSSI map and the adapter and starts the scan. Each advertisement reaches
 * leScanCallback on the scan thread and moves to the UI thread through onLeScan. On the UI thread,
 * matchScanRecord filters it and addDevice records it. The bottom button and the handler timeout
 * both flip the shared scanning flag. Picking a row stops the scan, passes the address to
 * BikeUtils.savePairedDevice, and finishes with RESULT_OK and the address under
 * BluetoothDevice.EXTRA_DEVICE.
 */
package mps.mps_bike.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mps.mps_bike.R;
import mps.mps_bike.common.BikeUtils;

/**
 * This Activity lists the Bluetooth LE devices detected in the area during
 * a scan. When a device is chosen by the user, the MAC address of the device
 * is sent back to the parent Activity in the result Intent.
 */

public class DeviceListActivity extends Activity {
    private static final String TAG = "DeviceListActivity";

    /**
     * Stays null when onCreate finishes early for lack of BLE support or an adapter, which is why
     * onDestroy checks it before stopping the scan.
     */
    private BluetoothAdapter bluetoothAdapter;
    private Handler        handler;
    private DeviceAdapter  adapter;
    private TextView       emptyView;
    /**
     * True from scanLeDevice(true) until the timeout's stopScan or scanLeDevice(false);
     * onCancelClick reads it to choose between restarting the scan and closing the activity.
     */
    private boolean        scanning;
    /**
     * The same list object is handed to DeviceAdapter, so addDevice only has to append and call
     * notifyDataSetChanged. It holds at most one entry per address.
     */
    List<BluetoothDevice>  devices;
    /**
     * Latest RSSI per address. Every matching advertisement overwrites it, including those from
     * devices already listed.
     */
    Map<String, Integer>   deviceRssi;

    /**
     * An adapter for Bluetooth LE devices.
     */
    class DeviceAdapter extends BaseAdapter {
        LayoutInflater   inflater;
        List<BluetoothDevice> devices;
        /**
         * Keeps the caller's list reference rather than a copy, so the activity's additions are
         * what getCount and getView see.
         */
        public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
            this.inflater = LayoutInflater.from(context);
            this.devices = devices;
        }
        @Override
        public int getCount() {
            return devices.size();
        }
        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Row ids are just positions; no stable id per device is kept.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView offers one and inflates device_element
            // only otherwise.
            ViewGroup vg = (ViewGroup) convertView;

            if (vg == null) {
                vg = (ViewGroup)inflater.inflate(R.layout.device_element, null);
            }
            BluetoothDevice device = devices.get(position);
            TextView tvadd = vg.findViewById(R.id.address);
            TextView tvname = vg.findViewById(R.id.name);
            TextView tvpaired = vg.findViewById(R.id.paired);
            TextView tvrssi = vg.findViewById(R.id.rssi);
            tvrssi.setVisibility(View.VISIBLE);
            // addDevice stores the RSSI before appending the device, so every listed address has a
            // map entry here. The byte cast keeps readings in -128..127 unchanged, e.g. -67 stays
            // -67, and a zero reading leaves the text as it was.
            byte rssiVal = (byte) deviceRssi.get(device.getAddress()).intValue();
            if (rssiVal != 0) {
                tvrssi.setText("2131820726"+String.valueOf(rssiVal));
            }
            tvname.setText(device.getName());
            tvadd.setText(device.getAddress());
            // Bonded devices show the "paired" label in gray, others hide it. Both branches paint
            // the name and address white.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.i(TAG, "device::"+device.getName());
                tvname.setTextColor(Color.WHITE);
                tvadd.setTextColor(Color.WHITE);
                tvpaired.setTextColor(Color.GRAY);
                tvpaired.setVisibility(View.VISIBLE);
                tvpaired.setText(R.string.paired);
            }
            else {
                tvname.setTextColor(Color.WHITE);
                tvadd.setTextColor(Color.WHITE);
                tvpaired.setVisibility(View.GONE);
            }
            tvrssi.setVisibility(View.VISIBLE);
            tvrssi.setTextColor(Color.WHITE);
            return vg;
        }
    }

    /**
     * Looks the address up with a linear search. A repeat sighting only refreshes deviceRssi, so
     * its row shows the new value only when the list next redraws it. A new device is appended,
     * hides the empty-list text and notifies the adapter.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;

        for (BluetoothDevice listDev : devices) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        deviceRssi.put(device.getAddress(), Integer.valueOf(rssi));
        if (!deviceFound) {
            devices.add(device);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One shared callback instance is needed so that each stopLeScan call matches the registration
     * made by startLeScan.
     */
    protected BluetoothAdapter.LeScanCallback leScanCallback =
            (device, rssi, scanRecord) -> onLeScan(device, rssi, scanRecord);

    private void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Moves the work to the UI thread because addDevice changes the adapter's list and touches
        // views.
        runOnUiThread(() -> matchScanRecord(device, scanRecord, UartService.serviceUuidBytes, rssi));
    }

    // Adds the device when the scan record contains the service pattern
    // (first and last byte checked first, then the bytes in between).
    private void matchScanRecord(BluetoothDevice device, final byte[] scanRecord,
                                 final byte[] serviceUuidBytes, final int rssi) {
        // Non-LE devices and records shorter than the pattern are rejected before any byte
        // comparison.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE &&
                scanRecord.length >= serviceUuidBytes.length) {
            // Start positions run from 0 to record length minus pattern length, so the window
            // never passes the end. For example, a 62-byte record and a 16-byte pattern give
            // starts 0..46.
            for (int startByte = 0; startByte < scanRecord.length - serviceUuidBytes.length + 1; startByte++) {
                if (scanRecord[startByte] == serviceUuidBytes[0] &&
                        scanRecord[startByte + serviceUuidBytes.length - 1] == serviceUuidBytes[serviceUuidBytes.length - 1]) {
                    int j = 1;
                    // The empty body is deliberate: the loop only advances j while inner bytes
                    // match. j reaches length-1 only when every byte between the first and last
                    // matches, so a 2-byte pattern matches on its ends alone, while a 1-byte
                    // pattern can never reach the j check.
                    for (int i = startByte+1; j < serviceUuidBytes.length-1 && scanRecord[i] == serviceUuidBytes[j]; i++, j++) {
                    }
                    if (j == serviceUuidBytes.length-1) {
                        addDevice(device, rssi);
                        // Returns after the first match so one advertisement adds or refreshes the
                        // device only once.
                        return;
                    }
                }
            }
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            bluetoothAdapter.stopLeScan(leScanCallback);

            /* Create the result Bundle. */
            Bundle info = new Bundle();
            /* Get the device MAC address. */
            String address = devices.get(position).getAddress();
            // Include the MAC address in the result
            info.putString(BluetoothDevice.EXTRA_DEVICE, address);

            BikeUtils.savePairedDevice(parent.getContext(), 1, address);
            Intent intent = new Intent();
            intent.putExtras(info);
            // Set result and finish this Activity.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * The button reads "cancel" while scanning, which closes the activity, and "scan" otherwise,
     * which starts a fresh 10 second scan.
     */
    private void onCancelClick(View v) {
        if (!scanning) {
            scanLeDevice(true);
        }
        else {
            finish();
        }
    }

    /**
     * Runs from the handler when the scan period ends and resets the button label, mirroring
     * scanLeDevice(false).
     */
    private void stopScan(Button btn) {
        scanning = false;
        bluetoothAdapter.stopLeScan(leScanCallback);
        btn.setText(R.string.scan);
    }

    /**
     * Builds a new list, map and adapter, so any earlier results are dropped. It also starts the
     * first scan.
     */
    private void populateList() {
        Log.d(TAG, "populateList");
        devices = new ArrayList<>();
        adapter = new DeviceAdapter(this, devices);
        deviceRssi = new HashMap<>();

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(adapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);

        scanLeDevice(true);
    }

    private void scanLeDevice(boolean enable) {
        Button button = findViewById(R.id.btn_cancel);
        int     disp;

        if (enable) {
            // Stops scanning after a pre-defined scan period. A stop left from an earlier scan is
            // dropped first.
            handler.removeCallbacksAndMessages(null);
            // 10000 ms, so each scan lasts at most 10 seconds unless stopped earlier. The button
            // is captured so the timeout can relabel it.
            handler.postDelayed(() -> stopScan(button), 10000L);
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
            disp = R.string.cancel;
        }
        else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            disp = R.string.scan;
        }
        button.setText(disp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        // Setup the window
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

        setContentView(R.layout.device_list);
        // Pins the window to the top edge, 200 px down.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        params.y = 200;

        // Created on the main thread, so the delayed stopScan also runs there.
        handler = new Handler();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        populateList();
        emptyView = findViewById(R.id.empty);
        findViewById(R.id.btn_cancel).setOnClickListener(view -> onCancelClick(view));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not scanning anymore
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning whenever the activity pauses. Nothing restarts it on resume, so the user
        // has to press the button.
        scanLeDevice(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Build a filter for discovery broadcasts
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop any running LE scan
        bluetoothAdapter.stopLeScan(leScanCallback);
    }
}
