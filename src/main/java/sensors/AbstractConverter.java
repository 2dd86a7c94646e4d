/*
 * Subclasses fix the tag at construction and implement decode to read one value from the buffer.
 */
package sensors;

/**
 * Decodes one value of its tag from a read buffer.
 */
public abstract class AbstractConverter {
    protected final int tag;

    public AbstractConverter(int tag) {
        this.tag = tag;
    }

    public abstract Object decode(ReadBuffer buf);
}
