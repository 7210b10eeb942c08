/*
 * Drives the app's Bluetooth link to the test's BatteryPack under Robolectric and checks what the
 * app writes and which replies it accepts. Each link test gets a pack from AppHost, starts
 * MainActivity and waits on the main looper until the BLE state reads 3. watch then takes over the
 * pack's list of written frames, and assertPolled checks that list's op and main-clock time for
 * the polling cycle. Replies come either from the pack or from notify, which broadcasts hand-built
 * chunks the way UartService forwards them; status builds those frames with a real CRC. The last
 * two tests call UartService and BikeUtils directly and never start the app.
 */
package mps.mps_bike;

import static mps.mps_bike.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.db.FirmwareManager;
import mps.mps_bike.main.MainActivity;
import mps.mps_bike.main.UartService;

/**
 * The pack link: connect, notifications, polling at the screen's cycles, loss and rescan; the frame
 * rules. The app measures cycles with System.currentTimeMillis, so its package is instrumented to
 * read the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "mps.mps_bike.main")
public class PackLinkTest {
    // op and main-clock time of each frame the app writes
    private List<long[]> writes;
    /**
     * Set only through linked(); it stays null in tests that never start the app, which is why
     * end() checks it.
     */
    private ActivityController<MainActivity> main;

    @After
    public void end() {
        if (main != null) main.pause().stop().destroy();
    }

    /** Starts the app with the pack paired and waits for the first reply. */
    private MainActivity linked() {
        main = AppHost.start();
        assertTrue(AppHost.until(() -> main.get().getBleState() == 3));
        return main.get();
    }

    /** The pack's latest GATT, with the frames written so far forgotten. */
    private BluetoothGatt watch(BatteryPack pack) {
        // Shares the pack's own list, so clearing it here also drops what the pack had recorded
        // before this point.
        writes = pack.writes;
        writes.clear();
        List<BluetoothGatt> gatts = shadowOf(pack.device).getBluetoothGatts();
        // Every connection adds a GATT to the device's shadow, so after a rescan the last entry is
        // the live link.
        return gatts.get(gatts.size() - 1);
    }

    /** Asserts that every frame written is op, spaced by cycle ms. */
    private void assertPolled(int op, int cycle) {
        // At least three frames means at least two gaps get checked; for example, 3000 ms at 800
        // ms gives about four polls.
        assertTrue(writes.size() >= 3);
        for (int i = 0; i < writes.size(); i++) {
            assertEquals(op, writes.get(i)[0]);
            // Gaps are compared exactly, in main-clock milliseconds, so any drift in the cycle
            // fails the test.
            if (i > 0) assertEquals(cycle, writes.get(i)[1] - writes.get(i - 1)[1]);
        }
        // Cleared so that a later assertPolled sees only frames written after this one.
        writes.clear();
    }

    /** A status reply (op 7, length 16) with the given charge, size bytes long, CRC in its last two. */
    static byte[] status(int soc, int size) {
        // Header and fields fill indices 0 to 17, and everything from 18 up to size stays zero;
        // the length field is 16 whatever size is passed.
        byte[] f = BatteryPack.le(new byte[size]).put(new byte[] {'A', 'M', 'P', 'S'}).putInt(16).put((byte) 7)
                .put((byte) 0).putInt(0).put((byte) 25).put((byte) 0).put((byte) soc).put((byte) 96).array();
        // The end index is inclusive, as the check-value test below shows with 0..8 over nine
        // bytes. For size 20 the CRC covers indices 4 to 17, everything after the four-byte header
        // up to the CRC; for size 22 it also covers the zero bytes 18 and 19.
        short crc = BikeUtils.crc16(f, 4, size - 3);
        // The CRC is stored low byte first, in the last two bytes.
        f[size - 2] = (byte) crc;
        f[size - 1] = (byte) (crc >> 8);
        return f;
    }

    /** Delivers chunks as UartService forwards the pack's tx notifications. */
    static void notify(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                    new Intent("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")
                            .putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", chunk));
        }
        // LocalBroadcastManager delivers through the main looper, so idling it runs the app's
        // receiver before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void linkPollsThenRescansWhenLost() {
        BatteryPack pack = AppHost.pack(true);
        pack.soc = 50;
        pack.linkTimeoutMs = 60000;
        MainActivity activity = linked();
        BluetoothGatt gatt = watch(pack);
        AppHost.run(3000);
        // the main screen polls the status command every 800 ms; its replies reach the gauge
        assertPolled(6, 800);
        // Charge 50 shows "120" here and charge 25 shows "60" below: the estimate scales with the
        // reported charge.
        assertEquals("120", text(activity, R.id.main_estimate_value));
        // out of range: the polls go unanswered until the data budget ends the link
        pack.goOutOfRange();
        assertTrue(AppHost.until(() -> shadowOf(gatt).isClosed()));
        // Once replies stop, the polls that go unanswered are spaced 1500 ms apart instead of 800.
        assertPolled(6, 1500);
        assertEquals(0, activity.getBleState());
        // scanning again: back in range, a new connection links
        pack.comeBackInRange();
        assertTrue(AppHost.until(() -> activity.getBleState() == 3));
        // Relinking opened a second GATT on the same device instead of reusing the closed one.
        assertEquals(2, shadowOf(pack.device).getBluetoothGatts().size());
    }

    @Test
    public void pollingAndFrameRules() {
        BatteryPack pack = AppHost.pack(true);
        MainActivity activity = linked();
        watch(pack);
        // 170 ms is raised to 180; the negative cycle leaves voltage/current (op 8) out
        activity.setCmdList(new int[] {170, -1});
        AppHost.run(1000);
        // 1000 ms at 180 ms gives about five polls, all of op 6.
        assertPolled(6, 180);
        // the measure reply comes in seven 20-byte notifications; joined, it gives the firmware version
        FirmwareManager.getInstance(activity).reset();
        // Only the third slot is positive, so the measure command is the only one polled, once per
        // 1000 ms.
        activity.setCmdList(new int[] {-1, -1, 1000});
        AppHost.run(500);
        assertEquals(pack.firmwareVersion, FirmwareManager.getInstance(activity).getCurrentVersion());
        activity.setCmdList(new int[] {800});
        pack.linkTimeoutMs = 60000;
        // Out of range, the pack answers no polls, so only the frames delivered by hand can change
        // the gauge.
        pack.goOutOfRange();
        // a status frame in two chunks is joined
        byte[] frame = status(25, 20);
        // A 12-byte chunk then an 8-byte chunk; only the joined 20 bytes carry a valid CRC.
        notify(Arrays.copyOf(frame, 12), Arrays.copyOfRange(frame, 12, 20));
        assertEquals("60", text(activity, R.id.main_estimate_value));
        // a bad CRC is dropped
        frame = status(30, 20);
        // Flips the low bit of the CRC's high byte; had it been accepted, charge 30 would show
        // "72".
        frame[19] ^= 1;
        notify(frame);
        assertEquals("60", text(activity, R.id.main_estimate_value));
        // chunks that overshoot the length (22 bytes for 20) are not assembled
        frame = status(35, 22);
        // Charge 35 would show "84"; the gauge staying at "60" shows the 22 bytes were dropped.
        notify(Arrays.copyOf(frame, 12), Arrays.copyOfRange(frame, 12, 22));
        assertEquals("60", text(activity, R.id.main_estimate_value));
    }

    @Test
    public void connectingAnotherPackClosesTheFirstsGatt() {
        BatteryPack first = AppHost.pack(false);
        BatteryPack second = new BatteryPack("C0:FF:EE:00:00:02", "MPS-BAT");
        UartService service = Robolectric.buildService(UartService.class).create().get();
        assertTrue(service.initialize());
        assertTrue(service.connect(first.address));
        assertTrue(service.connect(second.address));
        // The first device's GATT is the one closed by connecting the second.
        assertTrue(shadowOf(shadowOf(first.device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void bikeUtilsCrcReadsAndHeader() {
        // CRC-16/CCITT (initial 0xFFFF) of "123456789" is 0x29B1
        assertEquals((short) 0x29B1, BikeUtils.crc16("123456789".getBytes(), 0, 8));
        // Cloned so that the increment below doesn't alter the shared static command used by the
        // app.
        byte[] frame = BikeProtocol.pollCommand.clone();
        assertTrue(BikeUtils.verifyCrc(frame));
        frame[8]++;
        // Changing a single byte is enough to make verifyCrc fail.
        assertFalse(BikeUtils.verifyCrc(frame));
        byte[] le = {0x78, 0x56, 0x34, (byte) 0x92};
        // Bytes are read lowest first: 78 56 34 92 gives 0x92345678, which is negative as an int.
        assertEquals(0x92345678, BikeUtils.readIntLE(le, 0));
        // Offset 2 reads the bytes 34 and 92 as 0x9234.
        assertEquals((short) 0x9234, BikeUtils.readShortLE(le, 2));
        assertTrue(BikeUtils.isValidHeader(frame));
        // Four bytes, but the fourth letter differs.
        assertFalse(BikeUtils.isValidHeader("AMPT".getBytes()));
        // Three bytes, too short to hold a four-byte header.
        assertFalse(BikeUtils.isValidHeader("AMP".getBytes()));
    }
}
