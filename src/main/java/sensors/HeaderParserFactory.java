/*
 * Serializes a request body through Apache's EntitySerializer, with HeaderParser's strict length
 * rule choosing the framing, and narrows the thrown types to IOException and ProtocolException.
 */
package sensors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.ProtocolException;
import org.apache.http.impl.entity.EntitySerializer;

import java.io.IOException;

/**
 * Writes a request body to the session output buffer, framed as the request's headers say.
 */
public class HeaderParserFactory extends EntitySerializer {
    public HeaderParserFactory(HeaderParser lengthStrategy) {
        super(lengthStrategy);
    }

    public void write(SessionOutputBuffer outBuffer, HttpRequestEntity request, HttpEntity body)
            throws IOException, ProtocolException {
        // ProtocolException extends HttpException, so it is caught first and passed on unchanged;
        // any other HttpException is wrapped with its message and cause.
        try {
            serialize(outBuffer, request, body);
        } catch (ProtocolException e) {
            throw e;
        } catch (HttpException e) {
            throw new ProtocolException(e.getMessage(), e);
        }
    }
}
