/*
 * Connection listener that is also told when a reconnect finishes and to which server URI.
 */
package app.messaging;

public interface ReconnectListener extends ConnectionListener {

    void reconnectComplete(boolean reconnect, String serverURI);

}
