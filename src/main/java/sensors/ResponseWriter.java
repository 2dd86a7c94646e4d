package sensors;

import org.apache.http.impl.entity.LaxContentLengthStrategy;

/**
 * Content-length rule for incoming response bodies (lax).
 */
public class ResponseWriter extends LaxContentLengthStrategy {
}
