/*
 * Exposes a session's options, connection state, handle and an opaque context object.
 */
package app.messaging;

import app.messaging.internal.config.ClientOptions;

public interface Session {

    ClientOptions getOptions();

    boolean isConnected();

    Handle getHandle();

    Object getContext();

}
