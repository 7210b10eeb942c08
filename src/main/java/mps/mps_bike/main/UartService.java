/*
 * Bound service that keeps one BluetoothGatt connection to a device with a GATT service that has
 * one characteristic the app writes and one the device notifies. Callers first call initialize,
 * then connect. Once the link is up the callback starts service discovery, and after the
 * services-discovered broadcast the caller should call enableTxNotification before
 * writeRxCharacteristic. GATT events are passed on as local broadcast intents with an action
 * string, and notified bytes go with them as an extra. The gatt and address fields are the shared
 * state; close clears both, and unbinding calls close.
 */
package mps.mps_bike.main;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

public class UartService extends Service {
    private final static String TAG = UartService.class.getSimpleName();
    /**
     * Descriptor written in enableTxNotification to turn on notifications for the tx
     * characteristic.
     */
    public static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * rxCharUuid names the characteristic writeRxCharacteristic writes. txCharUuid names the one
     * whose notifications are enabled and whose value is attached to data broadcasts.
     */
    public static final UUID rxCharUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID txCharUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final byte[] serviceUuidBytes = new byte[] {(byte) 0x9e, (byte) 0xca, (byte) 0xdc, (byte) 0x24, (byte) 0x0e,
            (byte) 0xe5, (byte) 0xa9, (byte) 0xe0, (byte) 0x93, (byte) 0xf3, (byte) 0xa3, (byte) 0xb5, 0x01, 0x00, 0x40, 0x6e};

    static {
        // unused UUIDs, parsed but not kept
        UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
        UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    private BluetoothAdapter bluetoothAdapter;
    private String bluetoothAddress;
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    private int connectionState;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Notifications and successful reads both produce the same data-available broadcast.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UartService.this.broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UartService.this.broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState is checked, not status. Discovery starts as soon as the link is up,
            // and its result arrives in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                UartService.this.connectionState = BluetoothProfile.STATE_CONNECTED;
                UartService.this.broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
                Log.i(UartService.TAG, "Connected to GATT server.");
                Log.i(UartService.TAG, "Attempting to start service discovery:" +
                        UartService.this.bluetoothGatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                UartService.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(UartService.TAG, "Disconnected from GATT server.");
                UartService.this.broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
            }
        }

        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success is broadcast; a failed discovery is only logged, so listeners receive
            // no event for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(UartService.TAG, "mBluetoothGatt = " + UartService.this.bluetoothGatt);
                UartService.this.broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
                return;
            }
            Log.w(UartService.TAG, "onServicesDiscovered received: " + status);
        }
    };
    private final IBinder binder = new UartBinder();

    /**
     * Returned from onBind so that clients in the same process can reach the service instance
     * through getService.
     */
    public class UartBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager delivers the intent only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastCharacteristic(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        // Only the tx characteristic's value is attached; a broadcast for any other characteristic
        // carries no data extra.
        if (txCharUuid.equals(characteristic.getUuid())) {
            intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void logError(String msg) {
        Log.e(TAG, msg);
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        Log.w(TAG, "mBluetoothGatt closed, purge bt add & btgatt");
        // Clearing the address as well means the next connect cannot take the reuse path and
        // creates a new gatt.
        bluetoothAddress = null;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public boolean connect(String address) {
        // Returns false until initialize has succeeded, or when address is null.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The same address with an existing gatt reuses that gatt. For example, connect(A),
        // disconnect(), connect(A) reconnects through gatt.connect(), while a later connect(B)
        // closes A's gatt and opens a new one.
        if (bluetoothAddress != null && address.equals(bluetoothAddress) && bluetoothGatt != null) {
            if (bluetoothGatt.connect()) {
                // 이미 있는 gatt 객체로 새로 연결 허용...
                Log.d(TAG, "Use an existing mBluetoothGatt for connection: pass");
                return true;
            }
            Log.d(TAG, "Use an existing mBluetoothGatt for connection: fault");
            return false;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // autoConnect is false, so this is a direct connect. A true return only means the attempt
        // started; the outcome comes through onConnectionStateChange. A GATT still open for
        // another address is closed first.
        close();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        bluetoothAddress = address;
        return true;
    }

    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.w(TAG, "mBluetoothGatt disconnect");
        // The gatt and address stay in place, so a later connect with the same address takes the
        // reuse path; the disconnected state arrives through the callback.
        bluetoothGatt.disconnect();
    }

    public void enableTxNotification() {
        if (bluetoothGatt == null) {
            logError("mBluetoothGatt null" + bluetoothGatt);
            return;
        }
        // Both lookups read the discovered services, so this call must follow the
        // services-discovered broadcast. A missing service or characteristic is broadcast as
        // unsupported.
        BluetoothGattService rxService = bluetoothGatt.getService(serviceUuid);
        if (rxService == null) {
            logError("Rx service not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic txChar = rxService.getCharacteristic(txCharUuid);
        if (txChar == null) {
            logError("Tx charateristic not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattDescriptor txDes;
        // Notifications need two steps: the local flag, so Android passes changes to
        // onCharacteristicChanged, and the descriptor write, which tells the device to send them.
        bluetoothGatt.setCharacteristicNotification(txChar, true);
        txDes = txChar.getDescriptor(descriptorUuid);
        txDes.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(txDes);
    }

    public boolean initialize() {
        // The manager is cached across calls but the adapter is fetched each time; connect refuses
        // to run until this has returned true.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public void writeRxCharacteristic(byte[] bytes) {
        // Needs a gatt created by connect whose services have already been discovered.
        BluetoothGattService rxService = bluetoothGatt.getService(serviceUuid);
        logError("writeRXCharacteristic, mBluetoothGatt " + bluetoothGatt);
        if (rxService == null) {
            logError("Rx service not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(rxCharUuid);
        if (rxChar == null) {
            logError("Rx charateristic not found!");
            broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        rxChar.setValue(bytes);
        // The boolean only says whether the write was queued. It is logged and not returned, and
        // no write-completion callback is overridden here.
        boolean status = bluetoothGatt.writeCharacteristic(rxChar);
        Log.d(TAG, "write TXchar - status=" + status);
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the gatt when clients unbind, so after a rebind the caller must connect again.
        close();
        return super.onUnbind(intent);
    }
}
