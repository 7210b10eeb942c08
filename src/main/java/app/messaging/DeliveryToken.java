/*
 * Completion token, optionally bound to a topic name. notifyReceived stores an arrived message on
 * the inherited token field.
 */
package app.messaging;

public class DeliveryToken extends TokenBase implements CompletionToken {

    public DeliveryToken() {
    }

    public DeliveryToken(String topicName) {
        super(topicName);
    }

    protected void notifyReceived(Message message) {
        token.setMessage(message);
    }

}
