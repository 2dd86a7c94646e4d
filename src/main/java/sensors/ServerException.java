/*
 * Checked exception whose message starts with the HTTP status: code 500 and message "boom" give
 * "HTTP 500: boom".
 */
package sensors;

/**
 * The backend replied, but with nothing the caller's type can be read from.
 */
public class ServerException extends Exception {
    public ServerException(int code, String message, Throwable cause) {
        super("HTTP " + code + ": " + message, cause);
    }
}
