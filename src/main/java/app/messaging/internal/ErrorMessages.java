/*
 * Looks up a reason code's text by passing the code unchanged to the MQTT library's
 * MessageCatalog.
 */
package app.messaging.internal;

import org.eclipse.paho.client.mqttv3.internal.MessageCatalog;

/**
 * Texts of ClientException reason codes, taken from the MQTT client library's catalogue.
 */
public class ErrorMessages {

    public static String getMessage(int reasonCode) {
        return MessageCatalog.getMessage(reasonCode);
    }

}
