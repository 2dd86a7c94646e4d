/*
 * Parses response heads and adapts them to the ResponseParser interface.
 */
package sensors;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.io.DefaultHttpResponseParser;
import org.apache.http.message.LineParser;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * Parses a response head (status line and headers) from the session input buffer.
 */
public class DefaultResponseParser extends DefaultHttpResponseParser implements ResponseParser<HttpResponse> {
    public DefaultResponseParser(SessionInputBuffer buffer, LineParser lineParser, ResponseFactory responseFactory,
                                 HttpParams params) {
        super(buffer, lineParser, responseFactory, params);
    }

    @Override
    public HttpResponse parse() throws IOException, ProtocolException {
        try {
            // The parser's HttpException is narrowed to the two exceptions this method declares.
            return super.parse();
        } catch (ProtocolException e) {
            // ProtocolException extends HttpException, so it is caught first and rethrown
            // unchanged rather than wrapped again.
            throw e;
        } catch (HttpException e) {
            // Any other HttpException becomes a ProtocolException with the same message and cause.
            throw new ProtocolException(e.getMessage(), e);
        }
    }
}
