/*
 * A ClientException raised for persistence, carrying only a reason code.
 */
package app.messaging;

public class PersistenceException extends ClientException {

    public PersistenceException(int reasonCode) {
        super(reasonCode);
    }

}
