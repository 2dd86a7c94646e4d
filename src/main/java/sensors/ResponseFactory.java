/*
 * Response factory contract narrowed to the StatusLine form; implementers supply only that method,
 * and the default serves Apache's other overload.
 */
package sensors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HttpContext;

/**
 * Builds response objects from a parsed status line.
 */
public interface ResponseFactory extends HttpResponseFactory {
    @Override
    HttpResponse newHttpResponse(StatusLine statusline, HttpContext context);

    /**
     * Required by HttpResponseFactory; builds the status line without a reason phrase.
     */
    @Override
    default HttpResponse newHttpResponse(ProtocolVersion ver, int status, HttpContext context) {
        // Example: HTTP/1.1 with 204 becomes a BasicStatusLine of that version and code with a
        // null reason phrase.
        return newHttpResponse(new BasicStatusLine(ver, status, null), context);
    }
}
