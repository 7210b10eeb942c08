package mps.mps_bike.common;

/**
 * Mutable holder for one ride's figures. reset() puts every number back to 0 and the label to
 * null, so one instance can be reused for the next ride.
 */
public class RideStats {
    private float   avgSpeed;
    private float   maxSpeed;
    private int     cadence;
    private int     powerUsage;
    private String  label;
    private long    startTime;
    private long    duration;
    private float   distance;

    public void reset() {
        avgSpeed = 0;
        maxSpeed = 0;
        cadence = 0;
        powerUsage = 0;
        label = null;
        startTime = 0;
        duration = 0;
        distance = 0;
    }

    public long getDuration() {
        return duration;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public int getCadence() {
        return cadence;
    }

    public float getDistance() {
        return distance;
    }

    public long getStartTime() {
        return startTime;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public int getPowerUsage() {
        return powerUsage;
    }

    public String getLabel() {
        return label;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setCadence(int cadence) {
        this.cadence = cadence;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setPowerUsage(int powerUsage) {
        this.powerUsage = powerUsage;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Only average speed and power usage appear in this text. The other six fields are left
        // out.
        return "AvgSpeed:"+avgSpeed+", PowerUsage:"+powerUsage;
    }
}
