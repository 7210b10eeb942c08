/*
 * Checks telemetry publishing against a local MQTT broker. Before each test, a Paho client
 * subscribes to the device topic and collects every message into a queue. The ride test feeds GPS
 * fixes through RideTest helpers and expects nothing until the ride stops, then one JSON array of
 * quoted CSV entries. The other test drives MqttBatchPublisher directly to show a batch split at
 * its length limit. Every queue read has a timeout, so a missing message fails the test instead of
 * hanging it.
 */
package mps.mps_bike;

import static mps.mps_bike.RideTest.live;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mps.mps_bike.common.MqttBatchPublisher;
import mps.mps_bike.main.MainActivity;

/** A ride's samples published as a batch through the AWS IoT stand-in to the local broker (mosquitto on 127.0.0.1:1883). */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private MqttClient subscriber;

    @Before
    public void subscribe() throws Exception {
        AppHost.freshProcess();
        subscriber = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        subscriber.connect();
        // QoS 1 subscription; messages arrive on Paho's thread and go into the blocking queue that
        // the tests poll.
        subscriber.subscribe("bms/mps_demo/mps_demo_device", 1, (topic, message) -> received.add(message.toString()));
    }

    @After
    public void unsubscribe() throws Exception {
        subscriber.disconnect();
        subscriber.close();
        AppHost.freshProcess();
    }

    private static String entry(int count, double lat, int tenths) {
        // pack, sample count, mV, mA, charge, -, tenths of a degree, -, position, km/h, tenths of a km, device
        return "\"demo_pack," + count + ",36500,2500,80,0,250,0," + (int) (lat * 1000000) + ",121500000,25," + tenths + ",mps_demo\"";
    }

    @Test
    public void aRidesSamplesReachTheBrokerAsOneBatchAtStop() throws Exception {
        AppHost.pack(true);
        MainActivity a = RideTest.start();
        RideTest.tap(a, 0);
        live(1000);
        // a sample a second at most: the fix's position and speed, then the pack's next readings
        for (int i = 1; i <= 2; i++) {
            RideTest.fix(a, i * 2000L, 25 + i * 0.001, 7, 5);
            live(1600);
        }
        // Nothing is published while the ride runs; the samples are held until stop.
        assertNull(received.poll());
        RideTest.stop(a);
        // the second fix is 111 m on
        assertEquals("[" + entry(1, 25 + 0.001, 0) + "," + entry(2, 25 + 2 * 0.001, 1) + "]",
                received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aBatchOverTheLengthLimitIsSentInTwo() throws Exception {
        MqttBatchPublisher publisher = new MqttBatchPublisher(RuntimeEnvironment.getApplication());
        publisher.connect((status, throwable) -> { });
        // Waits up to 100 × 50 ms, that is 5 s, for the asynchronous connect; if it never
        // connects, the test still goes on and fails at the first poll.
        for (int i = 0; i < 100 && !publisher.isConnected(); i++) Thread.sleep(50);
        String entry = "\"demo_pack,%d,100000,100000,100000,0,100000,0,100000,100000,100000,100000,mps_demo\"";
        StringBuilder batch = new StringBuilder("[");
        for (int s = 1; s <= 7; s++) {
            // isReady must hold before each of the seven samples is filled; the eight indices set
            // every variable field of the entry format to 100000.
            assertTrue(publisher.isReady(s));
            for (int i : new int[] {0, 1, 2, 4, 6, 7, 8, 9}) publisher.setSample(i, 100000);
            // Only the first six entries belong to the first batch; the seventh is expected later
            // on its own.
            if (s < 7) batch.append(s > 1 ? "," : "").append(String.format(entry, s));
        }
        // with six entries of 82 characters the batch is 498 long: a seventh would pass 497 and starts the next
        assertEquals(batch + "]", received.poll(5, TimeUnit.SECONDS));
        // Six 82-character entries, five commas and the opening bracket make 498, and the closing
        // bracket brings the total to 499.
        assertEquals(499, batch.length() + 1);
        // Sends the held seventh entry as an array of its own.
        publisher.sendBatch();
        assertEquals("[" + String.format(entry, 7) + "]", received.poll(5, TimeUnit.SECONDS));
        publisher.disconnect();
    }
}
