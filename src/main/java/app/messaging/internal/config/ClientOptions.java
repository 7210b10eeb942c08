package app.messaging.internal.config;

/**
 * The options of a Session.
 */
public class ClientOptions {
}
