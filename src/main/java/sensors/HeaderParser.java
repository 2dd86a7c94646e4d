package sensors;

import org.apache.http.impl.entity.StrictContentLengthStrategy;

/**
 * Content-length rule for outgoing request bodies (strict).
 */
public class HeaderParser extends StrictContentLengthStrategy {
}
