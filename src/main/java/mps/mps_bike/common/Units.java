/*
 * Holds the app-wide display unit system in static fields: a multiplier, a temperature offset and
 * a label for each unit type. setUnitSystem switches all of them together between metric, where
 * every scale is 1, and imperial. A metric value v converts as v * getScale(type) +
 * getTemperatureOffset(type), for example 20 °C * 1.8 + 32 = 68 °F, or 10 km * 0.6213712 ≈ 6.21
 * mile.
 */
package mps.mps_bike.common;

@SuppressWarnings("WeakerAccess")
public final class Units {
    /**
     * distanceScale == 1 doubles as the mark that metric values are loaded; setUnitSystem tests it
     * to skip reassigning.
     */
    private static float distanceScale = 1;
    private static float lengthScale = 1;
    private static float weightScale = 1;
    private static float temperatureScale = 1;
    private static float temperatureOffset = 0;

    private static String distanceUnit = "km";
    private static String speedUnit = "KM/h";
    private static String lengthUnit = "cm";
    private static String weightUnit = "kg";
    private static String temperatureUnit = "\u00B0C";

    private static int unitSystem = UnitSystem.METRIC;

    public static class UnitSystem {
        public final static int METRIC     = 0;
        public final static int IMPERIAL   = 1;
    }
    public static class UnitType {
        public final static int DISTANCE     = 0;
        public final static int SPEED        = 1;
        public final static int LENGTH       = 2;
        public final static int WEIGHT       = 3;
        public final static int TEMPERATURE  = 4;
    }

    /**
     * obtain specified conversion multiplier
     * @param type {@link UnitType#DISTANCE} | {@link UnitType#LENGTH} | {@link UnitType#WEIGHT} |{@link UnitType#TEMPERATURE}
     * @return multiplier ratio with current unit system
     */
    public static float getScale(int type) {
        switch (type) {
            case UnitType.DISTANCE:
                return distanceScale;
            case UnitType.LENGTH:
                return lengthScale;
            case UnitType.WEIGHT:
                return weightScale;
            case UnitType.TEMPERATURE:
                return temperatureScale;
            default:
                // SPEED has a label but no scale here, so it falls to -1 like any unknown type.
                return -1.0F;
        }
    }

    public static float getTemperatureOffset(int type) {
        // Non-temperature types get 0, so the same multiply-then-add works for every type.
        if(type != UnitType.TEMPERATURE)
            return 0;
        return temperatureOffset;
    }

    /**
     * Identify unit system currently applied into overall user interfaces
     * @return {@link UnitSystem#METRIC} , {@link UnitSystem#IMPERIAL}
     */
    public static int getUnitSystem() {
        return unitSystem;
    }

    /**
     * Obtain unit label match with current display format after conversion
     * @param type {@link UnitType#DISTANCE} | {@link UnitType#SPEED} | {@link UnitType#LENGTH} | {@link UnitType#WEIGHT} |{@link UnitType#TEMPERATURE}
     * @return unit label
     */
    public static String getUnitLabel(int type) {
        switch (type) {
            case UnitType.DISTANCE:
                return distanceUnit;
            case UnitType.SPEED:
                return speedUnit;
            case UnitType.LENGTH:
                return lengthUnit;
            case UnitType.WEIGHT:
                return weightUnit;
            case UnitType.TEMPERATURE:
                return temperatureUnit;
            default:
                // Unknown types give null, not an empty label.
                return null;
        }
    }

    /**
     * apply desired unit system and obtain multipliers
     * @param system unit system identifier
     */
    public static void setUnitSystem(int system) {
        // Stored before the switch, so an unknown value is reported by getUnitSystem while scales
        // and labels keep their last settings.
        unitSystem = system;

        switch (system) {
            case UnitSystem.METRIC:
                if(distanceScale == 1)
                    return;

                distanceScale = 1;
                lengthScale = 1;
                weightScale = 1;
                temperatureScale = 1;
                temperatureOffset =  0;

                distanceUnit = "km";
                speedUnit = "KM/h";
                lengthUnit = "cm";
                weightUnit = "kg";
                temperatureUnit = "\u00B0C";
                break;
            case UnitSystem.IMPERIAL:
                if(distanceScale != 1)
                    break;

                // Multiplied against metric values: km to miles, cm to inches, kg to pounds, and
                // °C to °F together with the +32 offset.
                distanceScale = 0.6213712F;
                lengthScale = 0.3937001F;
                weightScale = 2.2046225F;
                temperatureScale = 1.8F;
                temperatureOffset = +32;

                distanceUnit = "mile";
                speedUnit = "mph";
                lengthUnit = "inch";
                weightUnit = "lb";
                temperatureUnit = "\u00B0F";
                break;
            default:
                break;
        }
    }
}
