/*
 * Mutable cursor over a byte array shared between decoding steps: readHeader advances position and
 * sets isNull, and converters leave their results in fields or data for the caller.
 */
package sensors;

import java.io.EOFException;
import java.io.IOException;

/**
 * Input of the converters and serializers: the bytes, the read position and what was decoded.
 */
public class ReadBuffer {
    public final byte[] buffer;
    public int position;
    /** Set by readHeader when the header marks a null value. */
    public boolean isNull;
    /** Year, month (1-based), day, hour, minute, second and millisecond, for date converters. */
    public int[] fields;
    /** The field values decoded for an object serializer. */
    public Object data;

    public ReadBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Reads the one-byte header at position: 0 marks a null value, anything else a value that
     * follows.
     */
    public void readHeader() throws IOException {
        // position equal to the array length means the input is used up; the EOFException reports
        // the offset.
        if (position >= buffer.length) {
            throw new EOFException("No header at " + position);
        }
        // Example: bytes {0, 7} at position 0 give isNull true and position 1; any nonzero byte
        // gives false.
        isNull = buffer[position++] == 0;
    }

    public int getLength() {
        return buffer.length;
    }
}
