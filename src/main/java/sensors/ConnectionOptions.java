/*
 * Immutable set of four flags for connection features: chunked transfer, gzip, keep-alive and
 * pipelining. The fields are public and final and are set once by the constructor.
 */
package sensors;

public final class ConnectionOptions {
    public final boolean allowChunked;
    public final boolean allowGzip;
    public final boolean allowKeepAlive;
    public final boolean allowPipelining;
    
    public ConnectionOptions(final boolean allowChunked,
                             final boolean allowGzip,
                             final boolean allowKeepAlive,
                             final boolean allowPipelining) {
        super();
        this.allowChunked = allowChunked;
        this.allowGzip = allowGzip;
        this.allowKeepAlive = allowKeepAlive;
        this.allowPipelining = allowPipelining;
    }
}
