package app.messaging;

/**
 * Handed to ConnectionListener.deliveryComplete for a finished delivery.
 */
public interface CompletionToken {
}
