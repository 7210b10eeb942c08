/*
 * Drives the diagnostics page through its three tabs and checks the values and colours it paints
 * from measure frames. The first two tests use the pack's polled data; the third hands frames
 * straight to the fragment's protocolCallback. Values are written little-endian at fixed offsets.
 * Results are then awaited with AppHost.until, because the page updates asynchronously.
 */
package diagnostic;

import static diagnostic.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import mps.mps_bike.AppHost;
import mps.mps_bike.BatteryPack;
import mps.mps_bike.R;
import mps.mps_bike.common.BikeProtocol;
import mps.mps_bike.db.FirmwareManager;
import mps.mps_bike.main.MainActivity;

/** The diagnostics screen, reached from Settings after four taps on help, polling the pack stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {
    @Test
    public void threeTabsShowTheMeasureAndHistoryRecords() {
        BatteryPack pack = AppHost.pack(true);
        ByteBuffer m = BatteryPack.le(pack.measure);
        // Offsets 36, 52, 54, 74 and 78 come back as gain60, temp02, log_index,
        // under_temp_discharge and over_temp_discharge. Offset 60 holds the cell flags checked on
        // tab 1.
        m.putInt(36, 5000).putShort(52, (short) 29).putInt(54, 77).putShort(58, (short) 1)
                .putShort(60, (short) 4).putShort(74, (short) 5).putShort(78, (short) 6).putInt(82, 7250).putInt(86, 36000);
        pack.temperature = 27;
        pack.workState = 0x11; // over-charge voltage (red) and charge current (green)
        MainActivity a = settings();
        View d = page(a, R.id.diagnostic_static, "DiagnosticFragment");
        String blank = text(d, R.id.fw_version);
        assertTrue(AppHost.until(() -> FirmwareManager.getInstance(a).getCurrentVersion() != null));
        // the first measure frame after linking only records the pack's firmware version
        assertEquals("01.0001.A1", FirmwareManager.getInstance(a).getCurrentVersion());
        // Still blank right after the version is recorded, which shows that the first frame
        // painted nothing.
        assertEquals(blank, text(d, R.id.fw_version));
        // Waiting on both fields makes sure a later, painted frame has arrived before the row is
        // read.
        assertTrue(AppHost.until(() -> !text(d, R.id.start_volt).equals(blank) && !text(d, R.id.fw_version).equals(blank)));
        assertEquals("5000 27 29 2 10 12 77 01.0001.A1", text(d, R.id.gain60) + " " + text(d, R.id.temp01) + " "
                + text(d, R.id.temp02) + " " + text(d, R.id.current) + " " + text(d, R.id.max) + " "
                + text(d, R.id.cycle_times) + " " + text(d, R.id.log_index) + " " + text(d, R.id.fw_version));
        assertEquals(Color.RED, (int) colour(d, R.id.cfet));
        assertEquals(Color.GREEN, (int) colour(d, R.id.dfet));
        assertEquals(BikeProtocol.DATE_FORMAT.format(new Date(1700000000000L)), text(d, R.id.start_charge_time));
        // The expected end time is 7,200,000 ms, two hours, after the start.
        assertEquals(BikeProtocol.DATE_FORMAT.format(new Date(1700007200000L)), text(d, R.id.end_charge_time));
        assertEquals("33000 → 41000", text(d, R.id.start_volt));

        tab(d, 1);
        assertTrue(AppHost.until(() -> colour(d, R.id.vol03) != null));
        assertEquals("3900 36500", text(d, R.id.vol01) + " " + text(d, R.id.pack_vol));
        // Flag value 4 at offset 60 sets only the third cell's bit, so vol03 turns red while vol01
        // gets no colour at all.
        assertEquals(Color.RED, (int) colour(d, R.id.vol03));
        assertNull(colour(d, R.id.vol01));
        m.putShort(60, (short) 0);
        // Clearing the flags repaints vol03 white rather than leaving it red.
        assertTrue(AppHost.until(() -> colour(d, R.id.vol03) == Color.WHITE));

        tab(d, 2);
        assertTrue(AppHost.until(() -> colour(d, R.id.charge_current) != null));
        assertEquals("5 6", text(d, R.id.under_temp_discharge) + " " + text(d, R.id.over_temp_discharge));
        // workState 0x11 paints over_charge_vol red and charge_current green on this tab, and
        // leaves over_discharge_vol uncoloured.
        assertEquals(Color.RED, (int) colour(d, R.id.over_charge_vol));
        assertEquals(Color.GREEN, (int) colour(d, R.id.charge_current));
        assertNull(colour(d, R.id.over_discharge_vol));
        // A cleared work state turns both back to white.
        pack.workState = 0;
        assertTrue(AppHost.until(() -> colour(d, R.id.over_charge_vol) == Color.WHITE));
        assertEquals(Color.WHITE, (int) colour(d, R.id.charge_current));
    }

    @Test
    public void comboButtonPausesUpdatesAndALostLinkIsToasted() {
        BatteryPack pack = AppHost.pack(true);
        MainActivity a = settings();
        View d = page(a, R.id.diagnostic_static, "DiagnosticFragment");
        // 12 is the cycle count shown before the test writes 99 at offset 90.
        assertTrue(AppHost.until(() -> text(d, R.id.cycle_times).equals("12")));
        d.findViewById(R.id.diag_combo_btn).performClick();
        BatteryPack.le(pack.measure).putShort(90, (short) 99);
        // Offset 90 now holds 99 while updates are paused. Only after the second click does 99
        // have to appear.
        AppHost.run(2500);
        d.findViewById(R.id.diag_combo_btn).performClick();
        assertTrue(AppHost.until(() -> text(d, R.id.cycle_times).equals("99")));
        assertEquals("99", text(d, R.id.cycle_times));
        // With the link timeout at 0, leaving range ends in the toast awaited below.
        pack.linkTimeoutMs = 0;
        pack.goOutOfRange();
        assertTrue(AppHost.until(() -> "bt disconnected".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("bt disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFlagClearedAfterTwoEqualPacketsIsRepainted() {
        BatteryPack pack = AppHost.pack(true);
        pack.linkTimeoutMs = 600000;
        MainActivity a = settings();
        View d = page(a, R.id.diagnostic_static, "DiagnosticFragment");
        DiagnosticFragment f = (DiagnosticFragment) a.getSupportFragmentManager().findFragmentByTag("DiagnosticFragment");
        pack.goOutOfRange(); // only the frames below reach the screen
        ShadowLooper.idleMainLooper();
        byte[] frame = new byte[124];
        Bundle b = new Bundle();
        b.putByteArray("measuredata", frame);
        tab(d, 1);
        // Flags 4, 4, 0: the same value twice, then cleared. The cleared frame must still repaint
        // vol03 white even though the two frames before it were equal.
        for (int flags : new int[] {4, 4, 0}) {
            BatteryPack.le(frame).putShort(70, (short) flags);
            f.protocolCallback.onData(BikeProtocol.DataType.MEASURE_DATA, b);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(Color.WHITE, (int) colour(d, R.id.vol03));
        tab(d, 2);
        // The same sequence for the work-state bits at offset 42: bit 1 set twice, then cleared.
        for (int bits : new int[] {1, 1, 0}) {
            BatteryPack.le(frame).putInt(42, bits);
            f.protocolCallback.onData(BikeProtocol.DataType.MEASURE_DATA, b);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(Color.WHITE, (int) colour(d, R.id.over_charge_vol));
    }
}
