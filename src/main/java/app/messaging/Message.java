package app.messaging;

/**
 * A message delivered to a ConnectionListener or recorded on a delivery token.
 */
public class Message {
}
