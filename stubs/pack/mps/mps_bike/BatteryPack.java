// Stands in for the e-bike battery pack, a device: it plays the pack over Robolectric's Bluetooth shadows.
package mps.mps_bike;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.main.UartService;

/**
 * Advertises the UART service, serves it to connectGatt, and answers each frame the app writes on
 * rx with a reply frame (op + 1) notified on tx in 20-byte chunks on the main looper. Group 0:
 * status (6), voltage/current (8), measure (22), parameter load (24) and update (1), history (28);
 * group 1: the firmware transfer. Tests set the public fields for the pack's state.
 */
public class BatteryPack {
    public final String address;
    public final BluetoothDevice device;
    // charge and health in percent, temperature in degrees C, work state bits as DiagnosticFragment's
    public int soc = 80, soh = 96, temperature = 25, workState = 0;
    // volts and amperes
    public float voltage = 36.5f, current = 2.5f;
    // dots at length - 8 and length - 3, type letter at length - 2, as FirmwareManager reads it
    public String firmwareVersion = "01.0001.A1";
    // the records as the app reads them after the 10-byte frame header
    public final byte[] measure = new byte[114], history = new byte[106], params = new byte[268];
    // how long a lost link takes to be reported as a disconnection
    public long linkTimeoutMs = 20000;

    // op and main-clock time of each frame the app starts writing
    public final List<long[]> writes = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private volatile boolean inRange = true;
    private volatile Link link;

    public BatteryPack(String address, String name) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        ByteBuffer m = le(measure);
        for (int i = 0; i < 14; i++) m.putShort(4 + 2 * i, (short) 3900);
        m.putShort(90, (short) 12);
        le(history).putInt(64, 1700000000).putInt(68, 1700007200).putInt(72, 33000).putInt(76, 41000);
        le(params).putInt(0, 14).putInt(8, 10400).putInt(12, 4 * 819).putInt(16, 58 * 819);
        System.arraycopy("MP14".getBytes(StandardCharsets.US_ASCII), 0, params, 4, 4);
        sealParams();
    }

    /** Little-endian view of a record, for setting its fields. */
    public static ByteBuffer le(byte[] record) {
        return ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Writes the parameter block's CRC-16 over bytes 0..263 at 264, low byte first. */
    public void sealParams() {
        short crc = BikeUtils.crc16(params, 0, 263);
        params[264] = (byte) crc;
        params[265] = (byte) (crc >> 8);
    }

    /** The firmware bytes received since the last start packet (256 per segment, as sent). */
    public synchronized byte[] firmware() {
        return firmware.toByteArray();
    }

    /** One advertisement: flags, the UART service UUID and the name, to every LE scan callback. */
    public void advertise(int rssi) {
        if (!inRange) return;
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = ByteBuffer.allocate(23 + name.length).put(new byte[] {2, 0x01, 0x06, 17, 0x07})
                .put(UartService.serviceUuidBytes).put((byte) (name.length + 1)).put((byte) 0x09).put(name).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, record);
        }
    }

    /** Stops answering and refusing connections; the link is reported lost after linkTimeoutMs. */
    public void goOutOfRange() {
        inRange = false;
        main.postDelayed(() -> {
            Link l = link;
            if (!inRange && l != null) shadowOf(l.gatt).notifyDisconnection(address);
        }, linkTimeoutMs);
    }

    /** Back in range: a pending connection (an open GATT not linked) completes. */
    public void comeBackInRange() {
        inRange = true;
        Link l = link;
        if (l != null && !l.linked) connectLater(l.gatt);
    }

    private void attach(BluetoothGatt gatt) {
        link = new Link(gatt);
        // connectGatt has not returned yet, so the connection is reported afterwards
        if (inRange) connectLater(gatt);
    }

    private void connectLater(BluetoothGatt gatt) {
        main.post(() -> {
            if (inRange && !shadowOf(gatt).isClosed()) shadowOf(gatt).notifyConnection(address);
        });
    }

    private synchronized void receive(Link l, byte[] chunk) {
        if (!inRange) return;
        if (l.frame.size() == 0) {
            // a frame starts with its header; stray chunks are dropped
            if (chunk.length < 8 || !BikeUtils.isValidHeader(chunk)) return;
            l.expected = 4 + BikeUtils.readIntLE(chunk, 4);
        }
        l.frame.write(chunk, 0, chunk.length);
        if (l.frame.size() < l.expected) return;
        byte[] f = l.frame.toByteArray();
        l.frame.reset();
        if (f.length == l.expected && BikeUtils.verifyCrc(f)) {
            byte[] reply = answer(f);
            if (reply != null) l.send(reply);
        }
    }

    private byte[] answer(byte[] f) {
        if (f[9] == 1) {
            if (f[8] == 0 && f.length == 16) {
                // start packet: segment count little-endian at 11..13, echoed big-endian shifted by 8
                int segments = (f[11] & 0xff) | (f[12] & 0xff) << 8 | (f[13] & 0xff) << 16;
                firmware.reset();
                return seal(frame(1, 1, 5).order(ByteOrder.BIG_ENDIAN).putInt(11, segments << 8));
            }
            if (f[8] == 2 && f.length == 268) {
                // a segment: 256 data bytes at 10, answered with their CRC-16 big-endian
                firmware.write(f, 10, 256);
                return seal(frame(3, 1, 2).order(ByteOrder.BIG_ENDIAN).putShort(10, BikeUtils.crc16(f, 10, 265)));
            }
            return null;
        }
        if (f[9] != 0) return null;
        switch (f[8]) {
            case 1:
                // parameter update: an 18-byte header, then the block
                if (f.length == 288) System.arraycopy(f, 18, params, 0, params.length);
                return null;
            case 6:
                return seal(frame(7, 0, 8).putInt(workState).put((byte) temperature).put((byte) 0)
                        .put((byte) soc).put((byte) soh));
            case 8:
                return seal(frame(9, 0, 8).putFloat(voltage * 1000).putFloat(current * 1000));
            case 22:
                le(measure).putInt(0, (int) (System.currentTimeMillis() / 1000)).putInt(32, workState)
                        .putInt(44, (int) (voltage * 1000)).putShort(48, (short) (soc * 10))
                        .putShort(50, (short) temperature);
                Arrays.fill(measure, 96, 106, (byte) 0);
                byte[] version = firmwareVersion.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(version, 0, measure, 96, Math.min(10, version.length));
                return seal(frame(23, 0, measure.length).put(measure));
            case 24:
                return seal(frame(25, 0, params.length).put(params));
            case 28:
                return seal(frame(29, 0, history.length).put(history));
            default:
                return null;
        }
    }

    // "AMPS", the length of what follows the first 4 bytes, op, group; positioned at the payload
    private static ByteBuffer frame(int op, int group, int payload) {
        return le(new byte[12 + payload]).put(new byte[] {'A', 'M', 'P', 'S'}).putInt(8 + payload)
                .put((byte) op).put((byte) group);
    }

    private static byte[] seal(ByteBuffer b) {
        byte[] f = b.array();
        short crc = BikeUtils.crc16(f, 4, f.length - 3);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        return f;
    }

    /** One GATT connection: the UART service, and the app's callback wrapped to catch its writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.txCharUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int expected;
        volatile boolean linked, notifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            // ShadowBluetoothDevice sets the app's callback before it runs the interceptor
            app = shadowOf(gatt).getGattCallback();
            BluetoothGattService uart = new BluetoothGattService(UartService.serviceUuid,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            uart.addCharacteristic(new BluetoothGattCharacteristic(UartService.rxCharUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            tx.addDescriptor(new BluetoothGattDescriptor(UartService.descriptorUuid,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            uart.addCharacteristic(tx);
            shadowOf(gatt).addDiscoverableService(uart);
            shadowOf(gatt).allowCharacteristicNotification(tx);
            shadowOf(gatt).setGattCallback(this);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // the shadow's gatt.connect() reports a connection at once: out of range there is none
            if (state == BluetoothProfile.STATE_CONNECTED && !inRange) return;
            linked = state == BluetoothProfile.STATE_CONNECTED;
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // the app reuses its chunk buffers, so the value is copied before it changes
            byte[] chunk = ch.getValue().clone();
            if (BikeUtils.isValidHeader(chunk)) writes.add(new long[] {chunk[8], SystemClock.uptimeMillis()});
            receive(this, chunk);
            app.onCharacteristicWrite(g, ch, status);
        }

        void send(byte[] reply) {
            main.post(() -> {
                if (!inRange || !linked || !notifying) return;
                for (int i = 0; i < reply.length; i += 20) {
                    tx.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                    app.onCharacteristicChanged(gatt, tx);
                }
            });
        }
    }
}
