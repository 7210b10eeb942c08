/*
 * Closable resource that exposes a string identifier.
 */
package app.messaging;

public interface Handle extends AutoCloseable {

    String getId();

}
