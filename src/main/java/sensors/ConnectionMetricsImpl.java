/*
 * Connection metrics fed by the input and output session buffers.
 */
package sensors;

import org.apache.http.impl.HttpConnectionMetricsImpl;

/**
 * Request and response counts plus the byte counts of the two session buffers.
 */
public class ConnectionMetricsImpl extends HttpConnectionMetricsImpl {
    public ConnectionMetricsImpl(SessionMetrics inTransportMetrics, SessionMetrics outTransportMetrics) {
        // The first argument counts bytes received and the second counts bytes sent.
        super(inTransportMetrics, outTransportMetrics);
    }
}
