/*
 * Base for serializers bound to one int tag, which is fixed at construction. Subclasses read
 * values from a ReadBuffer and write a value or a null into a WriteBuffer.
 */
package sensors;

import java.io.IOException;

/**
 * Reads and writes one value of its tag.
 */
public abstract class ValueSerializer {
    protected final int tag;

    public ValueSerializer(int tag) {
        this.tag = tag;
    }

    public abstract Object read(ReadBuffer input) throws IOException;

    public abstract Object readValue(ReadBuffer input);

    public abstract void writeNull(WriteBuffer out);

    public abstract void writeValue(WriteBuffer output);
}
