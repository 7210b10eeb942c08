/*
 * Reads charge history from a little-endian payload: start time, end time, start voltage and end
 * voltage as four consecutive 32-bit ints at offsets 64 to 79.
 */
package diagnostic;

import mps.mps_bike.common.BikeUtils;

public class HistoryRecord {
    int startTime;
    int endTime;
    int startVoltage;
    int endVoltage;

    public static HistoryRecord fromBytes(byte[] buffer) {
        HistoryRecord r = new HistoryRecord();
        if (buffer == null) return null;
        r.startTime = BikeUtils.readIntLE(buffer, 64);
        r.endTime = BikeUtils.readIntLE(buffer, 68);
        r.startVoltage = BikeUtils.readIntLE(buffer, 72);
        r.endVoltage = BikeUtils.readIntLE(buffer, 76);
        return r;
    }
}
