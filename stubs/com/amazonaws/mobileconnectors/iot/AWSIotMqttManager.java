// Stands in for AWS IoT's MQTT manager: no key store or sign-in; hands on to Paho against a broker at the endpoint.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

public class AWSIotMqttManager {
    private final String clientId;
    private final String serverUri;
    private MqttAsyncClient client;

    // a bare host gets MQTT's plain port: "localhost" is tcp://localhost:1883
    public AWSIotMqttManager(String mqttClientId, String endpoint) {
        clientId = mqttClientId;
        // An endpoint containing "://" is used as given, and one with a colon keeps its port. The
        // real manager connects to its endpoint over TLS; this stub uses plain TCP with no
        // certificate.
        serverUri = endpoint.contains("://") ? endpoint : "tcp://" + endpoint + (endpoint.contains(":") ? "" : ":1883");
    }

    // returns at once; the status goes Connecting, then Connected or ConnectionLost, and Reconnecting on a drop
    public void connect(final AWSIotMqttClientStatusCallback statusCallback) {
        try {
            if (client == null) {
                client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
            } else if (client.isConnected()) {
                statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connected, null);
                return;
            }
            client.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connected, null);
                }

                @Override
                public void connectionLost(Throwable cause) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatus.Reconnecting, cause);
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connecting, null);
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, e);
                }
            });
        } catch (MqttException e) {
            statusCallback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, e);
        }
    }

    // throws when not connected
    public void publishString(String str, String topic, AWSIotMqttQos qos) {
        if (client == null) {
            throw new IllegalStateException("Client is not connected");
        }
        try {
            client.publish(topic, str.getBytes(StandardCharsets.UTF_8), qos.asInt(), false);
        } catch (MqttException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // Paho lets messages in flight finish, then closes the connection; false when there was none
    public boolean disconnect() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
                return true;
            }
        } catch (MqttException e) {
            return false;
        }
        return false;
    }
}
