/*
 * Drives the pack parameters page against the BatteryPack's params block, and checks the byte
 * layouts that MeasureRecord, HistoryRecord and ParsedSettings read and write. The first test
 * opens the page through Screens and loads a block. It then edits fields through their editor
 * action, presses update, and compares the whole block the pack received with one built by hand,
 * checksum included. The second test fills a 268-byte buffer at chosen little-endian offsets and
 * reads the parsed fields back as one string. It then writes through ParsedSettings and inspects
 * the same buffer.
 */
package diagnostic;

import static diagnostic.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mps.mps_bike.AppHost;
import mps.mps_bike.BatteryPack;
import mps.mps_bike.R;
import mps.mps_bike.common.BikeUtils;
import mps.mps_bike.main.MainActivity;

/** The pack parameters screen (Settings entry shown with the marker file) and the records' layouts. */
@RunWith(RobolectricTestRunner.class)
public class PackParamsTest {
    /**
     * Each parameter row is a compound view whose value sits in the nested R.id.editText. The
     * IME_ACTION_DONE action is what makes the page take the typed text, so setText alone would
     * not change the block.
     */
    private static void edit(View root, int id, String value) {
        EditText field = root.findViewById(id).findViewById(R.id.editText);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void loadEditAndUpdateTheParameterBlock() throws Exception {
        BatteryPack pack = AppHost.pack(true);
        // BatteryPack.le gives a little-endian view over params, so 37 lands in bytes 72 to 75 and
        // 1234 in bytes 256 to 259.
        BatteryPack.le(pack.params).putInt(72, 37).putInt(256, 1234);
        // Bytes 264 and 265 hold the block's checksum, low byte first, as the expected block below
        // is built.
        pack.params[264]++; // a block whose checksum does not match
        // createNewFile returns true only when the file was absent, and the file has to exist
        // before settings() opens Settings.
        assertEquals(true, new File(Environment.getExternalStorageDirectory(), "show_parameters_item").createNewFile());
        MainActivity a = settings();
        View p = page(a, R.id.parameter_static, "PackParamsFragment");
        // The row's text before any load, so the checks below can tell whether a load filled it.
        String blank = text(p, R.id.cell_number);
        p.findViewById(R.id.param_load_btn).performClick();
        AppHost.run(1000);
        // After a second of looper and wall time, the block with the mismatching checksum has left
        // the page as it was.
        assertEquals(blank, text(p, R.id.cell_number));

        pack.sealParams();
        p.findViewById(R.id.param_load_btn).performClick();
        // until polls for up to 15 s for the sealed block's values to appear.
        assertTrue(AppHost.until(() -> !text(p, R.id.cell_number).equals(blank)));
        assertEquals("14 MP14 10400 4 58", text(p, R.id.cell_number) + " " + text(p, R.id.pack_version) + " "
                + text(p, R.id.max_capacity) + " " + text(p, R.id.full_cell_voltage) + " "
                + text(p, R.id.total_voltage_protection));
        tab(p, 1);
        // Tab 1 shows the int at 72 times ten, so 37 becomes 370.
        assertEquals("370", text(p, R.id.ml5236_over_voltage_scan_time));
        tab(p, 2);
        // Tab 2 shows the int at 256 unscaled.
        assertEquals("1234", text(p, R.id.battery_id));

        // Built from the block the pack holds now, so only the edited fields and the checksum
        // differ.
        byte[] expected = pack.params.clone();
        // The 370 typed for temperature_interval_time is stored as 37 at offset 200, the same
        // tenfold scale as on tab 1. The battery id 99 goes to 256.
        ByteBuffer.wrap(expected).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(200, 37).putInt(256, 99);
        edit(p, R.id.temperature_interval_time, "370");
        edit(p, R.id.battery_id, "99");
        // An empty battery id and a value with a unit, "37 s", leave the earlier entries in place,
        // since the block still ends up with 99 and 37.
        edit(p, R.id.battery_id, "");
        edit(p, R.id.temperature_interval_time, "37 s");
        tab(p, 0);
        edit(p, R.id.full_cell_voltage, "5");
        // Full cell voltage is stored times 819, so 5 becomes 4095 at offset 12. Reading divides
        // back, as 81900 gives 100 in the next test.
        BatteryPack.le(expected).putInt(12, 5 * 819);
        // The checksum is BikeUtils.crc16(expected, 0, 263), kept low byte first in bytes 264 and
        // 265.
        short crc = BikeUtils.crc16(expected, 0, 263);
        expected[264] = (byte) crc;
        expected[265] = (byte) (crc >> 8);
        p.findViewById(R.id.param_update_btn).performClick();
        AppHost.run(200);
        // The update sends the whole block, checksum included, so any byte the page changed on its
        // own would break this equality.
        assertArrayEquals(expected, pack.params);
    }

    @Test
    public void recordOffsetsAndScaling() {
        // Untouched bytes stay zero, so every field read below comes only from the puts that
        // follow.
        byte[] b = new byte[268];
        ByteBuffer le = BatteryPack.le(b);
        // Cell voltages are shorts from offset 4, two bytes apart, so cell 13 sits at 4 + 13 × 2 =
        // 30.
        le.putInt(0, 1700000000).putShort(4, (short) 3901).putShort(30, (short) 3914).putInt(32, 0x11).putInt(36, 5000)
                .putInt(44, 36500).putShort(48, (short) 1234).putShort(50, (short) -5).putShort(52, (short) 40)
                .putInt(54, 77).putShort(58, (short) 0x8001).putShort(60, (short) 4).putShort(62, (short) 1)
                .putShort(78, (short) 9).putShort(80, (short) 8).putInt(82, 7250).putInt(86, 36000).putShort(90, (short) 12);
        // The firmware version is read as ten bytes of text from offset 96.
        System.arraycopy("01.0001.A1".getBytes(), 0, b, 96, 10);
        MeasureRecord m = MeasureRecord.fromBytes(b);
        // Some fields are scaled or signed on the way in. Capacity 1234 becomes 123, and 0x8001
        // read as a signed short is -32767. Current 7250 and max value 36000 come out truncated as
        // 2 and 10.
        assertEquals("1700000000 3901 3914 17 5000 36500 123 -5 40 77 -32767 4 1 9 8 2 10 12 01.0001.A1",
                m.timestamp + " " + m.cellVoltages[0] + " " + m.cellVoltages[13] + " " + m.statusBits + " " + m.packTime
                + " " + m.packVoltage + " " + m.capacity + " " + m.temperatures[0] + " " + m.temperatures[1] + " "
                + m.logIndex + " " + m.alarmFlags + " " + m.cellFlags + " " + m.overChargeVoltage + " "
                + m.overTempDischarge + " " + m.powerDown + " " + m.current + " " + m.maxValue + " " + m.cycleTimes
                + " " + m.firmwareVersion);
        // Ints at 64, 68, 72 and 76 come back unscaled as start and end time and start and end
        // voltage.
        le.putInt(64, 11).putInt(68, 22).putInt(72, 33).putInt(76, 44);
        HistoryRecord h = HistoryRecord.fromBytes(b);
        assertEquals("11 22 33 44", h.startTime + " " + h.endTime + " " + h.startVoltage + " " + h.endVoltage);

        // Voltages are divided by 819 with truncation, so 81900 gives 100 while 818 gives 0. The
        // delay at 32 is multiplied by ten, so 37 gives 370.
        le.putInt(12, 81900).putInt(16, 818).putInt(32, 37).putInt(48, 5).putInt(256, 1234);
        // Byte 52 is read alone and signed, so 0xFF shows as -1. LED capacities are single bytes
        // with index 6 at 63, so the array starts at 57.
        b[52] = -1;
        b[63] = 7;
        // ParsedSettings keeps the array it parsed, so the writes below land in b itself.
        ParsedSettings s = ParsedSettings.parse(b);
        assertEquals("100 0 370 5 -1 7 1234", s.fullCellVoltage + " " + s.totalVoltageProtection + " " + s.overchargeVoltageDelayTime + " " + s.mcuPowerConsumption
                + " " + s.powerKeyEnable + " " + s.ledCapacities[6] + " " + s.batteryId);
        // The width written follows the field at the offset. At 48 and 64 it is four bytes,
        // little-endian, so 0x01020304 becomes 4, 3, 2, 1 and -2 becomes -2, -1, -1, -1. At 52
        // only the low byte of 300 (0x12C), 44, is stored, and byte 53 stays 0.
        s.writeInt(0x01020304, 48);
        s.writeInt(300, 52);
        s.writeInt(-2, 64);
        // The two name bytes go to 4 and 5, while bytes 6 and 7 of the four-byte field stay zero.
        s.writeBytes(new byte[] {'M', 'P'}, 4);
        assertArrayEquals(new byte[] {'M', 'P', 0, 0}, Arrays.copyOfRange(b, 4, 8));
        assertArrayEquals(new byte[] {4, 3, 2, 1, 44, 0}, Arrays.copyOfRange(b, 48, 54));
        assertArrayEquals(new byte[] {-2, -1, -1, -1}, Arrays.copyOfRange(b, 64, 68));
    }
}
