/*
 * Covers the three constructors: code only, code with a cause, and cause only, which yields reason
 * code 0.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

/** The messaging library's errors: text from the reason code, toString with the code and any cause. */
public class ClientExceptionTest {
    @Test
    public void messageComesFromTheReasonCodeAndToStringAddsCodeAndCause() {
        ClientException refused = new ClientException(5);
        assertEquals("Not authorized to connect", refused.getMessage());
        assertEquals("Not authorized to connect (5)", refused.toString());

        IOException reset = new IOException("reset");
        ClientException lost = new ClientException(32109, reset);
        assertSame(reset, lost.getCause());
        assertEquals("Connection lost (32109) - java.io.IOException: reset", lost.toString());

        ClientException wrapped = new ClientException(reset);
        assertEquals(0, wrapped.getReasonCode());
        assertSame(reset, wrapped.getCause());
        // The text for code 0 is never spelled out, only reused, so the check holds whatever that
        // text is. toString shows the code in parentheses, then " - " and the cause's own
        // toString.
        assertEquals(wrapped.getMessage() + " (0) - java.io.IOException: reset", wrapped.toString());
    }
}
