package diagnostic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import mps.mps_bike.common.BikeUtils;

public class ParsedSettings {

    /**
     * Stays null until the first parse with a non-null array.
     */
    private static ParsedSettings instance;

    int version;
    String label;
    int serial;
    int capacityA;
    int capacityB;
    int capacityC;
    int capacityD;
    int capacityE;
    int capacityF;
    int capacityG;
    int capacityH;
    int capacityI;
    int modeFlags;
    byte flagA;
    byte flagB;
    byte flagC;
    byte flagD;
    byte flagE;
    byte[] codes = new byte[7];
    int cycleCountA;
    int cycleCountB;
    int cycleLimitA;
    int cycleCountC;
    int cycleCountD;
    int cycleCountE;
    int cycleCountF;
    int tempLimitA;
    int tempLimitB;
    int powerLimit;
    int cellVoltageA;
    int cellVoltageB;
    int cellVoltageC;
    int cellVoltageD;
    int cellVoltageE;
    int socLimitA;
    int cellVoltageF;
    int cellVoltageG;
    int[] pairL = new int[2];
    int[] pairM = new int[2];
    int[] pairN = new int[2];
    int[] pairO = new int[2];
    int[] pairP = new int[2];
    int[] pairQ = new int[2];
    int[] pairR = new int[2];
    int[] pairS = new int[2];
    int socLimitB;
    int currentLimitA;
    int currentLimitB;
    int currentLimitC;
    int chargeLimitA;
    int chargeLimitB;
    int chargeLimitC;
    int gaugeLimitA;
    int gaugeLimitB;
    int gaugeLimitC;
    int gaugeLimitD;
    int gaugeLimitE;
    int gaugeLimitF;
    int gaugeLimitG;
    int gaugeLimitH;
    byte[] trailerBytes = new byte[2];

    byte[] rawData;

    static ParsedSettings getInstance() {
        return instance;
    }

    /**
     * Every call reuses one shared instance, so a later parse overwrites the fields earlier
     * callers still hold. data needs at least 266 bytes because bytes 264 and 265 are read. A null
     * array returns null and leaves the instance untouched.
     */
    static ParsedSettings parse(byte[] data) {
        if (data == null) return null;
        if (instance == null) instance = new ParsedSettings();

        // Kept as a reference, not a copy, so writeInt and writeBytes also change the array the
        // caller passed in.
        instance.rawData = data;
        instance.version = BikeUtils.readIntLE(data, 0);
        instance.label = BikeUtils.bytesToAscii(data, 4, 4);
        instance.serial = BikeUtils.readIntLE(data, 8);
        // Integer division truncates: a raw 81900 gives 100, and any raw value below 819 gives 0.
        instance.capacityA = BikeUtils.readIntLE(data, 12) / 819;
        instance.capacityB = BikeUtils.readIntLE(data, 16) / 819;

        instance.capacityC = BikeUtils.readIntLE(data, 20) / 819;
        instance.capacityD = BikeUtils.readIntLE(data, 24) / 819;

        instance.capacityE = BikeUtils.readIntLE(data, 28) / 819;
        // Scaled up by ten: a raw 37 gives 370.
        instance.capacityF = BikeUtils.readIntLE(data, 32) * 10;

        instance.capacityG = BikeUtils.readIntLE(data, 36) / 819;
        instance.capacityH = BikeUtils.readIntLE(data, 40) / 819;

        instance.capacityI = BikeUtils.readIntLE(data, 44) * 10;
        instance.modeFlags = BikeUtils.readIntLE(data, 48);

        // Bytes 52 to 63 are single-byte fields, so no int read covers them.
        instance.flagA = data[52];
        instance.flagB = data[53];
        instance.flagC = data[54];
        instance.flagD = data[55];
        instance.flagE = data[56];

        for (int i = 0; i < instance.codes.length; i++) {
            instance.codes[i] = data[57 + i];
        }

        instance.cycleCountA = BikeUtils.readIntLE(data, 64) / 819;
        instance.cycleCountB = BikeUtils.readIntLE(data, 68) / 819;

        instance.cycleLimitA = BikeUtils.readIntLE(data, 72) * 10;
        instance.cycleCountC = BikeUtils.readIntLE(data, 76) / 819;
        instance.cycleCountD = BikeUtils.readIntLE(data, 80) / 819;

        instance.cycleCountE = BikeUtils.readIntLE(data, 84) / 819;
        instance.cycleCountF = BikeUtils.readIntLE(data, 88);

        instance.tempLimitA = BikeUtils.readIntLE(data, 92) * 10;
        instance.tempLimitB = BikeUtils.readIntLE(data, 96);
        instance.powerLimit = BikeUtils.readIntLE(data, 100) * 10;

        instance.cellVoltageA = BikeUtils.readIntLE(data, 104);
        instance.cellVoltageB = BikeUtils.readIntLE(data, 108) * 10;
        instance.cellVoltageC = BikeUtils.readIntLE(data, 112);
        instance.cellVoltageD = BikeUtils.readIntLE(data, 116) * 10;

        instance.cellVoltageE = BikeUtils.readIntLE(data, 120);
        instance.socLimitA = BikeUtils.readIntLE(data, 124) * 10;
        instance.cellVoltageF = BikeUtils.readIntLE(data, 128);
        instance.cellVoltageG = BikeUtils.readIntLE(data, 132);

        instance.pairL[0] = BikeUtils.readIntLE(data, 136);
        instance.pairL[1] = BikeUtils.readIntLE(data, 140);

        instance.pairM[0] = BikeUtils.readIntLE(data, 144);
        instance.pairM[1] = BikeUtils.readIntLE(data, 148);

        instance.pairN[0] = BikeUtils.readIntLE(data, 152);
        instance.pairN[1] = BikeUtils.readIntLE(data, 156);

        instance.pairO[0] = BikeUtils.readIntLE(data, 160);
        instance.pairO[1] = BikeUtils.readIntLE(data, 164);

        instance.pairP[0] = BikeUtils.readIntLE(data, 168);
        instance.pairP[1] = BikeUtils.readIntLE(data, 172);

        instance.pairQ[0] = BikeUtils.readIntLE(data, 176);
        instance.pairQ[1] = BikeUtils.readIntLE(data, 180);

        instance.pairR[0] = BikeUtils.readIntLE(data, 184);
        instance.pairR[1] = BikeUtils.readIntLE(data, 188);

        instance.pairS[0] = BikeUtils.readIntLE(data, 192);
        instance.pairS[1] = BikeUtils.readIntLE(data, 196);

        instance.socLimitB = BikeUtils.readIntLE(data, 200) * 10;
        instance.currentLimitA = BikeUtils.readIntLE(data, 204);
        instance.currentLimitB = BikeUtils.readIntLE(data, 208);
        instance.currentLimitC = BikeUtils.readIntLE(data, 212);

        instance.chargeLimitA = BikeUtils.readIntLE(data, 216) * 10;
        instance.chargeLimitB = BikeUtils.readIntLE(data, 220) * 10;
        instance.chargeLimitC = BikeUtils.readIntLE(data, 224) * 10;

        instance.gaugeLimitA = BikeUtils.readIntLE(data, 228);
        instance.gaugeLimitB = BikeUtils.readIntLE(data, 232);
        instance.gaugeLimitC = BikeUtils.readIntLE(data, 236);
        instance.gaugeLimitD = BikeUtils.readIntLE(data, 240);
        instance.gaugeLimitE = BikeUtils.readIntLE(data, 244);
        instance.gaugeLimitF = BikeUtils.readIntLE(data, 248);
        instance.gaugeLimitG = BikeUtils.readIntLE(data, 252);
        // Covers bytes 256 to 259. Bytes 260 to 263 are never read.
        instance.gaugeLimitH = BikeUtils.readIntLE(data, 256);

        instance.trailerBytes[0] = data[264];
        instance.trailerBytes[1] = data[265];

        return instance;
    }

    byte[] getRawData() {
        return rawData;
    }

    /**
     * Writes into the last parsed array without a bounds check. Before any parse rawData is null
     * and this throws; offset plus length past the end throws too.
     */
    void writeBytes(byte[] data, int offset) {
        for (int i = 0; i < data.length; i++) {
            rawData[offset + i] = data[i];
        }
    }

    /**
     * The value is written as stored, not as scaled by parse. A field divided by 819 needs its raw
     * number passed back, not the divided one.
     */
    void writeInt(int value, int offset) {
        // offsets 52..63 hold single-byte fields, everything else is a little-endian int
        if (offset < 52 || offset >= 64) {
            // Little-endian: 0x01020304 is written as bytes 04 03 02 01.
            writeBytes(ByteBuffer
                    .allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(value)
                    .array(), offset);
        } else {
            // Only the low eight bits are kept: 300 is stored as 44.
            rawData[offset] = (byte)value;
        }
    }

}
