/*
 * Each TokenBase owns exactly one Token, keyed by the given string or by null from the no-argument
 * constructor. setMessage later records a message on that Token.
 */
package app.messaging;

/**
 * Base of the tokens; token holds the state that subclasses update.
 */
public class TokenBase {

    protected final Token token;

    public TokenBase() {
        this(null);
    }

    public TokenBase(String key) {
        token = new Token(key);
    }

    public static class Token {
        private final String key;
        private Message message;

        Token(String key) {
            this.key = key;
        }

        public void setMessage(Message message) {
            this.message = message;
        }
    }

}
