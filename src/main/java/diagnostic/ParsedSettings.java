/*
 * Decodes a fixed-layout settings block into named fields and lets callers patch the underlying
 * bytes. parse fills one shared instance, created on its first non-null call and reused
 * afterwards, so each call overwrites every field and the stored rawData reference; getInstance
 * returns that same object. Most fields are 4-byte values read through BikeUtils.readIntLE, some
 * divided by 819 and some multiplied by 10, with a run of single bytes in between. writeInt and
 * writeBytes change rawData only, so the decoded fields keep their old values until parse runs
 * again.
 */
package diagnostic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import mps.mps_bike.common.BikeUtils;

public class ParsedSettings {

    /**
     * Stays null until the first non-null parse call and is never reset afterwards.
     */
    private static ParsedSettings instance;

    /**
     * Decoded fields hold the scaled form produced by parse, not the stored number, so they cannot
     * be written back unchanged through writeInt.
     */
    int cellNumber;
    String packVersion;
    int maxCapacity;
    int fullCellVoltage;
    int totalVoltageProtection;
    int oneCellVoltageProtection;
    int overchargeVoltageProtection;
    int overchargeVoltageRelease;
    int overchargeVoltageDelayTime;
    int dischargeProtection;
    int dischargeRelease;
    int dischargeDelayTime;
    int mcuPowerConsumption;
    byte powerKeyEnable;
    byte chgDischgPathSame;
    byte bleEnable;
    byte functionEnable;
    byte ledBlinkingBatteryLow;
    /**
     * Filled from offsets 57 to 63. The loop in parse is bounded by this array's length, so
     * resizing it changes how many bytes are read.
     */
    byte[] ledCapacities = new byte[7];
    int ml5236OverVoltageProtectionStage2;
    int ml5236OverVoltageIntervalTime;
    int ml5236OverVoltageScanTime;
    int cellBalancingEnableVoltage;
    int cellBalancingStartVoltage;
    int cellBalancingEndVoltage;
    int chargeCurrent;
    int chargeCurrentDelayTime;
    int dischargeCurrent;
    int dischargeCurrentDelayTime;
    int overchargeCurrent;
    int overchargeCurrentDelayTime;
    int overdischargeCurrentStage1;
    int overdischargeCurrentStage1DelayTime;
    int overdischargeCurrentStage2;
    int overdischargeCurrentStage2DelayTime;
    int shortCurrentDetection;
    int parameterFormatVersion;
    /**
     * Each temperature field is a pair taken from two consecutive 4-byte slots, with index 0 from
     * the lower offset.
     */
    int[] underTemperatureChargeInhibit = new int[2];
    int[] underTemperatureChargeRelease = new int[2];
    int[] underTemperatureDischargeInhibit = new int[2];
    int[] underTemperatureDischargeRelease = new int[2];
    int[] overTemperatureChargeInhibit = new int[2];
    int[] overTemperatureChargeRelease = new int[2];
    int[] overTemperatureDischargeInhibit = new int[2];
    int[] overTemperatureDischargeRelease = new int[2];
    int temperatureIntervalTime;
    int temperatureDelayTime;
    int watchdogTime;
    int rsense;
    int logIntervalTime;
    int powerSavingDelayTime;
    int powerSavingIntervalTime;
    int gain60;
    int gain12;
    int loadResister;
    int capacity100;
    int maxMahLowTemperature;
    int maxMahLowestTemperature;
    int sohDiscountRate;
    int batteryId;
    byte[] trailerBytes = new byte[2];

    /**
     * The array last passed to parse, held by reference rather than copied, so writes made here
     * also change the caller's array.
     */
    byte[] rawData;

    /**
     * Returns null before any successful parse. Any reference obtained here sees later parses,
     * because the object is reused.
     */
    static ParsedSettings getInstance() {
        return instance;
    }

    /**
     * data must be at least 266 bytes long, since index 265 is read directly. With a shorter array
     * an exception escapes after rawData and the earlier fields of the shared instance have
     * already been replaced. A null argument returns null and leaves the instance untouched.
     */
    static ParsedSettings parse(byte[] data) {
        if (data == null) return null;
        if (instance == null) instance = new ParsedSettings();

        instance.rawData = data;
        instance.cellNumber = BikeUtils.readIntLE(data, 0);
        instance.packVersion = BikeUtils.bytesToAscii(data, 4, 4);
        instance.maxCapacity = BikeUtils.readIntLE(data, 8);
        // Integer division truncates. A stored 3,439,800 and a stored 3,440,000 both give 4200, so
        // the remainder is lost, and multiplying back by 819 does not always reproduce the stored
        // number.
        instance.fullCellVoltage = BikeUtils.readIntLE(data, 12) / 819;
        instance.totalVoltageProtection = BikeUtils.readIntLE(data, 16) / 819;

        instance.oneCellVoltageProtection = BikeUtils.readIntLE(data, 20) / 819;
        instance.overchargeVoltageProtection = BikeUtils.readIntLE(data, 24) / 819;

        instance.overchargeVoltageRelease = BikeUtils.readIntLE(data, 28) / 819;
        // Multiplied by 10, so a stored 5 becomes 50. A stored value above 214,748,364 would
        // overflow int.
        instance.overchargeVoltageDelayTime = BikeUtils.readIntLE(data, 32) * 10;

        instance.dischargeProtection = BikeUtils.readIntLE(data, 36) / 819;
        instance.dischargeRelease = BikeUtils.readIntLE(data, 40) / 819;

        instance.dischargeDelayTime = BikeUtils.readIntLE(data, 44) * 10;
        instance.mcuPowerConsumption = BikeUtils.readIntLE(data, 48);

        // Offsets 52 to 63 hold single bytes, not ints. They are kept as signed Java bytes, so a
        // stored 0xFF reads as -1.
        instance.powerKeyEnable = data[52];
        instance.chgDischgPathSame = data[53];
        instance.bleEnable = data[54];
        instance.functionEnable = data[55];
        instance.ledBlinkingBatteryLow = data[56];

        for (int i = 0; i < instance.ledCapacities.length; i++) {
            instance.ledCapacities[i] = data[57 + i];
        }

        // 4-byte fields resume at offset 64 and continue in steps of four up to offset 259.
        instance.ml5236OverVoltageProtectionStage2 = BikeUtils.readIntLE(data, 64) / 819;
        instance.ml5236OverVoltageIntervalTime = BikeUtils.readIntLE(data, 68) / 819;

        instance.ml5236OverVoltageScanTime = BikeUtils.readIntLE(data, 72) * 10;
        instance.cellBalancingEnableVoltage = BikeUtils.readIntLE(data, 76) / 819;
        instance.cellBalancingStartVoltage = BikeUtils.readIntLE(data, 80) / 819;

        instance.cellBalancingEndVoltage = BikeUtils.readIntLE(data, 84) / 819;
        instance.chargeCurrent = BikeUtils.readIntLE(data, 88);

        instance.chargeCurrentDelayTime = BikeUtils.readIntLE(data, 92) * 10;
        instance.dischargeCurrent = BikeUtils.readIntLE(data, 96);
        instance.dischargeCurrentDelayTime = BikeUtils.readIntLE(data, 100) * 10;

        instance.overchargeCurrent = BikeUtils.readIntLE(data, 104);
        instance.overchargeCurrentDelayTime = BikeUtils.readIntLE(data, 108) * 10;
        instance.overdischargeCurrentStage1 = BikeUtils.readIntLE(data, 112);
        instance.overdischargeCurrentStage1DelayTime = BikeUtils.readIntLE(data, 116) * 10;

        instance.overdischargeCurrentStage2 = BikeUtils.readIntLE(data, 120);
        instance.overdischargeCurrentStage2DelayTime = BikeUtils.readIntLE(data, 124) * 10;
        instance.shortCurrentDetection = BikeUtils.readIntLE(data, 128);
        instance.parameterFormatVersion = BikeUtils.readIntLE(data, 132);

        instance.underTemperatureChargeInhibit[0] = BikeUtils.readIntLE(data, 136);
        instance.underTemperatureChargeInhibit[1] = BikeUtils.readIntLE(data, 140);

        instance.underTemperatureChargeRelease[0] = BikeUtils.readIntLE(data, 144);
        instance.underTemperatureChargeRelease[1] = BikeUtils.readIntLE(data, 148);

        instance.underTemperatureDischargeInhibit[0] = BikeUtils.readIntLE(data, 152);
        instance.underTemperatureDischargeInhibit[1] = BikeUtils.readIntLE(data, 156);

        instance.underTemperatureDischargeRelease[0] = BikeUtils.readIntLE(data, 160);
        instance.underTemperatureDischargeRelease[1] = BikeUtils.readIntLE(data, 164);

        instance.overTemperatureChargeInhibit[0] = BikeUtils.readIntLE(data, 168);
        instance.overTemperatureChargeInhibit[1] = BikeUtils.readIntLE(data, 172);

        instance.overTemperatureChargeRelease[0] = BikeUtils.readIntLE(data, 176);
        instance.overTemperatureChargeRelease[1] = BikeUtils.readIntLE(data, 180);

        instance.overTemperatureDischargeInhibit[0] = BikeUtils.readIntLE(data, 184);
        instance.overTemperatureDischargeInhibit[1] = BikeUtils.readIntLE(data, 188);

        instance.overTemperatureDischargeRelease[0] = BikeUtils.readIntLE(data, 192);
        instance.overTemperatureDischargeRelease[1] = BikeUtils.readIntLE(data, 196);

        instance.temperatureIntervalTime = BikeUtils.readIntLE(data, 200) * 10;
        instance.temperatureDelayTime = BikeUtils.readIntLE(data, 204);
        instance.watchdogTime = BikeUtils.readIntLE(data, 208);
        instance.rsense = BikeUtils.readIntLE(data, 212);

        instance.logIntervalTime = BikeUtils.readIntLE(data, 216) * 10;
        instance.powerSavingDelayTime = BikeUtils.readIntLE(data, 220) * 10;
        instance.powerSavingIntervalTime = BikeUtils.readIntLE(data, 224) * 10;

        instance.gain60 = BikeUtils.readIntLE(data, 228);
        instance.gain12 = BikeUtils.readIntLE(data, 232);
        instance.loadResister = BikeUtils.readIntLE(data, 236);
        instance.capacity100 = BikeUtils.readIntLE(data, 240);
        instance.maxMahLowTemperature = BikeUtils.readIntLE(data, 244);
        instance.maxMahLowestTemperature = BikeUtils.readIntLE(data, 248);
        instance.sohDiscountRate = BikeUtils.readIntLE(data, 252);
        instance.batteryId = BikeUtils.readIntLE(data, 256);

        // Offsets 260 to 263 are skipped, and these two bytes are the last ones parse reads.
        instance.trailerBytes[0] = data[264];
        instance.trailerBytes[1] = data[265];

        return instance;
    }

    /**
     * Returns the live array, including any edits made through writeBytes or writeInt.
     */
    byte[] getRawData() {
        return rawData;
    }

    /**
     * Copies data into rawData starting at offset. parse must have set rawData first, and offset
     * plus data.length must not exceed its length.
     */
    void writeBytes(byte[] data, int offset) {
        for (int i = 0; i < data.length; i++) {
            rawData[offset + i] = data[i];
        }
    }

    void writeInt(int value, int offset) {
        // offsets 52..63 hold single-byte fields, everything else is a little-endian int
        if (offset < 52 || offset >= 64) {
            writeBytes(ByteBuffer
                    .allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(value)
                    .array(), offset);
        } else {
            // Only the low 8 bits are kept, so 300 is stored as 44.
            rawData[offset] = (byte)value;
        }
    }

}
