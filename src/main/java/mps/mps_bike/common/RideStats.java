/*
 * Getters and setters pass each figure through unchanged; nothing is derived or checked, so
 * keeping speeds, distance and duration consistent with each other rests with whoever fills the
 * instance.
 */
package mps.mps_bike.common;

/**
 * Mutable holder for one ride's figures. reset() puts every number back to 0 and the path to
 * null, so one instance can be reused for the next ride.
 */
public class RideStats {
    private float   avgSpeed;
    private float   maxSpeed;
    private int     calories;
    private int     powerUsage;
    /**
     * path is the only reference field and stays null after reset until setPath is called.
     */
    private String  path;
    private long    startTime;
    private long    duration;
    private float   distance;

    public void reset() {
        avgSpeed = 0;
        maxSpeed = 0;
        calories = 0;
        powerUsage = 0;
        path = null;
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

    public int getCalories() {
        return calories;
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

    public String getPath() {
        return path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setCalories(int calories) {
        this.calories = calories;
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

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        // Only avgSpeed and powerUsage appear, so the other six figures never show in this text.
        return "AvgSpeed:"+avgSpeed+", PowerUsage:"+powerUsage;
    }
}
