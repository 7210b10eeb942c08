/*
 * Decodes one little-endian measurement payload of at least 114 bytes into the fields the
 * diagnostics screen shows. fromBytes reads each value at a fixed offset: a 32-bit timestamp, 14
 * 16-bit cell voltages, status and timing ints, 16-bit thresholds and flag masks, counters divided
 * by 3600, a 10-byte ASCII version and 6 trailing bytes. A null buffer yields null.
 */
package diagnostic;

import mps.mps_bike.common.BikeUtils;

public class MeasureRecord {
    int timestamp;
    int packTime;
    int packVoltage;
    int capacity;
    /**
     * Sized at 14 to match the 14 cell views indexed in DiagnosticFragment.
     */
    int[] cellVoltages = new int[14];
    short[] temperatures = new short[2];
    int statusBits;
    int logIndex;
    short alarmFlags;
    short cellFlags;
    short overChargeVoltage;
    short overDischargeVoltage;
    short overChargeCurrent;
    short overDischargeCurrent;
    short shortCircuit;
    short underTempCharge;
    short underTempDischarge;
    short overTempCharge;
    short overTempDischarge;
    short powerDown;
    int current;
    int maxValue;
    short cycleTimes;
    String firmwareVersion;
    byte[] macAddress = new byte[6];

    public static MeasureRecord fromBytes(byte[] buffer) {
        MeasureRecord r = new MeasureRecord();
        if (buffer == null) return null;
        r.timestamp = BikeUtils.readIntLE(buffer, 0);
        for (int i = 0; i < 14; i++)
            r.cellVoltages[i] = BikeUtils.readShortLE(buffer, 4 + 2 * i);
        r.statusBits = BikeUtils.readIntLE(buffer, 32);
        r.packTime = BikeUtils.readIntLE(buffer, 36);
        int workTime = BikeUtils.readIntLE(buffer, 40);
        r.packVoltage = BikeUtils.readIntLE(buffer, 44);
        // Divided by 10 with integer truncation, e.g. raw 1234 becomes 123.
        r.capacity = BikeUtils.readShortLE(buffer, 48) / 10;
        r.temperatures[0] = BikeUtils.readShortLE(buffer, 50);
        r.temperatures[1] = BikeUtils.readShortLE(buffer, 52);
        r.logIndex = BikeUtils.readIntLE(buffer, 54);
        r.alarmFlags = BikeUtils.readShortLE(buffer, 58);
        r.cellFlags = BikeUtils.readShortLE(buffer, 60);
        r.overChargeVoltage = BikeUtils.readShortLE(buffer, 62);
        r.overDischargeVoltage = BikeUtils.readShortLE(buffer, 64);
        r.overChargeCurrent = BikeUtils.readShortLE(buffer, 66);
        r.overDischargeCurrent = BikeUtils.readShortLE(buffer, 68);
        r.shortCircuit = BikeUtils.readShortLE(buffer, 70);
        r.underTempCharge = BikeUtils.readShortLE(buffer, 72);
        r.underTempDischarge = BikeUtils.readShortLE(buffer, 74);
        r.overTempCharge = BikeUtils.readShortLE(buffer, 76);
        r.overTempDischarge = BikeUtils.readShortLE(buffer, 78);
        r.powerDown = BikeUtils.readShortLE(buffer, 80);

        // These counters are divided by 3600 and truncated, e.g. raw 7200 gives 2 and 7199 gives
        // 1.
        r.current = BikeUtils.readIntLE(buffer, 82) / 3600;
        r.maxValue = BikeUtils.readIntLE(buffer, 86) / 3600;
        r.cycleTimes = BikeUtils.readShortLE(buffer, 90);
        int totalCurrent = BikeUtils.readIntLE(buffer, 92) / 3600;
        r.firmwareVersion = BikeUtils.bytesToAscii(buffer, 96, 10);
        int checksum = BikeUtils.readShortLE(buffer, 106);
        System.arraycopy(buffer, 108, r.macAddress, 0, 6);
        return r;
    }
}
