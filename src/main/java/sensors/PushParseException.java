/*
 * Checked exception carrying a message about an incomplete push message.
 */
package sensors;

/**
 * A push message that lacks what it must carry.
 */
public class PushParseException extends Exception {
    public PushParseException(String message) {
        super(message);
    }
}
