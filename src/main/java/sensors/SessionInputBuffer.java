/*
 * Narrows the HttpCore session input buffer: the data check may only throw a timeout, and
 * getMetrics returns the local metrics type.
 */
package sensors;

import java.net.SocketTimeoutException;

/**
 * Session input buffer whose data check reports a timeout as its only checked exception.
 */
public interface SessionInputBuffer extends org.apache.http.io.SessionInputBuffer {
    @Override
    boolean isDataAvailable(int timeout) throws SocketTimeoutException;

    @Override
    SessionMetrics getMetrics();
}
