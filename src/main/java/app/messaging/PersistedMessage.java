package app.messaging;

/**
 * A message as a Persistence stores it under its key.
 */
public interface PersistedMessage {
}
