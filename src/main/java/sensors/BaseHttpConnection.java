package sensors;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Basic implementation for an {@link HttpConnection}.
 * This implementation contains all code which is independent of actual
 * stream types.
 */
public abstract class BaseHttpConnection implements HttpConnection {
    /**
     * Parser, writer, metrics and buffers stay null until bind is called.
     */
    private ResponseParser<HttpResponse> responseParser;
    private MessageWriter<HttpRequest> requestWriter;
    private ConnectionMetricsImpl connectionMetrics;

    private final ResponseWriterFactory responseWriterFactory;
    private final HeaderParserFactory headerParserFactory;

    private SessionOutputBuffer outputBuffer;
    private SessionInputBuffer inputBuffer;
    private BufferedSocketInput socketInput;

    /**
     * Creates the connection with no buffers bound yet.
     */
    public BaseHttpConnection() {
        super();

        this.inputBuffer   = null;
        this.outputBuffer  = null;
        this.socketInput = null;

        this.responseParser  = null;
        this.requestWriter   = null;
        this.connectionMetrics  = null;

        // These overridable factory methods run from this constructor, so subclass fields are
        // still unset when they execute.
        this.headerParserFactory = createHeaderParserFactory();
        this.responseWriterFactory  = createResponseWriterFactory();
    }

    /**
     * Instantiates a factory for response writers. To be overridden by subclasses.
     *
     * @return  the response writer factory, never {@code null}
     */
    protected ResponseWriterFactory createResponseWriterFactory() {
        return new ResponseWriterFactory(new ResponseWriter());
    }

    /**
     * Instantiates a factory for header parsers. To be overridden by subclasses.
     *
     * @return  the header parser factory, never {@code null}
     */
    protected HeaderParserFactory createHeaderParserFactory() {
        return new HeaderParserFactory(new HeaderParser());
    }

    /**
     * Instantiates a factory for response objects. To be overridden by subclasses.
     *
     * @return  the response factory, never {@code null}
     */
    protected ResponseFactory createResponseFactory() {
        return new DefaultResponseFactory();
    }

    /**
     * Instantiates a message parser for response messages.
     * To be overridden by subclasses.
     *
     * @param buffer      the session input buffer
     * @param responseFactory the response factory
     * @param params      HTTP parameters
     *
     * @return  the response parser, never {@code null}
     */
    protected ResponseParser<HttpResponse> createResponseParser(SessionInputBuffer buffer, ResponseFactory responseFactory,
                                                                HttpParams params) {
        return new DefaultResponseParser(buffer, null, responseFactory, params);
    }

    /**
     * Instantiates a message writer for request messages.
     * To be overridden by subclasses.
     *
     * @param buffer  the output buffer
     * @param params  HTTP parameters
     *
     * @return  the request writer, never {@code null}
     */
    protected MessageWriter<HttpRequest> createRequestWriter(SessionOutputBuffer buffer, HttpParams params) {
        return new DefaultRequestWriter(buffer, null, params);
    }

    /**
     * Instantiates a connection metrics object.
     * To be overridden by subclasses.
     *
     * @param inTransportMetrics  incoming transport metrics
     * @param outTransportMetrics outgoing transport metrics
     *
     * @return  the new metrics object
     */
    protected ConnectionMetricsImpl createConnectionMetrics(final SessionMetrics inTransportMetrics,
                                                            final SessionMetrics outTransportMetrics) {
        return new ConnectionMetricsImpl(inTransportMetrics, outTransportMetrics);
    }

    /**
     * Binds this connection to specified stream endpoints.
     *
     * @param inBuffer  the session input buffer
     * @param outBuffer the session output buffer
     * @param params    the HTTP parameters
     */
    protected void bind(final SessionInputBuffer inBuffer, final SessionOutputBuffer outBuffer, final HttpParams params) {

        // Both buffers are checked before any field is assigned, so a rejected bind leaves earlier
        // state unchanged.
        if (inBuffer == null) {
            throw new IllegalArgumentException("Input session buffer may not be null");
        }
        if (outBuffer == null) {
            throw new IllegalArgumentException("Output session buffer may not be null");
        }

        inputBuffer = inBuffer;
        outputBuffer = outBuffer;

        // Only a BufferedSocketInput allows hasBufferedInput to report true; any other buffer type
        // leaves it false.
        if (inBuffer instanceof BufferedSocketInput) {
            socketInput = (BufferedSocketInput) inBuffer;
        }

        // Parser and writer are rebuilt on every bind so they always wrap the current buffers.
        this.responseParser = createResponseParser(inBuffer, createResponseFactory(), params);
        this.requestWriter = createRequestWriter(outBuffer, params);

        this.connectionMetrics = createConnectionMetrics(inBuffer.getMetrics(), outBuffer.getMetrics());
    }

    /**
     * Ensures that this connection is open.
     */
    protected abstract void ensureOpen();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean awaitInput(final int timeout)  {
        // A socket timeout is reported as no input instead of an exception.
        ensureOpen();
        try {
            return inputBuffer.isDataAvailable(timeout);
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendRequestHeader(final HttpRequest request) throws IOException {
        if (request == null) {
            throw new IllegalArgumentException("HTTP request may not be null");
        }
        ensureOpen();
        requestWriter.write(request);
        // Counted only after write returns, so a failed write is not counted.
        connectionMetrics.incrementRequestCount();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void sendRequestEntity(HttpRequestEntity entity) throws IOException, ProtocolException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP request may not be null");
        }
        ensureOpen();
        // A null body writes nothing and returns without error.
        if (entity.getBody() == null) {
            return;
        }
        headerParserFactory.write(outputBuffer, entity, entity.getBody());
    }
    
    /**
     * Flushes without the open check; flush adds that check.
     */
    protected void flushBuffer() throws IOException {
        outputBuffer.flushBuffer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        ensureOpen();
        flushBuffer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpResponse receiveResponseHeader() throws IOException,ProtocolException {
        ensureOpen();
        HttpResponse response = responseParser.parse();
        // Only final responses are counted; 1xx interim responses are not.
        if (response.getStatusLine().getStatusCode() >= 200) {
            connectionMetrics.incrementResponseCount();
        }
        return response;
    }


    @Override
    public void receiveResponseEntity(HttpResponse response)  throws ProtocolException {
        if (response == null) {
            throw new IllegalArgumentException("HTTP response may not be null");
        }
        ensureOpen();
        // The entity reads from the shared input buffer that later responses are parsed from.
        response.setEntity(responseWriterFactory.newEntity(inputBuffer, response));
    }

    /**
     * Checks whether the socket input buffer, if any, holds buffered data.
     *
     * @return  {@code true} if buffered data is available
     */
    protected boolean hasBufferedInput() {
        // False before bind and whenever the input buffer is not a BufferedSocketInput.
        return (socketInput != null) && socketInput.hasBufferedData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStale() {
        // A closed connection is always stale.
        if (!isOpen()) {
            return true;
        }
        // Data already buffered on an idle connection makes it stale.
        if (hasBufferedInput()) {
            return true;
        }
        try {
            // Probes with a 1 ms wait: a timeout means the connection is quiet and reusable, any
            // other I/O error means stale.
            inputBuffer.isDataAvailable(1);
            return hasBufferedInput();
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

}
