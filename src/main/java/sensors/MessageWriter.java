package sensors;

import org.apache.http.HttpMessage;

import java.io.IOException;

/**
 * Abstract HTTP message writer. Writers of this type serialize
 * HTTP messages and write them to the output stream.
 * 
 * @param <T> the message to be written
 */
public interface MessageWriter<T extends HttpMessage> {

    /**
     * Serializes the HTTP message and writes it to the data stream.
     * 
     * @param message The HTTP message to be written out
     * 
     * @throws IOException in case of an I/O error
     */
    void write(T message) throws IOException;
    
}
