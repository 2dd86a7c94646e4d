/*
 * Signals a transport failure; the cause holds the underlying IOException.
 */
package sensors;

/**
 * The backend could not be reached, or the exchange broke off before a reply was read.
 */
public class FilterableException extends Exception {
    public FilterableException(String message, Throwable cause) {
        super(message, cause);
    }
}
