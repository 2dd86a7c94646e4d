/*
 * Writes request heads and adapts them to the MessageWriter interface.
 */
package sensors;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.impl.io.HttpRequestWriter;
import org.apache.http.message.LineFormatter;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * Writes a request head (request line and headers) to the session output buffer.
 */
public class DefaultRequestWriter extends HttpRequestWriter implements MessageWriter<HttpRequest> {
    public DefaultRequestWriter(SessionOutputBuffer buffer, LineFormatter formatter, HttpParams params) {
        super(buffer, formatter, params);
    }

    @Override
    public void write(HttpRequest message) throws IOException {
        try {
            super.write(message);
        } catch (HttpException e) {
            // HttpException is wrapped so that callers of MessageWriter.write handle only
            // IOException; the cause is kept.
            throw new IOException(e);
        }
    }
}
