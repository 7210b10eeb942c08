/*
 * Callbacks for a lost connection, each arriving message with its topic, and completed deliveries.
 */
package app.messaging;

public interface ConnectionListener {

    void connectionLost(Throwable cause);

    void messageArrived(String topicName, Message message);

    void deliveryComplete(CompletionToken token);

}
