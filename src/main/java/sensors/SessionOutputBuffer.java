/*
 * Extends the HttpCore session output buffer with flushBuffer and narrows getMetrics to the local
 * metrics type.
 */
package sensors;

import java.io.IOException;

/**
 * Session output buffer with an explicit flush of its buffered bytes.
 */
public interface SessionOutputBuffer extends org.apache.http.io.SessionOutputBuffer {
    void flushBuffer() throws IOException;

    @Override
    SessionMetrics getMetrics();
}
