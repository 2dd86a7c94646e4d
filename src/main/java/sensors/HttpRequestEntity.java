/*
 * A request message that exposes its body entity for serialization.
 */
package sensors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;

/**
 * A request message that carries a body.
 */
public interface HttpRequestEntity extends HttpMessage {
    HttpEntity getBody();
}
