/*
 * Closable store of persisted messages keyed by strings, with lookup, key enumeration, put, remove
 * and clear. Unlike the other operations, close and putString declare no checked exception.
 */
package app.messaging;

import java.util.Enumeration;

public interface Persistence extends AutoCloseable {

    void clear() throws PersistenceException;

    @Override
    void close();

    boolean containsKey(String key) throws PersistenceException;

    PersistedMessage get(String key) throws PersistenceException;

    Enumeration keys() throws PersistenceException;

    void put(String key, PersistedMessage message) throws PersistenceException;

    void putString(String key, String value);

    void remove(String key) throws PersistenceException;

}
