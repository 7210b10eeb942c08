/*
 * Builds the fixed request frames once, when the class loads. Also holds the shared constants the
 * app reads: date formats, calorie factors and fault masks.
 */
package mps.mps_bike.common;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Data types passed to MainActivity.DataCallback and the request frames sent to the pack. A frame
 * is "AMPS", the little-endian length of what follows the first 4 bytes, the op at 8, the group
 * at 9, the payload and the CRC-16 of bytes 4 to n-3, low byte first. The pack replies with op + 1.
 */
public class BikeProtocol {

    /**
     * SOC to V_A index the flags and bundles of setDataCallback directly; MEASURE_DATA,
     * HISTORY_DATA and PARAM_DATA index them at their value minus 30.
     */
    public enum DataType {
        /**
         * Example: PARAM_DATA, value 32, sits at index 2 of those arrays. ROM_CHANGE and
         * VERSION_COMPARE fall under neither indexing rule.
         */
        SOC(0), SPEED_DISTANCE(1), ATIME(2), V_A(3),
        MEASURE_DATA(30), HISTORY_DATA(31), PARAM_DATA(32),
        ROM_CHANGE(40), VERSION_COMPARE(41);

        private final int value;

        DataType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // status (reply op 7), voltage/current (9), measure data (23), history (29)
    public static final List<byte[]> commandList = Arrays.asList(
            request(6), request(8), request(22), request(28));
    /**
     * pollCommand and MEASURE_DATA_REQUEST are the same array objects as list entries 0 and 2, not
     * copies of them.
     */
    public static final byte[] pollCommand = commandList.get(0);
    public static final byte[] MEASURE_DATA_REQUEST = commandList.get(2);
    // reply op 25
    public static final byte[] PARAM_LOAD_REQUEST = request(24);

    // pack times, ride title, day header
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public static final SimpleDateFormat rideTitleFormat = new SimpleDateFormat("E, MMMM dd yyyy");
    public static final SimpleDateFormat dayHeaderFormat = new SimpleDateFormat("yyyy/MM/dd E");

    // kcal per kg and hour below 11 km/h, from 11 to 21 km/h and from 21 km/h
    public static final float[] calorieFactors = {4.0f, 6.8f, 10.0f};

    /**
     * Fault masks of the work state, bits as DiagnosticFragment's status bits. Entry 0 joins the
     * damage bits (cfet, dfet, fuse, cell), whose text needs no title; 0x10 is charging.
     */
    public static final int[] workStateBits = {
            0x08700000, 0x00000001, 0x00000002, 0x00000008, 0x00000040, 0x00000080, 0x00000800,
            0x00001000, 0x00002000, 0x00004000, 0x00008000, 0x00010000, 0x00040000, 0x01000000};

    /**
     * Every request is 12 bytes with an empty payload. The length field holds 8, the count of
     * bytes after the magic, and group byte 9 stays 0. Example: request(6) is A M P S 8 0 0 0 6 0,
     * then the CRC's low and high byte; the pack answers with op 7.
     */
    private static byte[] request(int op) {
        byte[] frame = {'A', 'M', 'P', 'S', 8, 0, 0, 0, (byte) op, 0, 0, 0};
        short crc = BikeUtils.crc16(frame, 4, frame.length - 3);
        // The cast keeps the low 8 bits and the shift then takes the high 8, which gives the
        // low-byte-first order.
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }
}
