/*
 * Mutable result holder for the serializers; markNull sets the null flag and resets the size to
 * zero.
 */
package sensors;

/**
 * Output of the serializers: the content size of the value being written, or a null mark.
 */
public class WriteBuffer {
    public int size;
    public boolean isNull;

    public void markNull() {
        isNull = true;
        size = 0;
    }
}
