package sensors;

import org.apache.http.io.HttpTransportMetrics;

/**
 * Transport metrics of a session buffer.
 */
public interface SessionMetrics extends HttpTransportMetrics {
}
