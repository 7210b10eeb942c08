/*
 * Collects one reading per index each second, formats each complete set as a quoted
 * comma-separated entry, and groups entries into a bracketed list that is published as a string to
 * an AWS IoT MQTT topic with QoS 1. Callers call isReady once a new second starts and then
 * setSample for each index; the entry is added once the received bits equal 0x3D7. A batch is sent
 * when the next entry would push it past 497 characters, or when sendBatch is called.
 */
package mps.mps_bike.common;

import android.content.Context;
import android.util.Log;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;

import java.util.UUID;

import mps.mps_bike.R;

public class MqttBatchPublisher {
    private final String            tag = MqttBatchPublisher.class.getCanonicalName();

    private int[]                   samples;
    private int                     sampleCount;
    /**
     * Bit i set means samples[i] has arrived for the current second; 0x3D7 has bits 0-2, 4 and 6-9
     * set, so eight values complete an entry. Starting at 0x3D7 lets the first isReady call pass.
     */
    private int                     receivedMask;
    /**
     * entry and batch keep their opening quote and bracket; every reset deletes from index 1
     * onward.
     */
    private StringBuilder           entry;
    private StringBuilder           batch;
    private String                  topic;
    private String                  packName;
    private String                  deviceName;
    AWSIotMqttManager               mqttManager;
    private boolean                 connected;
    private int                     sampleSecond;

    Context                         context;


	public MqttBatchPublisher(Context context) {
        this(context, UUID.randomUUID().toString());
    }

    public MqttBatchPublisher(Context context, String clientId) {
        this.samples = new int[10];
        this.sampleCount = 0;
        this.receivedMask = 0x03D7;
        this.entry = new StringBuilder("\"");
        this.batch = new StringBuilder("[");
        this.topic = "bms/mps_demo/mps_demo_device";
        this.packName = "demo_pack";
        this.deviceName = "mps_demo";

        this.context = context;
        this.mqttManager = new AWSIotMqttManager(clientId, context.getString(R.string.mqtt_endpoint));
    }

    public boolean connect(final AWSIotMqttClientStatusCallback connectionCallback) {
        try {
            mqttManager.connect(new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable) {
                    // connected is true only while the last reported status is Connected.
                    connected = status == AWSIotMqttClientStatus.Connected;
                    connectionCallback.onStatusChanged(status, throwable);
                }
            });
        }
        catch (Exception e) {
            Log.e(tag, "Connection error.", e);
            // false only when connect throws at once; true means the attempt started, not that it
            // succeeded.
            return false;
        }
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        mqttManager.disconnect();
        connected = false;
    }

    public String getFallbackValue() {
        Log.w(tag, "null value of context");
        return null;
    }

    public boolean sendBatch() {
        batch.append("]");
        boolean success = publish();
        // The batch goes back to "[" even when publishing fails, so those entries are dropped.
        batch.delete(1, batch.length());
        return success;
    }

    private void appendEntry() {
        // A fresh batch is just "[", so only later entries are preceded by a comma.
        if(batch.length() > 3)
            batch.append(",");
        batch.append(entry);
        entry.delete(1, entry.length());
    }

    // flushes the batch first when the new entry would make it too long
    private void addEntry() {
        int batchDataLength = batch.length()+entry.length();

        // Example: a 420-character batch and an 80-character entry total 500, so the batch is
        // published before the entry is appended.
        if(batchDataLength > 497)
            sendBatch();

        appendEntry();
    }

    private void buildPayload() {
        // Gives "demo_pack,<sampleCount>,<ten samples>,mps_demo" inside the entry's quotes.
        entry.append(packName).append(",")
            .append(sampleCount).append(",");

        for (int sample : samples)
            entry.append(sample).append(",");

        entry.append(deviceName).append("\"");
    }

    private boolean publish() {
        boolean success = true;
        try {
            mqttManager.publishString(batch.toString(), topic, AWSIotMqttQos.QOS1);
        }
        catch (Exception e) {
            Log.e(tag, "Publish error.", e);
            success = false;
        }
        Log.d(tag,  "publish: "+batch.toString());

        return success;
    }

    public void clear() {
        batch.delete(1, batch.length());
        entry.delete(1, entry.length());
    }

    // stores each sample once; the entry is built when all expected bits are set
    public void setSample(int index, int value) {
        if(receivedMask == 0x3D7)
            return;

        int mask = (1 << index);
        if((receivedMask & mask) != 0)
            return;

        samples[index] = value;
        receivedMask |= mask;
        // Completion needs an exact match, so the entry is built once per second.
        if(receivedMask == 0x3D7) {
            buildPayload();
            addEntry();
        }
    }

    // a new sample is due once the last one is complete and a new second has begun
    public boolean isReady(int seconds) {
        // sampleSecond starts at 0, so isReady(0) is refused on the first call.
        if(receivedMask != 0x3D7 || seconds == sampleSecond)
            return false;
        sampleSecond = seconds;
        sampleCount++;
        receivedMask = 0;
        return true;
    }
}
