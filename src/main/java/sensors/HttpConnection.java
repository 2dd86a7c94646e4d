/*
 * Client-side connection contract in the shape of Apache's HttpClientConnection: send the request
 * header, then any body, flush, then read the response header and finally its entity. isStale and
 * isOpen tell whether the connection can be reused.
 */
package sensors;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;

import java.io.IOException;

/**
 * Client side of an HTTP connection: sends requests and receives responses.
 */
public interface HttpConnection {
    boolean awaitInput(int timeout);

    void sendRequestHeader(HttpRequest request) throws IOException;

    void sendRequestEntity(HttpRequestEntity entity) throws IOException, ProtocolException;

    void flush() throws IOException;

    HttpResponse receiveResponseHeader() throws IOException, ProtocolException;

    void receiveResponseEntity(HttpResponse response) throws ProtocolException;

    boolean isStale();

    boolean isOpen();
}
