/*
 * Checked exception carrying an integer reason code and an optional cause. The message is not
 * stored: each call looks it up from the code through ErrorMessages. toString joins that message,
 * the code in parentheses and, when present, the cause's text.
 */
package app.messaging;

import app.messaging.internal.ErrorMessages;

public class ClientException extends Exception {

    private int reasonCode;
    private Throwable cause;

    public ClientException(int reasonCode) {
        this.reasonCode = reasonCode;
    }

    public ClientException(int reasonCode, Throwable cause) {
        this.reasonCode = reasonCode;
        this.cause = cause;
    }

    /**
     * Reason code 0 is used when only a cause is supplied.
     */
    public ClientException(Throwable cause) {
        this.reasonCode = 0;
        this.cause = cause;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    @Override
    public String getMessage() {
        return ErrorMessages.getMessage(reasonCode);
    }

    @Override
    public String toString() {
        String result = getMessage() + " (" + reasonCode + ")";
        if (cause != null) {
            result += " - " + cause.toString();
        }
        return result;
    }

}
