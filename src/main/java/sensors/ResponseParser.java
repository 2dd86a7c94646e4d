/*
 * Each parse call reads one message, or throws on I/O or malformed input.
 */
package sensors;

import org.apache.http.ProtocolException;

import java.io.IOException;

/**
 * Reads one message of type T from a session input buffer.
 */
public interface ResponseParser<T> {
    T parse() throws IOException, ProtocolException;
}
