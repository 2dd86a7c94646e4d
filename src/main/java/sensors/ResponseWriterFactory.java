/*
 * Adapts Apache's EntityDeserializer, using ResponseWriter's lax length rule, to build a response
 * entity whose content is read from the input buffer.
 */
package sensors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.entity.EntityDeserializer;

import java.io.IOException;

/**
 * Builds the entity of a response that streams its body from the session input buffer.
 */
public class ResponseWriterFactory extends EntityDeserializer {
    public ResponseWriterFactory(ResponseWriter lengthStrategy) {
        super(lengthStrategy);
    }

    public HttpEntity newEntity(SessionInputBuffer inBuffer, HttpResponse response) throws ProtocolException {
        // Every failure leaves as ProtocolException: caught first as the HttpException subclass it
        // is, it passes unchanged, while other HttpExceptions and IOExceptions are wrapped with
        // their message and cause.
        try {
            return deserialize(inBuffer, response);
        } catch (ProtocolException e) {
            throw e;
        } catch (HttpException | IOException e) {
            throw new ProtocolException(e.getMessage(), e);
        }
    }
}
